package com.syvitor.smarthome.common.ui.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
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

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.connect.ConnectionManager;
import app.connect.DeviceRequestSender;
import app.model.Schedule;
import app.util.AppPreferences;
import packet.encode.ProtocolHelper;
import stub.host.HostStub;

/**
 * The schedule and notify screens against the host stand-in. MainActivity turns the host's JSON
 * replies into HOST_OPERATION broadcasts; forward() does the same for the replies these screens
 * read, so that the main screen (a logged-in session with the cloud) need not run.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleScreensTest {

    private static final String MAC = "A1B2C3D4E5F6";
    private static final int HOST_ID = 7;
    private static final int TERMINAL = 21;

    private final Context context = RuntimeEnvironment.getApplication();
    private final BlockingQueue<Object[]> replies = new LinkedBlockingQueue<>();
    private HostStub host;

    @Before
    public void connect() throws Exception {
        host = new HostStub(MAC, HOST_ID);
        AppPreferences.getPreferences(context).edit().putString("token", "t").putInt("hostId", HOST_ID)
                .putString("hostMacAddress", MAC).putInt("terminalId", TERMINAL).apply();
        final CountDownLatch connected = new CountDownLatch(1);
        ConnectionManager mgr = ConnectionManager.getInstance();
        mgr.setStateListener(new ConnectionManager.StateListener() {
            public void onStatus(int state, int errorCode) {
            }

            public void onDisconnected(int state) {
            }

            public void onConnected(int state) {
                connected.countDown();
            }
        });
        mgr.setMessageListener((cmdId, text) -> replies.add(new Object[]{cmdId, text}));
        mgr.sendToHost(host.getAddress(), host.getPort());
        mgr.sendToAll(HOST_ID, TERMINAL, MAC, 11, AppPreferences.getDeviceId(context));
        mgr.reconnect();
        assertTrue(connected.await(5, TimeUnit.SECONDS));
    }

    @After
    public void stop() throws Exception {
        ConnectionManager.getInstance().release();
        host.stop();
    }

    @Test
    public void aLampScheduleIsAddedListedSwitchedOffAndDeleted() throws Exception {
        host.addDevice(5, DeviceType.SWITCH_LIGHT);
        insertDevice(1, DeviceType.SWITCH_LIGHT, 5, "客厅灯", "{}");
        Intent edit = new Intent(context, EditScheduleCustomActivity.class).putExtra("type", 0).putExtra("objectId", 1);
        EditScheduleCustomActivity editor = Robolectric.buildActivity(EditScheduleCustomActivity.class, edit).setup().get();
        editor.findViewById(R.id.iv_schedule_light_state).performClick();
        editor.findViewById(R.id.layout_schedule_time).performClick();
        android.app.TimePickerDialog clock = (android.app.TimePickerDialog) ShadowDialog.getLatestDialog();
        clock.updateTime(7, 30);
        clock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView days = editor.findViewById(R.id.lv_schedule_days);
        for (int day : new int[]{1, 3, 5}) {
            days.performItemClick(null, day, day);
        }
        editor.findViewById(R.id.tv_schedule_save).performClick();
        forward(4);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(editor.isFinishing());
        assertEquals("{\"status\":1}", new ScheduleImpl(context).getAll().get(0).getOperation());

        ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.schedule_list);
        until(() -> list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        assertEquals("客厅灯", text(row(list), R.id.timerNameTxt));
        assertEquals("07:30 周一、周三、周五", text(row(list), R.id.timerDescTxt));
        row(list).findViewById(R.id.timerToggleImg).performClick();
        until(() -> shadowOf(((ImageView) row(list).findViewById(R.id.timerToggleImg)).getDrawable())
                .getCreatedFromResId() == R.drawable.btn_switch_off);

        row(list).findViewById(R.id.timerItemLayout).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        forward(6);
        until(() -> list.getAdapter().getItemCount() == 0);
        assertTrue(new ScheduleImpl(context).getAll().isEmpty());
    }

    @Test
    public void aScheduleDevicesIntervalIsSavedAndItsExcludedDatesDoNotGrow() throws Exception {
        host.addDevice(8, DeviceType.SCHEDULE, new JSONObject()
                .put("startTime", "08:00:00").put("intervelTime", "00:30:00").put("eliminateDate", new org.json.JSONArray().put("2025-10-01")));
        Device device = insertDevice(2, DeviceType.SCHEDULE, 8, "浇花", "{}");
        ScheduleActivity screen = Robolectric.buildActivity(ScheduleActivity.class).setup().get();
        screen.findViewById(R.id.tab_second).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = screen.getSupportFragmentManager().getFragments().get(1).getView().findViewById(R.id.schedule_list);
        until(() -> list.getChildCount() == 1);
        forward(19);
        row(list).findViewById(R.id.controlItemLayout).performClick();
        Intent edit = shadowOf(screen).getNextStartedActivity();
        EditScheduleSystemActivity editor = Robolectric.buildActivity(EditScheduleSystemActivity.class, edit).setup().get();
        ListView dates = editor.findViewById(R.id.lvEliminate);
        assertEquals(1, dates.getAdapter().getCount());
        DeviceRequestSender.queryDeviceStatus(HOST_ID, MAC, device);
        forward(19);
        assertEquals(1, dates.getAdapter().getCount());

        editor.findViewById(R.id.layIntervalTime).performClick();
        pickTime(1, 0);
        assertEquals("01:00:00", text(editor.getWindow().getDecorView(), R.id.tvIntervalTime));
        editor.findViewById(R.id.btnSave).performClick();
        forward(21);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(editor.isFinishing());
        DeviceRequestSender.queryDeviceStatus(HOST_ID, MAC, device);
        assertEquals("01:00:00", properties(forward(19)).getString("intervelTime"));
    }

    @Test
    public void aNotifyDevicesTimesAndChannelsAreSavedAndARefusedSaveShowsTheHostsError() throws Exception {
        JSONObject alert = new JSONObject().put("msg", "有人闯入").put("symbol", "alert")
                .put("notifyType", new org.json.JSONArray().put("DIALOG"));
        host.addDevice(9, DeviceType.NOTIFY, alert);
        Device door = insertDevice(3, DeviceType.NOTIFY, 9, "门磁推送", alert.toString());
        insertDevice(4, DeviceType.NOTIFY, 10, "窗磁推送", alert.toString());
        NotifyActivity screen = Robolectric.buildActivity(NotifyActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.swipeRecyclerView);
        until(() -> list.getChildCount() == 2);
        forward(19);

        list.getChildAt(0).findViewById(R.id.deviceItemLayout).performClick();
        EditNotifyActivity editor = Robolectric.buildActivity(EditNotifyActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        ((Switch) editor.findViewById(R.id.notify_all_day_switch)).setChecked(false);
        editor.findViewById(R.id.notify_start_time_layout).performClick();
        pickTime(22, 0);
        editor.findViewById(R.id.notify_end_time_layout).performClick();
        pickTime(6, 30);
        ((ListView) editor.findViewById(R.id.notify_type_pop_list_view)).performItemClick(null, 2, 2);
        ((EditText) editor.findViewById(R.id.notify_mobile_edit1)).setText("13800000000");
        editor.findViewById(R.id.notify_save_button).performClick();
        forward(21);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(editor.isFinishing());
        DeviceRequestSender.queryDeviceStatus(HOST_ID, MAC, door);
        JSONObject saved = properties(forward(19));
        assertEquals("22:00:00~06:30:00", saved.getString("startTime") + "~" + saved.getString("endTime"));
        assertEquals("[\"DIALOG\",\"SMS\"] 13800000000", saved.getJSONArray("notifyType") + " " + saved.getString("mobile"));

        // the host has no such device and refuses the save
        list.getChildAt(1).findViewById(R.id.deviceItemLayout).performClick();
        EditNotifyActivity refused = Robolectric.buildActivity(EditNotifyActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        refused.findViewById(R.id.notify_save_button).performClick();
        forward(21);
        assertEquals("✘ 保存失败,主机上没有这一项", ShadowToast.getTextOfLatestToast());
        assertFalse(refused.isFinishing());
    }

    @Test
    public void theExperienceEditorTakesATimeButNeverSaves() throws Exception {
        Device device = insertDevice(6, DeviceType.SCHEDULE, 12, "少儿模式", "{\"startTime\":\"19:00:00\"}");
        Intent edit = new Intent(context, EditScheduleExperienceActivity.class).putExtra("schedule", device.getSerializable());
        EditScheduleExperienceActivity editor = Robolectric.buildActivity(EditScheduleExperienceActivity.class, edit).setup().get();
        TextView startTime = editor.findViewById(R.id.startTimeView);
        assertEquals("19:00:00", startTime.getText().toString());
        editor.findViewById(R.id.startTimeLayout).performClick();
        pickTime(20, 15);
        assertEquals("20:15:00", startTime.getText().toString());
        editor.findViewById(R.id.virtualBtn).performClick();
        assertEquals("虚拟体验不支持", ShadowToast.getTextOfLatestToast());
    }

    private Device insertDevice(int id, int type, int deviceId, String name, String properties) {
        Device device = Device.getSerializable(type);
        device.setId(id);
        device.setName(name);
        device.setType(type);
        device.setDeviceId(deviceId);
        device.setCapabilitiesStr("{}");
        device.setPropertiesStr(properties);
        device.toObject();
        new DeviceImpl(context).insert(device);
        return device;
    }

    /** Sets the wheels of the time picker just opened and confirms. */
    private void pickTime(int hour, int minute) {
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        ((WheelView) picker.findViewById(R.id.wv_hour)).setCurrentItem(hour);
        ((WheelView) picker.findViewById(R.id.wv_minute)).setCurrentItem(minute);
        ((WheelView) picker.findViewById(R.id.wv_second)).setCurrentItem(0);
        picker.findViewById(R.id.submit).performClick();
    }

    /**
     * Broadcasts the host's replies in order, as MainActivity.handleHostResponse does for cmdIds
     * 4-6, 19 and 21 (schedule table kept, device properties stored, data only with result 0),
     * until one with cmdId arrives; returns that one.
     */
    private JSONObject forward(int cmdId) throws Exception {
        while (true) {
            Object[] reply = replies.poll(5, TimeUnit.SECONDS);
            assertTrue("no reply " + cmdId, reply != null);
            int id = (Integer) reply[0];
            JSONObject response = new JSONObject((String) reply[1]);
            int result = response.optInt("result");
            JSONObject obj = response.optJSONObject("data");
            Intent intent = new Intent("com.syvitor.smarthome.HOST_OPERATION").putExtra("cmdId", id)
                    .putExtra("result", result).putExtra("errorMessage", response.optString("errorMessage"));
            if (result == 0 && id >= 4 && id <= 6) {
                intent.putExtra("scheduleId", obj.getInt("scheduleId"));
                ScheduleImpl schedules = new ScheduleImpl(context);
                if (id == 4) {
                    schedules.insert(ProtocolHelper.parseSchedule(obj));
                } else if (id == 5) {
                    schedules.updateSchedule(ProtocolHelper.parseScheduleSummary(obj));
                } else {
                    schedules.deleteSchedule(obj.getInt("scheduleId"));
                }
            } else if (result == 0 && (id == 19 || id == 21) && "device".equals(obj.optString("type"))) {
                new DeviceImpl(context).updatePropertiesByDeviceId(obj.optInt("id"), obj.optString("properties"));
                intent.putExtra("data", obj.toString());
            }
            context.sendBroadcast(intent);
            shadowOf(Looper.getMainLooper()).idle();
            if (id == cmdId) {
                return response;
            }
        }
    }

    private static JSONObject properties(JSONObject reply) throws Exception {
        return reply.getJSONObject("data").getJSONObject("properties");
    }

    private static View row(RecyclerView list) {
        return list.getChildAt(0);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Runs the main looper (UI posts from the link and database threads) until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertTrue(condition.getAsBoolean());
    }
}
