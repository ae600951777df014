/*
 * Background worker for the last step of a home switch. It saves the chat counts, stores the new
 * user type and scene permission, and resets the floor and list versions in preferences. It then
 * hands the login data and the config response to SyncHelper. Success or failure is reported by
 * posting ConfigLoadSuccessTask or ConfigLoadFailTask to the UI thread, because both of them touch
 * views.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.content.SharedPreferences;

import app.sync.SyncHelper;

import org.json.JSONObject;

/**
 * 加载配置数据线程
 */
class ConfigLoadThread extends Thread {

    final LoadConfigCallback callback;
    final JSONObject response;

    ConfigLoadThread(LoadConfigCallback callback, JSONObject response) {
        this.callback = callback;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            // 同步消息数量
            callback.activity.syncHomeChatInfo();

            JSONObject mainData = response.getJSONObject("data");
            int userType = callback.loginData.getInt("userType");
            boolean canCreateScene = callback.loginData.getBoolean("canCreateScene");

            SharedPreferences.Editor editor = callback.activity.prefs.edit();
            editor.putInt("userType", userType);
            editor.putBoolean("userScenePermission", canCreateScene);
            // floor is reset to 0 for the new home, and the list versions are cleared so that
            // syncAll stores the new home's lists.
            editor.putInt("floor", 0);
            editor.remove("roomVersion").remove("deviceVersion").remove("sceneVersion").remove("userVersion");
            // commit() writes synchronously, so the reset values are stored before syncLogin and
            // syncAll run on this same thread.
            editor.commit();

            SyncHelper.syncLogin(callback.activity, callback.loginData);
            SyncHelper.syncAll(callback.activity, mainData);

            // 回到主线程，完成切换
            callback.activity.runOnUiThread(new ConfigLoadSuccessTask(this));
        } catch (Exception e) {
            // Any exception ends up here, including a missing JSON key; preference edits that were
            // already committed stay in place.
            e.printStackTrace();
            // 回到主线程，提示错误
            callback.activity.runOnUiThread(new ConfigLoadFailTask(this));
        }
    }
}
