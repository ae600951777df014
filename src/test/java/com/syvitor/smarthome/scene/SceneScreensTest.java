package com.syvitor.smarthome.scene;

import static com.syvitor.smarthome.scene.SceneFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.db.impl.RoomImpl;
import com.syvitor.smarthome.common.views.ProgressWebView;
import com.syvitor.smarthome.common.views.RoomOptionsDialog;
import com.syvitor.smarthome.home.ui.QuickSceneActivity;
import com.syvitor.smarthome.home.ui.SceneActivity;
import com.syvitor.smarthome.scene.db.impl.SceneImpl;
import com.syvitor.smarthome.scene.ui.GalleryActivity;
import com.syvitor.smarthome.scene.ui.RoomSortActivity;
import com.syvitor.smarthome.scene.ui.SceneShareActivity;
import com.syvitor.smarthome.scene.ui.SceneSortActivity;
import com.syvitor.smarthome.scene.ui.UpdateRoomNameActivity;
import com.syvitor.smarthome.scene.views.ImageDialog;
import com.syvitor.smarthome.scene.views.SceneOptionsDialog;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import app.connect.DeviceCommandSender;
import app.model.Room;
import app.model.User;
import http.HttpCallback;
import http.HttpClient;
import scene.Scene;

/** The scene screens that need no scene tab, each started with the extras its caller passes. */
@RunWith(RobolectricTestRunner.class)
public class SceneScreensTest {

    @Rule
    public final SceneFixture fx = new SceneFixture();

    /** The scene runner (opened from a room) lists the plist's known devices in their states; its buttons dim them. */
    @Test
    public void runnerShowsThePlistStatesAndDims() throws Exception {
        int sceneId = fx.cloudScene("回家");
        Intent intent = new Intent(fx.context, SceneActivity.class).putExtra("sceneId", sceneId).putExtra("roomName", "客厅");
        ActivityController<SceneActivity> controller = Robolectric.buildActivity(SceneActivity.class, intent).setup();
        SceneActivity activity = controller.get();
        assertEquals("客厅-回家", activity.getActionBar().getTitle());
        ListView list = activity.findViewById(R.id.list_view);
        await(() -> list.getAdapter().getCount() == 2);
        ListAdapter adapter = list.getAdapter();
        View lamp = adapter.getView(0, null, list);
        assertEquals("吊灯", ((TextView) lamp.findViewById(R.id.dimmerLightTitle)).getText().toString());
        assertEquals(R.drawable.ic_bulb_on, shadowOf(((ImageView) lamp.findViewById(R.id.dimmerLightPower)).getDrawable()).getCreatedFromResId());
        assertEquals(60, ((SeekBar) adapter.getView(1, null, list).findViewById(R.id.levelSeekBar)).getProgress());

        activity.findViewById(R.id.btn_close).performClick();
        fx.awaitDevice(SceneFixture.DIMMER, 0x50);
        controller.destroy();
    }

    /** Sharing (the scene's options) sends the members ticked on the list; reopened, they show ticked. */
    @Test
    public void shareSendsTheTickedMembers() throws Exception {
        int sceneId = fx.cloudScene("回家");
        Intent intent = new Intent(fx.context, SceneShareActivity.class).putExtra("sceneId", sceneId).putExtra("name", "回家");
        SceneShareActivity activity = Robolectric.buildActivity(SceneShareActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list);
        await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("13800000002", ((TextView) row.findViewById(R.id.name_view)).getText().toString());
        row.performClick();
        activity.findViewById(R.id.save).performClick();
        await(() -> ("" + fx.memberId).equals(cloudItem("scenceList", "scenceId", sceneId).optString("users")));

        SceneShareActivity again = Robolectric.buildActivity(SceneShareActivity.class, intent).setup().get();
        ListView shown = again.findViewById(R.id.list);
        await(() -> shown.getAdapter().getCount() == 1 && ((User) shown.getAdapter().getItem(0)).isSelected());
        ImageView check = shown.getAdapter().getView(0, null, shown).findViewById(R.id.checkImg);
        assertEquals(R.drawable.icon_selected, shadowOf(check.getDrawable()).getCreatedFromResId());
    }

    /** A room's long press offers renaming; the name reaches the cloud, the database and the scene tab. */
    @Test
    public void roomOptionRenamesTheRoom() throws Exception {
        Room room = new RoomImpl(fx.context).getRoom(fx.roomId);
        RoomOptionsDialog dialog = new RoomOptionsDialog(Robolectric.setupActivity(Activity.class));
        int[] chosen = {-1};
        dialog.setRoom(room);
        dialog.setOnOptionListener((r, option) -> chosen[0] = option);
        dialog.show();
        dialog.findViewById(R.id.tv_option_room_name).performClick();
        assertEquals(1, chosen[0]);
        assertFalse(dialog.isShowing());

        Intent intent = new Intent(fx.context, UpdateRoomNameActivity.class).putExtra("room", room);
        UpdateRoomNameActivity activity = Robolectric.buildActivity(UpdateRoomNameActivity.class, intent).setup().get();
        EditText name = activity.findViewById(R.id.name);
        assertEquals("客厅", name.getText().toString());
        name.setText(" 起居室 ");
        activity.findViewById(R.id.save).performClick();
        await(() -> "起居室".equals(new RoomImpl(fx.context).getRoom(fx.roomId).getName()));
        assertEquals("起居室", cloudItem("roomList", "roomId", fx.roomId).getString("roomNickName"));
        Intent refresh = lastBroadcast("com.syvitor.smarthome.REFRESH_UI");
        assertEquals(4, refresh.getIntExtra("type", 0));
        assertEquals("起居室", refresh.getStringExtra("roomName"));
    }

