// Stands in for the vendor UI kit's ConfirmDialog (com.android.component.views, not served by any
// registry): asks a question with 确定/取消 and calls back with the answer.
package com.android.component.views;

import android.app.AlertDialog;
import android.content.Context;

public class ConfirmDialog {

    private final Context context;
    private String message;
    private ConfirmCallback callback;

    public ConfirmDialog(Context context) {
        this.context = context;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCallback(ConfirmCallback callback) {
        this.callback = callback;
    }

    public void show() {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("确定", (d, which) -> answer(true))
                .setNegativeButton("取消", (d, which) -> answer(false))
                .show();
    }

    private void answer(boolean ok) {
        if (callback != null) {
            callback.onResult(ok);
        }
    }

    public interface ConfirmCallback {
        void onResult(boolean ok);
    }
}
