/*
 * Lets a logged-in user set a new password. The save button runs validateInput, and only if it
 * passes does submitPassword post the encrypted password with the stored token. On success it
 * replaces the stored encrypted password and closes the screen after a one-second delay; on
 * failure it shows the server message and leaves the screen open for another try. The submitting
 * flag blocks a second post while one is pending.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;

import java.util.HashMap;
import java.util.Map;

import app.util.AppPreferences;
import util.PasswordUtils;
import app.util.ToastUtil;

import org.json.JSONObject;

import http.HttpCallback;
import http.HttpClient;

/**
 * 设置新密码界面
 */
public class UpdatePasswordActivity extends BaseActivity {
	private EditText passwordEdit;
	private EditText confirmEdit;
	/**
	 * Set before a request is sent and cleared in both callbacks, so taps on save while a post is
	 * pending are ignored.
	 */
	private boolean submitting = false;
	/**
	 * Shared app preferences: read for the user name and token, and written with the new encrypted
	 * password.
	 */
	private SharedPreferences prefs;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_update_password);
	}

	@Override
	protected void initPreferences(Bundle savedInstanceState) {
		// initViews and submitPassword read this field, so it must be set before either runs.
		prefs = AppPreferences.getPreferences(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (validateInput()) {
					submitPassword();
				}
			}
		});
		TextView userText = findViewById(R.id.user);
		// Shows an empty string when no user name is stored.
		userText.setText(prefs.getString("userName", ""));

		passwordEdit = findViewById(R.id.password);
		confirmEdit = findViewById(R.id.confirm_pwd);
	}

	/**
	 * Checks run in order and stop at the first failure, each with its own toast. Both fields are
	 * trimmed, so surrounding spaces never count. Example: "abc123" and "abc124" pass the first
	 * three checks, then the mismatch clears the confirm field and focuses it.
	 */
	private boolean validateInput() {
		// 检查密码
		String password = passwordEdit.getText().toString().trim();
		if (TextUtils.isEmpty(password)) {
			ToastUtil.show(this, "请输入密码");
			return false;
		}
		// The rule lives in PasswordUtils.isValid; the toast asks for 6 to 16 characters.
		if (!PasswordUtils.isValid(password)) {
			ToastUtil.show(this, "请输入6-16位密码");
			return false;
		}
		// 检查确认密码
		String confirm = confirmEdit.getText().toString().trim();
		if (TextUtils.isEmpty(confirm)) {
			ToastUtil.show(this, "请输入确认密码");
			return false;
		}
		if (!password.equals(confirm)) {
			ToastUtil.show(this, "两次密码输入不一致");
			confirmEdit.setText("");
			confirmEdit.requestFocus();
			return false;
		}
		return true;
	}

	private void submitPassword() {
		if (submitting) return;
		submitting = true;
		LoadingDialog.show(this);
		// Read again with the same trim, so the sent value is the one validateInput checked.
		final String password = passwordEdit.getText().toString().trim();
		String url = "https://app.vendor.example/api/user_info.aspx";

		Map<String, Object> formMap = new HashMap<>();
		formMap.put("token", prefs.getString("token", ""));
		// This request sends optype 4; the avatar upload to the same URL sends 2.
		formMap.put("optype", 4);
		formMap.put("psw", PasswordUtils.encrypt(password));
		// psw and psw2 carry the same encrypted value because the confirm field has already
		// matched.
		formMap.put("psw2", PasswordUtils.encrypt(password));

		HttpClient.post(this, url, formMap, new HttpCallback() {
			@Override
			public void onSuccess(JSONObject data) {
				submitting = false;
				LoadingDialog.dismiss();
				ToastUtil.showSuccess(getApplicationContext(), "修改成功");

				// Stored encrypted so UserInfoActivity can compare an encrypted entry against it
				// when checking the old password; commit writes synchronously.
				prefs.edit().putString("password", PasswordUtils.encrypt(password)).commit();

				// finish waits 1000 ms so the success toast shows before the screen closes.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						finish();
					}
				}, 1000);
			}

			@Override
			public void onFailure(int code, String msg) {
				// Clearing the flag lets the user tap save again after a failure.
				submitting = false;
				LoadingDialog.dismiss();
				ToastUtil.showError(getApplicationContext(), "修改失败," + msg);
			}
		});
	}

	@Override
	protected boolean showBackButton() {
		return true;
	}

	@Override
	protected String getTitleText() {
		return "设置新密码";
	}
}
