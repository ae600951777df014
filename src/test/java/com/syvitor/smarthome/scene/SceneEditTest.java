/*
 * Tests the scene editor (scene.ui.SceneActivity) against the SceneFixture rule, which has already
 * logged in, synced the database and linked to the host. The first test drops the lamp from a
 * scene built by cloudScene, saves it through the popup menu and reads the host's reply with cmdId
 * 2. It then replays that reply through DeviceRequestSender.controlScene and reads deviceEvents,
 * failing on any lamp event. Last, it syncs and checks that both the editor and the room runner
 * now list one device. The second test adds a curtain and checks the brightness of its two buttons
 * after a tap.
 */
package com.syvitor.smarthome.scene;

import static com.syvitor.smarthome.scene.SceneFixture.DIMMER;
import static com.syvitor.smarthome.scene.SceneFixture.HOST_ID;
import static com.syvitor.smarthome.scene.SceneFixture.LAMP;
import static com.syvitor.smarthome.scene.SceneFixture.MAC;
import static com.syvitor.smarthome.scene.SceneFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.scene.ui.SceneActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.connect.DeviceRequestSender;
import packet.encode.ProtocolHelper;

/** The scene editor, started with the extras the scene tab passes, against the cloud and host stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SceneEditTest {

    /**
     * before() runs ahead of each test and after() tears the link and servers down, so each test
     * starts from a fresh home holding only the lamp and the dimmer.
     */
    @Rule
    public final SceneFixture fx = new SceneFixture();

    /**
     * A scene's open button: one device dropped and the scene saved to the host (menu → 保存); run, only the other
     * device changes; after a config load the editor and the runner list only that device.
     */
    @Test
    public void editedSceneIsSavedToTheHost() throws Exception {
        // cloudScene stores the lamp, the dimmer and an entry with deviceId 999; the await below
        // expects only the two known devices in the chosen list.
        int sceneId = fx.cloudScene("回家");
        Intent intent = new Intent(fx.context, SceneActivity.class).putExtra("sceneId", sceneId);
        SceneActivity editor = Robolectric.buildActivity(SceneActivity.class, intent).setup().get();
        assertEquals("回家", editor.getActionBar().getTitle());
        ListView chosen = editor.findViewById(R.id.lvDevice);
        ExpandableListView selector = editor.findViewById(R.id.elvDevices);
        // Loading is asynchronous, so await keeps running the main looper until there are 2 chosen
        // devices and 1 group, since both lights use subtype 1.
        await(() -> chosen.getAdapter().getCount() == 2 && selector.getExpandableListAdapter().getGroupCount() == 1);
        ((Switch) editor.findViewById(R.id.switchEdit)).setChecked(true);
        // The row is built straight from the adapter, with no layout pass; child 0 of group 0 is
        // taken as the lamp.
        View lamp = selector.getExpandableListAdapter().getChildView(0, 0, false, null, selector);
        lamp.findViewById(R.id.iv_item_edit).performClick();
        // The tap removes the lamp from the chosen list, so the count goes from 2 to 1.
        assertEquals(1, chosen.getAdapter().getCount());

        ImageView menu = editor.findViewById(R.id.ivMenu);
        assertNotNull(menu.getDrawable());
        menu.performClick();
        // The menu opens as a PopupWindow, found through Robolectric's shadow application; its
        // save item is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tvSave).performClick();
        // reply(2) skips replies with other cmdIds, asserts result 0 and returns "data".
        JSONObject saved = fx.reply(2);
        assertEquals(sceneId, saved.getInt("sceneId"));

        // Events from setup and the save are dropped, so only those from the replay are read.
        fx.deviceEvents.clear();
        assertTrue(DeviceRequestSender.controlScene(HOST_ID, MAC, 1, ProtocolHelper.parseScene(saved)));
        // Reads events until the dimmer reports state 1; a lamp event seen first fails the test,
        // with the event as the message.
        for (String event; !(event = SceneFixture.next(fx.deviceEvents)).equals(DIMMER + "/1"); ) {
            assertFalse(event, event.startsWith(LAMP + "/"));
        }

        // Reloads the cloud's config into the database before the screens are reopened.
        fx.sync();
        ListView reopened = Robolectric.buildActivity(SceneActivity.class, intent).setup().get().findViewById(R.id.lvDevice);
        // Waits until the list is no longer empty, then requires exactly one row, so a list still
        // loading does not pass.
        await(() -> reopened.getAdapter().getCount() > 0);
        assertEquals(1, reopened.getAdapter().getCount());
        // Named in full because the imported SceneActivity is the editor; this one is the runner,
        // and it takes a roomName.
        Intent run = new Intent(fx.context, com.syvitor.smarthome.home.ui.SceneActivity.class).putExtra("sceneId", sceneId).putExtra("roomName", "客厅");
        ListView runner = Robolectric.buildActivity(com.syvitor.smarthome.home.ui.SceneActivity.class, run).setup().get().findViewById(R.id.list_view);
        await(() -> runner.getAdapter().getCount() > 0);
        assertEquals(1, runner.getAdapter().getCount());
    }

    /** A curtain without a level, in the editor's device list, shows the button last tapped bright and the other dimmed. */
    @Test
    public void curtainRowShowsTheTappedButton() throws Exception {
        // Subtype 7 puts the curtain in a second group; set_level false gives it the two-button
        // row.
        fx.device(7, "窗帘", "窗帘", "22", 2, "{\"set_level\":false}");
        Intent intent = new Intent(fx.context, SceneActivity.class).putExtra("sceneId", fx.cloudScene("回家"));
        ExpandableListView selector = Robolectric.buildActivity(SceneActivity.class, intent).setup().get().findViewById(R.id.elvDevices);
        await(() -> selector.getExpandableListAdapter().getGroupCount() == 2);
        // Group order is not assumed: the group whose first row has an iv_close view is taken,
        // otherwise group 1.
        int group = selector.getExpandableListAdapter().getChildView(0, 0, false, null, selector).findViewById(R.id.iv_close) != null ? 0 : 1;
        selector.getExpandableListAdapter().getChildView(group, 0, false, null, selector).findViewById(R.id.iv_close).performClick();
        // The row is built again after the tap, so its alpha values reflect the new state.
        View row = selector.getExpandableListAdapter().getChildView(group, 0, false, null, selector);
        assertEquals(1f, row.findViewById(R.id.iv_close).getAlpha(), 0.01f);
        assertEquals(0.3f, row.findViewById(R.id.iv_open).getAlpha(), 0.01f);
    }
}
