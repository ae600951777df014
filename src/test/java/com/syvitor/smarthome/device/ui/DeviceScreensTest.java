package com.syvitor.smarthome.device.ui;

import static com.syvitor.smarthome.scene.SceneFixture.await;
import static com.syvitor.smarthome.scene.SceneFixture.drag;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.component.views.HorizontalListView;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.syvitor.smarthome.MainActivity;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.SubDeviceType;
import com.syvitor.smarthome.device.ui.curtain.CurtainActivity;
import com.syvitor.smarthome.device.ui.environment.EnvironmentActivity;
import com.syvitor.smarthome.device.ui.light.LightActivity;
import com.syvitor.smarthome.device.ui.media.MediaActivity;
import com.syvitor.smarthome.device.ui.security.SecurityActivity;
import com.syvitor.smarthome.device.ui.sensor.SensorActivity;
import com.syvitor.smarthome.device.ui.single.SingleActivity;
import com.syvitor.smarthome.scene.SceneFixture;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.connect.ConnectionManager;

/**
 * The connected main screen's rooms tab opens each category's screen with the room it passes;
 * each control's command goes to the host stand-in, whose reply redraws the control.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest {

    // 设备号, 类型, 分类: 窗帘 空调 音乐 电视 门锁 插座 温度 水浸 人体; 灯光是SceneFixture的吊灯与筒灯
    private static final Object[][] DEVICES = {{2, 34, 7, "窗帘", "窗帘"}, {3, 49, 2, "环境", "空调"}, {4, 20, 3, "影音", "音乐"},
            {5, 17, 3, "影音", "电视"}, {6, 64, 4, "安防", "门锁"}, {7, 50, 5, "智能单品", "插座"}, {8, 88, 6, "传感器", "温度"},
            {9, 89, 6, "传感器", "水浸"}, {10, 81, 6, "传感器", "人体"}};

    /**
     * The fixture is a JUnit rule, so it is set up before addDevicesAndOpenMain runs and torn down
     * after each test.
     */
    @Rule
    public final SceneFixture fx = new SceneFixture();
    /**
     * Set once per test in setup; open() starts every category screen from it.
     */
    private MainActivity main;

    /**
     * Each DEVICES row is device number, type, category number, category name, device name; the
     * host must know a device before the app's copy is synced.
     */
    @Before
    public void addDevicesAndOpenMain() throws Exception {
        for (Object[] d : DEVICES) {
            fx.host.addDevice((int) d[0], (int) d[1]);
            // The type goes in as hex text, so type 34 becomes "22" and 49 becomes "31"; the last
            // argument is an empty property string.
            fx.device((int) d[2], (String) d[3], (String) d[4], Integer.toHexString((int) d[1]), (int) d[0], "");
        }
        // Syncs once, after all nine devices are in, so the main screen sees them together.
        fx.sync();
        // The argument is the connection icon resource that marks a normal connection, the state
        // these tests need before sending commands.
        main = fx.main(R.mipmap.icon_conn_normal);
    }

    @Test
    public void roomsTabOpensTheLightsWhereTheDimmerTurnsOnAndTakesALevel() {
        // The dimmer is the second device of the first type, so the first name shown is the first
        // lamp.
        LightActivity light = open("灯光", LightActivity.class);
        TextView name = light.findViewById(R.id.tv_light_name);
        await(() -> "吊灯".equals(name.getText().toString()));
        // Type 0, device 1 selects the dimmer from the popup list.
        pick(light, R.id.light_category_list, 0, 1);
        assertEquals("筒灯", name.getText().toString());
        CheckBox power = light.findViewById(R.id.light_power);
        // Sends the power-on command; the next line undoes the local tick so only a reply can
        // restore it.
        power.performClick();
        // 只有主机的应答能再勾上
        power.setChecked(false);
        await(power::isChecked);
        SeekBar level = light.findViewById(R.id.light_level_bar);
        // drag moves the bar to 40; the await then needs the host's echo to hold it there.
        drag(level, 40);
        await(() -> level.getProgress() == 40);
        // 连接断开时关灯失败, 仍显示开着
        ConnectionManager.getInstance().release();
        power.performClick();
        // Checked right away, with no await, because after release no reply is expected to change
        // the box.
        assertTrue(power.isChecked());
    }

    @Test
    public void curtainOpensToALevelShownInItsAnimationAndStopsThere() {
        CurtainActivity curtain = open("窗帘", CurtainActivity.class);
        ListView list = curtain.findViewById(R.id.listView);
        // The one curtain row appears only after the screen has loaded its devices.
        await(() -> list.getAdapter().getCount() == 1);
        // A fresh row from the adapter, not a laid-out child, is enough to read its views.
        View row = list.getAdapter().getView(0, null, list);
        // 开度与角度的说明在#303030的列表上看得清
        for (int label : new int[]{R.id.levelLayout, R.id.degreeLayout}) {
            TextView text = (TextView) ((ViewGroup) row.findViewById(label)).getChildAt(0);
            // Color.luminance runs from 0 for black to 1 for white, so above 0.5 means the label
            // is lighter than mid grey.
            assertTrue(Color.luminance(text.getCurrentTextColor()) > 0.5f);
        }
        SeekBar level = row.findViewById(R.id.levelSeekBar);
        // Dragging the level bar opens the movement animation dialog, fetched on the next line.
        drag(level, 60);
        Dialog animation = ShadowDialog.getLatestDialog();
        ProgressBar progress = animation.findViewById(R.id.progress_bar);
        await(() -> progress.getProgress() == 60);
        ImageView picture = animation.findViewById(R.id.gif_image_view);
        // The picture becomes a GifDrawable only once the animation image has loaded, which
        // happens off the main flow, hence the await.
        await(() -> picture.getDrawable() instanceof GifDrawable);
        // 停止: 主机的回复关掉动画, 行上是停在的开度
        row.findViewById(R.id.stop).performClick();
        await(() -> !animation.isShowing());
        // The row is built anew from the adapter so it shows the stored level after the stop, not
        // the dragged bar.
        assertEquals(60, ((SeekBar) list.getAdapter().getView(0, null, list).findViewById(R.id.levelSeekBar)).getProgress());
    }

    @Test
    public void airConditionerTakesHeatModeAndATemperature() {
        EnvironmentActivity environment = open("环境", EnvironmentActivity.class);
        // The mode buttons live in a fragment whose view appears after the screen is set up.
        await(() -> environment.findViewById(R.id.device_environment_heat_mode) != null);
        RadioButton heat = environment.findViewById(R.id.device_environment_heat_mode);
        // Heat is sent, then cool is ticked locally; only a reply carrying heat can make heat
        // checked again.
        heat.performClick();
        ((RadioGroup) environment.findViewById(R.id.device_environment_mode_group)).check(R.id.device_environment_cool_mode);
        await(heat::isChecked);
        // 制热的下限是19度
        environment.findViewById(R.id.device_environment_temperature_up).performClick();
        TextView temperature = environment.findViewById(R.id.device_environment_temperature);
        // One press of up from the heat mode's starting point is expected to read 19.0ºC.
        await(() -> "19.0ºC".equals(temperature.getText().toString()));
    }

    @Test
    public void tvAndMusicSendTheirKeysAndShowThePowerTheHostReportsUnderTheirHighlightedTab() throws Exception {
        MediaActivity media = open("影音", MediaActivity.class);
        await(() -> media.findViewById(R.id.remote_up) != null);
        // The first type tab, holding the TV, starts highlighted.
        await(() -> highlighted(media, R.id.lv_of, 0));
        media.findViewById(R.id.remote_up).performClick();
        fx.awaitDevice(5, 17);
        media.findViewById(R.id.remote_sub_channel).performClick();
        fx.awaitDevice(5, 6);
        ImageView tvPower = media.findViewById(R.id.remote_power_button);
        tvPower.performClick();
        // The power icon switches to room_open only when the host reports the TV on.
        await(() -> shadowOf(tvPower.getDrawable()).getCreatedFromResId() == R.drawable.room_open);
        // 转屏后上键(不是频道减)离开顶边
        Fragment tv = media.getSupportFragmentManager().getFragments().get(0);
        tv.onConfigurationChanged(new Configuration(media.getResources().getConfiguration()));
        RelativeLayout.LayoutParams up = (RelativeLayout.LayoutParams) media.findViewById(R.id.remote_up).getLayoutParams();
        // getDimension returns a float, cast to match the integer pixel margin.
        assertEquals((int) media.getResources().getDimension(R.dimen.remote_margin), up.topMargin);

        // 先在第一类中再点电视, 再点第二类中的音乐
        pick(media, R.id.lv_of, 0, 0);
        // Type 1, device 0 is the music player, device 4.
        pick(media, R.id.lv_of, 1, 0);
        await(() -> media.findViewById(R.id.iv_next) != null);
        // Switching types must move the highlight, not add a second one.
        await(() -> highlighted(media, R.id.lv_of, 1) && !highlighted(media, R.id.lv_of, 0));
        media.findViewById(R.id.iv_next).performClick();
        fx.awaitDevice(4, 23);
        media.findViewById(R.id.iv_play).performClick();
        ImageView musicPower = media.findViewById(R.id.iv_power);
        // The music power button turns green after the play command is echoed by the host.
        await(() -> shadowOf(musicPower.getDrawable()).getCreatedFromResId() == R.mipmap.scene_control_button_green);
    }

    @Test
    public void lockAndPlugSwitch() {
        SecurityActivity security = open("安防", SecurityActivity.class);
        await(() -> security.findViewById(R.id.lock_switch) != null);
        CheckBox lock = security.findViewById(R.id.lock_switch);
        // The lock follows the same pattern: click, untick locally, wait for the reply to tick it
        // again.
        lock.performClick();
        lock.setChecked(false);
        await(lock::isChecked);

        SingleActivity single = open("智能单品", SingleActivity.class);
        await(() -> single.findViewById(R.id.btn_switch) != null);
        CheckBox plug = single.findViewById(R.id.btn_switch);
        plug.performClick();
        plug.setChecked(false);
        // The plug is re-ticked only by the host's reply.
        await(plug::isChecked);
        // 连接断开时关插座失败, 仍显示开着
        ConnectionManager.getInstance().release();
        plug.performClick();
        // No await: after release the click must leave the box as it was.
        assertTrue(plug.isChecked());
    }

    @Test
    public void sensorsShowTheReadingAndTheWaterAlertTheHostReports() throws Exception {
        // 主机存的温度传感器属性(数值名称与单位), 回复查询时带上; 温度25.50度; 水浸报警
        fx.host.addDevice(8, 88, new JSONObject().put("valueName", "温度").put("valueUnit", "℃"));
        fx.host.report(8, 0x8D, 0, 25, 50);
        fx.host.report(9, 0x8E, 1, 0, 0);
        SensorActivity sensors = open("传感器", SensorActivity.class);
        // Type 1 holds the temperature sensor; type 0 is the motion sensor.
        pick(sensors, R.id.dlist, 1, 0);
        await(() -> sensors.findViewById(R.id.tv_value) != null);
        TextView value = sensors.findViewById(R.id.tv_value);
        // The text joins valueName, the reading and valueUnit; the report bytes 25 and 50 show as
        // 25.5, with the trailing zero dropped.
        await(() -> "温度: 25.5 ℃".equals(value.getText().toString()));

        // Type 2 holds the flood sensor.
        pick(sensors, R.id.dlist, 2, 0);
        // 人体(第一类)的报警界面也在, 看水浸的
        await(() -> sensors.getSupportFragmentManager().getFragments().size() == 3);
        Fragment flood = sensors.getSupportFragmentManager().getFragments().get(2);
        ImageView state = flood.requireView().findViewById(R.id.state_icon);
        await(() -> shadowOf(state.getDrawable()).getCreatedFromResId() == R.drawable.flood_alert);
        // 转屏后状态图标仍是大图标的尺寸
        flood.onConfigurationChanged(new Configuration(sensors.getResources().getConfiguration()));
        // Re-applying the configuration must keep the state icon at the big icon size.
        assertEquals((int) sensors.getResources().getDimension(R.dimen.device_list_icon_size_big), state.getLayoutParams().width);
    }

    @Test
    public void motionEventsListWithTheirTimeAndStateAlsoOneThatArrivesWhileTheListIsOpen() throws Exception {
        // Rounded down to a whole second, for example 1700000000789 becomes 1700000000000, because
        // row times have only seconds and an event in this second would otherwise parse below
        // start.
        long start = System.currentTimeMillis() / 1000 * 1000;
        // 无人, 发现有人; 人体传感器在报警
        fx.host.report(10, 0x94, 0);
        fx.host.report(10, 0x94, 1);
        fx.host.report(10, 0x7B, 1, 0, 0);
        // 界面打开前主程序已收到这些报告, 界面只看主机对查询的回复
        fx.awaitDevice(10, 0x7B);
        SensorActivity sensors = open("传感器", SensorActivity.class);
        await(() -> sensors.findViewById(R.id.state_icon) != null);
        ImageView state = sensors.findViewById(R.id.state_icon);
        // 主机回复查询时, 事件在状态之前
        await(() -> shadowOf(state.getDrawable()).getCreatedFromResId() == R.drawable.device_pir_alert);
        // Tapping the state icon opens the event list dialog.
        state.performClick();
        Dialog list = ShadowDialog.getLatestDialog();
        // events sorts the states, so this compares contents regardless of row order; 发现有人 sorts
        // before 无人.
        assertEquals(List.of("发现有人", "无人"), events(list, start));
        // 列表开着时人走了
        fx.host.report(10, 0x94, 0);
        fx.host.report(10, 0x7B, 0, 0, 0);
        // The icon follows the new report while the dialog stays open.
        await(() -> shadowOf(state.getDrawable()).getCreatedFromResId() == R.drawable.device_pir_normal);
        // The open dialog keeps the two rows it was built with.
        assertEquals(List.of("发现有人", "无人"), events(list, start));
        list.dismiss();
        state.performClick();
        // Reopening the list shows the third event reported meanwhile.
        assertEquals(List.of("发现有人", "无人", "无人"), events(ShadowDialog.getLatestDialog(), start));
    }

    /** 在房间页点开本房间的一个设备分类, 用房间页传的参数启动该界面 */
    private <T extends Activity> T open(String category, Class<T> screen) {
        // The rooms tab shows the category grid; idling the main looper lets it build.
        main.findViewById(R.id.tab_first).performClick();
        ShadowLooper.idleMainLooper();
        GridView grid = main.findViewById(R.id.category_grid);
        // Seven tiles: the lights plus the six categories added in setup.
        await(() -> grid.getAdapter().getCount() == 7);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Category names are unique, so at most one tile is clicked.
            if (category.equals(((SubDeviceType) grid.getAdapter().getItem(i)).getName())) {
                grid.performItemClick(null, i, i);
            }
        }
        // The main screen's started intent carries the room extras, and the assertion fails if the
        // tile opened another screen.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** 在设备类型列表中点第position类, 再在弹出的设备列表中点第device个 */
    private void pick(Activity screen, int typeListId, int position, int device) {
        HorizontalListView types = screen.findViewById(typeListId);
        // The type list has no child at position until it has laid out, so performItemClick waits
        // for it.
        await(() -> types.getChildAt(position) != null);
        types.performItemClick(types.getChildAt(position), position, position);
        // The device list lives in the latest popup window the application has shown.
        ListView devices = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.popList);
        devices.performItemClick(null, device, device);
    }

    /** 类型列表的第position类高亮 */
    private static boolean highlighted(Activity screen, int typeListId, int position) {
        View tab = ((HorizontalListView) screen.findViewById(typeListId)).getChildAt(position);
        // A tab not yet laid out counts as not highlighted.
        return tab != null && tab.findViewById(R.id.category_name).isSelected();
    }

    /** 事件列表各行的状态(排序后); 每行的时间在from与现在之间 */
    private static List<String> events(Dialog dialog, long from) throws Exception {
        // Locale.CHINA fixes the parse of the timestamp prefix independent of the test machine's
        // locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        ListView list = dialog.findViewById(R.id.event_list);
        List<String> states = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is a 19-character timestamp, two separator characters, then the state from
            // index 21.
            String row = ((TextView) list.getAdapter().getView(i, null, list)).getText().toString();
            long time = format.parse(row.substring(0, 19)).getTime();
            // The row text is the failure message, so a bad time shows the whole row.
            assertTrue(row, time >= from && time <= System.currentTimeMillis());
            states.add(row.substring(21));
        }
        Collections.sort(states);
        return states;
    }}
