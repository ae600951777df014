/*
 * Lets a user join a home by scanning a QR code, or skip straight to the main screen. The bind
 * button checks camera permission and opens the capture screen. If permission is missing, a
 * launcher registered in initPreferences asks for it first. The scan result arrives in
 * onActivityResult, which posts the scanned text to the server. switchHome then posts the returned
 * home id. On a worker thread it wipes the local tables, stores the user's type and scene flag,
 * and hands the reply to SyncHelper before restarting at StartHomeActivity in a fresh task. The
 * loading dialog shown at the scan stays up until a request fails or the switch ends.
 */
package com.syvitor.smarthome.common.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.MainActivity;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.db.impl.FloorImpl;
import com.syvitor.smarthome.common.db.impl.HomeImpl;
import com.syvitor.smarthome.common.db.impl.RoomImpl;
import com.syvitor.smarthome.common.db.impl.UserImpl;
import com.syvitor.smarthome.common.utils.SoundPoolPlayer;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.scene.db.impl.SceneImpl;
import com.google.zxing.CaptureActivity;

import java.util.HashMap;
import java.util.Map;

import androidx.activity.result.contract.ActivityResultContracts;
import http.HttpCallback;
import http.HttpClient;
import app.sync.SyncHelper;
import app.util.AppPreferences;
import app.util.PermissionUtils;
import app.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BindingHomeActivity extends BaseActivity {

    /**
     * Shared app preferences, set in initPreferences. They supply the session token sent with both
     * requests (an empty string if none is stored) and receive the new home's user settings.
     */
    private SharedPreferences prefs;
    /**
     * Request code for the capture screen. Both startScan and the permission callback use it, and
     * onActivityResult handles a scan only when it returns with this value.
     */
    private final int requestCode = 1;
    /**
     * Asks for camera permission when startScan finds it missing. Its callback opens the capture
     * screen on grant.
     */
    private ActivityResultLauncher<String> scanPermissionLauncher;

    /**
     * Posts the scanned text with the token. A reply whose data object holds an integer homeId
     * goes on to switchHome, which inherits the loading dialog shown here and dismisses it itself.
     */
    private void handleScanResult(String result) {
        LoadingDialog.show(this);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", prefs.getString("token", ""));
        params.put("content", result);
        HttpClient.post(this, "https://api.homehub.example/Cloud/qrcode/v1/scan_qrcode.aspx", params, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    int homeId = data.getInt("homeId");
                    switchHome(homeId);
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.dismiss();
                            ToastUtil.showError(BindingHomeActivity.this, "服务器数据错误");
                        }
                    });
                }
            }

            @Override
            public void onFailure(int code, String message) {
                LoadingDialog.dismiss();
                ToastUtil.showWarning(BindingHomeActivity.this, "绑定失败," + message);
            }
        });
    }

    /**
     * Empties the user, home, floor, room, device and scene tables so nothing from the previous
     * home remains. It runs synchronously on the caller's thread, which in switchHome is a worker
     * thread.
     */
    private void initLocalDatabases() {
        new UserImpl(this).clearUsers();
        new HomeImpl(this).deleteAll();
        new FloorImpl(this).deleteAll();
        new RoomImpl(this).deleteAll();
        new DeviceImpl(this).deleteAll();
        new SceneImpl(this).deleteAll();
    }

    /**
     * Posts the token and chosen home id. On success, all database and preference work runs on a
     * new thread, and only the final navigation or error toast returns to the UI thread.
     */
    private void switchHome(int homeId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", prefs.getString("token", ""));
        params.put("homeId", homeId);
        HttpClient.post(this, "https://api.homehub.example/Cloud/login/v2/loginhost.aspx", params, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // The wipe comes first so syncLogin below fills empty tables. Because
                            // it precedes parsing, a malformed reply reaches the catch with the
                            // tables already emptied.
                            initLocalDatabases();
                            JSONObject data = response.getJSONObject("data");
                            int userType = data.getInt("userType");
                            boolean canCreateScene = data.getBoolean("canCreateScene");

                            SharedPreferences.Editor editor = prefs.edit();
                            // floor is reset to 0 for the new home. commit writes synchronously,
                            // so these values are stored before syncLogin runs and before the next
                            // screen reads them.
                            editor.putInt("floor", 0);
                            editor.putInt("userType", userType);
                            editor.putBoolean("userScenePermission", canCreateScene);
                            editor.commit();

                            SyncHelper.syncLogin(BindingHomeActivity.this, data);

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingDialog.dismiss();
                                    ToastUtil.showSuccess(BindingHomeActivity.this, "加入家庭成功");
                                    Intent intent = new Intent(BindingHomeActivity.this, StartHomeActivity.class);
                                    // NEW_TASK with CLEAR_TASK removes this screen and everything
                                    // beneath it, so Back from StartHomeActivity cannot return to
                                    // the binding or login flow.
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingDialog.dismiss();
                                    ToastUtil.showWarning(BindingHomeActivity.this, "切换失败,数据错误");
                                }
                            });
                        }
                    }
                }.start();
            }

            @Override
            public void onFailure(int code, String message) {
                LoadingDialog.dismiss();
                ToastUtil.showWarning(BindingHomeActivity.this, "切换失败," + message);
            }
        });
    }

    /**
     * With camera permission the capture screen opens at once. Otherwise the launcher asks, and
     * its callback in initPreferences opens the capture screen on grant.
     */
    private void startScan() {
        if (PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
            startActivityForResult(new Intent(this, CaptureActivity.class), requestCode);
        } else {
            scanPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful return with request code 1 is handled. Cancelled scans and other codes
        // go straight to the superclass.
        if (requestCode == this.requestCode && resultCode == RESULT_OK) {
            new SoundPoolPlayer(getApplicationContext()).loadSound();
            // The capture screen returns its decoded text under the extra key "result".
            handleScanResult(data.getStringExtra("result"));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_binding_home);
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);
        // AndroidX requires launchers to be registered before the activity is started, so this
        // must happen during creation rather than on the button tap. On denial, a dialog pointing
        // to the permission settings names the camera.
        scanPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        if (isGranted) {
                            startActivityForResult(new Intent(BindingHomeActivity.this, CaptureActivity.class), requestCode);
                        } else {
                            PermissionUtils.showPermissionSettingDialog(BindingHomeActivity.this, "相机");
                        }
                    }
                });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Skip goes to MainActivity without binding any home and closes this screen.
        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                startActivity(new Intent(BindingHomeActivity.this, MainActivity.class));
                finish();
            }
        });
        findViewById(R.id.binding_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startScan();
            }
        });
    }
}