    /** The image options' preset gallery hands back an asset; the tab uploads its bytes as the scene's image. */
    @Test
    public void galleryImageBecomesTheScenesImage() throws Exception {
        int sceneId = fx.cloudScene("回家");
        ImageDialog dialog = new ImageDialog(Robolectric.setupActivity(Activity.class));
        int[] chosen = {-1};
        dialog.setOnOptionListener(option -> chosen[0] = option);
        dialog.show();
        dialog.findViewById(R.id.tv_option_gallery).performClick();
        assertEquals(2, chosen[0]);

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        GridView grid = gallery.findViewById(R.id.grid_view);
        assertEquals(6, grid.getAdapter().getCount());
        grid.performItemClick(null, 2, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        String path = shadowOf(gallery).getResultIntent().getStringExtra("filePath");
        byte[] image;
        try (InputStream in = fx.context.getAssets().open(path)) {
            image = in.readAllBytes();
        }

        Map<String, Object> params = new HashMap<>();
        params.put("token", fx.prefs.getString("token", ""));
        params.put("sceneId", sceneId);
        params.put("imgFile", image);
        String[] url = new String[1];
        HttpClient.upload(fx.context, "https://app.vendor.example/service/scene/v2/imageupdate.aspx", params, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                url[0] = json.optJSONObject("data").optString("imgUrl");
            }

            @Override
            public void onFailure(int code, String msg) {
                throw new AssertionError(msg);
            }
        });
        await(() -> url[0] != null);
        assertEquals(url[0], cloudItem("scenceList", "scenceId", sceneId).getString("imageUrl"));
        try (InputStream in = new URL(url[0]).openStream()) {
            assertArrayEquals(image, in.readAllBytes());
        }
    }

    /** Sort pages: the cloud's page of the room's scenes or the home's rooms; save asks the page, whose ecloud: link closes the screen. */
    @Test
    public void sortPagesSaveThroughThePageAndCloseByTheirLink() {
        String page = System.getProperty(HttpClient.CLOUD_PROPERTY) + "/api/ui/sort/v1/DisplaySorting.aspx?userId=" + fx.prefs.getInt("userId", 0);
        sort(Robolectric.buildActivity(SceneSortActivity.class, new Intent(fx.context, SceneSortActivity.class).putExtra("roomId", fx.roomId)),
                R.id.pwebView_scene, page + "&roomId=" + fx.roomId + "&opType=1");
        sort(Robolectric.buildActivity(RoomSortActivity.class), R.id.pwebView, page + "&homeId=" + fx.homeId + "&opType=0");
    }

    private void sort(ActivityController<? extends Activity> controller, int webViewId, String url) {
        Activity activity = controller.setup().get();
        WebView web = ((ProgressWebView) activity.findViewById(webViewId)).getWebView();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        activity.findViewById(R.id.save).performClick();
        assertEquals("javascript:changes()", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageStarted(web, "ecloud:finish", null);
        assertTrue(activity.isFinishing());
        controller.destroy();
        assertEquals(5, lastBroadcast("com.syvitor.smarthome.REFRESH_UI").getIntExtra("type", 0));
    }

    /** A scene moved to the quick scenes reaches the cloud and the database; the screen then closes with OK. */
    @Test
    public void quickScenesAreSavedAndTheScreenCloses() throws Exception {
        int sceneId = fx.cloudScene("回家");
        QuickSceneActivity activity = Robolectric.buildActivity(QuickSceneActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.listview);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        await(() -> adapter.getChildrenCount(1) == 1);
        View row = adapter.getChildView(1, 0, false, null, list);
        assertEquals("客厅-回家", ((TextView) row.findViewById(R.id.sceneNameTxt)).getText().toString());
        row.findViewById(R.id.addImg).performClick();
        assertEquals(1, adapter.getChildrenCount(0));
        activity.findViewById(R.id.save_action).performClick();
        // the screen closes a second after the database has the quick scenes
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(sceneId, new SceneImpl(fx.context).getQuickScenes().get(0).getSceneId());
        assertEquals("" + sceneId, fx.cloud.home(fx.homeId).getJSONObject("members")
                .getJSONObject("" + fx.prefs.getInt("userId", 0)).getString("quickScenes"));
    }

    /** The options' delete: the scene tab sends cmd 3 for the scene and the host drops it. */
    @Test
    public void deleteOptionRemovesTheSceneFromTheHost() throws Exception {
        int sceneId = fx.cloudScene("回家");
        Scene scene = fx.hostScene(sceneId);
        SceneOptionsDialog dialog = new SceneOptionsDialog(Robolectric.setupActivity(Activity.class));
        Scene[] chosen = new Scene[1];
        dialog.setScene(scene);
        dialog.setUserType(1);
        dialog.setOnOptionListener((s, option) -> chosen[0] = option == 4 ? s : null);
        dialog.show();
        dialog.findViewById(R.id.tv_option_delete).performClick();
        assertTrue(DeviceCommandSender.sendSwitch(SceneFixture.MAC, SceneFixture.TERMINAL, chosen[0].getSceneId()));
        assertEquals(sceneId, fx.reply(3).getInt("sceneId"));
        assertTrue(DeviceCommandSender.sendSwitch(SceneFixture.MAC, SceneFixture.TERMINAL, sceneId));
        assertTrue(SceneFixture.next(fx.replies).contains("\"result\":1"));
    }

    private JSONObject cloudItem(String list, String idKey, int id) {
        JSONArray items = fx.cloud.home(fx.homeId).optJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.optJSONObject(i).optInt(idKey) == id) {
                return items.optJSONObject(i);
            }
        }
        throw new AssertionError(list + " has no " + id);
    }

    private Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }
}
