/*
 * Hosts a web page for reordering rooms. The page is loaded for the user and home stored in
 * preferences, with opType 0. The save button runs the page's changes() function through the
 * WebView. The page's ecloud: link finishes the activity. Back steps through the page history
 * first, and every destroy sends a REFRESH_UI broadcast with type 5.
 */
package com.syvitor.smarthome.scene.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.views.ProgressWebView;

import app.util.AppPreferences;
import http.HttpClient;

/**
 * 房间排序
 *
 */
public class RoomSortActivity extends BaseActivity {

    private WebView webView;
    private SharedPreferences prefs;

    @Override
    protected String getTitleText() {
        return "房间排序";
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        ProgressWebView pwebView = (ProgressWebView) findViewById(R.id.pwebView);

        // The activity closes when the page, once saved, leaves by its ecloud: link.
        pwebView.setOnFinishedListener(new ProgressWebView.FinishedListener() {
            @Override
            public void onEcloudScheme() {
                finish();
            }
        });

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // webView is assigned later in this method, but clicks can only arrive after
                    // the method returns, so it is set by then.
                    webView.loadUrl("javascript:changes()");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        // Ids missing from preferences default to 0 and are still put into the query.
        int userId = prefs.getInt("userId", 0);
        int homeId = prefs.getInt("homeId", 0);

        webView = pwebView.getWebView();
        webView.loadUrl(HttpClient.resolve("https://app.smarthome.example/api/ui/sort/v1/DisplaySorting.aspx" + "?" + "userId=" + userId + "&homeId=" + homeId + "&opType=0"));
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_sort_room);
    }

    @Override
    public void onBackPressed() {
        // Walks back through the page's own history before leaving the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Sent on every destroy, whether or not the order was saved.
        Intent intent = new Intent("com.syvitor.smarthome.REFRESH_UI");
        intent.putExtra("type", 5);
        sendBroadcast(new Intent(intent));
        super.onDestroy();
    }

}
