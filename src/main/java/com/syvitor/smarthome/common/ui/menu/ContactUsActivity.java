/*
 * Sets the layout, title and title bar through the BaseActivity hooks and loads the contact page
 * into its WebView, passing the address through HttpClient.resolve first; initData does nothing.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.os.Bundle;
import android.webkit.WebView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;

import http.HttpClient;

public class ContactUsActivity extends BaseActivity {
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_contact_us);
    }

    @Override
    protected String getTitleText() {
       return "联系我们";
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
        WebView webView = findViewById(R.id.web_view_contact_us);
        webView.loadUrl(HttpClient.resolve("https://app.vendor.example/contact.html"));
    }
}
