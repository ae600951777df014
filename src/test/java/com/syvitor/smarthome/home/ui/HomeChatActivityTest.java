package com.syvitor.smarthome.home.ui;

import static com.syvitor.smarthome.scene.SceneFixture.await;
import static com.syvitor.smarthome.scene.SceneFixture.login;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.component.views.pulltorefresh.PullToRefreshListView;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.db.impl.UserImpl;
import com.syvitor.smarthome.connect.db.impl.MessageImpl;
import com.zhihu.matisse.ui.MatisseActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.chat.model.AudioMessage;
import app.chat.model.ImageMessage;
import app.chat.model.Message2;
import app.chat.model.TerminalUser;
import app.chat.model.TextMessage;
import app.connect.ConnectionManager;
import app.connect.MessageHelper;
import app.model.User;
import app.util.AppPreferences;
import http.HttpClient;
import stub.cloud.CloudServer;
import stub.host.HostStub;

/** The chat screen against the host and cloud stand-ins on loopback, as terminal 21 of the home's owner. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeChatActivityTest {
    private static final String MAC = "A1B2C3D4E5F6";
    private static final int TERMINAL = 21;
    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Message2> history = new CopyOnWriteArrayList<>();
    private HostStub host;
    private CloudServer cloud;
    private int userId;
    private HomeChatActivity chat;
    private ListView list;

    @Before
    public void start() throws Exception {
        host = new HostStub(MAC, 7);
        cloud = new CloudServer();
        System.setProperty(HttpClient.CLOUD_PROPERTY, cloud.start(0));
        userId = cloud.addAccount("13800000011", "secret1");
        int homeId = cloud.addHome(userId, "我的家", 7, MAC, host.getAddress(), host.getPort());
        AppPreferences.getPreferences(context).edit().putString("token", login("13800000011", "secret1"))
                .putInt("userId", userId).putInt("homeId", homeId).putInt("terminalId", TERMINAL)
                .putString("hostMacAddress", MAC).putString("userName", "我").commit();
        connect(userId, TERMINAL);
        ActivityController<HomeChatActivity> controller = Robolectric.buildActivity(HomeChatActivity.class).setup();
        chat = controller.get();
        list = ((PullToRefreshListView) chat.findViewById(R.id.plv)).getRefreshableView();
        TextView members = chat.findViewById(R.id.tvMember);
        // the members are read off the main thread
        await(() -> members.getText().length() > 0);
    }

    @After
    public void stop() throws Exception {
        ConnectionManager.getInstance().release();
        System.clearProperty(HttpClient.CLOUD_PROPERTY);
        System.clearProperty(MatisseActivity.PICK_PROPERTY);
        cloud.stop();
        host.stop();
    }

    @Test
    public void aTextMessageIsStoredShownAndReadBackInAnotherTerminalsHistory() throws Exception {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("晚饭好了");
        chat.findViewById(R.id.btn_send).performClick();

        assertEquals("晚饭好了", ((TextView) row(0).findViewById(R.id.right_text_view)).getText().toString());
        TextMessage stored = (TextMessage) new MessageImpl(context).getMessages(0, 20).get(0);
        assertEquals("晚饭好了", stored.getContent());
        assertEquals(1, stored.getStatus());
        TextMessage read = (TextMessage) readHistoryAsAnotherTerminal();
        assertEquals("晚饭好了", read.getContent());
        assertEquals(userId, read.getSendUserId());
    }

    @Test
    public void aPickedImageIsUploadedSentStoredAndOpensInTheViewer() throws Exception {
        File picture = new File(context.getCacheDir(), "dinner.png");
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(MatisseActivity.PICK_PROPERTY, picture.getPath());
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        chat.findViewById(R.id.llCamera).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, pick).setup().get();
        shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        await(() -> list.getAdapter().getCount() == 1 && new MessageImpl(context).getMessages(0, 20).get(0).getStatus() == 1);
        ImageMessage stored = (ImageMessage) new MessageImpl(context).getMessages(0, 20).get(0);
        assertEquals(80, stored.getWidth());
        assertTrue(stored.getImageUri().contains("/files/"));
        assertEquals(stored.getImageUri(), new JSONObject(readHistoryAsAnotherTerminal().getData()).getString("file_url"));

        row(0).findViewById(R.id.right_image_view).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, open).setup().get();
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.tv_page)).getText().toString());
    }

    @Test
    public void aHeldVoiceRecordsToAFileThatIsSentAndPlays() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.bt_set_mode_voice).performClick();
        View button = chat.findViewById(R.id.btn_press_to_speak);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(2100);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

        await(() -> list.getAdapter().getCount() == 1 && new MessageImpl(context).getMessages(0, 20).get(0).getStatus() == 1);
        AudioMessage stored = (AudioMessage) new MessageImpl(context).getMessages(0, 20).get(0);
        assertTrue(new File(stored.getLocalUrl()).isFile());
        assertEquals(2, stored.getDuration());
        assertTrue(stored.getAudioUri().contains("/files/"));

        View voice = row(0);
        voice.findViewById(R.id.right_voice_layout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer played = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(stored.getLocalUrl()), played.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
        assertTrue(((AnimationDrawable) ((ImageView) voice.findViewById(R.id.right_voice_icon)).getDrawable()).isRunning());
    }

    /** The member's stored message shows under their name; the main screen hands a new one and the online list to the open chat screen (MainActivity's broadcasts). */
    @Test
    public void aMembersMessageAndOnlineStateReachTheOpenChat() throws Exception {
        User member = new User();
        member.setUserId(12);
        member.setName("妈妈");
        new UserImpl(context).insert(member);
        Message2 stored = MessageHelper.createTextMessage(member, "晚上回来吃饭");
        stored.setUserType(1);
        stored.setHomeId(AppPreferences.getPreferences(context).getInt("homeId", 0));
        stored.setUserId(userId);
        new MessageImpl(context).insert(stored);
        chat = Robolectric.buildActivity(HomeChatActivity.class).setup().get();
        list = ((PullToRefreshListView) chat.findViewById(R.id.plv)).getRefreshableView();
        TextView members = chat.findViewById(R.id.tvMember);
        await(() -> members.getText().toString().equals("Family(1/2)"));

        TextMessage message = (TextMessage) MessageHelper.createTextMessage(member, "我到家了");
        message.setUserType(1);
        context.sendBroadcast(new Intent("com.syvitor.smarthome.RECEIVE_MESSAGE").putExtra("type", 2).putExtra("message", message));
        TerminalUser online = new TerminalUser();
        online.setUserId(12);
        ArrayList<TerminalUser> terminals = new ArrayList<>();
        terminals.add(online);
        context.sendBroadcast(new Intent("com.syvitor.smarthome.RECEIVE_MESSAGE").putExtra("type", 4).putExtra("terminals", terminals));
        await(() -> list.getAdapter().getCount() == 2);

        assertEquals("妈妈", ((TextView) row(0).findViewById(R.id.left_title_view)).getText().toString());
        View shown = row(1);
        assertEquals("妈妈", ((TextView) shown.findViewById(R.id.left_title_view)).getText().toString());
        assertEquals("我到家了", ((TextView) shown.findViewById(R.id.left_text_view)).getText().toString());
        assertEquals("Family(2/2)", members.getText().toString());
    }

    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** A second terminal of the family (user 12, terminal 22) asks the host for every message. */
    private Message2 readHistoryAsAnotherTerminal() throws Exception {
        ConnectionManager.getInstance().release();
        connect(12, 22);
        assertTrue(MessageHelper.queryHistoryMessages(22, MAC, 1, 0));
        await(() -> history.size() == 1);
        return history.get(0);
    }

    /** MainActivity's set-up of the host link; its command listener hands the chat events to the open chat screen. */
    private void connect(int user, int terminal) {
        final boolean[] connected = new boolean[1];
        ConnectionManager manager = ConnectionManager.getInstance();
        manager.setStateListener(new ConnectionManager.StateListener() {
            public void onStatus(int state, int errorCode) {
            }

            public void onDisconnected(int state) {
            }

            public void onConnected(int state) {
                connected[0] = true;
            }
        });
        manager.setCommandListener(new ConnectionManager.CommandListener() {
            public void onCountChanged(int totalCount) {
            }

            public void onUserList(int total, List<TerminalUser> users) {
                context.sendBroadcast(new Intent("com.syvitor.smarthome.RECEIVE_MESSAGE").putExtra("type", 4)
                        .putExtra("terminals", new ArrayList<>(users)));
            }

            public void onRecord(int total, int index, Message2 message) {
            }

            public void onPayload(Message2 message) {
            }

            public void onRecordUpdate(int total, int index, Message2 message) {
                history.add(message);
            }
        });
        manager.sendToHost(host.getAddress(), host.getPort());
        manager.sendToAll(7, terminal, MAC, user, AppPreferences.getDeviceId(context));
        manager.reconnect();
        await(() -> connected[0]);
    }
}
