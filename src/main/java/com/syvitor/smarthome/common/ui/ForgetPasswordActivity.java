/*
 * Shows the password-reset web page inside a ProgressWebView and closes itself when that view
 * reports it has finished; Back steps through the page history before leaving.
 */
package com.syvitor.smarthome.common.ui;

import android.os.Bundle;
import android.webkit.WebView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.views.ProgressWebView;

import http.HttpClient;

public class ForgetPasswordActivity extends BaseActivity {

    private WebView webView;

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The local ProgressWebView shadows the field. The field keeps only the inner WebView,
        // whose history onBackPressed needs.
        ProgressWebView webView = (ProgressWebView) findViewById(R.id.web_view);
        webView.setOnFinishedListener(new ProgressWebView.FinishedListener() {
            @Override
            public void onFinished(int errorCount) {
                finish();
            }
        });
        this.webView = webView.getWebView();
        this.webView.loadUrl(HttpClient.resolve("https://api.homehub.example/user/update_pwd.aspx"));
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_forget_password);
    }

    @Override
    protected String getTitleText() {
        return "忘记密码";
    }

    /**
     * Returns false for the base class's login-check hook, since the login screen links here.
     */
    @Override
    protected boolean shouldCheckLogin() {
        return false;
    }

    @Override
    protected boolean showTitleBar() {
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    public void onBackPressed() {
        // Back first walks the web view's history; only from its first page does the activity
        // itself close.
        if (webView.canGoBack()) {
            //返回上一页面
            webView.goBack();
            return;
        } else {
            super.onBackPressed();
        }
    }
}
