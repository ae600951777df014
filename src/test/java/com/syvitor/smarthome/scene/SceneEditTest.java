package com.syvitor.smarthome.scene;

import static com.syvitor.smarthome.scene.SceneFixture.DIMMER;
import static com.syvitor.smarthome.scene.SceneFixture.HOST_ID;
import static com.syvitor.smarthome.scene.SceneFixture.LAMP;
import static com.syvitor.smarthome.scene.SceneFixture.MAC;
import static com.syvitor.smarthome.scene.SceneFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.scene.ui.AddSceneActivity;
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
import scene.Scene;

/** The scene editor, started with the extras the scene tab passes, against the cloud and host stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class SceneEditTest {

    @Rule
    public final SceneFixture fx = new SceneFixture();

    /** The room's add card: both devices picked and set live, the scene named and saved; run, both devices change. */
    @Test
    public void createdSceneRunsOnTheHost() throws Exception {
        Intent intent = new Intent(fx.context, SceneActivity.class).putExtra("roomId", fx.roomId);
        SceneActivity editor = Robolectric.buildActivity(SceneActivity.class, intent).setup().get();
        assertEquals("添加设备", editor.getActionBar().getTitle());
        ExpandableListView selector = editor.findViewById(R.id.elvDevices);
        ExpandableListAdapter groups = selector.getExpandableListAdapter();
        await(() -> groups.getGroupCount() == 1 && groups.getChildrenCount(0) == 2);
        View lamp = groups.getChildView(0, 0, false, null, selector);
        assertEquals("吊灯", ((TextView) lamp.findViewById(R.id.tv_light_title)).getText().toString());
        lamp.findViewById(R.id.iv_item_edit).performClick();
        lamp.findViewById(R.id.iv_light_on_off).performClick();
        fx.awaitDevice(LAMP, 1);
        SeekBar level = groups.getChildView(0, 1, false, null, selector).findViewById(R.id.sb_level);
        level.setProgress(60);
        shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
        fx.awaitDevice(DIMMER, 0x1A);
        assertEquals(2, ((ListView) editor.findViewById(R.id.lvDevice)).getAdapter().getCount());

        editor.findViewById(R.id.tvDeviceAdd).performClick();
        Intent add = shadowOf(editor).getNextStartedActivity();
        AddSceneActivity namer = Robolectric.buildActivity(AddSceneActivity.class, add).setup().get();
        ((EditText) namer.findViewById(R.id.scene_name)).setText("回家");
        namer.findViewById(R.id.save).performClick();
        Scene created = ProtocolHelper.parseScene(fx.reply(1));
        assertEquals("回家", created.getName());
        assertEquals(fx.cloud.home(fx.homeId).getJSONArray("scenceList").getJSONObject(0).getInt("scenceId"), created.getSceneId());

        DeviceImpl devices = new DeviceImpl(fx.context);
        DeviceRequestSender.controlDevice(HOST_ID, MAC, new int[]{0, 0, 0, 0}, devices.getDevice(fx.lampId));
        DeviceRequestSender.controlDevice(HOST_ID, MAC, new int[]{0, 0, 0, 0}, devices.getDevice(fx.dimmerId));
        fx.awaitDevice(DIMMER, 0);
        assertTrue(DeviceRequestSender.controlScene(HOST_ID, MAC, 1, created));
        fx.awaitDevice(LAMP, 1);
        fx.awaitDevice(DIMMER, 1);
    }

    /** A scene's open button: one device dropped and the scene saved to the host; run, only the other device changes. */
    @Test
    public void editedSceneIsSavedToTheHost() throws Exception {
        int sceneId = fx.cloudScene("回家");
        Intent intent = new Intent(fx.context, SceneActivity.class).putExtra("sceneId", sceneId);
        SceneActivity editor = Robolectric.buildActivity(SceneActivity.class, intent).setup().get();
        assertEquals("回家", editor.getActionBar().getTitle());
        ListView chosen = editor.findViewById(R.id.lvDevice);
        ExpandableListView selector = editor.findViewById(R.id.elvDevices);
        await(() -> chosen.getAdapter().getCount() == 2 && selector.getExpandableListAdapter().getGroupCount() == 1);
        ((Switch) editor.findViewById(R.id.switchEdit)).setChecked(true);
        View lamp = selector.getExpandableListAdapter().getChildView(0, 0, false, null, selector);
        lamp.findViewById(R.id.iv_item_edit).performClick();
        assertEquals(1, chosen.getAdapter().getCount());

        editor.findViewById(R.id.ivMenu).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.tvSave).performClick();
        JSONObject saved = fx.reply(2);
        assertEquals(sceneId, saved.getInt("sceneId"));

        fx.deviceEvents.clear();
        assertTrue(DeviceRequestSender.controlScene(HOST_ID, MAC, 1, ProtocolHelper.parseScene(saved)));
        for (String event; !(event = SceneFixture.next(fx.deviceEvents)).equals(DIMMER + "/1"); ) {
            assertFalse(event, event.startsWith(LAMP + "/"));
        }
    }
}
