/*
 * Builds a scene from the room id and devices passed in the launching intent, saves it to the
 * cloud, then pushes it to the host and waits for the host's reply. The save button checks the
 * name and calls submitScene, which posts one JSON entry per device. When the HTTP call succeeds,
 * the returned sceneId is set on the scene and the scene is sent over the device connection. The
 * outcome then comes back in one of two ways: the receiver registered in initData passes command 1
 * results to onSaveResult, or a 12-second timeout fires on the shared handler. The submitting flag
 * and the loading dialog are reset by each callback that ends an attempt.
 */
package com.syvitor.smarthome.scene.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.MainActivity;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.device.bean.Device;

import scene.Scene;
import app.connect.ConnectionManager;
import app.connect.DeviceCommandSender;
import app.util.AppPreferences;
import app.util.ToastUtil;
import http.HttpCallback;
import http.HttpClient;
import packet.encode.HexUtils;
import packet.encode.ProtocolHelper;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 添加场景
 *
 */
public class AddSceneActivity extends BaseActivity {
    /**
     * Holds the room id and devices from the intent. The name is set when save is tapped, and the
     * sceneId is set from the cloud reply.
     */
    private Scene scene;

    /**
     * Carries both the save timeout and the delayed return to the main screen, so
     * removeCallbacksAndMessages(null) cancels whichever one is pending.
     */
    private Handler handler = new Handler();
    protected ConnectionManager deviceManager;
    private EditText sceneNameInput;

    // 用于防止重复点击场景按钮
    private boolean submitting = false;

    private SharedPreferences prefs;

    /**
     * Only results with cmdId 1 are acted on. If the extras are missing, cmdId defaults to 0 and
     * result defaults to -1, so a reply without a result code goes down the failure branch of
     * onSaveResult.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int cmdId = intent.getIntExtra("cmdId", 0);
            int resultCode = intent.getIntExtra("result", -1);
            String errorMsg = intent.getStringExtra("errorMessage");

            if (cmdId == 1)
                onSaveResult(resultCode, errorMsg);
        }
    };

    @Override
    protected String getTitleText() {
        return "添加场景";
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void initData(Bundle savedInstanceState) {
        // From API 33 a receiver registered at runtime must say whether it is exported. Marking it
        // not exported keeps other apps' broadcasts from reaching it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(resultReceiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"),
                    RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(resultReceiver, new IntentFilter("com.syvitor.smarthome.HOST_OPERATION"));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);
        deviceManager = ConnectionManager.getInstance();

        // The room id defaults to 0 when the extra is absent.
        int roomId = getIntent().getIntExtra("roomId", 0);
        scene = new Scene();
        scene.setRoomId(roomId);

        // Precondition: the launching intent must carry a devices list, because the loop
        // dereferences it. toObject is called on each device before the list is stored on the
        // scene.
        List<Device> devices = (List<Device>) getIntent().getSerializableExtra("devices");
        for (Device device : devices) {
            device.toObject();
        }
        scene.setDevices(devices);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        sceneNameInput = ((EditText) findViewById(R.id.scene_name));
        bindSaveButton();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_add_scene);
    }

    /**
     * Only a name that is not blank after trimming reaches submitScene. The trimmed text becomes
     * the scene name.
     */
    private void bindSaveButton() {
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (checkSceneName()) {
                    String sceneName = sceneNameInput.getText().toString().trim();
                    scene.setName(sceneName);
                    submitScene();
                }
            }
        });
    }

    /**
     * 提交场景
     */
    private void submitScene() {
        // Ignores taps while an attempt is in flight. Only the failure paths, the timeout and
        // onSaveResult clear the flag.
        if (submitting)
            return;
        submitting = true;
        LoadingDialog.show(this);
        JSONArray operations = new JSONArray();
        try {
            // Each device becomes one entry: its id, its device id padded to 4 hex digits, its
            // type padded to 2, and its status JSON from ProtocolHelper.
            for (Device device : scene.getDevices()) {
                JSONObject obj = new JSONObject();
                obj.put("deviceId", device.getId());
                obj.put("enumber", HexUtils.intToPaddedHex(device.getDeviceId(), 4));
                obj.put("htype", HexUtils.intToPaddedHex(device.getType(), 2));
                obj.put("operation", ProtocolHelper.toStatusJson(device));
                operations.put(obj);
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        Map<String, Object> params = new HashMap<>();

        params.put("token", prefs.getString("token", ""));
        params.put("sceneName", scene.getName());
        params.put("roomId", scene.getRoomId());
        // The whole operations array travels as one string parameter, not as nested JSON.
        params.put("devices", operations.toString());
        HttpClient.post(this, "https://app.smarthome.example/api/scene/v1/add.aspx", params, new HttpCallback() {

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                submitting = false;
                LoadingDialog.dismiss();
                ToastUtil.showError(AddSceneActivity.this, "保存失败，" + errorMessage);
            }

            @Override
            public void onSuccess(JSONObject body) {
                int terminalId = prefs.getInt("terminalId", 0);
                String hostMac = prefs.getString("hostMacAddress", "");
                try {
                    // 主机上的场景与云端场景同一编号
                    scene.setSceneId(body.getJSONObject("data").getInt("sceneId"));
                    // If sendScene returns false or throws, the scene exists in the cloud but was
                    // not pushed to the host. Both cases reset the button and show a failure.
                    boolean ret = DeviceCommandSender.sendScene( hostMac, terminalId,
                            scene);
                    if (!ret) {
                        submitting = false;
                        LoadingDialog.dismiss();
                        ToastUtil.showError(getApplicationContext(), "保存失败,连接已断开");
                    } else {
                        // 超时回调
                        handler.postDelayed(new Runnable() {

                            // Runs only if no host result arrives within 12000 ms, because
                            // onSaveResult removes it when a result does come in.
                            @Override
                            public void run() {
                                submitting = false;
                                LoadingDialog.dismiss();
                                ToastUtil.showError(getApplicationContext(), "操作超时,请稍后重试");
                            }
                        }, 12000);

                    }
                } catch (IOException | JSONException e) {
                    e.printStackTrace();
                    submitting = false;
                    LoadingDialog.dismiss();
                    ToastUtil.showError(getApplicationContext(), "保存失败");
                }
            }
        });

    }

    /**
     * 检查场景名称
     */
    private boolean checkSceneName() {
        String sceneName = sceneNameInput.getText().toString().trim();
        if (TextUtils.isEmpty(sceneName)) {
            ToastUtil.showWarning(this, "请输入场景名称");
            return false;
        }
        return true;
    }

    /**
     * Receives the host's result from the receiver; code 0 means success. It cancels the pending
     * timeout first, so the timeout toast cannot appear after a result. On failure, the host's
     * message is appended to the toast.
     */
    private void onSaveResult(int resultCode, String errorMsg) {
        submitting = false;
        LoadingDialog.dismiss();
        handler.removeCallbacksAndMessages(null);

        if (resultCode == 0) {
            ToastUtil.showSuccess(getApplicationContext(), "保存成功");
            // 延迟一秒后返回主界面
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    Intent intent = new Intent(AddSceneActivity.this, MainActivity.class);
                    // CLEAR_TOP together with SINGLE_TOP brings back an existing MainActivity and
                    // closes the activities above it, instead of stacking a new instance.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }, 1000);
        } else {
            ToastUtil.showError(getApplicationContext(), "保存失败," + errorMsg);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops any pending timeout or navigation so neither runs after destruction, and
        // unregisters the receiver that was registered in initData.
        handler.removeCallbacksAndMessages(null);
        unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

}
