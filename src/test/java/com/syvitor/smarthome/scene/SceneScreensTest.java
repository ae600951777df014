/*
 * Tests the scene screens that open on their own (runner, share, the two sort pages, quick
 * scenes), each started through the SceneFixture rule with the extras its caller passes. Results
 * are checked where they land: the host's device events, the cloud server's home JSON, the app
 * database, the WebView's loaded URLs, or the application's broadcasts. Asynchronous steps are
 * waited on with SceneFixture.await, which runs the main looper for up to 10 s; the quick-scene
 * test also moves the looper clock forward so that delayed work runs.
 */
package com.syvitor.smarthome.scene;

import static com.syvitor.smarthome.scene.SceneFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.views.ProgressWebView;
import com.syvitor.smarthome.home.ui.QuickSceneActivity;
import com.syvitor.smarthome.home.ui.SceneActivity;
import com.syvitor.smarthome.scene.db.impl.SceneImpl;
import com.syvitor.smarthome.scene.ui.RoomSortActivity;
import com.syvitor.smarthome.scene.ui.SceneShareActivity;
import com.syvitor.smarthome.scene.ui.SceneSortActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import app.model.User;
import http.HttpClient;

/** The scene screens that need no scene tab, each started with the extras its caller passes. */
@RunWith(RobolectricTestRunner.class)
public class SceneScreensTest {

    /**
     * A fresh logged-in home with a live host link for each test.
     */
    @Rule
    public final SceneFixture fx = new SceneFixture();

    /** The scene runner (opened from a room) lists the plist's known devices in their states; its buttons dim them, the link up after other runners closed as readings came in. */
    @Test
    public void runnerShowsThePlistStatesAndDims() throws Exception {
        int sceneId = fx.cloudScene("回家");
        Intent intent = new Intent(fx.context, SceneActivity.class).putExtra("sceneId", sceneId).putExtra("roomName", "客厅");
        ActivityController<SceneActivity> controller = Robolectric.buildActivity(SceneActivity.class, intent).setup();
        SceneActivity activity = controller.get();
        assertEquals("客厅-回家", activity.getActionBar().getTitle());
        ListView list = activity.findViewById(R.id.list_view);
        // The entry with deviceId 999 that cloudScene adds is not in the home, so only the lamp
        // and the dimmer are expected.
        await(() -> list.getAdapter().getCount() == 2);
        ListAdapter adapter = list.getAdapter();
        View lamp = adapter.getView(0, null, list);
        assertEquals("吊灯", ((TextView) lamp.findViewById(R.id.dimmerLightTitle)).getText().toString());
        // getCreatedFromResId gives the resource the drawable was loaded from, so the icon is
        // compared by resource id and not by instance.
        assertEquals(R.drawable.ic_bulb_on, shadowOf(((ImageView) lamp.findViewById(R.id.dimmerLightPower)).getDrawable()).getCreatedFromResId());
        // 60 is the dimmer brightness that cloudScene stored.
        assertEquals(60, ((SeekBar) adapter.getView(1, null, list).findViewById(R.id.levelSeekBar)).getProgress());

        // other runners open and close while the host reports the lamp, a reading each time the last has arrived
        Thread readings = new Thread(() -> {
            try {
                // Each round reports the lamp and then waits up to 1 s for an event; a silent
                // second makes poll return null and ends the loop. Note that the poll also takes
                // that event off deviceEvents.
                do {
                    fx.host.report(SceneFixture.LAMP, 1, 0, 0, 0);
                } while (fx.deviceEvents.poll(1, TimeUnit.SECONDS) != null);
            } catch (IOException | InterruptedException e) {
                // interrupted below, or the host stopped
            }
        });
        readings.start();
        // Twenty extra runners are set up and destroyed while the readings come in, each of them
        // on the same Intent.
        for (int i = 0; i < 20; i++) {
            Robolectric.buildActivity(SceneActivity.class, intent).setup().destroy();
        }
        // The interrupt breaks the poll with an InterruptedException, which the thread catches and
        // then ends.
        readings.interrupt();
        // Close is tapped on the first runner, which must still reach the host after the other
        // runners closed.
        activity.findViewById(R.id.btn_close).performClick();
        // awaitDevice reads events one at a time and fails after a 10 s gap with no matching
        // dimmer event.
        fx.awaitDevice(SceneFixture.DIMMER, 0x50);
        // Destroying here leaves only the rule to tear down the link.
        controller.destroy();
    }

