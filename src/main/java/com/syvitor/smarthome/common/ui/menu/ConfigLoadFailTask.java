/*
 * Runs on the UI thread after ConfigLoadThread fails: it closes the loading dialog and shows an
 * error toast on that thread's activity.
 */
package com.syvitor.smarthome.common.ui.menu;

import com.android.component.views.LoadingDialog;

import app.util.ToastUtil;

/**
 * 切换失败任务
 */
class ConfigLoadFailTask implements Runnable {

    final ConfigLoadThread thread;

    ConfigLoadFailTask(ConfigLoadThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        LoadingDialog.dismiss();
        ToastUtil.showError(thread.callback.activity, "切换失败,数据错误");
    }
}
