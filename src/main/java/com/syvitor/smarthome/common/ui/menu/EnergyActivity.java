/*
 * Shows the energy web page for the stored home in a progress web view. The page loads from the
 * cloud address, or from the host's own server on port 8082 when the connection manager reports a
 * connection in state 1. The finished listener loads the cloud address again whenever it reports
 * state 1.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.views.ProgressWebView;

import app.connect.ConnectionManager;
import app.util.AppPreferences;
import http.HttpClient;

public class EnergyActivity extends BaseActivity {

  private SharedPreferences prefs;

  @Override
  protected String getTitleText() {
    return "能源管理";
  }

  @Override
  protected boolean shouldCheckLogin() {
    return true;
  }

  @Override
  protected void initViews(Bundle savedInstanceState) {

  }

  @Override
  protected void initPreferences(Bundle savedInstanceState) {
    super.initPreferences(savedInstanceState);
    prefs = AppPreferences.getPreferences(this);
  }

  @Override
  protected void initLayout() {
    setContentView(R.layout.activity_energy);
  }

  @Override
  protected void initData(Bundle savedInstanceState) {
    final ProgressWebView webView = (ProgressWebView) findViewById(R.id.wvEnergy);
    final WebView wb = webView.getWebView();
    // Cached resources are used when present, even if expired, with the network only as a
    // fallback.
    wb.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    webView.setOnFinishedListener(new ProgressWebView.FinishedListener() {
      @Override
      public void onFinished(int state) {
        if (state == 1) {
          // A fresh timestamp makes each load a distinct URL.
          String url = "https://app.smarthome.example/Cloud/h5/energy?homeId=" + prefs.getInt("homeId", 0)
              + "&timestamp=" + System.currentTimeMillis();
          wb.loadUrl(HttpClient.resolve(url));
        }
      }
    });
    // A missing home id is sent as 0.
    int homeId = prefs.getInt("homeId", 0);
    ConnectionManager cm = ConnectionManager.getInstance();
    String targetUrl = "https://app.smarthome.example/Cloud/h5/energy?homeId=" + homeId + "&timestamp="
        + System.currentTimeMillis();
    // when logged in to the local host, load the page from the host itself
    if (cm.isConnected() && cm.getState() == 1) {
      targetUrl = "http://" + prefs.getString("hostIp", "") + ":8082/Cloud/h5/energy?homeId=" + homeId +
          "&timestamp=" + System.currentTimeMillis();
    }
    wb.loadUrl(HttpClient.resolve(targetUrl));
  }
}
