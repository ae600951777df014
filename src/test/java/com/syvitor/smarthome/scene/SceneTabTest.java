/*
 * Robolectric tests that drive the connected main screen's scene tab the way a user does. The
 * fixture rule builds a cloud scene, a room with a lamp and a dimmer, and the main activity. Each
 * test clicks or long-presses views found by their text, then uses next() to check which screen
 * main started, building it with Robolectric where the test goes on inside it. Results are awaited
 * as toasts, database rows, cloud data and device values. The clicks must be paired with next()
 * calls in the same order, because next() takes main's started intents one at a time.
 */
package com.syvitor.smarthome.scene;

import static com.syvitor.smarthome.scene.SceneFixture.DIMMER;
import static com.syvitor.smarthome.scene.SceneFixture.HOST_ID;
import static com.syvitor.smarthome.scene.SceneFixture.LAMP;
import static com.syvitor.smarthome.scene.SceneFixture.MAC;
import static com.syvitor.smarthome.scene.SceneFixture.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syvitor.smarthome.MainActivity;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.db.impl.RoomImpl;
import com.syvitor.smarthome.common.ui.menu.EditScheduleCustomActivity;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.scene.db.impl.SceneImpl;
import com.syvitor.smarthome.scene.ui.AddSceneActivity;
import com.syvitor.smarthome.scene.ui.GalleryActivity;
import com.syvitor.smarthome.scene.ui.RoomSortActivity;
import com.syvitor.smarthome.scene.ui.SceneActivity;
import com.syvitor.smarthome.scene.ui.SceneShareActivity;
import com.syvitor.smarthome.scene.ui.SceneSortActivity;
import com.syvitor.smarthome.scene.ui.UpdateRoomNameActivity;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import app.connect.DeviceRequestSender;

/** The connected main screen's scene tab as its user works it; the room 客厅 holds the scene 回家. */
@RunWith(RobolectricTestRunner.class)
public class SceneTabTest {

    /**
     * A JUnit rule, so it wraps every test; the tests read its context, cloud, homeId, roomId,
     * lampId, dimmerId and deviceEvents.
     */
    @Rule
    public final SceneFixture fx = new SceneFixture();
    private MainActivity main;
    private int sceneId;

    @Before
    public void openTab() throws Exception {
        // The returned id is kept so tests can match it against intent extras and database
        // lookups.
        sceneId = fx.cloudScene("回家");
        main = fx.main(R.mipmap.icon_conn_normal);
        // The scene tab is the third tab; its cards appear asynchronously, hence the await on the
        // 回家 card.
        main.findViewById(R.id.tab_third).performClick();
        await(() -> card("回家") != null);
    }

    /** A tap runs the scene on the host; the started card shows its devices, and its dim buttons reach the dimmer. */
    @Test
    public void tapRunsTheSceneAndItsCardDims() throws Exception {
        card("回家").performClick();
        // The tap must reach both devices on the host; the order of these two waits does not
        // matter to the test.
        fx.awaitDevice(LAMP, 1);
        fx.awaitDevice(DIMMER, 1);
        await(() -> "场景已启动".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> card("回家").findViewById(R.id.scene_devices).getVisibility() == View.VISIBLE);
        assertEquals("吊灯 开\n筒灯 开", ((TextView) card("回家").findViewById(R.id.scene_device_list)).getText().toString());
        // card() is looked up again on each use because the tab may rebuild its views after the
        // scene starts.
        card("回家").findViewById(R.id.scene_dim_down).performClick();
        fx.awaitDevice(DIMMER, 0x51);
        // Advances the main looper's clock a second and runs what came due, so work posted by the
        // first dim tap finishes before the second one.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        card("回家").findViewById(R.id.scene_dim_up).performClick();
        fx.awaitDevice(DIMMER, 0x50);
    }

