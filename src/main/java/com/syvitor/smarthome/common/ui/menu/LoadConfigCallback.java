/*
 * Handles the config-data response of a home switch for ToggleHomeActivity, and carries the login
 * data and the startHome flag through to ConfigLoadThread.
 */
package com.syvitor.smarthome.common.ui.menu;

import com.android.component.views.LoadingDialog;

import app.util.ToastUtil;

import org.json.JSONObject;

import http.HttpCallback;

class LoadConfigCallback extends HttpCallback {
    final ToggleHomeActivity activity;
    final JSONObject loginData;
    final boolean startHome;

    LoadConfigCallback(ToggleHomeActivity activity, final JSONObject content, final boolean startHome) {
        this.activity = activity;
        this.loginData = content;
        this.startHome = startHome;
    }

    @Override
    public void onFailure(int errorCode, String errorMsg) {
        activity.switching = false;
        LoadingDialog.dismiss();
        ToastUtil.showError(activity.getApplicationContext(), "切换失败," + errorMsg);
    }

    @Override
    public void onSuccess(JSONObject response) {
        // switching is cleared as soon as the response arrives, and the sync work moves off the UI
        // thread into ConfigLoadThread.
        activity.switching = false;

        new ConfigLoadThread(this, response).start();
    }

}
