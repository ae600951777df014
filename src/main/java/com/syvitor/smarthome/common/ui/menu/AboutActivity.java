/*
 * Shows the app's About screen: the installed version name, the update status, and links to the
 * privacy and contact screens. When the application-wide flag reports a newer version, tapping the
 * version row runs an update check through VersionManager. A newer result opens UpgradeDialog;
 * otherwise the row switches to the up-to-date text. Confirming the dialog installs an APK already
 * on disk, or downloads it, first asking for notification permission on API 33 and above. A
 * finished download stores its path under "apkPath" in shared preferences and starts installation
 * with installRequestCode, which onActivityResult matches to start installation again from that
 * stored path.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.SmartHomeApplication;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.utils.VersionManager;

import app.model.VersionInfo;
import app.util.AppPreferences;
import app.util.FileUtils;
import app.util.PermissionUtils;
import app.util.ToastUtil;

import dialog.UpgradeDialog;

import java.io.File;

public class AboutActivity extends BaseActivity {


    private VersionManager versionManager;
    private SharedPreferences prefs;
    /**
     * Set by the check result before showUpgradeDialog runs; the confirm handler and the
     * permission callback both read it to locate the APK file.
     */
    private VersionInfo versionInfo;
    private ActivityResultLauncher<String> permissionLauncher;
    /**
     * Request code passed to every installApk call and matched in onActivityResult to recognise
     * the return from installation.
     */
    private final int installRequestCode = 1;
    private TextView versionText;

    /**
     * Each check builds a new VersionManager; the confirm handler and the permission callback use
     * the instance the latest check created. The loading dialog is dismissed in onUpdateAvailable
     * and onError.
     */
    private void startUpdateCheck() {
        LoadingDialog.show(this);
        versionManager = new VersionManager(this);
        versionManager.setListener(new VersionManager.UpdateListener() {
            @Override
            public void onUpdateAvailable(VersionInfo info) {
                // Stored before branching, so later reads see the latest result even when it
                // reports no new version.
                versionInfo = info;
                LoadingDialog.dismiss();
                if (info.hasNewVersion()) {
                    showUpgradeDialog();
                } else {
                    ToastUtil.show(AboutActivity.this, "当前版本已是最新版");
                    versionText.setTextColor(Color.WHITE);
                    versionText.setText("已是最新版本");
                }
            }

            @Override
            public void onDownloaded(File apkFile) {
                // Saved before installing so that onActivityResult can start installation again
                // from this path after the installer returns RESULT_OK.
                prefs.edit().putString("apkPath", apkFile.getAbsolutePath()).apply();
                AppPreferences.installApk(AboutActivity.this, apkFile, installRequestCode);
            }

            @Override
            public void onError(int code, String msg) {
                // Errors only close the loading dialog; the version row keeps its earlier text and
                // its click listener, so the check can be tapped again.
                LoadingDialog.dismiss();
            }
        });
        versionManager.checkUpdate();
    }

    private void initVersionView() {
        versionText = (TextView) findViewById(R.id.tv_version);
        // The click listener is attached only in this branch, so this screen can start an update
        // check only when the application-wide flag already reports a newer version.
        if (SmartHomeApplication.hasNewVersion) {
            versionText.setTextColor(Color.RED);
            versionText.setText("最新版：" + SmartHomeApplication.newVersionName);
            ((LinearLayout) findViewById(R.id.ll_version)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startUpdateCheck();
                }
            });
        } else {
            versionText.setText("已是最新版本");
        }
    }

    private void showUpgradeDialog() {
        UpgradeDialog.ConfirmListener listener = new UpgradeDialog.ConfirmListener() {
            @Override
            public void onConfirm(UpgradeDialog dialog) {
                File apkFile = FileUtils.getApkFile(AboutActivity.this, versionInfo);
                // An APK already at the computed path is installed directly without downloading;
                // unlike onDownloaded, this branch does not write apkPath.
                if (apkFile.exists()) {
                    AppPreferences.installApk(AboutActivity.this, apkFile, installRequestCode);
                } else {
                    // POST_NOTIFICATIONS is a runtime permission from API 33. When it is not yet
                    // granted, the download is started from the launcher callback registered in
                    // initPreferences, and only if the user grants it.
                    if (Build.VERSION.SDK_INT >= 33) {
                        if (PermissionUtils.hasPermission(AboutActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                            versionManager.downloadApk(versionInfo, apkFile);
                        } else {
                            permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                        }
                    } else {
                        versionManager.downloadApk(versionInfo, apkFile);
                    }
                }
            }
        };
        UpgradeDialog dialog = new UpgradeDialog(this, versionInfo, listener);
        dialog.show();
    }

    @Override
    protected String getTitleText() {
        return "关于我们";
    }

    @Override
    protected boolean showTitleBar() {
        return true;
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);
        // A denial does nothing: no download starts and no message is shown.
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean isGranted) {
                if (isGranted) {
                    File apkFile = FileUtils.getApkFile(AboutActivity.this, versionInfo);
                    versionManager.downloadApk(versionInfo, apkFile);
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {}

    @Override
    protected void initViews(Bundle savedInstanceState) {
        TextView versionName = (TextView) findViewById(R.id.tv_bbh);
        versionName.setText("版本号 " + AppPreferences.getAppVersionName(this));
        initVersionView();
        ((LinearLayout) findViewById(R.id.ll_privacy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, PrivacyActivity.class));
            }
        });
        ((LinearLayout) findViewById(R.id.ll_contact_us)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(AboutActivity.this, ContactUsActivity.class));
            }
        });
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_about);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the install request that returns RESULT_OK is handled. A null apkPath, meaning
        // nothing has been downloaded under these preferences, skips installing, and the call
        // always falls through to super.
        if (requestCode == installRequestCode && resultCode == Activity.RESULT_OK) {
            String path = prefs.getString("apkPath", null);
            if (path != null) {
                AppPreferences.installApk(AboutActivity.this, new File(path), installRequestCode);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
