/*
 * Lets the user change the account email: a code is requested for the entered address, then the
 * address and code are submitted together for validation. Requesting a code disables the send
 * button and runs a 60-second countdown on the handler, and a failed request cuts the countdown
 * short. A successful submission stores the address under "userEmail", the same key used to
 * prefill the field, and finishes with RESULT_OK one second later. The submitting flag keeps a
 * second submit from starting while one is pending.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;

import app.util.AppPreferences;
import app.util.ToastUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import http.HttpCallback;
import http.HttpClient;

public class EditEmailActivity extends BaseActivity {

    private SharedPreferences prefs;
    private EditText codeEdit;
    private EditText emailEdit;
    private TextView sendCodeButton;
    private final String TAG = "EditEmailActivity";
    /**
     * Seconds left before a new code may be requested; reset to 60 on each send tap and
     * decremented once per runnable pass.
     */
    private int countdown = 60;
    private Handler handler = new Handler();
    /**
     * Each pass shows the current value and then decrements it. Starting from 60, the label reads
     * 60 down to 1 over 60 seconds, and the 61st pass, with countdown at 0, restores the button.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (countdown <= 0) {
                sendCodeButton.setEnabled(true);
                sendCodeButton.setBackgroundResource(R.drawable.radius_orange_5_bg);
                sendCodeButton.setText("重新发送");
                handler.removeCallbacks(countdownRunnable);
            } else {
                sendCodeButton.setText(countdown+"  秒");
                countdown--;
                // 每隔1秒再执行本任务
                handler.postDelayed(countdownRunnable, 1000);
            }
        }
    };
    private boolean submitting = false;
    private TextView tipText;

    @Override
    protected void onDestroy() {
        // Stops a running countdown so that the runnable does not update the views after the
        // activity is destroyed.
        handler.removeCallbacks(countdownRunnable);
        super.onDestroy();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_edit_email);
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);
    }

    @Override
    protected String getTitleText() {
       return "邮箱";
    }

    @Override
    protected boolean showTitleBar() {
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        sendCodeButton = findViewById(R.id.tv_send_code);
        // The click handlers read emailEdit and tipText, which are assigned further down this
        // method; this works because clicks only arrive after initViews has returned.
        sendCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(emailEdit.getText().toString().trim())) {
                    ToastUtil.show(EditEmailActivity.this,"请输入邮箱");
                    return;
                }
                // The button stays disabled until the countdown ends or the request fails, so a
                // second tap cannot restart the countdown mid-run.
                countdown = 60;
                sendCodeButton.setEnabled(false);
                // 背景色改为灰色
                sendCodeButton.setBackgroundColor(Color.parseColor("#CCCCCC"));
                // The countdown starts at once, before the request's outcome is known; onFailure
                // cancels it.
                handler.post(countdownRunnable);
                sendCode();
            }
        });
        //提交保存
        TextView submitButton = findViewById(R.id.tv_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateInputs()) {
                   submitEmail();
                }
            }
        });
        tipText = findViewById(R.id.tv_tip);
        emailEdit = findViewById(R.id.et_email);
        // Prefilled from the address saved by the last successful submission, or empty if none was
        // saved.
        emailEdit.setText(prefs.getString("userEmail",""));
        codeEdit = findViewById(R.id.et_code);
    }

    private boolean validateInputs() {
        if (TextUtils.isEmpty(emailEdit.getText().toString().trim())){
            ToastUtil.show(this,"请输入邮箱");
            return false;
        }
        if (TextUtils.isEmpty(codeEdit.getText().toString().trim())){
            ToastUtil.show(this,"请输入验证码");
            return false;
        }
        return true;
    }
    //发送验证码
    private void sendCode() {
        tipText.setText("");
        final String email = emailEdit.getText().toString().trim();
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("token", prefs.getString("token",""));
        paramMap.put("email", email);
        HttpClient.post(this, "https://app.vendor.example/Cloud/user/email/v1/coderefresh.aspx", paramMap, new HttpCallback() {
            @Override
            public void onSuccess(String response) {
                tipText.setText("验证码已发送，请登录邮箱"+email+"查看");
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                ToastUtil.show(EditEmailActivity.this,"发送验证码失败,"+errorMessage);
                //取消60秒发送验证码功能
                handler.removeCallbacks(countdownRunnable);
                sendCodeButton.setEnabled(true);
                sendCodeButton.setBackgroundResource(R.drawable.radius_orange_5_bg);
                sendCodeButton.setText("重新发送");
                tipText.setText("验证码发送失败,请重新发送");
            }
        });
    }
    //提交保存邮箱
    private void submitEmail() {
        // Taps while a request is pending are ignored; both callbacks reset the flag so a later
        // attempt can run.
        if (!submitting) {
            submitting = true;
            LoadingDialog.show(this);
            final String email = emailEdit.getText().toString().trim();
            String validateCode = codeEdit.getText().toString().trim();
            Map<String, Object> paramMap = new HashMap<>();
            paramMap.put("token", prefs.getString("token",""));
            paramMap.put("email", email);
            paramMap.put("code", validateCode);
            HttpClient.post(this, "https://app.vendor.example/Cloud/user/email/v1/codevalidation.aspx", paramMap, new HttpCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    submitting = false;
                    LoadingDialog.dismiss();
                    ToastUtil.showSuccess(getApplicationContext(), "保存成功");
                    // commit() writes synchronously, so the stored address is in place before the
                    // result reaches the caller one second later.
                    prefs.edit().putString("userEmail", email).commit();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }, 1000);
                }

                @Override
                public void onFailure(int errorCode, String errorMessage) {
                    submitting = false;
                    LoadingDialog.dismiss();
                    ToastUtil.showError(getApplicationContext(), "保存失败," + errorMessage);
                }
            });
        }
    }
}
