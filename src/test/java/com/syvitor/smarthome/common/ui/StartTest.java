/*
 * Drives the app's start-up screens end to end under Robolectric: each test builds real
 * activities, clicks their views and follows the intents they start. The SceneFixture rule seeds
 * the cloud and host that the app talks to, and its static await polls a condition while
 * background work and the main looper run. logIn, openMain and next chain screens together: each
 * reads the next started intent from the caller's shadow, checks which activity it names and
 * builds that activity with it. Steps share the app's SharedPreferences, where the tests check the
 * session token, account, homeId and userType the app wrote.
 */
package com.syvitor.smarthome.common.ui;

import static com.syvitor.smarthome.scene.SceneFixture.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.android.component.views.HorizontalListView;
import com.google.zxing.CaptureActivity;
import com.syvitor.smarthome.MainActivity;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.db.impl.HomeImpl;
import com.syvitor.smarthome.common.db.impl.UserImpl;
import com.syvitor.smarthome.common.ui.menu.AboutActivity;
import com.syvitor.smarthome.common.ui.menu.AgreementActivity;
import com.syvitor.smarthome.common.ui.menu.DeviceEventLogActivity;
import com.syvitor.smarthome.common.ui.menu.EnergyActivity;
import com.syvitor.smarthome.common.ui.menu.NotifyActivity;
import com.syvitor.smarthome.common.ui.menu.ScheduleActivity;
import com.syvitor.smarthome.common.ui.menu.ShoppingMallActivity;
import com.syvitor.smarthome.common.ui.menu.SystemNotifyActivity;
import com.syvitor.smarthome.common.ui.menu.ToggleHomeActivity;
import com.syvitor.smarthome.common.ui.menu.UpdateHomeNameActivity;
import com.syvitor.smarthome.common.ui.menu.UserInfoActivity;
import com.syvitor.smarthome.common.ui.menu.UserListActivity;
import com.syvitor.smarthome.common.views.HostUpgradeDialog;
import com.syvitor.smarthome.common.views.ProgressWebView;
import com.syvitor.smarthome.common.views.UserTestDialog;
import com.syvitor.smarthome.scene.SceneFixture;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.HashMap;
import java.util.Map;

import app.model.VersionInfo;
import app.util.AppPreferences;
import app.util.FileUtils;
import app.util.QrCodeUtils;
import dialog.UpgradeDialog;
import http.HttpClient;

