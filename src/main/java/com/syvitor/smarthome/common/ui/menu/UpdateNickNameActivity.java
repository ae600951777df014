/*
 * Screen for changing the user's nickname. The save button checks that the trimmed input is not
 * empty, then submitNickName posts it with optype 1 and the stored token. On success the name is
 * saved to prefs under userName and a refresh-UI broadcast with type 1 is sent. After 1000 ms the
 * screen sets RESULT_OK and finishes. A failure only shows an error and allows another submit.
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

public class UpdateNickNameActivity extends BaseActivity {
    private EditText nameInput;
    private SharedPreferences prefs;
    /**
     * Blocks duplicate submissions while a request is pending; both callbacks clear it.
     */
    private boolean submitting = false;

    /**
     * 验证昵称
     */
    private boolean validateNickName() {
        String nickName = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(nickName)) {
            ToastUtil.show(this, "请输入昵称");
            return false;
        }

        return true;
    }

    /**
     * 提交数据
     */
    private void submitNickName() {
        if (submitting) {
            return;
        }

        submitting = true;

        LoadingDialog.show(this);

        // The trimmed text is both sent and saved, so the stored name matches the text that passed
        // validation.
        final String nickName = nameInput.getText().toString().trim();
        Map<String, Object> params = new HashMap<>();
        params.put("token", prefs.getString("token", ""));
        params.put("optype", 1);
        params.put("nickname", nickName);

        HttpClient.post(this, "https://app.smarthome.example/api/user_info.aspx", params, new HttpCallback() {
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

                // 保存更新到本地
                prefs.edit().putString("userName", nickName).commit();

                // 发送刷新界面广播
                Intent intent = new Intent("com.syvitor.smarthome.REFRESH_UI");
                // The type extra tells receivers what to refresh; this screen sends 1 and the
                // home-name screen sends 3.
                intent.putExtra("type", 1);
                sendBroadcast(intent);

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // RESULT_OK is set only here, 1000 ms after success; leaving by back
                        // before then gives the caller the default cancelled result.
                        setResult(RESULT_OK);
                        finish();
                    }
                }, 1000);
            }
        });
    }

    @Override
    protected String getTitleText() {
        return "更改昵称";
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // 保存按钮绑定事件
        View saveButton = findViewById(R.id.saveButton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateNickName()) {
                    submitNickName();
                }
            }
        });

        // 初始化姓名控件
        nameInput = findViewById(R.id.name);
        // Fills in the stored nickname, or leaves the field empty when none is saved.
        nameInput.setText(prefs.getString("userName", ""));
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.menu_update_nickname_activity);
    }
}
