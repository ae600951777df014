/*
 * Shows a confirmation of joining a home, built from three preference values: the home name, the
 * user type and the scene-permission flag. Its single button opens MainActivity in a new task that
 * replaces the existing one.
 */
package com.syvitor.smarthome.common.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.syvitor.smarthome.MainActivity;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;

import app.util.AppPreferences;

public class StartHomeActivity extends BaseActivity {
    private SharedPreferences preferences;

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        preferences = AppPreferences.getPreferences(this);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // 提示您成功加入
        ((TextView) findViewById(R.id.text_dialog_title)).setText("你已成功加入" + preferences.getString("homeName", "") + "家庭");
        // 当前身份
        TextView userIdentify = (TextView) findViewById(R.id.text_join_user_identify);
        // Types 1, 2 and 3 map to owner, family member and guest. Any other value, including the
        // default 0, sets no text, so the layout's own text stays.
        int type = preferences.getInt("userType", 0);
        switch (type) {
            case 1:
                userIdentify.setText("当前身份: 主人");
                break;
            case 2:
                userIdentify.setText("当前身份：家属");
                break;
            case 3:
                userIdentify.setText("当前身份：客人");
                break;
        }
        //自定义场景权限
        TextView auth = (TextView) findViewById(R.id.text_join_custom_scene_auth);
        // A missing flag defaults to false and shows the permission as off.
        if (preferences.getBoolean("userScenePermission", false)) {
            auth.setText("自定义场景权限：开");
        } else {
            auth.setText("自定义场景权限：关");
        }

        //点击开启智能体验
        findViewById(R.id.btn_start_experience).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(StartHomeActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK drops the existing back stack, so pressing
                // back in MainActivity does not return to this screen or the sign-up flow.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
                finish();
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_join_success);
    }

    @Override
    protected boolean shouldCheckLogin() {
        return false;
    }
}
