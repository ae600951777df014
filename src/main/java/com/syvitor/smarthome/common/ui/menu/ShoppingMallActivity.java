/*
 * Shows the store's product page in a ProgressWebView, passing the address and its appkey through
 * HttpClient.resolve. The webView field keeps the inner WebView so the back key can walk the page
 * history before closing the activity. The activity also closes itself when the progress view
 * reports that it has finished.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.os.Bundle;
import android.webkit.WebView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.views.ProgressWebView;

import http.HttpClient;

public class ShoppingMallActivity extends BaseActivity {

    private WebView webView;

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
        final ProgressWebView proWebView = findViewById(R.id.progress_web_view);
        proWebView.setOnFinishedListener(new ProgressWebView.FinishedListener() {
            @Override
            public void onFinished(int errorCount) {
                // Closes on any finish report, whatever errorCount holds.
                finish();
            }
        });
        webView = proWebView.getWebView();
        String productUrl = "https://app.vendor.example/Cloud/service/store/v1/product.aspx"
                + "?appkey=YOUR_APP_KEY";
        webView.loadUrl(HttpClient.resolve(productUrl));
    }

    /**
     * 设置活动的布局文件
     *
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_webview);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first; the screen closes only when no history is
        // left.
        if (webView.canGoBack()) { // 网页有回退动作时，执行回退任务
            webView.goBack();
        } else {
            super.onBackPressed(); // 关闭当前活动界面
        }
    }

    /**
     * 设置标题内容
     */
    @Override
    protected String getTitleText() {
        return "服务商城";
    }

    /**
     * 设置是否显示左侧返回按钮
     */
    @Override
    protected boolean showBackButton() {
        return true;
    }
}
