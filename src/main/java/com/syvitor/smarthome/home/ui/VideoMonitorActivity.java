/*
 * Builds one video tile per camera device loaded from the local database and plays each camera's
 * stream inside it. Devices are read on a worker thread, then on the UI thread the connection
 * manager decides the source: connected with state 1 uses each device's stored localUrl, otherwise
 * device ids are posted to a remote service whose reply supplies a host and per-device port for a
 * derived netUrl. Each tile's listeners share the device's JSON status "state" and properties
 * "password", which drive control visibility, retries and the full-screen action. Playback needs a
 * saved password and starts when the surface is ready or after the password dialog is confirmed.
 */
package com.syvitor.smarthome.home.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.views.InputDialog;
import com.syvitor.smarthome.common.views.NetVideoView;
import com.syvitor.smarthome.device.bean.CameraDevice;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.home.views.MediaPlayer;

import app.connect.ConnectionManager;
import app.util.AppPreferences;
import app.util.ToastUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callback.DevicesCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import http.HttpCallback;
import http.HttpClient;

public class VideoMonitorActivity extends BaseActivity {

    /**
     * Container that receives one inflated camera tile per device, appended in the order the
     * device list gives.
     */
    private LinearLayout middleRoot;
    /**
     * Only the "token" entry is read from these preferences, and it is sent with the remote port
     * request.
     */
    private SharedPreferences preferences;
    /**
     * Shared connection manager; isConnected() together with getState() == 1 selects the local
     * URL, both when tiles are built and again when a play URL is computed.
     */
    private ConnectionManager toolKits;

    @Override
    protected boolean showTitleBar() {
        return true;
    }