    /**
     * The add card's editor, twice: both devices picked and set live, the scene named and saved under the cloud's
     * id; its card shows at once, and a tap runs it on the host and shows its devices and dim buttons.
     */
    @Test
    public void addCardCreatesScenesThatShowTheirDevices() throws Exception {
        // Two rounds, so adding a second scene after the first one also works; the end of each
        // round turns both devices off again.
        for (String name : new String[]{"离家", "起床"}) {
            card("添加场景").performClick();
            // The add card must have started SceneActivity; that intent is used to build and run
            // the editor.
            SceneActivity editor = Robolectric.buildActivity(SceneActivity.class, next(SceneActivity.class)).setup().get();
            assertEquals("添加设备", editor.getActionBar().getTitle());
            ExpandableListView selector = editor.findViewById(R.id.elvDevices);
            ExpandableListAdapter groups = selector.getExpandableListAdapter();
            // One group, the room, holding two children, the lamp and the dimmer; the adapter
            // fills asynchronously.
            await(() -> groups.getGroupCount() == 1 && groups.getChildrenCount(0) == 2);
            // A null convertView makes the adapter inflate a fresh row, whose click listeners act
            // on the same devices.
            View lamp = groups.getChildView(0, 0, false, null, selector);
            assertEquals("吊灯", ((TextView) lamp.findViewById(R.id.tv_light_title)).getText().toString());
            // The edit icon comes first, so the row is marked for the scene before its switch is
            // used.
            lamp.findViewById(R.id.iv_item_edit).performClick();
            lamp.findViewById(R.id.iv_light_on_off).performClick();
            fx.awaitDevice(LAMP, 1);
            SeekBar level = groups.getChildView(0, 1, false, null, selector).findViewById(R.id.sb_level);
            level.setProgress(60);
            // setProgress alone does not call onStopTrackingTouch, so the test calls the listener
            // as a finished drag would.
            shadowOf(level).getOnSeekBarChangeListener().onStopTrackingTouch(level);
            fx.awaitDevice(DIMMER, 0x1A);
            // Both devices must now be listed in the scene being built.
            assertEquals(2, ((ListView) editor.findViewById(R.id.lvDevice)).getAdapter().getCount());

            editor.findViewById(R.id.tvDeviceAdd).performClick();
            // The naming screen is started by the editor, not by main, so it is taken from the
            // editor's shadow.
            AddSceneActivity namer = Robolectric.buildActivity(AddSceneActivity.class, shadowOf(editor).getNextStartedActivity()).setup().get();
            ((EditText) namer.findViewById(R.id.scene_name)).setText(name);
            namer.findViewById(R.id.save).performClick();
            await(() -> "✔ 保存成功".equals(ShadowToast.getTextOfLatestToast()) && card(name) != null);
            // The newest cloud scene is the last in scenceList; its id must map to the local row
            // with the new name, which ties the saved scene to the cloud's id.
            JSONArray cloudScenes = fx.cloud.home(fx.homeId).getJSONArray("scenceList");
            assertEquals(name, new SceneImpl(fx.context).findBySceneId(cloudScenes.getJSONObject(cloudScenes.length() - 1).getInt("scenceId")).getName());

            // Cleared so the device values the editor already caused cannot satisfy the awaits
            // after the tap.
            fx.deviceEvents.clear();
            card(name).performClick();
            fx.awaitDevice(LAMP, 1);
            fx.awaitDevice(DIMMER, 1);
            await(() -> card(name).findViewById(R.id.scene_devices).getVisibility() == View.VISIBLE);
            assertEquals("吊灯 开\n筒灯 开", ((TextView) card(name).findViewById(R.id.scene_device_list)).getText().toString());
            // both off again, so the next editor finds them off
            DeviceImpl devices = new DeviceImpl(fx.context);
            // An all-zero control value is sent to each device; only the dimmer's 0 is awaited
            // before the next round.
            DeviceRequestSender.controlDevice(HOST_ID, MAC, new int[]{0, 0, 0, 0}, devices.getDevice(fx.lampId));
            DeviceRequestSender.controlDevice(HOST_ID, MAC, new int[]{0, 0, 0, 0}, devices.getDevice(fx.dimmerId));
            fx.awaitDevice(DIMMER, 0);
        }
    }

    /** The card's open button and the add card start the editor; the menu's sort, schedule and share their screens. */
    @Test
    public void cardAndMenuOpenTheirScreens() {
        // The open button passes the scene's id; the add card passes the room's id instead.
        card("回家").findViewById(R.id.scene_open).performClick();
        assertEquals(sceneId, next(SceneActivity.class).getIntExtra("sceneId", 0));
        card("添加场景").performClick();
        assertEquals(fx.roomId, next(SceneActivity.class).getIntExtra("roomId", 0));
        menu(R.id.tv_option_sort);
        assertEquals(fx.roomId, next(SceneSortActivity.class).getIntExtra("roomId", 0));
        menu(R.id.tv_option_schedule);
        // The schedule screen is built so the test can check that it targets this scene, shown as
        // 回家(场景).
        Activity editor = Robolectric.buildActivity(EditScheduleCustomActivity.class, next(EditScheduleCustomActivity.class)).setup().get();
        assertEquals("回家(场景)", ((TextView) editor.findViewById(R.id.tv_schedule_object)).getText().toString());
        menu(R.id.tv_option_share);
        assertEquals(sceneId, next(SceneShareActivity.class).getIntExtra("sceneId", 0));
    }

