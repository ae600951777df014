/*
 * Signs a user in, decides where the app goes next, and checks for app updates. When opened with
 * isExit set, it trims the saved preferences down to the account and home identifiers and wipes
 * the local tables. Otherwise it asks VersionManager for a new version and offers an upgrade
 * dialog whose download may first need notification permission. A valid login posts the account,
 * encrypted password and device details, then syncs the returned session on a worker thread. It
 * then stores the credentials and opens MainActivity if any home is stored locally, or
 * BindingHomeActivity if none is.
 */
package com.syvitor.smarthome.common.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.MainActivity;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.SmartHomeApplication;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.db.impl.FloorImpl;
import com.syvitor.smarthome.common.db.impl.HomeImpl;
import com.syvitor.smarthome.common.db.impl.RoomImpl;
import com.syvitor.smarthome.common.db.impl.UserImpl;
import com.syvitor.smarthome.common.utils.VersionManager;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.scene.db.impl.SceneImpl;

import androidx.activity.result.contract.ActivityResultContracts;
import dialog.UpgradeDialog;
import http.HttpCallback;
import http.HttpClient;
import app.model.VersionInfo;
import app.sync.SyncHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.util.AppPreferences;
import app.util.FileUtils;
import util.PasswordUtils;
import app.util.PermissionUtils;
import app.util.ToastUtil;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    private final String TAG = "LoginActivity";
    /**
     * Request code passed to installApk. onActivityResult retries the install from the saved path
     * when a result with this code comes back OK.
     */
    private final int requestCode = 1;
    /**
     * Set while a login request is in flight, so repeated taps send only one. It is cleared as
     * soon as either callback arrives.
     */
    private boolean isLoggingIn = false;
    private EditText accountInput, passwordInput;
    private SharedPreferences prefs;
    /**
     * Read from the isExit intent extra in initPreferences. It selects the cleanup branch in
     * initData instead of the version check, so initPreferences must run before initData.
     */
    private boolean isExit;
    private ActivityResultLauncher<String> permissionLauncher;
    /**
     * Latest reply from the update check. It is read when the dialog is confirmed and in the
     * permission callback, both of which expect it to be set.
     */
    private VersionInfo newVersionInfo;
    private VersionManager versionManager;

    //检查新版本
    private void checkVersion() {
        // The listener keeps every reply in newVersionInfo, but only one reporting a newer version
        // sets the app-wide flags and shows the dialog. Errors are ignored, so a failed check
        // leaves login unaffected.
        versionManager = new VersionManager(this);
        versionManager.setListener(new VersionManager.UpdateListener() {
            @Override
            public void onUpdateAvailable(VersionInfo versionInfo) {
                newVersionInfo = versionInfo;
                if (versionInfo.hasNewVersion()) {
                    SmartHomeApplication.hasNewVersion = true;
                    SmartHomeApplication.newVersionName = versionInfo.getVersionName();
                    showUpdateDialog();
                }
            }

            @Override
            public void onDownloaded(File apkFile) {
                // The path is saved so onActivityResult can retry the install later. apply writes
                // in the background, which is enough because the path is read only after the
                // install screen returns.
                prefs.edit().putString("apkPath", apkFile.getAbsolutePath()).apply();
                AppPreferences.installApk(LoginActivity.this, apkFile, requestCode);
            }

            @Override
            public void onError(int code, String message) {
            }
        });
        versionManager.checkUpdate();
    }

    /**
     * Whitespace-only fields fail here because of the trim, although doLogin reads the fields
     * again untrimmed. The account is checked first, so at most one toast shows.
     */
    private boolean validateInput() {
        String account = accountInput.getText().toString().trim();
        if (TextUtils.isEmpty(account)) {
            ToastUtil.showError(this, "请输入登录帐号");
            return false;
        }
        String password = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            ToastUtil.showError(this, "请输入登录密码");
            return false;
        }
        return true;
    }

    /**
     * Clears the same six tables as home binding does, but on its own thread, so initData returns
     * before the clearing finishes.
     */
    private void initLocalDatabases() {
        new Thread() {
            @Override
            public void run() {
                new UserImpl(LoginActivity.this).clearUsers();
                new HomeImpl(LoginActivity.this).deleteAll();
                new FloorImpl(LoginActivity.this).deleteAll();
                new RoomImpl(LoginActivity.this).deleteAll();
                new DeviceImpl(LoginActivity.this).deleteAll();
                new SceneImpl(LoginActivity.this).deleteAll();
            }
        }.start();
    }

    /**
     * Keeps the account, password, home, host, MAC, mobile and terminal values and drops every
     * other key; missing ints come back as 0 and strings as empty. A SharedPreferences editor
     * applies clear before its puts on commit, so the re-added keys survive. isFirst is set to
     * false.
     */
    private void clearSavedPrefs() {
        SharedPreferences.Editor editor = prefs.edit();
        String account = prefs.getString("account", "");
        String password = prefs.getString("password", "");
        int homeId = prefs.getInt("homeId", 0);
        int hostId = prefs.getInt("hostId", 0);
        String hostMacAddress = prefs.getString("hostMacAddress", "");
        String userMobile = prefs.getString("userMobile", "");
        int terminalId = prefs.getInt("terminalId", 0);
        editor.clear();
        editor.putString("account", account);
        editor.putString("password", password);
        editor.putBoolean("isFirst", false);
        editor.putInt("homeId", homeId);
        editor.putInt("hostId", hostId);
        editor.putString("hostMacAddress", hostMacAddress);
        editor.putString("userMobile", userMobile);
        editor.putInt("terminalId", terminalId);
        editor.commit();
    }

    private void setForgetPasswordListener() {
        TextView forgetPasswordText = (TextView) findViewById(R.id.forget_password);
        forgetPasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(LoginActivity.this, ForgetPasswordActivity.class);
                startActivity(intent);
            }
        });
    }

    private void setLoginListener() {
        View btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (validateInput()) {
                    doLogin();
                }
            }
        });
    }

    private void setRegisterListener() {
        TextView registerText = findViewById(R.id.text_register);
        registerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * A saved homeId above 0 is sent to pick the home; 0, the default when none is stored, leaves
     * the key out. The password is sent as the output of PasswordUtils.encrypt.
     */
    private void doLogin() {
        if (!isLoggingIn) {
            isLoggingIn = true;
            LoadingDialog.show(this);
            Map<String, Object> params = new HashMap<String, Object>();
            final String account = accountInput.getText().toString();
            final String password = passwordInput.getText().toString();
            int homeId = prefs.getInt("homeId", 0);
            params.put("account", account);
            if (homeId > 0) {
                params.put("homeId", homeId);
            }
            params.put("password", PasswordUtils.encrypt(password));
            params.put("pushToken", "1");
            params.put("deviceType", 1);
            params.put("model", Build.MODEL);
            params.put("systemVersion", Build.VERSION.RELEASE);
            params.put("appVersion", AppPreferences.getAppVersionName(this));
            HttpClient.post(this, "https://api.homehub.example/Cloud/login/v2/login.aspx", params, new HttpCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // Cleared immediately, so the button works again even while the session sync
                    // below is still running.
                    isLoggingIn = false;
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                // The session sync runs off the UI thread. Any exception from it,
                                // or from a reply without data, falls to the catch, which shows an
                                // error and stays on this screen.
                                SyncHelper.syncSession(LoginActivity.this, data);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putString("account", account);
                                        // The stored password is the encrypted form, the same
                                        // value sent in the request.
                                        editor.putString("password", PasswordUtils.encrypt(password));
                                        editor.commit();

                                        LoadingDialog.dismiss();

                                        // 同步完成后再跳转
                                        if (new HomeImpl(LoginActivity.this).getHomes().size() > 0) {
                                            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                            intent.putExtra("isLogin", true);
                                            startActivity(intent);
                                        } else {
                                            Intent intent = new Intent(LoginActivity.this, BindingHomeActivity.class);
                                            startActivity(intent);
                                        }
                                        finish();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LoadingDialog.dismiss();
                                        ToastUtil.showError(LoginActivity.this, "服务器数据错误");
                                    }
                                });
                            }
                        }
                    }.start();
                }

                @Override
                public void onFailure(int code, String message) {
                    // A failed request resets the guard so the user can retry at once.
                    isLoggingIn = false;
                    LoadingDialog.dismiss();
                    ToastUtil.showWarning(getApplicationContext(), "登录失败," + message);
                }
            });
        }
    }

    /**
     * An APK already downloaded for this version is installed directly. Otherwise, on Android 13
     * (TIRAMISU) and later, the download starts only once notification permission is held; if it
     * is missing, it is requested and the launcher callback downloads on grant. Below Android 13
     * the download starts immediately.
     */
    private void showUpdateDialog() {
        UpgradeDialog.ConfirmListener listener = new UpgradeDialog.ConfirmListener() {
            @Override
            public void onConfirm(UpgradeDialog dialog) {
                File apkFile = FileUtils.getApkFile(LoginActivity.this, newVersionInfo);
                if (apkFile.exists()) {
                    AppPreferences.installApk(LoginActivity.this, apkFile, requestCode);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        if (PermissionUtils.hasPermission(LoginActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                            versionManager.downloadApk(newVersionInfo, apkFile);
                        } else {
                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    } else {
                        versionManager.downloadApk(newVersionInfo, apkFile);
                    }
                }
            }
        };
        new UpgradeDialog(this, newVersionInfo, listener).show();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // An exit clears settings and tables and skips the update check, while a normal start only
        // checks for updates. loginVersion is then committed as 1 on both branches.
        if (isExit) {
            clearSavedPrefs();
            initLocalDatabases();
        } else {
            checkVersion();
        }
        prefs.edit().putInt("loginVersion", 1).commit();
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);
        isExit = getIntent().getBooleanExtra("isExit", false);
        // A denied request does nothing, so no download starts until the dialog is confirmed
        // again.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        if (isGranted) {
                            versionManager.downloadApk(newVersionInfo, FileUtils.getApkFile(LoginActivity.this, newVersionInfo));
                        }
                    }
                });
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        accountInput = (EditText) findViewById(R.id.input_account);
        // Prefills the account saved by the last login, or the one kept by clearSavedPrefs. The
        // password field starts empty.
        accountInput.setText(prefs.getString("account", ""));
        passwordInput = (EditText) findViewById(R.id.input_password);
        setLoginListener();
        setRegisterListener();
        setForgetPasswordListener();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_login);
    }

    protected boolean needsHostConnection() {
        return false;
    }

    @Override
    protected boolean shouldCheckLogin() {
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning OK for this request code retries installation from the path saved in
        // onDownloaded. Nothing happens if no download path has been recorded.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            String path = prefs.getString("apkPath", null);
            if (path != null) {
                AppPreferences.installApk(this, new File(path), this.requestCode);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