    /** Sharing (the scene's options) sends the members ticked on the list; reopened, they show ticked. */
    @Test
    public void shareSendsTheTickedMembers() throws Exception {
        int sceneId = fx.cloudScene("回家");
        Intent intent = new Intent(fx.context, SceneShareActivity.class).putExtra("sceneId", sceneId).putExtra("name", "回家");
        SceneShareActivity activity = Robolectric.buildActivity(SceneShareActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.list);
        // The owner is not listed; only the second admin's row is expected.
        await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("13800000002", ((TextView) row.findViewById(R.id.name_view)).getText().toString());
        // Tapping the row ticks the member before the save.
        row.performClick();
        activity.findViewById(R.id.save).performClick();
        // Polls the cloud's scene entry until its "users" string equals the member id; cloudItem
        // throws if the scene is gone.
        await(() -> ("" + fx.memberId).equals(cloudItem("scenceList", "scenceId", sceneId).optString("users")));

        // A second screen on the same Intent has to load the saved share from the cloud.
        SceneShareActivity again = Robolectric.buildActivity(SceneShareActivity.class, intent).setup().get();
        ListView shown = again.findViewById(R.id.list);
        await(() -> shown.getAdapter().getCount() == 1 && ((User) shown.getAdapter().getItem(0)).isSelected());
        ImageView check = shown.getAdapter().getView(0, null, shown).findViewById(R.id.checkImg);
        assertEquals(R.drawable.icon_selected, shadowOf(check.getDrawable()).getCreatedFromResId());
    }

    /** Sort pages: the cloud's page of the room's scenes or the home's rooms; save asks the page, whose ecloud: link closes the screen. */
    @Test
    public void sortPagesSaveThroughThePageAndCloseByTheirLink() {
        // The base URL is the cloud address set by the fixture, and the userId comes from the
        // preferences written at login.
        String page = System.getProperty(HttpClient.CLOUD_PROPERTY) + "/api/ui/sort/v1/DisplaySorting.aspx?userId=" + fx.prefs.getInt("userId", 0);
        // Scene sorting passes roomId with opType 1; room sorting below takes no extras and uses
        // homeId with opType 0.
        sort(Robolectric.buildActivity(SceneSortActivity.class, new Intent(fx.context, SceneSortActivity.class).putExtra("roomId", fx.roomId)),
                R.id.pwebView_scene, page + "&roomId=" + fx.roomId + "&opType=1");
        sort(Robolectric.buildActivity(RoomSortActivity.class), R.id.pwebView, page + "&homeId=" + fx.homeId + "&opType=0");
    }

    /**
     * Both sort screens follow the same path: load the cloud page, save by running
     * javascript:changes(), finish on the ecloud: link, then broadcast REFRESH_UI.
     */
    private void sort(ActivityController<? extends Activity> controller, int webViewId, String url) {
        Activity activity = controller.setup().get();
        WebView web = ((ProgressWebView) activity.findViewById(webViewId)).getWebView();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        activity.findViewById(R.id.save).performClick();
        assertEquals("javascript:changes()", shadowOf(web).getLastLoadedUrl());
        // The WebViewClient is called directly, as if the page had started loading the
        // ecloud:finish link.
        shadowOf(web).getWebViewClient().onPageStarted(web, "ecloud:finish", null);
        assertTrue(activity.isFinishing());
        controller.destroy();
        // The broadcast is checked after destroy; lastBroadcast returns the newest matching
        // Intent, or null if none matches.
        assertEquals(5, lastBroadcast("com.syvitor.smarthome.REFRESH_UI").getIntExtra("type", 0));
    }

    /** A scene moved to the quick scenes reaches the cloud and the database; the screen then closes with OK. */
    @Test
    public void quickScenesAreSavedAndTheScreenCloses() throws Exception {
        int sceneId = fx.cloudScene("回家");
        QuickSceneActivity activity = Robolectric.buildActivity(QuickSceneActivity.class).setup().get();
        ExpandableListView list = activity.findViewById(R.id.listview);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Group 1 holds the scenes that are not quick; the scene made above is its only child.
        await(() -> adapter.getChildrenCount(1) == 1);
        View row = adapter.getChildView(1, 0, false, null, list);
        assertEquals("客厅-回家", ((TextView) row.findViewById(R.id.sceneNameTxt)).getText().toString());
        row.findViewById(R.id.addImg).performClick();
        // After the tap the scene has moved to group 0, the quick scenes.
        assertEquals(1, adapter.getChildrenCount(0));
        activity.findViewById(R.id.save_action).performClick();
        // the screen closes a second after the database has the quick scenes
        await(() -> {
            // idleFor moves the looper clock ahead 100 ms per round; idle() alone would only run
            // tasks that are already due, not the delayed close.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.isFinishing();
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(sceneId, new SceneImpl(fx.context).getQuickScenes().get(0).getSceneId());
        // The cloud keeps quick scenes per member, as an id string under the owner's userId.
        assertEquals("" + sceneId, fx.cloud.home(fx.homeId).getJSONObject("members")
                .getJSONObject("" + fx.prefs.getInt("userId", 0)).getString("quickScenes"));
    }

    /**
     * Searches the home's list linearly by idKey and fails the test if no item matches.
     */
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
        // Every matching broadcast replaces the one before, so the last one sent is kept.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }
}
