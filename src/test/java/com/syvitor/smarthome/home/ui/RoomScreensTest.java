package com.syvitor.smarthome.home.ui;

import static com.syvitor.smarthome.scene.SceneFixture.await;
import static com.syvitor.smarthome.scene.SceneFixture.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.component.views.HorizontalListView;
import com.syvitor.smarthome.MainActivity;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.db.impl.RoomImpl;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.scene.SceneFixture;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.connect.DeviceRequestSender;
import app.model.Room;

/** The room cards (opened from the home tab, no extras) and a room's screen, against the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoomScreensTest {

    /**
     * Host device numbers for the area sensor and the curtain that the tests add.
     */
    private static final int SENSOR = 0x21;
    private static final int CURTAIN = 0x22;

    @Rule
    public final SceneFixture fx = new SceneFixture();

    /** The card shows the room state the host answers (cmd 7) and opens the room with its lamp flagged on. */
    @Test
    public void cardShowsTheHostsRoomStateAndOpensTheRoom() throws Exception {
        fx.host.addDevice(SENSOR, 0x58);
        fx.device(6, "传感器", "温度(区域)", "58", SENSOR, "{}");
        fx.sync();
        // 温度25.50度, 湿度60%, PM 35; 吊灯开着
        fx.host.report(SENSOR, 0x8D, 0, 25, 50);
        fx.host.report(SENSOR, 0x8A, 0, 60, 0);
        fx.host.report(SENSOR, 0x7F, 0, 35, 0);
        // Switches the lamp on through the host so the card's room is reported with a light on.
        DeviceRequestSender.controlDevice(SceneFixture.HOST_ID, SceneFixture.MAC, new int[]{1, 0, 0, 0},
                new DeviceImpl(fx.context).getDevice(fx.lampId));
        fx.awaitDevice(SceneFixture.LAMP, 1);

        MainActivity main = fx.main(R.mipmap.icon_conn_normal);
        // Tapping the date area starts the room card list, built next from that intent.
        main.findViewById(R.id.home_userinfo_date_layout).performClick();
        RoomListActivity cards = Robolectric.buildActivity(RoomListActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        GridView grid = cards.findViewById(R.id.grid_rooms);
        // The card is rebuilt each poll until the host's answer gives 25.5ºC from the bytes 25 and
        // 50.
        await(() -> "25.5ºC".equals(text(grid.getAdapter().getView(0, null, grid), R.id.temperature)));
        View card = grid.getAdapter().getView(0, null, grid);
        assertEquals("客厅", text(card, R.id.tv_room_name));
        assertEquals("60%", text(card, R.id.humidity));
        // on the screen the name has a line of its own, under the readings
        View shown = grid.getChildAt(0);
        assertTrue(shown.findViewById(R.id.tv_room_name).getTop() >= shown.findViewById(R.id.temperature).getBottom());
        // 状态弧中间是PM值
        Canvas canvas = new Canvas();
        // shadowOf(canvas) records the text drawn on it, and the first drawn text is the label in
        // the middle of the arc.
        card.findViewById(R.id.arcView).draw(canvas);
        assertEquals("PM 35", shadowOf(canvas).getDrawnTextEvent(0).text);

        grid.performItemClick(card, 0, 0);
        Intent intent = shadowOf(cards).getNextStartedActivity();
        assertEquals(RoomActivity.class.getName(), intent.getComponent().getClassName());
        Room room = (Room) intent.getSerializableExtra("room");
        assertEquals(fx.roomId, room.getRoomId());
        // The lamp switched on above is passed to the room screen as a lit room.
        assertTrue(room.isLightOpen());
    }

    /** A light switches on and dims, and the curtain moves inline; each row shows the host's reply. */
    @Test
    public void roomControlsItsDevicesInline() throws Exception {
        fx.host.addDevice(CURTAIN, 34);
        // set_level true makes the curtain row offer its opening bar.
        fx.device(7, "窗帘", "窗帘", "22", CURTAIN, "{\"set_level\":true}");
        fx.sync();
        RoomActivity activity = open();
        ListView list = activity.findViewById(R.id.device_list);
        // Three rows: the fixture's two lights and the curtain.
        await(() -> list.getChildCount() == 3);
        assertEquals("筒灯", text(list.getChildAt(1), R.id.dimmerLightTitle));
        list.getChildAt(1).findViewById(R.id.dimmerLightPower).performClick();
        // The bulb icon turns on only after the host answers the power command.
        await(() -> icon(list.getChildAt(1), R.id.dimmerLightPower) == R.drawable.ic_bulb_on);
        SeekBar level = list.getChildAt(1).findViewById(R.id.levelSeekBar);
        drag(level, 40);
        await(() -> level.getProgress() == 40);

        SeekBar curtain = list.getChildAt(2).findViewById(R.id.openSeekBar);
        // Dragging the curtain bar opens the movement dialog whose progress follows the host.
        drag(curtain, 60);
        ProgressBar progress = ShadowDialog.getLatestDialog().findViewById(R.id.progress_bar);
        await(() -> progress.getProgress() == 60);
    }

    /** A scene of the room runs on the host (its devices switch) and opens the scene runner. */
    @Test
    public void roomRunsItsScene() throws Exception {
        // cloudScene returns the new scene's id, compared with the extra passed to the scene
        // runner.
        int sceneId = fx.cloudScene("回家");
        RoomActivity activity = open();
        HorizontalListView scenes = activity.findViewById(R.id.scene_list);
        await(() -> scenes.getVisibility() == View.VISIBLE && scenes.getChildAt(0) != null);
        scenes.performItemClick(scenes.getChildAt(0), 0, 0);
        // Running the scene switches the lamp on at the host.
        fx.awaitDevice(SceneFixture.LAMP, 1);
        await(() -> "场景已启动".equals(ShadowToast.getTextOfLatestToast()));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SceneActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(sceneId, intent.getIntExtra("sceneId", 0));
    }

    /** The room screen as a room card opens it. */
    private RoomActivity open() {
        Room room = new RoomImpl(fx.context).getRoom(fx.roomId);
        // The room goes in serialized under the key the card list uses.
        Intent intent = new Intent(fx.context, RoomActivity.class).putExtra("room", room.getSerializable());
        return Robolectric.buildActivity(RoomActivity.class, intent).setup().get();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        // getCreatedFromResId gives the resource the drawable was loaded from, so icons compare by
        // resource id.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