/**
 * The start as a user goes through it, against the cloud and host stand-ins of SceneFixture (home
 * 我的家: room 客厅 with a lamp and a dimmer; owner 13800000001, admin 13800000002): login,
 * registration, binding a home by QR, the main screen, its side menu, switching home, logout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the scanned QR image is a real PNG
public class StartTest {

    /**
     * A new fixture for each test; its cloud, host, token, homeId and memberId are what the tests
     * seed and log in against.
     */
    @Rule
    public final SceneFixture fx = new SceneFixture(false);
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The preferences the app keeps its session in; the tests read the token, account, homeId and
     * userType from them.
     */
    private final SharedPreferences prefs = AppPreferences.getPreferences(app);
    @After
    public void clearCapture() {
        // System properties are JVM-wide, so a QR path set by the binding test would otherwise
        // reach the CaptureActivity of every later test.
        System.clearProperty(CaptureActivity.PROPERTY);
    }

    /** A new account has no home: it scans the owner's invitation and reaches the main screen, connected. */
    @Test
    public void newAccountBindsAHomeByQrAndReachesTheConnectedMainScreen() throws Exception {
        // Creates the scene 回家 on the cloud; the scenes tab must list it at the end.
        fx.cloudScene("回家");
        // An account that belongs to no home, so logging in leads to BindingHomeActivity rather
        // than the main screen.
        fx.cloud.addAccount("13800000009", "secret9");
        Map<String, Object> invite = new HashMap<>();
        invite.put("token", fx.token);
        invite.put("userType", 2);
        // The invitation is made with the owner's token for userType 2; the joined screen later
        // reports that type as 家属. Only data.content of the reply goes into the QR.
        String content = fx.post("https://app.smarthome.example/api/qrcode/v1/create_invite.aspx", invite)
                .getJSONObject("data").getString("content");
        File qr = new File(app.getCacheDir(), "invite.png");
        // The QR is written as a PNG into the cache dir, and the scanner is pointed at this file
        // through the property instead of the camera.
        try (FileOutputStream out = new FileOutputStream(qr)) {
            QrCodeUtils.createQrCode(content).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(CaptureActivity.PROPERTY, qr.getPath());

        Activity binding = next(logIn("13800000009", "secret9"), BindingHomeActivity.class);
        // Granted before the click, so the click can go straight to starting the scanner for a
        // result, which the next line reads.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        binding.findViewById(R.id.binding_home).performClick();
        Intent scan = shadowOf(binding).getNextStartedActivityForResult().intent;
        Activity camera = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        // The scanner has already read the file and finished during setup, so its result code and
        // intent are ready.
        assertTrue(camera.isFinishing());
        // Hands the scanner's result back to the binding screen, as the framework would on return.
        shadowOf(binding).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        // Awaited because the join request to the cloud runs off the main thread, and the screen
        // finishes only after it.
        await(binding::isFinishing);
        Activity joined = next(binding, StartHomeActivity.class);
        assertEquals("你已成功加入我的家家庭", text(joined, R.id.text_dialog_title));
        assertEquals("当前身份：家属", text(joined, R.id.text_join_user_identify));
        joined.findViewById(R.id.btn_start_experience).performClick();

        MainActivity main = openMain(joined);
        assertEquals("我的家", text(main, R.id.txt_title));
        assertEquals("Hi! 13800000009", text(main, R.id.home_greeting_text));
        // Tab one shows the rooms and tab three the scenes; each is awaited because the tab fills
        // its list after loading.
        main.findViewById(R.id.tab_first).performClick();
        await(() -> texts(main.findViewById(R.id.container)).contains("客厅"));
        main.findViewById(R.id.tab_third).performClick();
        await(() -> texts(main.findViewById(R.id.container)).contains("回家"));
    }

    /** The owner's admin logs in to the main screen; each menu entry opens its screen; the host answers the upgrade check; logout. */
    @Test
    public void sideMenuOpensItsScreensAndLogoutReturnsToLogin() throws Exception {
        // Logs in as the home's admin account.
        MainActivity main = openMain(logIn("13800000002", "secret2"));
        main.findViewById(R.id.view_menu).performClick();
        // entries and screens are paired by index, so the two arrays must stay the same length and
        // in the same order.
        int[] entries = {R.id.head_icon, R.id.toggle_home, R.id.user_list, R.id.energy, R.id.handle_message,
                R.id.system_notify, R.id.notifycation_center, R.id.schedule_list, R.id.shopping_mall, R.id.about};
        Class<?>[] screens = {UserInfoActivity.class, ToggleHomeActivity.class, UserListActivity.class, EnergyActivity.class,
                DeviceEventLogActivity.class, SystemNotifyActivity.class, NotifyActivity.class, ScheduleActivity.class,
                ShoppingMallActivity.class, AboutActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            // getNextStartedActivity takes the intent off the queue, so each iteration sees only
            // the one its own click started.
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        // A long press on the same entry opens the rename screen instead of the home list.
        main.findViewById(R.id.toggle_home).performLongClick();
        assertEquals(UpdateHomeNameActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The host reports nothing to upgrade, so the only answer is the toast.
        main.findViewById(R.id.upgrade_host).performClick();
        await(() -> "主机已是最新版本,无需操作".equals(ShadowToast.getTextOfLatestToast()));
        // drivers waiting: the host offers them, and once confirmed has none left
        fx.host.setUpgradeDrivers(2);
        main.findViewById(R.id.upgrade_host).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof HostUpgradeDialog);
        assertEquals("主机有2个驱动需要升级", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.desc)).getText().toString());
        // Confirming clears the two drivers on the host, so the third check gets the up-to-date
        // toast again.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        main.findViewById(R.id.upgrade_host).performClick();
        await(() -> "主机已是最新版本,无需操作".equals(ShadowToast.getTextOfLatestToast()));

        main.findViewById(R.id.head_icon).performClick();
        Activity info = next(main, UserInfoActivity.class);
        info.findViewById(R.id.exit_button).performClick();
        // Finishing is posted to the main looper, so it is idled before both screens are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing() && info.isFinishing());
        Intent back = shadowOf(app).getNextStartedActivity();
        // The login screen is restarted with isExit set to true.
        assertTrue(back.getBooleanExtra("isExit", false));
        Activity login = next(back, LoginActivity.class);
        // Destroys the main screen that fx.main built and clears the fixture's reference to it,
        // since logout has already finished it.
        fx.mainScreen.destroy();
        fx.mainScreen = null;
        // Logout must leave the process running.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // The token is cleared, and the password is not kept under any key, while the account is
        // still offered on the login screen.
        assertEquals("", prefs.getString("token", ""));
        assertFalse(prefs.getAll().containsValue("secret2"));
        assertEquals("13800000002", text(login, R.id.input_account));
        // Awaited because the local homes table is emptied in the background after logout.
        await(() -> new HomeImpl(app).getHomes().isEmpty());
    }

    /** A wrong password shows the server's message; 忘记密码 opens the cloud's page. */
    @Test
    public void wrongPasswordShowsTheServersMessage() {
        // The screen does not finish, so logIn returns once the error toast appears.
        Activity login = logIn("13800000001", "wrong1");
        assertFalse(login.isFinishing());
        // The toast is the server's message, shown with a leading "! ".
        assertEquals("! 登录失败,帐号或密码错误", ShadowToast.getTextOfLatestToast());
        login.findViewById(R.id.forget_password).performClick();
        Activity forget = next(login, ForgetPasswordActivity.class);
        WebView page = ((ProgressWebView) forget.findViewById(R.id.web_view)).getWebView();
        // The page URL is built on the cloud base from HttpClient.CLOUD_PROPERTY, which the
        // fixture sets.
        assertEquals(System.getProperty(HttpClient.CLOUD_PROPERTY) + "/user/update_pwd.aspx", shadowOf(page).getLastLoadedUrl());
    }

    /** At start the login screen offers a newer app; it downloads, once allowed to notify, to the APK file. */
    @Test
    public void newerAppIsOfferedAtLoginAndDownloaded() throws Exception {
        // 1000 zero bytes are enough here, because only the downloaded file's length is checked.
        byte[] apk = new byte[1000];
        fx.cloud.publishApp("9.0", 90, false, "修复问题", apk);
        // The login screen checks the version when it is created, so no login is needed to get the
        // offer.
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        await(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Confirming asks for POST_NOTIFICATIONS. The test grants it and replays the callback with
        // the captured request code, as the framework would after the user allowed it.
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only the name is set, matching the published 9.0; the test relies on it alone to find
        // where FileUtils.getApkFile puts the download.
        VersionInfo info = new VersionInfo();
        info.setVersionName("9.0");
        // Awaited until the file holds all 1000 bytes, so a partial download does not pass.
        await(() -> FileUtils.getApkFile(app, info).length() == apk.length);
    }

    /** A test account (userType 4) first picks the member it acts as, whose session then replaces its own. */
    @Test
    public void testAccountActsAsTheMemberItPicks() throws Exception {
        // Members are keyed by their id as a string, hence the "" + concatenation; userType 4 on
        // the logged-in admin's entry makes it a test account.
        fx.cloud.home(fx.homeId).getJSONObject("members").getJSONObject("" + fx.memberId).put("userType", 4);
        openMain(logIn("13800000002", "secret2"));
        // Read before the pick, so the replaced session can be told apart from it.
        String token = prefs.getString("token", "");
        await(() -> ShadowDialog.getLatestDialog() instanceof UserTestDialog);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView users = picker.findViewById(R.id.lv_user);
        // The first user in the local table is the owner, so item 0 of the picker stands for the
        // owner.
        assertEquals("13800000001", new UserImpl(app).getAll().get(0).getName());
        users.performItemClick(null, 0, 0);
        await(() -> !picker.isShowing());
        assertFalse(token.equals(prefs.getString("token", "")));
        // The session now carries userType 1, the picked owner's, in place of the test account's
        // 4.
        assertEquals(1, prefs.getInt("userType", 0));
    }

    /** The home tab: the first sync's reminder shows; unread notices scroll and mark the menu; the scene button's popup holds the quick scenes, which run, and members. */
    @Test
    public void homeTabShowsNoticesAndTheQuickScenePopup() throws Exception {
        Map<String, Object> quick = new HashMap<>();
        quick.put("token", fx.token);
        // The key is spelled scenceIds, as the API expects; its value comes from cloudScene.
        quick.put("scenceIds", fx.cloudScene("回家"));
        fx.post("https://app.smarthome.example/Cloud/scene_shortcut/v1/update.aspx", quick);
        // The cloud stores the notice with an id under msgid.
        fx.cloud.add(fx.homeId, "messages", new JSONObject().put("title", "主机将于今晚升级"), "msgid");
        // org.json accepts the single quotes. The app shows the detail with its full-width comma
        // turned into a line break: 门窗已关好，请放心出门 becomes 门窗已关好\n请放心出门.
        fx.cloud.add(fx.homeId, "remindList", new JSONObject("{'details':[{'detail':'门窗已关好，请放心出门'}]}"), null);
        MainActivity main = openMain(logIn("13800000001", "secret1"));
        await(() -> "门窗已关好\n请放心出门".equals(text(main, R.id.home_reminder_text)));
        // The broadcast makes the main screen fetch the notices, which the marquee then shows.
        app.sendBroadcast(new Intent("com.syvitor.smarthome.SYSTEM_NOTIFY"));
        TextSwitcher marquee = main.findViewById(R.id.home_notify_vscrolltext_id);
        await(() -> "主机将于今晚升级".equals(((TextView) marquee.getCurrentView()).getText().toString()));
        // One unread notice shows the dot on the menu and the count 1.
        assertEquals(View.VISIBLE, main.findViewById(R.id.view_new).getVisibility());
        assertEquals("1", text(main, R.id.notify_count));
        marquee.performClick();
        assertEquals(SystemNotifyActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        main.findViewById(R.id.home_scene_layout).performClick();
        View popup = shadowOf(app).getLatestPopupWindow().getContentView();
        HorizontalListView cells = popup.findViewById(R.id.home_scene_listview);
        ListAdapter scenes = cells.getAdapter();
        // Two cells, 回家 and the 添加 cell, plus the members line in the same popup.
        await(() -> scenes.getCount() == 2 && texts(popup).contains("家庭成员(1/2)"));
        // The popup's horizontal list is laid out only after the looper runs, so widths before
        // this would be zero.
        shadowOf(Looper.getMainLooper()).idle();
        // the 添加 cell shows whole
        assertTrue(cells.getChildAt(1).getRight() <= cells.getWidth());
        // getView builds a new cell for position 0; clicking its name runs the scene, which the
        // toast confirms.
        View scene = scenes.getView(0, null, null).findViewById(R.id.name);
        assertEquals("回家", ((TextView) scene).getText().toString());
        scene.performClick();
        await(() -> "场景已启动".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The cloud prompts a mandatory host upgrade by script at start; confirmed, its address goes to the host. */
    @Test
    public void cloudPromptedHostUpgradeSendsTheScriptAddressToTheHost() throws Exception {
        // These home fields are read from the cloud when the main screen starts, which is when the
        // upgrade dialog shows.
        fx.cloud.home(fx.homeId).put("upgradetype", 3).put("upgradeMsg", "安全更新 3.3.0, 必须升级").put("upgradeCategory", 1)
                .put("upgradeScriptUrl", "https://files.smarthome.example/host/3.3.0.sh");
        openMain(logIn("13800000001", "secret1"));
        await(() -> ShadowDialog.getLatestDialog() instanceof HostUpgradeDialog);
        assertEquals("安全更新 3.3.0, 必须升级", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.desc)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        // Awaited because the address reaches the host over the network after the confirm.
        await(() -> "https://files.smarthome.example/host/3.3.0.sh".equals(fx.host.getUpgradeUrl()));
    }

    /** The code is sent with a 60 s countdown; registering needs the agreement, then leads to binding. */
    @Test
    public void registrationWithCodeAndAgreementLeadsToBinding() {
        Activity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        ((EditText) register.findViewById(R.id.registerMobileEdit)).setText("13800000009");
        TextView send = register.findViewById(R.id.findPwdSendCode);
        send.performClick();
        // Disabled as soon as it is tapped, before any reply, while the countdown runs.
        assertFalse(send.isEnabled());
        await(() -> fx.cloud.codeSentTo("13800000009") != null);
        // the cloud's answer (errtype 0) leaves the countdown running
        long answered = System.currentTimeMillis() + 1000;
        await(() -> System.currentTimeMillis() > answered);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(send.isEnabled());
        // Advances the main looper 61 seconds, just past the 60 s countdown, after which the
        // button offers a resend.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        assertEquals("重新发送", send.getText().toString());
        ((EditText) register.findViewById(R.id.registerCodeEdit)).setText(fx.cloud.codeSentTo("13800000009"));
        ((EditText) register.findViewById(R.id.registerPasswordEdit)).setText("secret9");
        ((EditText) register.findViewById(R.id.registerConfirmPasswordEdit)).setText("secret9");
        register.findViewById(R.id.registNextBtn).performClick();
        // Without the agreement ticked, submitting only shows this toast.
        assertEquals("! 请先勾选悦家软件许可及服务协议", ShadowToast.getTextOfLatestToast());

        register.findViewById(R.id.regionServiceTextView).performClick();
        // The agreement is opened for a result, which ticks the box when it comes back.
        Intent read = shadowOf(register).getNextStartedActivityForResult().intent;
        Activity agreement = next(read, AgreementActivity.class);
        // The agreement screen is given three seconds of looper time before 同意 is tapped.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        agreement.findViewById(R.id.tv_agree).performClick();
        // Returns the agreement's result to the register screen, as the framework would.
        shadowOf(register).receiveResult(read, shadowOf(agreement).getResultCode(), shadowOf(agreement).getResultIntent());
        register.findViewById(R.id.registNextBtn).performClick();
        // The account is stored once registering succeeds, and the password is stored under no
        // key.
        await(() -> "13800000009".equals(prefs.getString("account", "")));
        assertFalse(prefs.getAll().containsValue("secret9"));
        // The binding screen is started only after a further second of looper time.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        next(register, BindingHomeActivity.class);
    }

    /** The admin's second home, whose lists have the versions of the first's, is picked in the home list; the main screen shows its rooms, scenes and floors. */
    @Test
    public void toggleHomeSwitchesTheMainScreenToTheOtherHome() throws Exception {
        fx.cloudScene("回家");
        // A second home for the admin's member id, named 老家.
        int other = fx.cloud.addHome(fx.memberId, "老家", 8, "B1B2C3D4E5F6", "127.0.0.1", 0);
        // One floor, 一楼, holds the room 卧室 and the scene 起床; a second floor, 二楼, has no rooms.
        int floor = fx.cloud.add(other, "floorList", new JSONObject().put("floorName", "一楼"), "floorId").getInt("floorId");
        int room = fx.cloud.add(other, "roomList", new JSONObject().put("roomNickName", "卧室").put("isHouse", 0)
                .put("floorId", floor), "roomId").getInt("roomId");
        fx.cloud.add(other, "scenceList", new JSONObject("{'name':'起床','type':0,'imageUrl':'','plistUrl':'','snumber':'1','timerId':0}")
                .put("roomId", room), "scenceId");
        fx.cloud.add(other, "floorList", new JSONObject().put("floorName", "二楼"), "floorId");
        // Each of the four counters of the second home gets the first home's value, or 0 where the
        // first has none, since optInt returns 0 for a missing key.
        for (String version : new String[]{"roomVersion", "equipmentVersion", "scenceVersion", "clientVersion"}) {
            fx.cloud.home(other).put(version, fx.cloud.home(fx.homeId).optInt(version));
        }
        MainActivity main = openMain(logIn("13800000002", "secret2"));
        Activity toggle = Robolectric.buildActivity(ToggleHomeActivity.class).setup().get();
        ListView homes = toggle.findViewById(R.id.list);
        await(() -> homes.getAdapter().getCount() == 2);
        // Position 1 is the second home, following the order in which the cloud lists them.
        homes.performItemClick(null, 1, 1);
        toggle.findViewById(R.id.switchButton).performClick();
        await(toggle::isFinishing);
        assertEquals(other, prefs.getInt("homeId", 0));
        // The main screen takes the switch from the looper, so it is idled before its title is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("老家", text(main, R.id.txt_title));
        main.findViewById(R.id.tab_first).performClick();
        await(() -> texts(main.findViewById(R.id.container)).contains("卧室"));
        main.findViewById(R.id.tab_third).performClick();
        await(() -> texts(main.findViewById(R.id.container)).contains("起床"));
        // (?s) lets . match line breaks, because texts joins the shown texts with \n; neither the
        // old room nor the old scene may remain.
        assertFalse(texts(main.findViewById(R.id.container)).matches("(?s).*(客厅|回家).*"));
        // its two floors are offered in the title, a name a line
        main.findViewById(R.id.txt_floor).performClick();
        // The floor popup is laid out by the looper before its rows can be read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView floors = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.lv_floor_list);
        assertEquals("二楼", ((TextView) floors.getChildAt(1)).getText().toString());
        // Row 1 is 二楼, and it must fit on a single line.
        assertEquals(1, ((TextView) floors.getChildAt(1)).getLineCount());
    }

    /** The launcher with the account and password typed in and 登录 tapped, run until it answers. */
    private Activity logIn(String account, String password) {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.input_account)).setText(account);
        ((EditText) login.findViewById(R.id.input_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // Returns as soon as the screen finishes or any toast is showing, so a toast from earlier
        // in the same test would end the wait early.
        await(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return login;
    }

    /** The main screen its caller starts, once the host link is up (status icon normal). */
    private MainActivity openMain(Activity caller) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // fx.main builds the screen from the intent and waits until the host status icon is the
        // connected one.
        return fx.main(intent, R.mipmap.icon_conn_normal);
    }

    private Activity next(Activity caller, Class<? extends Activity> type) {
        return next(shadowOf(caller).getNextStartedActivity(), type);
    }

    /**
     * The activity is built with the same intent, so its extras reach it.
     */
    private Activity next(Intent intent, Class<? extends Activity> type) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Assumes the view is a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The texts shown under a view. */
    private static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        // The TextView check comes first, so buttons and edit fields add their text too. Views
        // that are not VISIBLE are skipped along with all their children.
        if (view.getVisibility() == View.VISIBLE && view instanceof TextView) {
            sb.append(((TextView) view).getText()).append('\n');
        } else if (view.getVisibility() == View.VISIBLE && view instanceof ViewGroup) {
            // Collects the texts depth first, one per line. For example, a visible layout holding
            // a shown 客厅 and a hidden 卧室 gives "客厅\n".
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                sb.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return sb.toString();
    }
}
