/*
 * Offers three image-source choices from the dialog_scene_image layout, with the view ids in the
 * same order as the numbers in the class comment, and passes the chosen number to an optional
 * listener.
 */
package com.syvitor.smarthome.scene.views;

import android.content.Context;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.views.OptionsDialog;

/**
 * 场景图片来源: 0拍照, 1相册, 2预设图库
 */
public class ImageDialog extends OptionsDialog {
    private OnOptionListener listener;

    public ImageDialog(Context context) {
        super(context, R.layout.dialog_scene_image, R.id.tv_option_camera, R.id.tv_option_album, R.id.tv_option_gallery);
    }

    public void setOnOptionListener(OnOptionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onOption(int option) {
        if (listener != null)
            listener.onOption(option);
    }

    public interface OnOptionListener {
        void onOption(int option);
    }
}
