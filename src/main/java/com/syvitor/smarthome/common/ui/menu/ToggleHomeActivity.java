/*
 * Screen for choosing which home is current. It lists the homes stored in the local database,
 * marks the one whose host id matches the stored hostId, and switches when the button is pressed.
 * A switch is a chain of requests. switchHome logs in to the chosen home for a new token,
 * loadConfigData fetches that home's config with it, and LoadConfigCallback passes the result to
 * ConfigLoadThread. A QR code, read by the camera or decoded from a picked image, gives a home id
 * that enters the same chain with startHome set. The switching flag and the loading dialog span
 * all of these steps.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import app.model.Home;
import sync.QrCodeDecoder;
import app.ui.adapter.SelectableNameAdapter;
import app.util.AppPreferences;
import app.util.BitmapUtils;
import app.util.PermissionUtils;
import app.util.ToastUtil;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.db.impl.HomeImpl;
import com.syvitor.smarthome.common.utils.SoundPoolPlayer;
import com.syvitor.smarthome.common.views.RegisterDialog;
import com.syvitor.smarthome.connect.db.impl.HomeChatInfoImpl;
import com.google.zxing.CaptureActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import http.HttpCallback;
import http.HttpClient;

public class ToggleHomeActivity extends BaseActivity {
    /**
     * Package-visible so ConfigLoadThread can edit it; assigned in initPreferences.
     */
    SharedPreferences prefs;
    /**
     * The adapter's backing list; loadHomes clears and refills it in place, so the adapter keeps
     * the same list object.
     */
    private List<Home> homes;
    private SelectableNameAdapter homeAdapter;
    /**
     * Request codes given to startActivityForResult and matched in onActivityResult; the two must
     * differ.
     */
    private final int captureRequestCode = 1;
    private final int pickImageRequestCode = 2;
    /**
     * Set only by the switch button, which ignores taps while it is true; cleared by each failure
     * callback and when the config response arrives.
     */
    boolean switching = false;
    /**
     * The highlighted home; the click handler unmarks the previous one before marking the new one,
     * so only one list item shows as selected.
     */
    private Home selectedHome;

    private ActivityResultLauncher<String> cameraPermissionLauncher;
    private ActivityResultLauncher<String> storagePermissionLauncher;

    /**
     * 通过二维码加入家庭
     */
    private void joinHomeByQrCode(String code) {
        // The dialog stays up through switchHome and the config load; the failure paths or
        // ConfigLoadSuccessTask close it.
        LoadingDialog.show(this);
        Map<String, Object> params = new HashMap<>();
        params.put("token", prefs.getString("token", ""));
        // The scanned or decoded text is sent unchanged; the server's data object must carry the
        // homeId to join.
        params.put("content", code);

        HttpClient.post(this, "https://app.smarthome.example/api/qrcode/v1/scan_qrcode.aspx", params, new HttpCallback() {
            @Override
            public void onFailure(int errorCode, final String errorMsg) {
                LoadingDialog.dismiss();
                ToastUtil.showError(getApplicationContext(), "加入家庭失败," + errorMsg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // 获取家庭ID
                    int homeId = response.getJSONObject("data").getInt("homeId");
                    // startHome is true here, so ConfigLoadSuccessTask opens StartHomeActivity
                    // after the switch.
                    switchHome(homeId, true);
                } catch (Exception e) {
                    // Reached when data or homeId is missing or is not an int; no later step runs,
                    // so the dialog is closed here.
                    e.printStackTrace();
                    LoadingDialog.dismiss();
                    ToastUtil.showError(ToggleHomeActivity.this, "服务器数据错误");
                }
            }
        });
    }

    /**
     * 初始化家庭列表
     */
    private void initHomeList() {
        // homes must already exist here, because the adapter below is bound to that list object;
        // it is created in initPreferences.
        ListView listView = findViewById(R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 设置未选中
                if (selectedHome != null) {
                    selectedHome.setSelected(false);
                }

                // 设置当前项选中
                selectedHome = homes.get(position);
                selectedHome.setSelected(true);

                // 通知数据发生了改变
                homeAdapter.notifyDataSetChanged();
            }
        });

        // 绑定数据
        homeAdapter = new SelectableNameAdapter(this, homes);
        listView.setAdapter(homeAdapter);
    }

    /**
     * 加载家庭
     */
    private void loadHomes() {
        // Reads the database off the main thread. The list update and adapter refresh are posted
        // back to the UI thread.
        new Thread() {
            @Override
            public void run() {
                HomeImpl homeImpl = new HomeImpl(ToggleHomeActivity.this);
                // The database read runs on this worker thread; temps may be null or empty, and
                // the UI step below then shows an empty list.
                final List<Home> temps = homeImpl.getHomes();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // homes is changed only on the UI thread, where the adapter also reads it.
                        homes.clear();
                        if (temps != null && temps.size() > 0) {
                            // Example: with hostId 5 stored and homes with host ids 3 and 5, only
                            // the second is marked and becomes selectedHome; if none match,
                            // nothing is marked and selectedHome is left as it was.
                            int hostId = prefs.getInt("hostId", 0);
                            // 设置当前主机为选中项
                            for (Home home : temps) {
                                if (home.getHostId() == hostId) {
                                    home.setSelected(true);
                                    selectedHome = home;
                                    // break keeps a single home marked even if several share the
                                    // host id.
                                    break;
                                }
                            }

                            homes.addAll(temps);
                        }

                        // 通知数据发生了改变
                        homeAdapter.notifyDataSetChanged();
                    }
                });
            }
        }.start();
    }

    /**
     * 绑定切换按钮事件
     */
    private void bindSwitchButton() {
        View button = findViewById(R.id.switchButton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads as 0 when no home id is stored.
                int homeId = prefs.getInt("homeId", 0);
                // No selection, or the selected home already being current, ends here with a
                // notice and no request.
                if (selectedHome == null || selectedHome.getHomeId() == homeId) {
                    ToastUtil.show(ToggleHomeActivity.this, "正处于该家庭");
                    return;
                }

                if (!switching) {
                    switching = true;
                    LoadingDialog.show(ToggleHomeActivity.this);
                    // startHome is false, so success only refreshes through the broadcast and
                    // closes this screen.
                    switchHome(selectedHome.getHomeId(), false);
                }
            }
        });
    }

    /**
     * 加载配置数据
     */
    private void loadConfigData(String loginToken, final JSONObject content, final boolean startHome) {
        Map<String, Object> params = new HashMap<>();
        // Uses the token returned by the home login, not the one stored in prefs.
        params.put("token", loginToken);
        // Versions go out as 0, which matches ConfigLoadThread clearing the stored versions for
        // the new home.
        params.put("roomVer", 0);
        params.put("equipmentVer", 0);
        params.put("scenceVer", 0);
        params.put("clientVer", 0);
        params.put("changeHost", 1);

        HttpClient.post(this, "https://app.smarthome.example/api/load/v4/configdata.aspx", params,
                new LoadConfigCallback(this, content, startHome));
    }

    /**
     * 切换家庭
     * @param homeId 家庭ID
     */
    private void switchHome(final int homeId, final boolean startHome) {
        Map<String, Object> params = new HashMap<>();
        // The session token from prefs; the response's data carries a new token for the chosen
        // home.
        params.put("token", prefs.getString("token", ""));
        params.put("homeId", homeId);

        HttpClient.post(this, "https://app.smarthome.example/api/login/v2/loginhost.aspx", params, new HttpCallback() {
            @Override
            public void onFailure(int errorCode, final String errorMsg) {
                switching = false;
                LoadingDialog.dismiss();
                ToastUtil.showError(getApplicationContext(), "切换失败," + errorMsg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // The whole data object is kept as the login data from which ConfigLoadThread
                    // reads userType and canCreateScene.
                    JSONObject responseData = response.getJSONObject("data");
                    String loginToken = responseData.getString("token");

                    // 继续获取配置数据
                    loadConfigData(loginToken, responseData, startHome);
                } catch (Exception e) {
                    e.printStackTrace();
                    switching = false;
                    LoadingDialog.dismiss();
                    ToastUtil.showError(getApplicationContext(), "切换失败,数据错误");
                }
            }
        });
    }

    /**
     * 启动相机扫码
     */
    private void startCameraScan() {
        // With camera permission granted, the scanner starts at once; otherwise the permission
        // launcher's callback starts it once the user grants it.
        if (PermissionUtils.hasPermission(this, Manifest.permission.CAMERA)) {
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, captureRequestCode);
        } else {
            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }


    /**
     * Called by ConfigLoadThread on its worker thread, before that thread edits preferences, so
     * the message count and last message id are saved from the prefs values that were current
     * before the switch.
     */
    final void syncHomeChatInfo() {
        // 保存最后消息及消息数量
        int homeId = prefs.getInt("hostId", 0);
        int userId = prefs.getInt("userId", 0);
        int messageCount = prefs.getInt("imMessageCount", 0);
        int messageId = prefs.getInt("imMessageId", 0);

        // 更新消息
        new HomeChatInfoImpl(this).updateMessageCount(userId, homeId, messageCount, messageId);
    }


    @Override
    protected String getTitleText() {
        return "切换家庭";
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        // registerForActivityResult must be called before the activity reaches STARTED, so both
        // launchers are registered here rather than on click.
        prefs = AppPreferences.getPreferences(this);
        homes = new ArrayList<>();

        // 初始化权限启动器
        cameraPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean result) {
                        // result is the grant outcome for the one permission that was requested.
                        if (result) {
                            // 权限被授予，启动扫码
                            Intent intent = new Intent(ToggleHomeActivity.this, CaptureActivity.class);
                            startActivityForResult(intent, captureRequestCode);
                        } else {
                            PermissionUtils.showPermissionSettingDialog(ToggleHomeActivity.this, "相机");
                        }
                    }
                });

        storagePermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean result) {
                        if (result) {
                            // 权限被授予，打开图片选择器
                            AppPreferences.pickImage(ToggleHomeActivity.this, pickImageRequestCode);
                        } else {
                            // A denial leads to a dialog that points to the permission settings;
                            // the picker is not opened.
                            PermissionUtils.showPermissionSettingDialog(ToggleHomeActivity.this, "读写存储文件");
                        }
                    }
                });
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // 二维码扫码
        findViewById(R.id.scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RegisterDialog dialog = new RegisterDialog(ToggleHomeActivity.this);
                dialog.setOnOptionSelectedListener(new RegisterDialog.OnOptionSelectedListener() {
                    @Override
                    public void onOptionSelected(int index) {
                        // Option 0 scans with the camera and option 1 reads a QR code from a
                        // picked image; any other index does nothing.
                        switch (index) {
                            case 0:
                                startCameraScan();
                                break;

                            case 1:
                                // 检查存储权限
                                String permission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
                                        Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;

                                if (PermissionUtils.hasPermission(ToggleHomeActivity.this, permission)) {
                                    // 权限已授予，打开图片选择
                                    AppPreferences.pickImage(ToggleHomeActivity.this, pickImageRequestCode);
                                } else {
                                    // 请求权限
                                    storagePermissionLauncher.launch(permission);
                                }
                                break;
                        }
                    }
                });
                dialog.show();
            }
        });

        // 初始化列表
        initHomeList();

        // 绑定切换事件
        bindSwitchButton();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Runs after the views are set up, because loadHomes refreshes homeAdapter.
        loadHomes();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.menu_toggle_home_activity);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results go straight to the superclass.
        if (resultCode != RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }

        switch (requestCode) {
            case captureRequestCode:
                new SoundPoolPlayer(getApplicationContext()).loadSound();
                // The scanner hands back its text in the result extra.
                String code = data.getStringExtra("result");
                joinHomeByQrCode(code);
                break;

            case pickImageRequestCode: {
                // A null or empty path ends with a notice; otherwise decoding runs on a worker
                // thread.
                String path = BitmapUtils.getPathFromIntent(ToggleHomeActivity.this, data);
                if (!TextUtils.isEmpty(path)) {
                    new Thread() {
                        @Override
                        public void run() {
                            // Decoding the image file happens off the UI thread; the toast or the
                            // join request is posted back to it.
                            final String content = QrCodeDecoder.decode(path);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // An empty result means no QR code could be read from the
                                    // image.
                                    if (TextUtils.isEmpty(content)) {
                                        ToastUtil.show(getApplicationContext(), "请选择正确的二维码图片");
                                    } else {
                                        joinHomeByQrCode(content);
                                    }
                                }
                            });
                        }
                    }.start();
                } else {
                    ToastUtil.show(getApplicationContext(), "获取图片失败");
                }
            }
            break;
        }
        // Handled results are also passed to the superclass after the switch.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