    /** 更换图片 → preset gallery: the picked picture is uploaded as the scene's image; the database keeps its address. */
    @Test
    public void galleryImageBecomesTheScenesImage() throws Exception {
        menu(R.id.tv_option_image);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_option_gallery).performClick();
        // The gallery is started for a result, so it comes from the for-result queue.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, pick).setup().get();
        ((GridView) gallery.findViewById(R.id.grid_view)).performItemClick(null, 2, 0);
        Intent picked = shadowOf(gallery).getResultIntent();
        // Hands the gallery's result back to main, as the framework would when the gallery closes.
        shadowOf(main).receiveResult(pick, shadowOf(gallery).getResultCode(), picked);
        // The image address starts empty and is filled only after the upload finishes.
        await(() -> !new SceneImpl(fx.context).findBySceneId(sceneId).getImageUrl().isEmpty());
        // Downloads the stored address and compares it byte for byte with the picked asset, so the
        // image must arrive unchanged.
        try (InputStream in = new URL(new SceneImpl(fx.context).findBySceneId(sceneId).getImageUrl()).openStream();
             InputStream asset = fx.context.getAssets().open(picked.getStringExtra("filePath"))) {
            assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
        }
    }

    /**
     * 删除, confirmed: the host drops the scene, and it leaves the tab and the database; it stays gone when another
     * scene's change is loaded with the config, as the room menu's sort page loads it when it closes.
     */
    @Test
    public void deletedSceneLeavesTheTab() throws Exception {
        menu(R.id.tv_option_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> "✔ 删除成功".equals(ShadowToast.getTextOfLatestToast()));
        // The 回家 card and its database row must be gone, while the add card stays.
        await(() -> card("回家") == null && card("添加场景") != null && new SceneImpl(fx.context).findBySceneId(sceneId) == null);
        // A second cloud scene, so the next reload brings real changes with it.
        fx.cloudScene("离家");
        roomMenu(R.id.tv_option_room_sort);
        // Running the sort screen through setup and destroy triggers the config load that the
        // screen does when it closes.
        Robolectric.buildActivity(RoomSortActivity.class, next(RoomSortActivity.class)).setup().destroy();
        // 离家 showing up proves the reload ran; 回家 must not come back with it.
        await(() -> card("离家") != null);
        assertNull(card("回家"));
    }

    /** A room's long press: a rename shows in the tab's room list. */
    @Test
    public void roomMenuRenames() {
        AdapterView<?> rooms = roomMenu(R.id.tv_option_room_name);
        Activity rename = Robolectric.buildActivity(UpdateRoomNameActivity.class, next(UpdateRoomNameActivity.class)).setup().get();
        ((EditText) rename.findViewById(R.id.name)).setText(" 起居室 ");
        rename.findViewById(R.id.save).performClick();
        await(() -> "起居室".equals(new RoomImpl(fx.context).getRoom(fx.roomId).getName()) && text(rooms, "起居室") != null);
    }

    /** Picks the option in the first room's menu (long press); the room list. */
    private AdapterView<?> roomMenu(int option) {
        // Calls the long-click listener directly with the first row, at position 0 with id 0,
        // instead of simulating a touch.
        AdapterView<?> rooms = main.findViewById(R.id.rooms_galeri_rooms);
        rooms.getOnItemLongClickListener().onItemLongClick(rooms, rooms.getChildAt(0), 0, 0);
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        return rooms;
    }

    /** Picks the option in the scene card's menu (long press). */
    private void menu(int option) {
        // Always the 回家 card's menu; the option is then picked from the newest dialog.
        card("回家").performLongClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
    }

    /**
     * Takes main's next started intent in start order and fails unless it targets the given
     * screen.
     */
    private Intent next(Class<? extends Activity> screen) {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The shown card with this name. */
    private View card(String name) {
        // Searches the tab's view tree for a TextView with exactly this text and treats its parent
        // as the card; null when none is found, which the awaits poll for.
        TextView text = text(main.findViewById(R.id.geriro_dosya), name);
        return text == null ? null : (View) text.getParent();
    }

    /**
     * Depth-first, parent before children, returning the first match; a view that is not a
     * ViewGroup never enters the loop.
     */
    private static TextView text(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = text(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
