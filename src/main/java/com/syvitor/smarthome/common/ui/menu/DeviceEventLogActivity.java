/*
 * Loads the event history page in a ProgressWebView, appending the current home id and login token
 * from shared preferences as query parameters. Back presses step through the WebView history
 * before leaving the screen.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.views.ProgressWebView;

import app.util.AppPreferences;
import http.HttpClient;

public class DeviceEventLogActivity extends BaseActivity {
    private WebView webView;
    private SharedPreferences prefs;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_webview);
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);
    }

    @Override
    protected String getTitleText() {
        return "事件历史消息";
    }

    @Override
    protected boolean showTitleBar() {
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        ProgressWebView progressWebView = findViewById(R.id.progress_web_view);
        progressWebView.setOnFinishedListener(new ProgressWebView.FinishedListener() {
            @Override
            public void onFinished(int errorCount) {
                // The screen closes whenever the progress view reports that it finished, whatever
                // errorCount is.
                finish();
            }
        });
        webView = progressWebView.getWebView();
        // Missing preferences fall back to a home id of 0 and an empty token, so before a login
        // has stored them the query becomes ?home_id=0&token= with nothing after the equals sign.
        int homeId = prefs.getInt("homeId", 0);
        String homeIdParam = "?home_id=" + homeId;
        String token = prefs.getString("token", "");
        String tokenParam = "&token=" + token;
        String url = "https://app.vendor.example/notice/notice_history.html"+homeIdParam+tokenParam;
        webView.loadUrl(HttpClient.resolve(url));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
