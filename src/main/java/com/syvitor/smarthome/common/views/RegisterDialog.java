/*
 * Shows a two-choice menu built on OptionsDialog from the dialog_register layout and passes the
 * chosen option number to a listener set by the caller; a choice made with no listener set is
 * ignored.
 */
package com.syvitor.smarthome.common.views;

import android.content.Context;

import com.syvitor.smarthome.R;

/**
 * 加入家庭的二维码来源: 0扫描二维码, 1从相册选择二维码图片
 */
public class RegisterDialog extends OptionsDialog {
    private OnOptionSelectedListener listener;

    public RegisterDialog(Context context) {
        super(context, R.layout.dialog_register, R.id.tv_option_scan, R.id.tv_option_album);
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onOption(int option) {
        if (listener != null)
            listener.onOptionSelected(option);
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(int index);
    }
}
