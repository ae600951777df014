/*
 * Exercises the schedule, notify and experience editors with SceneFixture as a rule, which
 * supplies the context, a host the tests add devices to, and the main screen opened in openMain.
 * Editors start from hand-built intents or ones captured from a list screen, are driven through
 * their pickers and lists, and are judged by their toast, by finishing, and by rows left in
 * ScheduleImpl and DeviceImpl. insertDevice writes device rows directly so the list screens have
 * something to show, and pickTime sets the custom wheel picker.
 */
package com.syvitor.smarthome.common.ui.menu;

import static com.syvitor.smarthome.scene.SceneFixture.HOST_ID;
import static com.syvitor.smarthome.scene.SceneFixture.MAC;
import static com.syvitor.smarthome.scene.SceneFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.contrarywind.view.WheelView;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.db.impl.ScheduleImpl;
import com.syvitor.smarthome.common.views.TimePickerDialog;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.DeviceType;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.scene.SceneFixture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.connect.DeviceRequestSender;

/**
 * The schedule and notify screens against the host stand-in, with the main screen running as
 * after login: it turns the host's JSON replies into the database rows and HOST_OPERATION
 * broadcasts these screens read.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleScreensTest {

    /**
     * Used as a rule, so the fixture's setup and teardown wrap every test in this class.
     */
    @Rule
    public final SceneFixture fx = new SceneFixture();

    @Before
    public void openMain() {
        fx.main(R.mipmap.icon_conn_normal);
    }

    /**
     * Type 0 with the lamp's id as objectId opens the custom editor for that lamp. The light
     * turned on at 07:30 on days 1, 3 and 5 must store operation {"status":1} and list as 07:30 on
     * Monday, Wednesday and Friday.
     */
    @Test
    public void aLampScheduleIsAddedListedSwitchedOffAndDeleted() {
        Intent edit = new Intent(fx.context, EditScheduleCustomActivity.class).putExtra("type", 0).putExtra("objectId", fx.lampId);
        EditScheduleCustomActivity editor = Robolectric.buildActivity(EditScheduleCustomActivity.class, edit).setup().get();
        // One tap on the light-state icon sets the action the test later finds stored as status 1.
        editor.findViewById(R.id.iv_schedule_light_state).performClick();
        editor.findViewById(R.id.layout_schedule_time).performClick();
        android.app.TimePickerDialog clock = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        // The platform TimePickerDialog is set to 07:30 and confirmed with its positive button.
        clock.updateTime(7, 30);
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView days = editor.findViewById(R.id.lv_schedule_days);
        // Each day is clicked with a null view, its position also passed as the id.
        for (int day : new int[]{1, 3, 5}) {
            days.performItemClick(null, day, day);
        }
        editor.findViewById(R.id.tv_schedule_save).performClick();
        assertSaved(editor);
        assertEquals("{\"status\":1}", new ScheduleImpl(fx.context).getAll().get(0).getOperation());

        ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.schedule_list);
        // Waits for the adapter count and for the laid-out child, since row() reads the first
        // child view and would be null before layout.
        await(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("吊灯", text(row(list), R.id.timerNameTxt));
        assertEquals("07:30 周一、周三、周五", text(row(list), R.id.timerDescTxt));
        // The switch is judged by the drawable resource on its icon, which must become
        // btn_switch_off once the change has been applied.
        row(list).findViewById(R.id.timerToggleImg).performClick();
        await(() -> shadowOf(((ImageView) row(list).findViewById(R.id.timerToggleImg)).getDrawable())
                .getCreatedFromResId() == R.drawable.btn_switch_off);

        // A long press asks to delete; confirming must empty both the list and the ScheduleImpl
        // table.
        row(list).findViewById(R.id.timerItemLayout).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(new ScheduleImpl(fx.context).getAll().isEmpty());
    }

    /** The host's properties fill the editor; a repeated query reply adds no excluded date; the saved interval is stored. */
    @Test
    public void aScheduleDevicesIntervalIsSavedAndItsExcludedDatesDoNotGrow() throws Exception {
        // The host reports a start time, a 30-minute interval and one excluded date for device 8.
        fx.host.addDevice(8, DeviceType.SCHEDULE, new JSONObject()
                .put("startTime", "08:00:00").put("intervelTime", "00:30:00").put("eliminateDate", new org.json.JSONArray().put("2025-10-01")));
        // Device 102 is stored locally with empty properties, so the single excluded date the
        // editor shows comes from the host.
        Device device = insertDevice(102, DeviceType.SCHEDULE, 8, "浇花", "{}");
        ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        // The second tab shows the schedule devices in the second fragment, whose list is looked
        // up only after idling.
        screen.findViewById(R.id.tab_second).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = screen.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.schedule_list);
        await(() -> list.getChildCount() == 1);
        row(list).findViewById(R.id.controlItemLayout).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        EditScheduleSystemActivity editor = Robolectric.buildActivity(EditScheduleSystemActivity.class, edit).setup().get();
        ListView dates = editor.findViewById(R.id.lvEliminate);
        await(() -> dates.getAdapter().getCount() == 1);
        // A second status query while the editor is open; its reply must not add the excluded date
        // again.
        DeviceRequestSender.queryDeviceStatus(HOST_ID, MAC, device);

        editor.findViewById(R.id.layIntervalTime).performClick();
        // Hour wheel 1 and minute 0, which the interval field must show as 01:00:00.
        pickTime(1, 0);
        assertEquals("01:00:00", text(editor.getWindow().getDecorView(), R.id.tvIntervalTime));
        editor.findViewById(R.id.btnSave).performClick();
        assertSaved(editor);
        // the query's reply, handled before the save's, added no date
        assertEquals(1, dates.getAdapter().getCount());
        // The stored properties, not only the screen, must hold the new interval.
        assertEquals("01:00:00", new DeviceImpl(fx.context).getDevice(102).properties.getString("intervelTime"));
    }

    /**
     * Device 9 exists on the host and device 10 does not. Both are inserted locally so the list
     * shows two rows, and only the first can be saved.
     */
    @Test
    public void aNotifyDevicesTimesAndChannelsAreSavedAndARefusedSaveShowsTheHostsError() throws Exception {
        JSONObject alert = new JSONObject().put("msg", "有人闯入").put("symbol", "alert")
                .put("notifyType", new org.json.JSONArray().put("DIALOG"));
        fx.host.addDevice(9, DeviceType.NOTIFY, alert);
        insertDevice(103, DeviceType.NOTIFY, 9, "门磁推送", alert.toString());
        insertDevice(104, DeviceType.NOTIFY, 10, "窗磁推送", alert.toString());
        NotifyActivity screen = Robolectric.buildActivity(NotifyActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.swipeRecyclerView);
        await(() -> list.getChildCount() == 2);

        list.getChildAt(0).findViewById(R.id.deviceItemLayout).performClick();
        EditNotifyActivity editor = Robolectric.buildActivity(EditNotifyActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ((Switch) editor.findViewById(R.id.notify_all_day_switch)).setChecked(false);
        // With all-day off, 22:00 is picked as start and 06:30 as end; the end falls the next
        // morning and is stored unchanged.
        editor.findViewById(R.id.notify_start_time_layout).performClick();
        pickTime(22, 0);
        editor.findViewById(R.id.notify_end_time_layout).performClick();
        pickTime(6, 30);
        ((ListView) editor.findViewById(R.id.notify_type_pop_list_view)).performItemClick(null, 2, 2);
        ((EditText) editor.findViewById(R.id.notify_mobile_edit1)).setText("13800000000");
        // Position 2 of the channel list is expected to add SMS after the existing DIALOG, and the
        // typed number is expected in mobile.
        editor.findViewById(R.id.notify_save_button).performClick();
        assertSaved(editor);
        JSONObject saved = new DeviceImpl(fx.context).getDevice(103).properties;
        assertEquals("22:00:00~06:30:00", saved.getString("startTime") + "~" + saved.getString("endTime"));
        assertEquals("[\"DIALOG\",\"SMS\"] 13800000000", saved.getJSONArray("notifyType") + " " + saved.getString("mobile"));

        // the host has no such device and refuses the save
        list.getChildAt(1).findViewById(R.id.deviceItemLayout).performClick();
        EditNotifyActivity refused = Robolectric.buildActivity(EditNotifyActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        refused.findViewById(R.id.notify_save_button).performClick();
        // Waits for the host's refusal toast, and a refused editor must stay open.
        await(() -> "✘ 保存失败,主机上没有这一项".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());
    }

    @Test
    public void theExperienceEditorTakesATimeButNeverSaves() {
        // Device 106 carries only a start time, which the editor must show as 19:00:00.
        Device device = insertDevice(106, DeviceType.SCHEDULE, 12, "少儿模式", "{\"startTime\":\"19:00:00\"}");
        // The device travels in its serializable form under the "schedule" extra.
        Intent edit = new Intent(fx.context, EditScheduleExperienceActivity.class).putExtra("schedule", device.getSerializable());
        EditScheduleExperienceActivity editor = Robolectric.buildActivity(EditScheduleExperienceActivity.class, edit).setup().get();
        TextView startTime = editor.findViewById(R.id.startTimeView);
        assertEquals("19:00:00", startTime.getText().toString());
        editor.findViewById(R.id.startTimeLayout).performClick();
        // Picking 20:15 updates the view, but the virtual button must answer with the
        // not-supported toast and save nothing.
        pickTime(20, 15);
        assertEquals("20:15:00", startTime.getText().toString());
        editor.findViewById(R.id.virtualBtn).performClick();
        assertEquals("虚拟体验不支持", ShadowToast.getTextOfLatestToast());
    }

    /** The host's answer reached the editor through the main screen: success shown, the editor closes a second later. */
    private static void assertSaved(Activity editor) {
        await(() -> "✔ 保存成功".equals(ShadowToast.getTextOfLatestToast()));
        // One second of looper time covers the delayed close that follows the success toast.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(editor.isFinishing());
    }

    /**
     * Builds a device of the given type through Device.getSerializable and sets its local id,
     * name, type, host-side deviceId and JSON strings. It calls toObject after those fields, then
     * inserts the device; the returned device is reused for queries and intents.
     */
    private Device insertDevice(int id, int type, int deviceId, String name, String properties) {
        Device device = Device.getSerializable(type);
        device.setId(id);
        device.setName(name);
        device.setType(type);
        device.setDeviceId(deviceId);
        device.setCapabilitiesStr("{}");
        device.setPropertiesStr(properties);
        device.toObject();
        new DeviceImpl(fx.context).insert(device);
        return device;
    }

    /** Sets the wheels of the time picker just opened and confirms. */
    private void pickTime(int hour, int minute) {
        // This is the app's own TimePickerDialog, not the platform one. The test treats each wheel
        // index as the value itself, and seconds are always set to 0.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.wv_hour)).setCurrentItem(hour);
        ((WheelView) picker.findViewById(R.id.wv_minute)).setCurrentItem(minute);
        ((WheelView) picker.findViewById(R.id.wv_second)).setCurrentItem(0);
        picker.findViewById(R.id.submit).performClick();
    }

    /**
     * The first child view, not adapter position 0; callers wait until it has been laid out.
     */
    private static View row(RecyclerView list) {
        return list.getChildAt(0);
    }

    /**
     * Reads the text of a TextView found under the given parent, such as a row or a window's decor
     * view.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
