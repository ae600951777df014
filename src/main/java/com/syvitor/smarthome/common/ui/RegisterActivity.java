/*
 * Drives phone-number sign-up: tapping the send-code view starts a 60-second countdown on a
 * main-thread Handler and requests an SMS code, and the send-code failure callbacks stop that
 * countdown and restore the button. The agreement tick can only be toggled once AgreementActivity
 * has returned RESULT_OK, which also ticks it. Tapping register requires the tick and then passes
 * validateInput. submitRegister posts the form, syncs the returned session on a background thread,
 * saves the account to preferences on the UI thread, and opens BindingHomeActivity after one
 * second. onDestroy removes any pending countdown tick.
 */
package com.syvitor.smarthome.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.ui.menu.AgreementActivity;

import java.util.HashMap;
import java.util.Map;

import util.InputUtil;
import util.PasswordUtils;
import app.util.ToastUtil;
import app.util.AppPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import http.HttpCallback;
import http.HttpClient;

import app.sync.SyncHelper;

/**
 * 用户注册界面
 */
public class RegisterActivity extends BaseActivity {
    private final String tag = RegisterActivity.class.getSimpleName();
    private TextView errorText;
    private EditText mobileEdit, codeEdit, passwordEdit, confirmPasswordEdit;
    private TextView sendCodeView;
    private SharedPreferences preferences;
    /**
     * One request code serves both agreement launches, so onActivityResult treats a RESULT_OK from
     * either one the same way.
     */
    private final int agreementRequestCode = 1;
    /**
     * Reset to 60 on every send and decremented once per tick, so the button shows "60 秒" down to
     * "1 秒" before it is enabled again.
     */
    private int countdownSeconds = 60; // 验证码发送间隔
    /**
     * Set only in onActivityResult; until then, tapping the check view opens the agreement instead
     * of toggling.
     */
    private boolean agreementRead = false;
    private boolean agreementAccepted = false;
    private ImageView agreementCheckView;
    /**
     * Built with the no-argument constructor on the activity's thread, so countdown ticks and the
     * delayed navigation run on the main looper and may touch views.
     */
    private Handler handler = new Handler();
    /**
     * Set when a register request starts and cleared in both callbacks, so taps while a request is
     * in flight are ignored.
     */
    private boolean submitting = false; // 防重复提交

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        preferences = AppPreferences.getPreferences(this);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // 输入框初始化
        mobileEdit = (EditText) findViewById(R.id.registerMobileEdit);
        codeEdit = (EditText) findViewById(R.id.registerCodeEdit);
        passwordEdit = (EditText) findViewById(R.id.registerPasswordEdit);
        confirmPasswordEdit = (EditText) findViewById(R.id.registerConfirmPasswordEdit);
        errorText = (TextView) findViewById(R.id.regisError);
        // 发送验证码
        sendCodeView = (TextView) findViewById(R.id.findPwdSendCode);
        sendCodeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String mobile = mobileEdit.getText().toString().trim();
                // The countdown starts before the request is sent, so the failure paths in
                // sendVerifyCode must stop it and re-enable the view.
                if (InputUtil.isPhone(mobile)) {
                    countdownSeconds = 60;
                    // 禁用发送验证码按钮 同时改变背景色
                    sendCodeView.setEnabled(false);
                    sendCodeView.setBackgroundColor(Color.parseColor("#CCCCCC"));
                    // post runs the first tick at once, so "60 秒" appears right away and later
                    // ticks follow every second.
                    handler.post(countdownRunnable);
                    sendVerifyCode(mobile);
                } else {
                    ToastUtil.showError(RegisterActivity.this, "请输入正确的手机号码");
                }
            }
        });
        findViewById(R.id.registNextBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //点击注册按钮
                if (!agreementAccepted) {
                    ToastUtil.showWarning(RegisterActivity.this, "请先勾选悦家软件许可及服务协议");
                    return;
                }
                if (validateInput()) {
                    submitRegister();
                }
            }
        });
        findViewById(R.id.regionServiceTextView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(RegisterActivity.this, AgreementActivity.class);
                startActivityForResult(intent, agreementRequestCode);
            }
        });
        agreementCheckView = (ImageView) findViewById(R.id.readCheckView);
        agreementCheckView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (agreementRead) {
                    agreementAccepted = !agreementAccepted;
                    if (agreementAccepted) {
                        agreementCheckView.setImageResource(R.drawable.checked);
                    } else {
                        // A null drawable is the unchecked state; the checked state uses
                        // R.drawable.checked.
                        agreementCheckView.setImageDrawable(null);
                    }
                } else {
                    ToastUtil.showWarning(RegisterActivity.this, "请先阅读\"悦家软件许可及服务协议\"");
                    Intent intent = new Intent(RegisterActivity.this, AgreementActivity.class);
                    startActivityForResult(intent, agreementRequestCode);
                }
            }
        });
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_register);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful return from the agreement both marks it read and ticks it, whatever the
        // tick showed before.
        if (resultCode == Activity.RESULT_OK && requestCode == agreementRequestCode) {
            agreementRead = true;
            agreementAccepted = true;
            agreementCheckView.setImageResource(R.drawable.checked);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean shouldCheckLogin() {
        return false;
    }

    /**
     * 注册之前验证数据
     */
    private boolean validateInput() {
        String mobile = mobileEdit.getText().toString().trim();
        if (!InputUtil.isPhone(mobile)) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("请输入正确的手机号码");
            return false;
        }
        if (TextUtils.isEmpty(codeEdit.getText().toString().trim())) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("请输入验证码");
            return false;
        }
        String password = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("请输入登录密码");
            return false;
        }
        if (!PasswordUtils.isValid(password)) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("请输入6-16位密码");
            return false;
        }
        String confirmPassword = confirmPasswordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(confirmPassword)) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("请输入确认密码");
            return false;
        }
        if (!password.equals(confirmPassword)) {
            errorText.setVisibility(View.VISIBLE);
            errorText.setText("两次密码输入不一致");
            confirmPasswordEdit.setText("");
            confirmPasswordEdit.requestFocus();
            return false;
        }
        errorText.setVisibility(View.GONE);
        return true;
    }

    /**
     * 获取验证码
     */
    private void sendVerifyCode(final String mobileP) {
        Map<String, Object> formData = new HashMap<>();
        formData.put("optype", 0);
        formData.put("mobile", mobileP);
        String url = "https://app.vendor.example/Login/send_code.aspx";
        HttpClient.post(this, url, formData, new HttpCallback() {
            public boolean isSilent() {
                return false;
            }

            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    // A non-zero errtype stops the countdown and restores the button to "获取验证码".
                    // With errtype 0, or with a body that is not valid JSON, the countdown keeps
                    // running.
                    if (jsonObject.getInt("errtype") != 0) {
                        ToastUtil.showError(RegisterActivity.this, "获取验证码失败 error: " + jsonObject.getString("outmsg"));
                        handler.removeCallbacks(countdownRunnable);
                        sendCodeView.setEnabled(true);
                        //设置按钮背景
                        sendCodeView.setBackgroundResource(R.drawable.btn_main_sharp);
                        sendCodeView.setText("获取验证码");
                    }
                } catch (JSONException ignored) {

                }
            }

            @Override
            public void onFailure(int code, String msg) {
                handler.removeCallbacks(countdownRunnable);
                sendCodeView.setEnabled(true);
                //设置按钮背景
                sendCodeView.setBackgroundResource(R.drawable.btn_main_sharp);
                sendCodeView.setText("获取验证码");
                ToastUtil.showError(RegisterActivity.this, "获取验证码失败," + msg);
            }
        });
    }

    private void submitRegister() {
        // submitting goes back to false at the start of onSuccess, before the session sync, so a
        // later tap can start another request while that thread is still running.
        if (submitting) return;
        submitting = true;
        LoadingDialog.show(this);
        final String mobile = mobileEdit.getText().toString().trim();
        String code = codeEdit.getText().toString().trim();
        final String password = passwordEdit.getText().toString().trim();
        Map<String, Object> formData = new HashMap<>();
        formData.put("mobile", mobile);
        // The encrypted value is both sent to the server and saved as "password" in preferences
        // once registration succeeds.
        String md5Password = PasswordUtils.encrypt(password);
        formData.put("password", md5Password);
        formData.put("authCode", code);
        formData.put("pushToken", "1");
        formData.put("deviceType", 1);
        formData.put("model", Build.MODEL);
        formData.put("systemVersion", Build.VERSION.RELEASE);
        formData.put("appVersion", AppPreferences.getAppVersionName(this));
        String url = "https://app.vendor.example/Cloud/login/v1/regist.aspx";
        HttpClient.post(this, url, formData, new HttpCallback() {
            @Override
            public void onSuccess(final JSONObject data) {
                submitting = false;
                // syncSession runs off the main thread; the preference writes, dialog and
                // navigation are posted back through runOnUiThread.
                new Thread() {
                    public void run() {
                        try {
                            // A missing "data" object, or any exception from syncSession, falls
                            // into the catch below, which dismisses the dialog and shows "服务器数据错误"
                            // without saving anything.
                            SyncHelper.syncSession(RegisterActivity.this, data.getJSONObject("data"));
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putString("account", mobile);
                                    editor.putString("userMobile", mobile);
                                    editor.putString("password", md5Password);
                                    // commit writes synchronously, so the account and password are
                                    // stored before the delayed navigation starts.
                                    editor.commit();
                                    LoadingDialog.dismiss();
                                    ToastUtil.showSuccess(RegisterActivity.this, "注册成功");
                                    // The one-second delay leaves the success toast on screen
                                    // before this activity finishes.
                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            Intent intent = new Intent(RegisterActivity.this, BindingHomeActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            startActivity(intent);
                                            finish();
                                        }
                                    }, 1000);
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LoadingDialog.dismiss();
                                    ToastUtil.showError(RegisterActivity.this, "服务器数据错误");
                                }
                            });
                        }
                    }
                }.start();
            }

            @Override
            public void onFailure(int code, String msg) {
                submitting = false;
                LoadingDialog.dismiss();
                // The application context is used here, unlike the other toasts in this class,
                // which use the activity.
                ToastUtil.show(getApplicationContext(), "注册失败," + msg);
            }
        });
    }

    //  获取验证码倒计时
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Example: a send sets the count to 60, and ticks show 60 through 1 at one-second
            // steps. The 61st tick sees 0, restores the background, shows "重新发送" and re-enables
            // the view.
            if (countdownSeconds > 0) {
                sendCodeView.setText(countdownSeconds + "  秒");
                countdownSeconds--;
                handler.postDelayed(countdownRunnable, 1000);
            } else {
                //设置按钮背景
                sendCodeView.setBackgroundResource(R.drawable.btn_main_sharp);
                sendCodeView.setText("重新发送");
                sendCodeView.setEnabled(true);
                handler.removeCallbacks(countdownRunnable);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removing the tick keeps a pending countdown from touching sendCodeView after the
        // activity is destroyed.
        handler.removeCallbacks(countdownRunnable);
        super.onDestroy();
    }

    @Override
    protected String getTitleText() {
        return "注册账号";
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }
}
