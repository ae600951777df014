/*
 * A number pad dialog for entering a channel. Ten digit buttons append to an EditText, a clear
 * button empties it, and confirm closes the dialog and passes the trimmed text to a
 * ChannelListener. There is no length or range limit. The value stays a string, so leading zeros
 * are kept, and confirming with nothing typed passes an empty string.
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
import android.widget.EditText;

import com.syvitor.smarthome.R;

import app.util.AppPreferences;

/**
 * 通道选择
 */

public class ChannelDialog extends Dialog {

  private Context context;
  private ChannelListener listener;

  public ChannelDialog(Context context) {
    super(context, R.style.CustomDialogStyle);
    this.context = context;
  }

  private void setWindowSize() {
    Window window = getWindow();
    WindowManager.LayoutParams lp = window.getAttributes();
    DisplayMetrics metrics = AppPreferences.getDisplayMetrics(context);
    int width = metrics.widthPixels;
    int height = metrics.heightPixels;
    window.setGravity(Gravity.CENTER);
    // Wider than the other dialogs: 40% of the width below a height/width ratio of 1.5, otherwise
    // 80%. For example, a 1080×1920 portrait screen gives 864.
    if (height * 1f / width < 1.5f) {
      lp.width = (int) (width * 0.4);
    } else {
      lp.width = (int) (width * 0.8);
    }
    window.setAttributes(lp);
  }

  private void bindViews() {
    final EditText channelInput = (EditText) findViewById(R.id.channel);
    View btnZero = findViewById(R.id.btn_zero);
    View btnOne = findViewById(R.id.btn_one);
    View btnTwo = findViewById(R.id.btn_two);
    View btnThree = findViewById(R.id.btn_three);
    View btnFour = findViewById(R.id.btn_four);
    View btnFive = findViewById(R.id.btn_five);
    View btnSix = findViewById(R.id.btn_six);
    View btnSeven = findViewById(R.id.btn_seven);
    View btnEight = findViewById(R.id.btn_eight);
    // btnNight is the button that appends "9".
    View btnNight = findViewById(R.id.btn_night);
    View btnClear = findViewById(R.id.btn_clear);
    View btnConfirm = findViewById(R.id.btn_confirm);
    // Each digit handler reads the whole current text and writes it back with one digit added, so
    // digits always go at the end whatever the cursor position.
    btnZero.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        channelInput.setText(channelInput.getText().toString() + "0");
      }
    });
    btnOne.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        channelInput.setText(channelInput.getText().toString() + "1");
      }
    });
    btnTwo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        channelInput.setText(channelInput.getText().toString() + "2");
      }
    });
    btnThree.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        channelInput.setText(channelInput.getText().toString() + "3");
      }
    });
    btnFour.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        channelInput.setText(channelInput.getText().toString() + "4");
      }
    });
    btnFive.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        channelInput.setText(channelInput.getText().toString() + "5");
      }
    });
    btnSix.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        channelInput.setText(channelInput.getText().toString() + "6");
      }
    });
    btnSeven.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        channelInput.setText(channelInput.getText().toString() + "7");
      }
    });
    btnEight.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        channelInput.setText(channelInput.getText().toString() + "8");
      }
    });
    btnNight.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        channelInput.setText(channelInput.getText().toString() + "9");
      }
    });
    btnClear.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Clear empties the whole entry; there is no single-digit delete.
        channelInput.setText("");
      }
    });
    btnConfirm.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismiss();
        if (listener != null) {
          // trim() drops any whitespace around the text before the value is passed on.
          listener.onChannelConfirmed(channelInput.getText().toString().trim());
        }
      }
    });
  }

  public void setListener(ChannelListener listener) {
    this.listener = listener;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.dialog_channel);
    // Touching outside closes the dialog without calling the listener.
    setCanceledOnTouchOutside(true);
    setWindowSize();
    bindViews();
  }

  /**
   * Receives the trimmed entry exactly as typed; nothing checks that it is non-empty or a number.
   */
  public interface ChannelListener {
    void onChannelConfirmed(String channel);
  }
}
