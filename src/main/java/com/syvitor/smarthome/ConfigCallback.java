/*
 * Handles the reply to the configuration load request. A failure shows a toast and, for error code
 * 2002, logs the user out. A success goes to a background thread, which syncs the returned data
 * object into local storage through SyncHelper and then posts a UI refresh to the activity's main
 * thread. The caller's refreshAfter flag decides whether the floor selector and the post-login
 * steps also run. The room, home and scene tabs (fragments 0, 1 and 2) are refreshed after every
 * successful sync.
 */
package com.syvitor.smarthome;

import org.json.JSONObject;

import app.home.HomeFragment;
import http.HttpCallback;
import room.RoomFragment;
import app.scene.list.SceneListFragment;
import app.sync.SyncHelper;
import app.util.ToastUtil;

/** 配置数据加载回调 */
class ConfigCallback extends HttpCallback {
    private final MainActivity activity;
    /**
     * True when the caller wants the floor selector rebuilt and initAfterLogin run again after a
     * successful sync.
     */
    private final boolean refreshAfter;

    ConfigCallback(MainActivity activity, boolean refreshAfter) {
        this.activity = activity;
        this.refreshAfter = refreshAfter;
    }

    @Override
    public void onFailure(int errorCode, String msg) {
        ToastUtil.show(activity, "数据加载失败: " + msg);
        if (errorCode == 2002) {
            // 错误码2002时退出登录
            activity.logout();
        }
    }

    @Override
    public void onSuccess(JSONObject data) {
        new ConfigParseThread(data).start();
    }

    private class ConfigParseThread extends Thread {
        private final JSONObject response;

        ConfigParseThread(JSONObject response) {
            this.response = response;
        }

        /** 在子线程中同步配置数据, 完成后回到主线程刷新界面 */
        @Override
        public void run() {
            try {
                // Parsing and syncing run off the main thread. A reply without a "data" object, or
                // any exception inside syncAll, lands in the catch block and shows the error toast
                // instead of refreshing.
                JSONObject result = response.getJSONObject("data");
                SyncHelper.syncAll(activity, result);
                activity.runOnUiThread(new ConfigUiSuccess());
            } catch (Exception e) {
                e.printStackTrace();
                activity.runOnUiThread(new ConfigUiError());
            }
        }

        private class ConfigUiSuccess implements Runnable {
            @Override
            public void run() {
                // Floors and login follow-up run only when a refresh was requested. The room and
                // scene lists and the home tab's reminders always refresh.
                if (refreshAfter) {
                    activity.refreshFloorSelector();
                    activity.initAfterLogin();
                }
                ((RoomFragment) activity.pagerAdapter.getFragment(0)).refreshRooms();
                ((HomeFragment) activity.pagerAdapter.getFragment(1)).loadReminders();
                ((SceneListFragment) activity.pagerAdapter.getFragment(2)).onRoomsChanged();
            }
        }

        private class ConfigUiError implements Runnable {
            @Override
            public void run() {
                ToastUtil.showError(activity, "数据加载错误: " + response.optString("msg"));
            }
        }
    }
}
