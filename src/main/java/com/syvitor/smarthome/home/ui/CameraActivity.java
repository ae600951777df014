/*
 * Plays a camera's video stream on a NetVideoView. The camera device comes from the intent, and
 * its properties supply a local or remote URL template plus an optional screen setting. Once the
 * view's surface is ready, the play URL is built by choosing an address from the current
 * connection state and filling in the password. Playback callbacks hide the progress bar, record
 * state 2 in the device status, and close the activity on stop, error, tap or a missing URL.
 * Orientation changes switch the window between fullscreen landscape and normal portrait.
 */
package com.syvitor.smarthome.home.ui;

import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.views.NetVideoView;
import com.syvitor.smarthome.device.bean.CameraDevice;
import com.syvitor.smarthome.home.views.MediaPlayer;

import app.connect.ConnectionManager;
import app.util.ToastUtil;

/**
 * 查看摄像头画面
 */
public class CameraActivity extends BaseActivity {

    private NetVideoView videoView;
    /**
     * Camera from the intent; initViews and every playback callback read its properties or status,
     * so it must be set in initPreferences first.
     */
    private CameraDevice device;
    private ConnectionManager connectionManager;

    /**
     * 根据内外网切换
     */
    private String buildPlayUrl(CameraDevice device) {
        // 根据内外网切换，取决于手机自身所在的网络环境
        String password = device.properties.optString("password");
        // The local address is used only when the connection manager reports connected and state
        // 1; any other combination falls back to the remote address.
        if (connectionManager.isConnected() && connectionManager.getState() == 1) {
            String localUrl = device.properties.optString("localUrl");
            // Every "#pass#" in the template is replaced by the stored password, so "a#pass#b"
            // with password "p" becomes "apb". A missing or empty template yields null, which
            // onSurfaceReady treats as an address error.
            return !TextUtils.isEmpty(localUrl) ? localUrl.replace("#pass#", password) : null;
        } else {
            // 默认使用外网地址
            String netUrl = device.properties.optString("netUrl");
            return !TextUtils.isEmpty(netUrl) ? netUrl.replace("#pass#", password) : null;
        }
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        // Kept so buildPlayUrl can check the connection state when the surface becomes ready.
        connectionManager = ConnectionManager.getInstance();

        // 获取设备
        device = (CameraDevice) getIntent().getSerializableExtra("camera");
        device.toObject();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        videoView = (NetVideoView) findViewById(R.id.cvv_video);
        String screen = device.properties.optString("screen");
        // The screen setting is applied only when the property is non-empty.
        if (!TextUtils.isEmpty(screen)) {
            // 设置画面
            videoView.setScreen(screen);
        }
        // Tapping the video closes the viewer.
        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 窗口的点击事件
                finish();
            }
        });

        // Final so the listener callbacks below can hide it.
        final ProgressBar mProgress = (ProgressBar) findViewById(R.id.pb_progress);
        videoView.setOnPlayStateListener(new NetVideoView.PlayStateListener() {
            @Override
            public void onSurfaceReady() {
                // The URL is built only now, so the network state at surface-ready time picks
                // local or remote.
                String playUrl = buildPlayUrl(device);
                if (playUrl != null) {
                    videoView.setVideoPath(playUrl);
                } else {
                    ToastUtil.showError(getApplicationContext(), "摄像头地址错误");
                    finish();
                }
            }

            @Override
            public void onPrepared(MediaPlayer mp) {
                videoView.playNext();
            }

            @Override
            public void onPlayStarted() {

            }

            @Override
            public void onCompletion() {
                // Only the first completion hides the progress bar and stores state 2; later
                // completions find state 2 and do nothing. A failed put is only printed.
                if (device.status.optInt("state") != 2) {
                    // 隐藏加载状态
                    mProgress.setVisibility(View.GONE);
                    try {
                        device.status.put("state", 2);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onStop() {
                finish();
            }

            @Override
            public void onError(MediaPlayer mp, int framework_err, int impl_err) {
                // 隐藏加载状态
                mProgress.setVisibility(View.GONE);
                // Only impl_err is shown in the message before closing.
                ToastUtil.showError(getApplicationContext(), "监控加载错误: " + impl_err);
                finish();
            }
        });
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_camera);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e("--onConfigurationChanged-", newConfig.orientation + "");
        // Portrait clears the fullscreen and no-limits flags and resets the video transform. Any
        // other orientation sets both flags and fits the video to the wider layout.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            // ANDing with the complement clears only the fullscreen bit and keeps the other window
            // flags.
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // 竖屏
            videoView.resetTransform();
        } else {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attr);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            // 横屏全屏
            videoView.adjustVideoLayout();
        }
        super.onConfigurationChanged(newConfig);
    }

}
