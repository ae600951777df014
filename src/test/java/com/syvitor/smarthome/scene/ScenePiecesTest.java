/*
 * Tests scene-tab adapters and a dialog directly on a bare Activity, with no fixture, network or
 * database. Each view comes from an adapter call (instantiateItem, getChildView) or from an
 * ExpandableListView laid out by hand. The tests cover SceneAdapter paging for a member, the
 * SceneOptionsDialog schedule option, QuickSceneAdapter's limit of three, and
 * DeviceSelectAdapter's rows after a group collapses.
 */
package com.syvitor.smarthome.scene;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.SubDeviceType;
import com.syvitor.smarthome.scene.adapter.DeviceSelectAdapter;
import com.syvitor.smarthome.scene.views.SceneOptionsDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.model.Room;
import app.ui.adapter.QuickSceneAdapter;
import device.adapter.SceneAdapter;
import scene.Scene;

/** The scene tab's room pages and menus, and the quick-scene limit. */
@RunWith(RobolectricTestRunner.class)
public class ScenePiecesTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own plain Activity to use as
     * context and content holder.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /** A room's scenes in pages of two cards, the add card last; members get no share button and no schedule option. */
    @Test
    public void roomPagesEndWithTheAddCardAndMembersSeeLess() {
        Room room = new Room();
        room.setScenes(Arrays.asList(scene(1, "回家"), scene(2, "离家"), scene(3, "观影")));
        SceneAdapter adapter = new SceneAdapter(activity, room);
        // userType 2 is the member case the assertions below check.
        adapter.setUserType(2);
        // Three scenes plus the add card make four cards; at two per page that gives 2 pages.
        assertEquals(2, adapter.getCount());
        // Page 1 holds 观影 as child 0 and the add card as child 1.
        ViewGroup last = page(adapter, 1);
        assertEquals("添加场景", ((TextView) last.getChildAt(1).findViewById(R.id.scene_name)).getText().toString());
        assertEquals(View.GONE, last.getChildAt(0).findViewById(R.id.scene_share).getVisibility());
        SceneOptionsDialog dialog = new SceneOptionsDialog(activity);
        // Scene 3 (观影) is the card whose share button is checked above.
        dialog.setScene(room.getScenes().get(2));
        dialog.setUserType(2);
        dialog.show();
        assertEquals(View.GONE, dialog.findViewById(R.id.tv_option_schedule).getVisibility());
    }

    /** Three quick scenes at most: a fourth stays where it is, with a message. */
    @Test
    public void aFourthQuickSceneIsRefused() {
        List<Scene> scenes = new ArrayList<>();
        for (int i = 1; i <= 4; i++) {
            Scene scene = scene(i, "场景" + i);
            // Scenes 1–3 start as quick scenes, so the quick list is already full before scene 4
            // is tried.
            scene.setQuick(i < 4);
            scene.setRoom(new Room());
            scenes.add(scene);
        }
        QuickSceneAdapter adapter = new QuickSceneAdapter(activity, scenes);
        FrameLayout parent = new FrameLayout(activity);
        // Group 1 holds the scenes that are not quick; tapping the add button on its first row
        // should be refused, because three are already chosen.
        adapter.getChildView(1, 0, true, null, parent).findViewById(R.id.addImg).performClick();
        assertEquals(3, adapter.getQuickScenes().size());
        assertEquals("最多只可以选择三个场景", ShadowToast.getTextOfLatestToast());
        // Removing a quick scene from group 0 makes room, so the next add from group 1 should
        // succeed and put 场景4 third.
        adapter.getChildView(0, 0, false, null, parent).findViewById(R.id.addImg).performClick();
        adapter.getChildView(1, 0, false, null, parent).findViewById(R.id.addImg).performClick();
        assertEquals("场景4", adapter.getQuickScenes().get(2).getName());
    }

    /** A room's device groups with a device the scene can't hold: shown unpickable, relaid out without mixing rows. */
    @Test
    public void unsupportedDevicesStayApartFromGroupRows() throws Exception {
        SubDeviceType group = new SubDeviceType();
        group.setName("传感器");
        Device sensor = Device.getObject(88);
        sensor.setType(88);
        Device lamp = Device.getObject(1);
        lamp.setType(1);
        lamp.setName("吊灯");
        // The sensor's type 88 is the device the scene can't hold; the same group is passed twice,
        // so both groups mix an unsupported row with a normal one.
        group.setDevices(Arrays.asList(sensor, lamp));
        DeviceSelectAdapter adapter = new DeviceSelectAdapter(activity);
        adapter.setGroups(Arrays.asList(group, group));
        ExpandableListView list = new ExpandableListView(activity);
        activity.setContentView(list);
        list.setAdapter(adapter);
        list.expandGroup(0);
        list.expandGroup(1);
        // Laying out with both groups expanded makes the list create rows of every kind before the
        // collapse.
        layout(list);
        // collapsing the first group moves the second group's row to where the unsupported row was
        list.collapseGroup(0);
        layout(list);
        // Visible child 1 is now the second group's header, and child 2 is a device row, which
        // must carry no group title.
        assertEquals("传感器", ((TextView) list.getChildAt(1).findViewById(R.id.tv_group_title)).getText().toString());
        assertEquals(null, list.getChildAt(2).findViewById(R.id.tv_group_title));
    }

    private static void layout(View view) {
        // An exact 480×2000 size fits every row, so all of them get laid out without scrolling.
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 2000);
    }

    private ViewGroup page(SceneAdapter adapter, int position) {
        return (ViewGroup) adapter.instantiateItem(new FrameLayout(activity), position);
    }

    /**
     * Only the id and the name are set; the tests need nothing else from a scene.
     */
    private static Scene scene(int id, String name) {
        Scene scene = new Scene();
        scene.setSceneId(id);
        scene.setName(name);
        return scene;
    }
}