    @Override
    protected String getTitleText() {
        return "视频监控";
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_home_video_monitor);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        middleRoot = (LinearLayout) findViewById(R.id.llRoot);
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        // Switches the window to a translucent pixel format and fetches the preferences and
        // connection manager that later methods use.
        this.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        preferences = AppPreferences.getPreferences(this);
        toolKits = ConnectionManager.getInstance();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Tiles are added asynchronously, so the layout stays empty until the worker thread and,
        // on the remote path, the HTTP reply have finished.
        loadDevices();
    }

    private void loadDevices() {
        try {
            // The database query runs off the main thread; views are only touched inside
            // runOnUiThread.
            new Thread() {
                public void run() {
                    final List<CameraDevice> devices = new DeviceImpl(VideoMonitorActivity.this).getGatewayDevices();
                    // A null or empty device list adds no tiles and shows nothing else.
                    if (devices != null && devices.size() > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Local path: tiles are built straight from the stored localUrl
                                // with no network request.
                                if (toolKits.isConnected() && toolKits.getState() == 1) {
                                    for (CameraDevice device : devices) {
                                        View view = createDeviceView(device);
                                        middleRoot.addView(view);
                                    }
                                } else {
                                    // Remote path: tiles appear only once resolveNetUrls calls
                                    // back, which it also does on failure, so devices are still
                                    // listed even when no netUrl was produced.
                                    resolveNetUrls(devices, new DevicesCallback() {
                                        @Override
                                        public void onDevicesReady(List<CameraDevice> devices) {
                                            for (CameraDevice device : devices) {
                                                View view = createDeviceView(device);
                                                middleRoot.addView(view);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            }.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析远程 URL
     *
     * @param devices  设备列表
     * @param callback 回调
     */
    private void resolveNetUrls(final List<CameraDevice> devices, final DevicesCallback callback) {
        if (devices.size() > 0) {
            // Builds a comma-separated id list without a trailing comma, e.g. ids 5, 7 and 9 give
            // "5,7,9".
            String ids = "";
            for (int i = 0; i < devices.size(); i++) {
                if (i == devices.size() - 1) {
                    ids += devices.get(i).getId();
                } else {
                    ids += devices.get(i).getId() + ",";
                }
            }
            Map<String, Object> params = new HashMap<>();
            // A missing token is sent as an empty string.
            params.put("token", preferences.getString("token", ""));
            params.put("deviceids", ids);
            HttpClient.post(this, "https://app.vendor.example/Service/frp/v1/getFrpPort.aspx", params, new HttpCallback() {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        // A result of 0 counts as success; any other value skips the rewriting and
                        // returns the list unchanged.
                        if (jsonObject.getInt("result") == 0) {
                            String frpIp = jsonObject.getString("frp_ip");
                            JSONArray results = jsonObject.getJSONArray("devices");
                            // Each returned entry is matched to a device by equipment_id;
                            // unmatched entries are ignored, and devices with no entry keep no
                            // netUrl.
                            for (int i = 0; i < results.length(); i++) {
                                JSONObject object = results.getJSONObject(i);
                                int id = object.getInt("equipment_id");
                                int port = object.getInt("frp_port");
                                for (int j = 0; j < devices.size(); j++) {
                                    CameraDevice device = devices.get(j);
                                    if (device.getId() == id) {
                                        try {
                                            final String localUrl = device.properties.optString("localUrl");
                                            int is = localUrl.indexOf("@");
                                            int ie = localUrl.indexOf("/", is + 1);
                                            // Without an '@' or a '/' after it, the device gets no
                                            // netUrl.
                                            if (is > -1 && ie > -1) {
                                                String netUrl = localUrl.substring(0, is) + "@" + frpIp + ":" + port + localUrl.substring(ie);
                                                device.properties.put("netUrl", netUrl);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Only the first device carrying this id is updated.
                                        break;
                                    }
                                }
                            }
                            if (callback != null) {
                                callback.onDevicesReady(devices);
                            }
                        } else {
                            if (callback != null) {
                                callback.onDevicesReady(devices);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A malformed reply still hands back the list, with whatever netUrls were
                        // set before the parse error.
                        if (callback != null) {
                            callback.onDevicesReady(devices);
                        }
                    }
                }

                @Override
                public void onFailure(int code, String s) {
                    // Request failure delivers the list without any netUrl rewriting.
                    if (callback != null) {
                        callback.onDevicesReady(devices);
                    }
                }
            });
        } else {
            // An empty list skips the request and is passed straight to the callback.
            if (callback != null) {
                callback.onDevicesReady(devices);
            }
        }
    }

    /**
     * Chooses the URL by the same connection test as loadDevices and substitutes the saved
     * password for "#pass#"; optString gives "" for a missing key, so a device without the chosen
     * URL yields an empty string that startPlayback rejects.
     */
    private String getPlayUrl(CameraDevice device) {
        String password = device.properties.optString("password");
        if (toolKits.isConnected() && toolKits.getState() == 1) {
            String localUrl = device.properties.optString("localUrl");
            if (localUrl != null) {
                localUrl = localUrl.replace("#pass#", password);
            }
            return localUrl;
        } else {
            String netUrl = device.properties.optString("netUrl");
            if (netUrl != null) {
                netUrl = netUrl.replace("#pass#", password);
            }
            return netUrl;
        }
    }

    /**
     * 创建设备视图
     *
     * @param device 视频监控设备
     * @return 返回创建好的设备视图
     */
    private View createDeviceView(final CameraDevice device) {
        //初始化视图
        View view = LayoutInflater.from(this).inflate(R.layout.item_smart_camera, null);
        //获取当前的视频播放视图
        NetVideoView videoView = (NetVideoView) view.findViewById(R.id.videoView);
        //绑定视频播放视图
        bindVideoView(view, videoView, device);
        //绑定设备名称
        bindName(view, device);
        //绑定选择更多事件
        bindMoreClick(view, device);
        //绑定开启摄像头事件
        bindOpenCameraClick(view, device);
        return view;
    }

    /**
     * 绑定更多事件（当前无操作）
     *
     * @param view   视图
     * @param device 摄像头设备
     */
    private void bindMoreClick(View view, final CameraDevice device) {
        ImageView ivMore = (ImageView) view.findViewById(R.id.ivMore);
        ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * 绑定开启摄像头事件
     *
     * @param view   视图
     * @param device 摄像头设备
     */
    private void bindOpenCameraClick(View view, final CameraDevice device) {
        // The ivZoomOut icon opens CameraActivity only when the device state is 2, which
        // onCompletion sets; in every other state the click does nothing.
        ImageView ivFullscreen = (ImageView) view.findViewById(R.id.ivZoomOut);
        ivFullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (device.status.optInt("state") == 2) {
                    Intent intent = new Intent(VideoMonitorActivity.this, CameraActivity.class);
                    // Refreshes the string form of properties right before the device is
                    // serialized into the Intent extra.
                    device.setPropertiesStr(device.properties.toString());
                    intent.putExtra("camera", device.getSerializable());
                    startActivity(intent);
                }
            }
        });
    }


    private void bindName(View view, final CameraDevice device) {
        TextView tvName = (TextView) view.findViewById(R.id.tvName);
        tvName.setText(device.getName());
    }

    /**
     * @param view        当前摄像头视图
     * @param videoView   当前的视频播放视图
     * @param device      设备实例
     **/
    private void bindVideoView(View view, final NetVideoView videoView, final CameraDevice device) {
        // Effectively final, so the play-state listener below can reach it.
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        final ImageView ivPlay = (ImageView) view.findViewById(R.id.ivPlay);
        final ImageView ivSetting = (ImageView) view.findViewById(R.id.ivSetting);
        final TextView tvReload = (TextView) view.findViewById(R.id.tvReload);
        //监听选择设置摄像头密码事件
        ivSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askPassword(videoView, device);
            }
        });
        //监听重置摄像头事件
        tvReload.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Reload stops the stream, resets state to 0 and clears the password, so
                // onSurfaceReady no longer auto-starts until a new password is entered; the change
                // is saved on a worker thread.
                videoView.stopPlayback();
                try {
                    device.status.put("state", 0);
                    device.properties.put("password", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new Thread() {
                    public void run() {
                        new DeviceImpl(VideoMonitorActivity.this).updateProperties(device);
                    }
                }.start();
            }
        });
        // Optional screen setting from properties, applied only when non-empty.
        String screen = device.properties.optString("screen");
        if (!TextUtils.isEmpty(screen)) {
            videoView.setScreen(screen);
        }

        //监听播放事件
        videoView.setOnPlayStateListener(new NetVideoView.PlayStateListener() {

            @Override
            public void onStop() {
                // Restores the idle controls: settings and play icons shown, spinner and reload
                // link hidden.
                ivSetting.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                tvReload.setVisibility(View.GONE);
                ivPlay.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPrepared(MediaPlayer mp) {
                // A prepared player is advanced with playNext rather than started here.
                videoView.playNext();
            }

            @Override
            public void onError(MediaPlayer mp, int what, int extra) {
                // 重试不超过 3 次后停止播放并清除密码
                if (videoView.getCount() <= 3) {
                    // The retry is posted to a Handler on the calling thread's looper and calls
                    // startPlayer again 3000 ms later.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            videoView.startPlayer();
                        }
                    }, 3000);
                } else {
                    // Once retries are used up the counter resets to 0, the error extra is shown,
                    // state becomes -1 and the password is cleared and saved, so the user must
                    // enter it again.
                    videoView.setCount(0);
                    ToastUtil.show(getApplicationContext(), "监控加载错误: " + extra);
                    videoView.stopPlayback();
                    try {
                        device.status.put("state", -1);
                        device.properties.put("password", "");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    new Thread() {
                        public void run() {
                            new DeviceImpl(VideoMonitorActivity.this).updateProperties(device);
                        }
                    }.start();
                }
            }

            @Override
            public void onCompletion() {
                // Only a completion while not already in state 2 swaps spinner and play icon for
                // the reload link and sets state 2, which enables the full-screen click.
                if (device.status.optInt("state") != 2) {

                    progressBar.setVisibility(View.GONE);
                    tvReload.setVisibility(View.VISIBLE);
                    ivPlay.setVisibility(View.GONE);
                    try {
                        device.status.put("state", 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }

            @Override
            public void onPlayStarted() {
                // While a stream is starting, the settings icon is hidden and the spinner shown.
                ivSetting.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSurfaceReady() {
                // Auto-starts only for devices with a saved password; others wait for the user to
                // go through ivSetting and askPassword.
                String password = device.properties.optString("password");
                if (!TextUtils.isEmpty(password)) {
                    startPlayback(videoView, device);
                }
            }
        });
        // Initial controls match what onSurfaceReady will do: no password shows the settings icon,
        // a saved one shows the spinner while the surface gets ready.
        if (TextUtils.isEmpty(device.properties.optString("password"))) {
            ivSetting.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            ivSetting.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

        }
    }

    private void startPlayback(NetVideoView videoView, CameraDevice device) {
        String url = getPlayUrl(device);
        // An empty URL only shows a toast and leaves the state unchanged.
        if (TextUtils.isEmpty(url)) {
            ToastUtil.show(getApplicationContext(), "摄像头地址错误");
        } else {
            try {
                // State 1 is set before setVideoPath to mark that a stream was requested.
                device.status.put("state", 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
            videoView.setVideoPath(url);
        }
    }

    private void askPassword(final NetVideoView videoView, final CameraDevice device) {
        InputDialog inputDialog = new InputDialog(this);
        inputDialog.setDialogTitle("摄像头密码");
        inputDialog.setMessage("请输入摄像头所对应的密码");
        inputDialog.setHint("请输入密码");
        inputDialog.setListener(new InputDialog.InputListener() {
            @Override
            public void onInput(String text) {
                try {
                    // The password is put into properties first so getPlayUrl inside startPlayback
                    // uses it; the database save runs afterwards on a worker thread and does not
                    // delay playback.
                    device.properties.put("password", text);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                startPlayback(videoView, device);
                new Thread() {
                    public void run() {
                        new DeviceImpl(VideoMonitorActivity.this).updateProperties(device);
                    }
                }.start();
            }
        });

        inputDialog.show();
    }

}
