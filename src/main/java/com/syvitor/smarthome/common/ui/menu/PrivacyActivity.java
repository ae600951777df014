/*
 * Loads a fixed privacy-policy page into the layout's WebView, passing the address through
 * HttpClient.resolve first; the screen shows a back button and its title and loads no other data.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.os.Bundle;
import android.webkit.WebView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;

import http.HttpClient;

public class PrivacyActivity extends BaseActivity {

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
        // The page is loaded once, while the views are set up; initData stays empty.
        final WebView webView = findViewById(R.id.web_view);
        webView.loadUrl(HttpClient.resolve("https://app.vendor.example/Cloud/system/license/privacy.aspx"));
    }

    /**
     * 设置活动的布局文件
     *
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_policy);
    }

    /**
     * 设置标题内容
     */
    @Override
    protected String getTitleText() {
        return "隐私与安全政策";
    }

    /**
     * 设置是否显示左侧返回按钮
     */
    @Override
    protected boolean showBackButton() {
        return true;
    }
}
