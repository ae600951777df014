/*
 * Screen for renaming the current home. The save button checks three things in order: the stored
 * hostId is not 256, the stored userType is 1, and the trimmed name is not empty. Only then does
 * submitHomeName post the name with the stored token and home id. On success the name is saved to
 * prefs and a refresh-UI broadcast with type 3 is sent, and the screen closes 1000 ms later.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import app.util.AppPreferences;
import app.util.ToastUtil;

import org.json.JSONObject;

import http.HttpCallback;
import http.HttpClient;

public class UpdateHomeNameActivity extends BaseActivity {
    private EditText nameInput;
    private SharedPreferences prefs;
    /**
     * Blocks a second request while one is pending; both callbacks reset it.
     */
    private boolean submitting = false;
    private boolean isVirtualHost = false;

    /**
     * 验证名称
     */
    private boolean validateName() {
        // trim() makes input made only of spaces count as empty.
        String nickName = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(nickName)) {
            ToastUtil.show(this, "请输入家庭名称");
            return false;
        }

        return true;
    }

    /**
     * 提交
     */
    private void submitHomeName() {
        if (submitting) { return; }

        submitting = true;
        LoadingDialog.show(this);

        final String nickName = nameInput.getText().toString();
        Map<String, Object> params = new HashMap<>();
        params.put("token", prefs.getString("token", ""));
        // The home id comes from prefs and is 0 when none is stored.
        params.put("homeid", prefs.getInt("homeId", 0));
        params.put("nickname", nickName);
        HttpClient.post(this, "https://app.smarthome.example/api/home_nickname.aspx", params, new HttpCallback() {
            @Override
            public void onFailure(int errorCode, final String errorMsg) {
                submitting = false;
                LoadingDialog.dismiss();
                ToastUtil.showError(getApplicationContext(), "修改失败," + errorMsg);
            }

            @Override
            public void onSuccess(JSONObject response) {
                submitting = false;
                LoadingDialog.dismiss();
                ToastUtil.showSuccess(getApplicationContext(), "修改成功");

                // 保存到本地
                prefs.edit().putString("homeName", nickName).commit();

                // 发送刷新界面广播
                Intent intent = new Intent("com.syvitor.smarthome.REFRESH_UI");
                // Receivers learn the kind of refresh from the type extra; this screen sends 3 and
                // the nickname screen sends 1.
                intent.putExtra("type", 3);
                sendBroadcast(intent);

                // finish() runs 1000 ms after success, so the screen stays open with the success
                // toast for that time.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);
            }
        });
    }

    @Override
    protected String getTitleText() {
        return "更改家庭名称";
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);
        // Checked once at start; a stored hostId of 256 blocks saving, and a missing hostId reads
        // as 0.
        isVirtualHost = (prefs.getInt("hostId", 0) == 256);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // 保存按钮绑定事件
        View saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isVirtualHost) {
                    ToastUtil.showWarning(UpdateHomeNameActivity.this, "虚拟体验不支持");
                    return;
                }

                // Only userType 1 may rename; a missing value reads as 0 and is refused.
                int userType = prefs.getInt("userType", 0);
                if (userType != 1) {
                    ToastUtil.showWarning(UpdateHomeNameActivity.this, "您没有修改家庭名称的权限");
                    return;
                }

                if (validateName()) {
                    submitHomeName();
                }
            }
        });

        nameInput = findViewById(R.id.name);
        // Fills in the current name, or leaves the field empty when none is stored.
        nameInput.setText(prefs.getString("homeName", ""));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.menu_update_home_activity);
    }
}
