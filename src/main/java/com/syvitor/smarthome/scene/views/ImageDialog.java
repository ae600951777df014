package com.syvitor.smarthome.scene.views;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.syvitor.smarthome.R;

/**
 * 场景图片来源: 0拍照, 1相册, 2预设图库
 */
public class ImageDialog extends Dialog {
    private static final int[] OPTIONS = {R.id.tv_option_camera, R.id.tv_option_album, R.id.tv_option_gallery};

    private OnOptionListener listener;

    public ImageDialog(Context context) {
        super(context, R.style.dialog);
    }

    public void setOnOptionListener(OnOptionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_scene_image);
        setCanceledOnTouchOutside(true);
        for (int i = 0; i < OPTIONS.length; i++) {
            final int option = i;
            findViewById(OPTIONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (listener != null)
                        listener.onOption(option);
                }
            });
        }
    }

    public interface OnOptionListener {
        void onOption(int option);
    }
}
