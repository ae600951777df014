/*
 * Drives the side-menu screens under Robolectric against a CloudServer started fresh for each
 * test. Each test checks both the app's SharedPreferences and the account record the server holds.
 * logIn registers an account and a home on the new server and points HttpClient at it through a
 * system property. It also seeds the preferences with the token, home and encrypted password the
 * screens read, and stopCloud undoes the property, the static new-version flag and the server.
 * Each test starts a screen, clicks through it, and uses await for results that arrive after a
 * background reply.
 */
package com.syvitor.smarthome.common.ui.menu;

import static com.syvitor.smarthome.scene.SceneFixture.account;
import static com.syvitor.smarthome.scene.SceneFixture.await;
import static com.syvitor.smarthome.scene.SceneFixture.login;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.SmartHomeApplication;
import com.syvitor.smarthome.common.views.ProgressWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import app.model.User;
import app.model.VersionInfo;
import app.util.FileUtils;
import dialog.UpgradeDialog;
import http.HttpClient;
import notice.PushMessage;
import stub.cloud.CloudServer;
import util.PasswordUtils;

/** The side menu's own screens, started as their callers start them, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MenuScreensTest {
    /**
     * Phone number used to register and to log in; account(PHONE, password) reads the server-side
     * record back with it, so a password change is proven by logging in with the new one.
     */
    private static final String PHONE = "13800000001";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The "smarthome" file in mode 0 (MODE_PRIVATE). logIn seeds it with the login state, and most
     * tests assert on what the screens write back into it.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("smarthome", 0);
    private CloudServer cloud;
    /**
     * The id the server gave the home in logIn, kept because the expected event-log URL carries
     * it.
     */
    private int homeId;

    /**
     * Runs before every test, so each test gets its own server, account and home and shares no
     * server state with another.
     */
    @Before
    public void logIn() throws Exception {
        // FileProvider keeps the roots of the first test's data directory in a static cache
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private static, so it must be made accessible before reflection can
        // read it; clearing it makes FileProvider resolve roots against the current test's
        // directories.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        cloud = new CloudServer();
        // start(0) returns the base address the client uses; every expected URL in this class is
        // built from this same property.
        System.setProperty(HttpClient.CLOUD_PROPERTY, cloud.start(0));
        // The password here must match the one used to log in and the encrypted copy stored below,
        // because the password test compares against all three.
        homeId = cloud.addHome(cloud.addAccount(PHONE, "secret1"), "老家", 1, "AABBCCDDEEFF", "127.0.0.1", 0);
        // commit writes synchronously, so the seeded login state is in place before the test body
        // starts any activity.
        prefs.edit().putString("token", login(PHONE, "secret1")).putInt("homeId", homeId).putInt("userType", 1)
                .putString("homeName", "老家").putString("password", PasswordUtils.encrypt("secret1")).commit();
    }

    @After
    public void stopCloud() {
        // Cleared so nothing run afterwards reaches a stopped server; hasNewVersion is static and
        // two About tests set it to true, so it is reset here.
        System.clearProperty(HttpClient.CLOUD_PROPERTY);
        SmartHomeApplication.hasNewVersion = false;
        cloud.stop();
    }

    /**
     * The renamed home must show in the local preferences and in the server's account; await waits
     * on the preferences because the save completes off the main thread.
     */
    @Test
    public void homeNameComesBackRenamed() throws Exception {
        Activity activity = Robolectric.setupActivity(UpdateHomeNameActivity.class);
        ((EditText) activity.findViewById(R.id.name)).setText("新家");
        activity.findViewById(R.id.saveButton).performClick();
        await(() -> prefs.getString("homeName", "").equals("新家"));
        assertEquals("新家", account(PHONE, "secret1").getString("homeName"));
    }

    /**
     * The name is typed with surrounding spaces, and the test expects the trimmed value in both
     * the preferences and the server's nickName.
     */
    @Test
    public void nicknameReachesTheCloud() throws Exception {
        Activity activity = Robolectric.setupActivity(UpdateNickNameActivity.class);
        ((EditText) activity.findViewById(R.id.name)).setText(" 小明 ");
        activity.findViewById(R.id.saveButton).performClick();
        await(() -> prefs.getString("userName", "").equals("小明"));
        assertEquals("小明", account(PHONE, "secret1").getString("nickName"));
        // One second of scheduled main-looper time runs first, as the result code is expected only
        // after a delayed step that follows the save.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * A two-step flow: sending asks the server for a code, the test reads that code back from the
     * server with codeSentTo and types it in, then submits.
     */
    @Test
    public void emailIsSavedWithTheCodeSentToIt() throws Exception {
        Activity activity = Robolectric.setupActivity(EditEmailActivity.class);
        ((EditText) activity.findViewById(R.id.et_email)).setText("me@home.example");
        activity.findViewById(R.id.tv_send_code).performClick();
        // codeSentTo stays null until the send request has reached the server, so the code field
        // cannot be filled before this.
        await(() -> cloud.codeSentTo("me@home.example") != null);
        ((EditText) activity.findViewById(R.id.et_code)).setText(cloud.codeSentTo("me@home.example"));
        activity.findViewById(R.id.tv_submit).performClick();
        await(() -> prefs.getString("userEmail", "").equals("me@home.example"));
        assertEquals("me@home.example", account(PHONE, "secret1").getString("email"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * UserInfoActivity first asks for the old password in an input dialog. A wrong one gives the
     * toast and starts nothing, and the right one starts UpdatePasswordActivity with the intent
     * used next.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the hint's width is measured
    public void passwordChangeNeedsTheOldPasswordFirst() throws Exception {
        Activity info = Robolectric.setupActivity(UserInfoActivity.class);
        assertNull(enterOldPassword(info, "wrong1"));
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        Intent next = enterOldPassword(info, "secret1");
        assertEquals(UpdatePasswordActivity.class.getName(), next.getComponent().getClassName());

        // Building the activity from the captured intent keeps whatever extras UserInfoActivity
        // attached to it.
        Activity activity = Robolectric.buildActivity(UpdatePasswordActivity.class, next).setup().get();
        // A 5-character and a 17-character password fall just outside the 6-16 range the toast
        // names, and each must be refused with that toast.
        for (String outOfRule : new String[]{"12345", "12345678901234567"}) {
            ((EditText) activity.findViewById(R.id.password)).setText(outOfRule);
            activity.findViewById(R.id.save).performClick();
            assertEquals("请输入6-16位密码", ShadowToast.getTextOfLatestToast());
        }
        ((EditText) activity.findViewById(R.id.password)).setText("secret9");
        ((EditText) activity.findViewById(R.id.confirm_pwd)).setText("secret9");
        activity.findViewById(R.id.save).performClick();
        await(() -> prefs.getString("password", "").equals(PasswordUtils.encrypt("secret9")));
        // Logging in with the new password through account proves the server changed it, not only
        // the local encrypted copy.
        assertEquals(PHONE, account(PHONE, "secret9").getString("phone"));
    }

    /**
     * Opens the old-password dialog from the user-info row, checks that its hint fits the field,
     * and confirms the given text. It returns the next started activity, or null when the dialog
     * refused the password.
     */
    private Intent enterOldPassword(Activity info, String password) {
        info.findViewById(R.id.layout_pwd).performClick();
        // Idled so a posted showing of the dialog has run before getLatestDialog is read.
        ShadowLooper.idleMainLooper();
        // The hint check that follows measures the hint with the input's own paint against the
        // width less the compound paddings, which needs the NATIVE graphics mode set on the
        // calling test.
        EditText input = ShadowDialog.getLatestDialog().findViewById(R.id.et_input);
        // the hint shows whole
        assertTrue(input.getPaint().measureText(input.getHint().toString())
                <= input.getWidth() - input.getCompoundPaddingLeft() - input.getCompoundPaddingRight());
        input.setText(password);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_input_confirm).performClick();
        // getNextStartedActivity also removes the intent it returns, so each call sees only what
        // this confirm started.
        return shadowOf(info).getNextStartedActivity();
    }

    /** The system's media scanner: reports the scanned file on a thread of its own. */
    @Implements(MediaScannerConnection.class)
    public static class MediaScanner {
        @Implementation
        protected static void scanFile(android.content.Context context, String[] paths, String[] types,
                                       MediaScannerConnection.OnScanCompletedListener callback) {
            new Thread(() -> callback.onScanCompleted(paths[0], Uri.fromFile(new File(paths[0])))).start();
        }
    }

    /**
     * Walks the avatar path from the chooser dialog through camera capture and crop to the upload.
     * The cropped picture is written by the test, since no crop screen actually runs.
     */
    @Test
    @Config(shadows = MediaScanner.class)
    public void avatarFromTheCameraIsCroppedAndUploaded() throws Exception {
        // Both permissions are granted up front, and the test then expects the photo option to
        // start the capture intent directly.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
        Activity activity = Robolectric.setupActivity(UserInfoActivity.class);
        ShadowActivity shadow = shadowOf(activity);
        activity.findViewById(R.id.header).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.photo).performClick();
        Intent photo = shadow.getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, photo.getAction());
        // RESULT_OK with no data intent; after it, the next started activity is read as the crop
        // request.
        shadow.receiveResult(photo, Activity.RESULT_OK, null);

        // the crop screen writes the square picture where it was asked to
        Intent crop = shadow.getNextStartedActivity();
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Four ASCII bytes suffice, since only a byte-for-byte match of the uploaded file is
        // checked.
        byte[] avatar = "JPEG".getBytes("UTF-8");
        try (OutputStream out = app.getContentResolver().openOutputStream(cropped)) {
            out.write(avatar);
        }
        shadow.receiveResult(crop, Activity.RESULT_OK, null);

        // userHeadUrl is filled only once the upload and profile update have both finished, so the
        // test waits on it before any server check.
        await(() -> !prefs.getString("userHeadUrl", "").isEmpty());
        assertEquals(prefs.getString("userHeadUrl", ""), account(PHONE, "secret1").getString("portrait"));
        // Reading the URL back proves the server stores exactly the bytes written into the crop
        // output.
        try (InputStream in = new URL(prefs.getString("userHeadUrl", "")).openStream()) {
            assertArrayEquals(avatar, in.readAllBytes());
        }
        // The cropped file is expected to be gone after the upload, so opening its Uri must fail.
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openInputStream(cropped));
    }

    /**
     * A member with an expiry far ahead and an empty room list is passed as the "user" extra. Once
     * the code has loaded, sharing saves it and reports where in a toast.
     */
    @Test
    public void inviteQrIsSavedOnShare() {
        User user = new User();
        user.setType(User.TYPE_MEMBER);
        user.setExpireTime("2099-12-31");
        user.setRooms("");
        Activity activity = Robolectric.buildActivity(QRCodeActivity.class,
                new Intent(app, QRCodeActivity.class).putExtra("user", user)).setup().get();
        // share gets its listener once the code has loaded
        await(() -> activity.findViewById(R.id.btn_share).hasOnClickListeners());
        activity.findViewById(R.id.btn_share).performClick();
        // Only the "saved to" prefix is compared, because the rest of the text depends on the
        // device's directories.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("已保存到 "));
    }

    /**
     * A 300000-byte payload is published as version 9.0, code 90. The static flags tell
     * AboutActivity a newer version is known, and the downloaded file must equal the payload in
     * full.
     */
    @Test
    public void aboutDownloadsTheNewerVersionWhole() throws Exception {
        byte[] apk = new byte[300000];
        // A fixed seed of 1 makes the payload identical on every run.
        new java.util.Random(1).nextBytes(apk);
        cloud.publishApp("9.0", 90, false, "修复问题", apk);
        SmartHomeApplication.hasNewVersion = true;
        SmartHomeApplication.newVersionName = "9.0";
        Activity activity = Robolectric.setupActivity(AboutActivity.class);
        activity.findViewById(R.id.ll_version).performClick();
        // The upgrade dialog appears only after the version check answers, hence the wait instead
        // of an immediate read.
        await(() -> ShadowDialog.getLatestDialog() instanceof UpgradeDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();

        // the download waits for the notification permission
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).getNextStartedActivity().getAction());
        // Robolectric does not answer permission requests itself, so the recorded request's code
        // and permissions are fed back to the activity by hand, with a grant.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent[] install = new Intent[1];
        // The one-element array lets the lambda keep the intent it read, since lambdas capture
        // only effectively final locals. getNextStartedActivity removes what it returns, so the
        // intent must be stored.
        await(() -> (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        VersionInfo info = new VersionInfo();
        info.setVersionName("9.0");
        // The file is found through the same FileUtils.getApkFile the app uses, keyed by version
        // name 9.0.
        assertArrayEquals(apk, Files.readAllBytes(FileUtils.getApkFile(app, info).toPath()));
    }

    /**
     * The server is stopped after setup, so the version check started by the tap fails. The
     * loading dialog must show at once and then be taken down.
     */
    @Test
    public void aboutTakesTheLoadingDialogDownWhenTheCheckFails() {
        SmartHomeApplication.hasNewVersion = true;
        Activity activity = Robolectric.setupActivity(AboutActivity.class);
        cloud.stop();
        activity.findViewById(R.id.ll_version).performClick();
        assertTrue(LoadingDialog.isShowing());
        await(() -> !LoadingDialog.isShowing());
    }

    @Test
    public void agreementReturnsOkAfterItsCountdown() throws Exception {
        // Cleared so the screen runs with none of the login state seeded in logIn.
        prefs.edit().clear().commit();
        Activity activity = Robolectric.setupActivity(AgreementActivity.class);
        assertEquals(System.getProperty(HttpClient.CLOUD_PROPERTY) + "/Cloud/system/license/agreement.aspx",
                loaded(activity.findViewById(R.id.web_view)));
        TextView agree = activity.findViewById(R.id.tv_agree);
        // This first tap comes before the countdown has ended and must not close the screen.
        agree.performClick();
        assertFalse(activity.isFinishing());
        // Three seconds of looper time run the countdown out. The button then reads 同意 (agree),
        // and a tap finishes with RESULT_OK.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("同意", agree.getText().toString());
        agree.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * Each row holds a screen class, the id of its web view and the path expected after the cloud
     * address. A ProgressWebView wraps its WebView, so it is unwrapped before the last loaded URL
     * is read.
     */
    @Test
    public void webScreensLoadTheirCloudPages() {
        Object[][] screens = {
                {PrivacyActivity.class, R.id.web_view, "/Cloud/system/license/privacy.aspx"},
                {ContactUsActivity.class, R.id.web_view_contact_us, "/contact.html"},
                {ShoppingMallActivity.class, R.id.progress_web_view, "/Cloud/service/store/v1/product.aspx?appkey=YOUR_APP_KEY"},
                {DeviceEventLogActivity.class, R.id.progress_web_view,
                        "/notice/notice_history.html?home_id=" + homeId + "&token=" + prefs.getString("token", "")},
        };
        for (Object[] screen : screens) {
            // The table holds Object, so the class and id are cast back; each first column is an
            // Activity subclass.
            View view = Robolectric.setupActivity((Class<? extends Activity>) screen[0]).findViewById((Integer) screen[1]);
            WebView web = view instanceof ProgressWebView ? ((ProgressWebView) view).getWebView() : (WebView) view;
            assertEquals(System.getProperty(HttpClient.CLOUD_PROPERTY) + screen[2], loaded(web));
        }
    }

    /**
     * The pushed messages travel as an ArrayList extra. The expected URL carries the token and
     * their ids after msgids, here the single id 5.
     */
    @Test
    public void systemNotifyLoadsThePushedMessages() {
        PushMessage push = new PushMessage();
        push.setMessageId(5);
        ArrayList<PushMessage> pushes = new ArrayList<>(Collections.singletonList(push));
        Activity activity = Robolectric.buildActivity(SystemNotifyActivity.class,
                new Intent(app, SystemNotifyActivity.class).putExtra("systemNotifies", pushes)).setup().get();
        WebView web = ((ProgressWebView) activity.findViewById(R.id.web_view_notify)).getWebView();
        assertEquals(System.getProperty(HttpClient.CLOUD_PROPERTY) + "/notice/notice_sys_list.html?token="
                + prefs.getString("token", "") + "&msgids=5", loaded(web));
    }

    /**
     * Returns the last URL the shadowed WebView was asked to load; no page is fetched, so this
     * reflects only the loadUrl call.
     */
    private static String loaded(View webView) {
        return shadowOf((WebView) webView).getLastLoadedUrl();
    }
}
