/*
 * Shows system notifications in a web page whose address is built from the stored token plus
 * either the message ids passed by the caller or the current home id. initPreferences reads the
 * preferences and the "systemNotifies" extra, initViews builds the address and loads it, and
 * onDestroy sends a broadcast when the screen closes. The activity also closes itself when the
 * progress view reports that it has finished.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.views.ProgressWebView;

import java.util.List;

import app.util.AppPreferences;
import http.HttpClient;

import notice.PushMessage;

/**
 * 系统通知列表
 */
public class SystemNotifyActivity extends BaseActivity {

    private WebView webView;
    /**
     * Null when the launching intent has no "systemNotifies" extra; that case falls back to the
     * home id.
     */
    private List<PushMessage> notifies; // 消息列表
    private SharedPreferences prefs;

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);
        notifies = (List<PushMessage>) getIntent().getSerializableExtra("systemNotifies");
    }

    /**
     * 当前活动初始化时回调该函数
     *
     */
    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    /**
     * 初始化布局组件/设置组件的属性和方法
     *
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
        final ProgressWebView progressWebView = findViewById(R.id.web_view_notify);
        progressWebView.setOnFinishedListener(new ProgressWebView.FinishedListener() {
            @Override
            public void onFinished(int errorCount) {
                finish();
            }
        });
        webView = progressWebView.getWebView();
        StringBuilder builder = new StringBuilder();
        builder.append("https://app.vendor.example/notice/notice_sys_list.html");
        builder.append("?token=" + prefs.getString("token", ""));
        // Message ids are joined with commas and no trailing one; e.g. ids 5, 7 and 9 give
        // "&msgids=5,7,9", and an empty list gives "&msgids=" with nothing after it.
        if (notifies != null) {
            String appendMsgIds = "";
            for (int i = 0; i < notifies.size(); i++) {
                if (i == notifies.size() - 1) {
                    appendMsgIds += notifies.get(i).getMessageId();
                } else {
                    appendMsgIds += notifies.get(i).getMessageId() + ",";
                }
            }
            builder.append("&msgids=" + appendMsgIds);
        } else {
            // Without a message list, the stored home id is sent instead, defaulting to 0.
            builder.append("&home_id=" + prefs.getInt("homeId", 0));
        }
        webView.loadUrl(HttpClient.resolve(builder.toString()));
    }

    /**
     * 设置活动的布局文件
     *
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_webview_notify);
    }

    @Override
    protected void onDestroy() {
        // The broadcast goes out on every destroy, whether or not any message was shown.
        sendBroadcast(new Intent("com.syvitor.smarthome.SYSTEM_NOTIFY"));
        super.onDestroy();
    }

    /**
     * 设置标题内容
     */
    @Override
    protected String getTitleText() {
        return "通知消息";
    }

    /**
     * 设置是否显示左侧返回按钮
     */
    @Override
    protected boolean showBackButton() {
        return true;
    }
}
