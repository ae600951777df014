package com.syvitor.smarthome.home.ui;

import static com.syvitor.smarthome.scene.SceneFixture.MAC;
import static com.syvitor.smarthome.scene.SceneFixture.account;
import static com.syvitor.smarthome.scene.SceneFixture.await;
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
import com.syvitor.smarthome.connect.db.impl.MessageImpl;
import com.syvitor.smarthome.scene.SceneFixture;
import com.zhihu.matisse.ui.MatisseActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import app.chat.model.AudioMessage;
import app.chat.model.ImageMessage;
import app.chat.model.Message2;
import app.chat.model.TextMessage;
import app.connect.MessageHelper;
import app.model.User;
import app.sync.SyncHelper;
import app.util.AppPreferences;
import database.DatabaseManager;
import packet.encode.CommandPacker;
import packet.encode.MessagePacker;

/** The chat screen of the fixture's home, opened as terminal 21 of its owner; the member's phone is terminal 22. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeChatActivityTest {
    @Rule
    public final SceneFixture fx = new SceneFixture();
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * open() reassigns these three fields each time the screen is built.
     */
    private HomeChatActivity chat;
    private ListView list;
    private TextView members;

    @Before
    public void start() {
        open();
        // the members are read off the main thread
        await(() -> members.getText().length() > 0);
    }

    @After
    public void stop() {
        // Only the image test sets this property; clearing it keeps it from leaking into later
        // tests.
        System.clearProperty(MatisseActivity.PICK_PROPERTY);
    }

    @Test
    public void aTextMessageIsStoredShownAndReadBackInAnotherTerminalsHistory() throws Exception {
        ((EditText) chat.findViewById(R.id.et_sendmessage)).setText("晚饭好了");
        chat.findViewById(R.id.btn_send).performClick();

        // The owner's own message shows on the right side of row 0.
        assertEquals("晚饭好了", ((TextView) row(0).findViewById(R.id.right_text_view)).getText().toString());
        // The first entry of the first page of 20 stored messages is the one just sent; its status
        // must be 1.
        TextMessage stored = (TextMessage) new MessageImpl(context).getMessages(0, 20).get(0);
        assertEquals("晚饭好了", stored.getContent());
        assertEquals(1, stored.getStatus());
        // The owner's user id, kept before readHistoryAsAnotherTerminal switches the session to
        // the member.
        int owner = AppPreferences.getPreferences(context).getInt("userId", 0);
        TextMessage read = (TextMessage) readHistoryAsAnotherTerminal();
        assertEquals("晚饭好了", read.getContent());
        assertEquals(owner, read.getSendUserId());
    }

    @Test
    public void aPickedImageIsUploadedSentStoredAndOpensInTheViewer() throws Exception {
        File picture = new File(context.getCacheDir(), "dinner.png");
        // An 80 by 60 picture, so the stored width can be checked against 80.
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(MatisseActivity.PICK_PROPERTY, picture.getPath());
        // Granted before the click so the chat goes on to start the picker for a result.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        chat.findViewById(R.id.llCamera).performClick();
        Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
        MatisseActivity picker = Robolectric.buildActivity(MatisseActivity.class, pick).setup().get();
        // The picker's result is fed back into the chat as if the user had picked the picture.
        shadowOf(chat).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // The upload runs off the main thread, so the test waits for both the row and a stored
        // status of 1.
        await(() -> list.getAdapter().getCount() == 1 && new MessageImpl(context).getMessages(0, 20).get(0).getStatus() == 1);
        ImageMessage stored = (ImageMessage) new MessageImpl(context).getMessages(0, 20).get(0);
        assertEquals(80, stored.getWidth());
        // The stored image URI points at the uploaded copy rather than the cache file.
        assertTrue(stored.getImageUri().contains("/files/"));

        row(0).findViewById(R.id.right_image_view).performClick();
        Intent open = shadowOf(chat).getNextStartedActivity();
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, open).setup().get();
        // A single image opens as page 1 of 1.
        assertEquals("1/1", ((TextView) viewer.findViewById(R.id.tv_page)).getText().toString());
        // The other terminal receives the same uploaded file URL.
        assertEquals(stored.getImageUri(), new JSONObject(readHistoryAsAnotherTerminal().getData()).getString("file_url"));
    }

    @Test
    public void aHeldVoiceRecordsToAFileThatIsSentAndPlays() throws Exception {
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every player the chat creates is collected; the last one is the one that plays.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Any source reports a 3000 ms duration so the shadow player can prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO);
        chat.findViewById(R.id.bt_set_mode_voice).performClick();
        View button = chat.findViewById(R.id.btn_press_to_speak);
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Thread.sleep(2100);
        // Holding the button 2100 ms gives the stored duration of 2 checked below.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));

        await(() -> list.getAdapter().getCount() == 1 && new MessageImpl(context).getMessages(0, 20).get(0).getStatus() == 1);
        AudioMessage stored = (AudioMessage) new MessageImpl(context).getMessages(0, 20).get(0);
        assertTrue(new File(stored.getLocalUrl()).isFile());
        assertEquals(2, stored.getDuration());
        assertTrue(stored.getAudioUri().contains("/files/"));

        View voice = row(0);
        voice.findViewById(R.id.right_voice_layout).performClick();
        // Idling the main looper lets the click's playback start before the player state is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowMediaPlayer played = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(stored.getLocalUrl()), played.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, played.getState());
        assertTrue(((AnimationDrawable) ((ImageView) voice.findViewById(R.id.right_voice_icon)).getDrawable()).isRunning());
    }

    /**
     * The member's message, fetched by the main screen before the chat opens, shows under their name; the
     * main screen hands the host's online list and the member's next message to the open chat screen.
     */
    @Test
    public void aMembersMessageAndOnlineStateReachTheOpenChat() throws Exception {
        Socket phone = new Socket(fx.host.getAddress(), fx.host.getPort());
        // The socket first identifies itself as terminal 22 of the member at the fixture's host.
        phone.getOutputStream().write(CommandPacker.encodeControl(1, MAC, fx.memberId, 22));
        say(phone, "晚上回来吃饭");
        // The main screen fetches the waiting message before the chat is open.
        fx.main(R.mipmap.icon_conn_normal);
        await(() -> new MessageImpl(context).getMessages(0, 20).size() == 1);
        // the members' load waits a while for the database (as in a large family); the history must wait for it
        synchronized (DatabaseManager.class) {
            // Holding the DatabaseManager class monitor for 500 ms while the screen opens delays
            // any code that locks the same monitor.
            open();
            Thread.sleep(500);
        }
        // Two of two members online, as passed on by the main screen from the host's online list.
        await(() -> members.getText().toString().equals("Family(2/2)"));
        // the member answers once the history shows
        await(() -> list.getAdapter().getCount() == 1);
        say(phone, "我到家了");
        await(() -> list.getAdapter().getCount() == 2);

        // The message fetched before opening shows under the member's phone number.
        assertEquals("13800000002", ((TextView) row(0).findViewById(R.id.left_title_view)).getText().toString());
        View shown = row(1);
        assertEquals("13800000002", ((TextView) shown.findViewById(R.id.left_title_view)).getText().toString());
        assertEquals("我到家了", ((TextView) shown.findViewById(R.id.left_text_view)).getText().toString());
    }

    /** The member's phone sends a text as the app sends it. */
    private void say(Socket phone, String text) throws Exception {
        User member = new User();
        member.setUserId(fx.memberId);
        Message2 message = MessageHelper.createTextMessage(member, text);
        // The text is also put into the data JSON, the form the receiving side reads.
        message.setData(new JSONObject().put("text", text).toString());
        // Encoded as terminal 22 so the host treats it as coming from the member's phone.
        phone.getOutputStream().write(MessagePacker.encodeMessage(22, MAC, message));
    }

    private void open() {
        chat = Robolectric.buildActivity(HomeChatActivity.class).setup().get();
        list = ((PullToRefreshListView) chat.findViewById(R.id.plv)).getRefreshableView();
        members = chat.findViewById(R.id.tvMember);
    }

    private View row(int position) {
        // A new row each call, with no recycled view, so it reflects the adapter's current data.
        return list.getAdapter().getView(position, null, list);
    }

    /** The member's phone (terminal 22) logs in and opens the main screen, which fetches the host's messages. */
    private Message2 readHistoryAsAnotherTerminal() throws Exception {
        // Switching the session to the member makes the following main screen fetch as that
        // account.
        SyncHelper.syncSession(context, account("13800000002", "secret2"));
        AppPreferences.getPreferences(context).edit().putInt("terminalId", 22).commit();
        fx.main(R.mipmap.icon_conn_normal);
        // Waits for the one message the host hands to terminal 22.
        await(() -> new MessageImpl(context).getMessages(0, 20).size() == 1);
        return new MessageImpl(context).getMessages(0, 20).get(0);
    }
}
