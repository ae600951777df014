/*
 * A centered prompt that shows a message with a confirm button and an optional cancel button, and
 * that the back key cannot close. Confirm closes the dialog and notifies a ConfirmListener; cancel
 * only closes it. bindViews reads the message and mustUpdate once during onCreate, so setMessage
 * and setMustUpdate must be called before the first show.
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
import android.widget.TextView;

import com.syvitor.smarthome.R;

import app.util.AppPreferences;

/**
 * 中心升级弹窗
 */

public class HostUpgradeDialog extends Dialog {

  private Context context;
  private String message;
  private ConfirmListener confirmListener;
  private boolean mustUpdate;

  public HostUpgradeDialog(Context context) {
    super(context, R.style.CustomDialogStyle);
    this.context = context;
  }

  private void setWindowSize() {
    Window window = getWindow();
    window.setGravity(Gravity.CENTER);
    WindowManager.LayoutParams lp = window.getAttributes();
    DisplayMetrics metrics = AppPreferences.getDisplayMetrics(context);
    int width = metrics.widthPixels;
    int height = metrics.heightPixels;
    // 40% of the width below a height/width ratio of 1.5, otherwise 80%. For example, 720×1280
    // (ratio 1.78) gives 576.
    if (height * 1f / width < 1.5f) {
      lp.width = (int) (width * 0.4);
    } else {
      lp.width = (int) (width * 0.8);
    }
    window.setAttributes(lp);
  }

  private void bindViews() {
    TextView desc = (TextView) findViewById(R.id.desc);
    // If setMessage was never called, the null message shows as empty text.
    desc.setText(message);
    TextView confirmBtn = (TextView) findViewById(R.id.confirm);
    confirmBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The dialog is dismissed before onConfirm runs, whereas cancel dismisses without
        // notifying anyone.
        dismiss();
        if (confirmListener != null) {
          confirmListener.onConfirm();
        }
      }
    });
    View split = findViewById(R.id.split);
    TextView cancelBtn = (TextView) findViewById(R.id.cancel);
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
      }
    });
    // Both branches set visibility, but bindViews runs only once, so changing mustUpdate after the
    // first show has no effect.
    if (mustUpdate) {
      split.setVisibility(View.GONE);
      cancelBtn.setVisibility(View.GONE);
    } else {
      split.setVisibility(View.VISIBLE);
      cancelBtn.setVisibility(View.VISIBLE);
    }
  }

  public void setMessage(String message) {
    this.message = message;
  }

  public void setMustUpdate(boolean mustUpdate) {
    this.mustUpdate = mustUpdate;
  }

  public void setConfirmListener(ConfirmListener listener) {
    confirmListener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_host_upgrade);
    // Combined with the hidden cancel button on a forced update, this leaves confirm as the only
    // way to close the dialog.
    setCancelable(false);
    setWindowSize();
    bindViews();
  }

  public interface ConfirmListener {
    void onConfirm();
  }
}
