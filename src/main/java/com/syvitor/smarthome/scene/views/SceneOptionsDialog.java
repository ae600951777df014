/*
 * Shows the scene menu titled with the scene's name and passes the chosen option, together with
 * the scene, to an optional listener. onCreate reads both the scene and the user type, so setScene
 * and setUserType must be called before the first show.
 */
package com.syvitor.smarthome.scene.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.views.OptionsDialog;

import scene.Scene;

/**
 * 场景操作菜单: 0排序, 1更换图片, 2自定义定时, 3分享, 4删除
 */
public class SceneOptionsDialog extends OptionsDialog {
    private Scene scene;
    /**
     * Read only in onCreate, so changing it after the first show does not change the menu.
     */
    private int userType;
    private OnOptionListener listener;

    public SceneOptionsDialog(Context context) {
        super(context, R.layout.dialog_scene_options, R.id.tv_option_sort, R.id.tv_option_image,
                R.id.tv_option_schedule, R.id.tv_option_share, R.id.tv_option_delete);
    }

    public void setScene(Scene scene) {
        this.scene = scene;
    }

    /**
     * Only the value 1 keeps the schedule option visible; the default 0 hides it.
     */
    public void setUserType(int userType) {
        this.userType = userType;
    }

    public void setOnOptionListener(OnOptionListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_option_title)).setText(scene.getName());
        // 定时只有管理员可以设置
        if (userType != 1) {
            findViewById(R.id.tv_option_schedule).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onOption(int option) {
        if (listener != null)
            listener.onOption(scene, option);
    }

    public interface OnOptionListener {
        void onOption(Scene scene, int option);
    }
}
