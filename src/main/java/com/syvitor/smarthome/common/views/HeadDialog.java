/*
 * A bottom-anchored option sheet with photo, album and cancel buttons. Photo and album close it
 * and report an index to a HeadOptionListener; cancel only closes it. The screen width is read
 * once in the constructor and used in onCreate to size the sheet.
 */
package com.syvitor.smarthome.common.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.syvitor.smarthome.R;

import app.util.AppPreferences;

/**
 * 头像修改
 */

public class HeadDialog extends Dialog {

  private HeadOptionListener listener;
  /**
   * Taken at construction, so the sheet keeps that width even if the screen rotates before it is
   * shown.
   */
  private int screenWidth;

  public HeadDialog(Context context) {
    super(context, R.style.CustomDialogStyle);
    screenWidth = AppPreferences.getDisplayMetrics(context).widthPixels;
  }

  private void setWindowSize() {
    Window window = getWindow();
    window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    WindowManager.LayoutParams lp = window.getAttributes();
    // The sheet is 90% of the screen width; for example, a 1080 px screen gives 972 px.
    lp.width = (int) (screenWidth * 0.9);
    window.setAttributes(lp);
  }

  private void bindViews() {
    TextView photoBtn = (TextView) findViewById(R.id.photo);
    photoBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
        if (listener != null) {
          // The listener receives 0 for the photo button and 1 for the album button.
          listener.onOptionSelected(0);
        }
      }
    });
    TextView albumbBtn = (TextView) findViewById(R.id.album);
    albumbBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
        if (listener != null) {
          listener.onOptionSelected(1);
        }
      }
    });
    TextView cancelBtn = (TextView) findViewById(R.id.cancel);
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Cancel closes the sheet without calling the listener.
        dismiss();
      }
    });
  }

  public void setListener(HeadOptionListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_avatar);
    setWindowSize();
    bindViews();
  }

  public interface HeadOptionListener {
    void onOptionSelected(int index);
  }
}
