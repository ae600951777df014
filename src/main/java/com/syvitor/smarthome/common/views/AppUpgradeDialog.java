/*
 * Shows a progress dialog for an app download that back-key presses and outside touches cannot
 * close. Its one button hides the dialog and notifies a ConfirmListener. bindViews reads
 * mustUpdate once in onCreate, so setMustUpdate must come before the first show. The listener is
 * read only at click time, and setProgress feeds the bar while the dialog is showing.
 */
package com.syvitor.smarthome.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvitor.smarthome.R;

import app.util.AppPreferences;

/**
 * 应用升级弹窗
 */

public class AppUpgradeDialog extends Dialog {

    private Context         context;
    private boolean         mustUpdate;
    private ProgressBar     progressBar;
    private ConfirmListener confirmListener;

    public AppUpgradeDialog(Context context) {
        super(context, R.style.CustomDialogStyle);
        this.context = context;
    }

    private void setWindowSize() {
        Window              window = getWindow();
        WindowManager.LayoutParams lp     = window.getAttributes();
        DisplayMetrics metrics = AppPreferences.getDisplayMetrics(context);
        int width  = metrics.widthPixels;
        int height = metrics.heightPixels;
        window.setGravity(Gravity.CENTER);
        // Sizing rule: below a height/width ratio of 1.5 the dialog takes 35% of the width,
        // otherwise 70%. For example, 2560×1600 (ratio 0.625) gives 896.
        if (height * 1f / width < 1.5f) {
            lp.width = (int) (width * 0.35);
        } else {
            lp.width = (int) (width * 0.7);
        }
        window.setAttributes(lp);
    }

    private void bindViews() {
        progressBar = (ProgressBar) findViewById(R.id.progressbar);
        View     split     = findViewById(R.id.split);
        TextView cancelBtn = (TextView) findViewById(R.id.cancel);
        // The button with id cancel dismisses the dialog first and then calls onConfirm. In
        // VersionManager this moves the download to a notification instead of stopping it.
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (confirmListener != null) {
                    confirmListener.onConfirm();
                }
            }
        });
        // On a forced update the button and its divider are hidden, and because the dialog is not
        // cancelable it cannot be closed by hand.
        if (mustUpdate) {
            split.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.GONE);
        }
    }

    public void setMustUpdate(boolean mustUpdate) {
        this.mustUpdate = mustUpdate;
    }

    public void setConfirmListener(ConfirmListener listener) {
        confirmListener = listener;
    }

    public void setProgress(int progress) {
        // The isShowing check skips updates before the dialog is first shown and after it is
        // dismissed.
        if (isShowing()) {
            progressBar.setProgress(progress);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_app_upgrade);
        // The back key and outside touches do nothing.
        setCancelable(false);
        setWindowSize();
        bindViews();
    }

    public interface ConfirmListener {
        void onConfirm();
    }
}
