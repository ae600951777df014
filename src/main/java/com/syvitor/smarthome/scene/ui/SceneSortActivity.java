/*
 * Hosts a web page for reordering the scenes of one room, whose id arrives as roomId in the
 * intent. The page is loaded with opType 1 for the user stored in preferences. Save runs the
 * page's changes() function, the page's ecloud: link finishes the activity, and back steps through
 * the page history first. Every destroy sends a REFRESH_UI broadcast with type 5.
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
 * 场景排序
 *
 */
public class SceneSortActivity extends BaseActivity {

    private WebView webView;
    private SharedPreferences prefs;

    private int roomId;

    @Override
    protected String getTitleText() {
        return "场景排序";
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

        // Defaults to 0 when the intent carries no room id.
        roomId = getIntent().getIntExtra("roomId", 0);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        ProgressWebView pwebView = (ProgressWebView) findViewById(R.id.pwebView_scene);
        // The activity closes when the page, once saved, leaves by its ecloud: link.
        pwebView.setOnFinishedListener(new ProgressWebView.FinishedListener() {

            @Override
            public void onEcloudScheme() {
                finish();
            }
        });
        // Fetched before the save listener is set and before the page load below, since both use
        // it.
        webView = pwebView.getWebView();
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    webView.loadUrl("javascript:changes()");

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        int userId = prefs.getInt("userId", 0);
    	// The query carries the user id from preferences and the room id from the intent.
    	webView.loadUrl(HttpClient.resolve("https://app.smarthome.example/api/ui/sort/v1/DisplaySorting.aspx" + "?" + "userId=" + userId + "&roomId=" + roomId + "&opType=1"));
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_sort_scene);
    }

    @Override
    public void onBackPressed() {
        // Steps back through the page's own history before leaving the activity.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Sent even when nothing was saved, so listeners refresh after every visit to this screen.
        Intent intent = new Intent("com.syvitor.smarthome.REFRESH_UI");
        intent.putExtra("type", 5);
        sendBroadcast(new Intent(intent));
        super.onDestroy();
    }

}
