/*
 * Finishes a successful home switch on the UI thread. It closes the loading dialog, broadcasts the
 * toggle-home action and then finishes the activity. When the switch came from a QR-code join, it
 * first opens StartHomeActivity with a success toast.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.content.Intent;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.common.ui.StartHomeActivity;

import app.util.ToastUtil;

class ConfigLoadSuccessTask implements Runnable {
    final ConfigLoadThread thread;

    ConfigLoadSuccessTask(ConfigLoadThread thread) {
        this.thread = thread;
    }

    @Override
    public void run() {
        LoadingDialog.dismiss();

        // 发送切换家庭广播
        Intent intent = new Intent("com.syvitor.smarthome.TOGGLE_HOME");
        thread.callback.activity.sendBroadcast(intent);

        // startHome is true only on the QR-code join path; a switch from the list just finishes.
        if (thread.callback.startHome) {
            ToastUtil.showSuccess(thread.callback.activity, "加入家庭成功");

            Intent intent2 = new Intent(thread.callback.activity, StartHomeActivity.class);
            thread.callback.activity.startActivity(intent2);
        }

        thread.callback.activity.finish();
    }
}
