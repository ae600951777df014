/*
 * Shows the stored profile (avatar, name with role label, phone, email) from shared preferences
 * and lets the user change each part. Name and email edits open other screens for a result and are
 * re-read from preferences when those return OK. A password change first checks the old password
 * against the stored encrypted one. The avatar path runs camera or gallery, each behind a runtime
 * permission request, then crop, then a media scan, then uploadAvatar, with photoFile and
 * tempPhotoFile carrying the images between steps. Logout only sends a LOGIN_INVALID broadcast.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.views.HeadDialog;
import com.syvitor.smarthome.common.views.HeadImageView;
import com.syvitor.smarthome.common.views.InputDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import app.util.AppPreferences;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.PermissionUtils;
import app.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import http.HttpCallback;
import http.HttpClient;
import util.PasswordUtils;

/**
 * 个人信息等界面的Activity
 */
public class UserInfoActivity extends BaseActivity {
	private SharedPreferences prefs;

	private TextView userInfoText;
	private TextView nameText;
	private TextView phoneText;
	private TextView emailText;

	/**
	 * Request codes switched on in onActivityResult. They are final with constant initialisers,
	 * which makes them constant expressions allowed as case labels, and they must stay distinct.
	 */
	private final int requestPickImage = 1;
	private final int requestTakePhoto = 2;
	private final int requestCrop = 3;
	private final int requestNickName = 4;
	private final int requestEmail = 5;

	private HeadImageView headImage;
	/**
	 * Crop destination, created fresh in DCIM for each pick or photo, and the file that is later
	 * scanned and uploaded.
	 */
	private File photoFile;
	/**
	 * Camera output set by takePhoto. uploadAvatar deletes it on either result if it still exists.
	 */
	private File tempPhotoFile;
	/**
	 * Set while an avatar upload is pending so that a second scan callback cannot start another
	 * upload.
	 */
	private boolean uploading = false;

	private ActivityResultLauncher<String[]> cameraPermissionLauncher;
	private ActivityResultLauncher<String> storagePermissionLauncher;

	@Override
	protected void initLayout() {
		setContentView(R.layout.activity_user_info);
	}

	@Override
	protected void initPreferences(Bundle savedInstanceState) {
		prefs = AppPreferences.getPreferences(this);
	}

	@Override
	protected void initData(Bundle savedInstanceState) {

		// Both launchers are registered here because androidx requires registration before the
		// activity is started; launching an unregistered launcher throws.
		cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
			@Override
			public void onActivityResult(Map<String, Boolean> result) {
				// The photo is taken only if every requested permission was granted; an empty
				// result map leaves allGranted true.
				boolean allGranted = true;
				for (boolean granted : result.values()) {
					if (!granted) {
						allGranted = false;
						break;
					}
				}
				if (allGranted) {
					takePhoto();
				} else {
					PermissionUtils.showPermissionSettingDialog(UserInfoActivity.this, "相机和访问图库");
				}
			}
		});

		storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
			@Override
			public void onActivityResult(Boolean isGranted) {
				if (isGranted) {
					// The picked image comes back to onActivityResult under requestPickImage.
					AppPreferences.pickImage(UserInfoActivity.this, requestPickImage);
				} else {
					PermissionUtils.showPermissionSettingDialog(UserInfoActivity.this, "访问图库");
				}

			}
		});
	}

	@Override
	protected void initViews(Bundle savedInstanceState) {
		headImage = findViewById(R.id.header);
		userInfoText = findViewById(R.id.user_info);
		nameText = findViewById(R.id.name);
		phoneText = findViewById(R.id.phone);
		emailText = findViewById(R.id.email);

		// The views above must be found first, because refreshUserInfo writes into them.
		refreshUserInfo();

		bindClickListeners();
	}

	private void refreshUserInfo() {
		// 设置User头像
		setupAvatar();

		// 设置User等级
		refreshAccountType();
		phoneText.setText(prefs.getString("userMobile", ""));
		// An empty or missing email shows the unbound placeholder instead of a blank.
		String email = prefs.getString("userEmail", "");
		if (TextUtils.isEmpty(email)) {
			emailText.setText("未绑定");
		} else {
			emailText.setText(email);
		}
	}

	private void bindClickListeners() {
		findViewById(R.id.layout_name).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(UserInfoActivity.this, UpdateNickNameActivity.class);
				startActivityForResult(intent, requestNickName);
			}
		});
		findViewById(R.id.layout_email).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(UserInfoActivity.this, EditEmailActivity.class);
				startActivityForResult(intent, requestEmail);
			}
		});
		findViewById(R.id.layout_pwd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The typed value is encrypted with the same PasswordUtils.encrypt used when
				// saving, then compared with the stored string. Only a match opens
				// UpdatePasswordActivity.
				InputDialog dialog = new InputDialog(UserInfoActivity.this);
				dialog.setDialogTitle("验证原密码");
				dialog.setMessage("为保障你的数据安全，修改密码前请输入原密码");
				dialog.setHint("请输入密码");
				dialog.setListener(new InputDialog.InputListener() {
					@Override
					public void onInput(String value) {
						String currentPassword = prefs.getString("password", "");
						if (PasswordUtils.encrypt(value).equals(currentPassword)) {
							Intent intent = new Intent(UserInfoActivity.this, UpdatePasswordActivity.class);
							startActivity(intent);
						} else {
							ToastUtil.show(UserInfoActivity.this, "原密码错误");
						}
					}
				});
				dialog.show();
			}
		});
		findViewById(R.id.exit_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// This screen neither clears preferences nor finishes itself here; it only
				// broadcasts.
				sendBroadcast(new Intent("com.syvitor.smarthome.LOGIN_INVALID"));
			}
		});
	}

	/**
	 * Loads the avatar from the stored URL. Tapping it opens HeadDialog, where option 0 starts the
	 * camera path, 1 the gallery path, and any other value does nothing.
	 */
	private void setupAvatar() {
		headImage.setImageUri(prefs.getString("userHeadUrl", ""));
		headImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				HeadDialog dialog = new HeadDialog(UserInfoActivity.this);
				dialog.setListener(new HeadDialog.HeadOptionListener() {
					@Override
					public void onOptionSelected(int value) {
						String permission;
						switch (value) {
							case 0:
								// 权限检查
								final String[] cameraPermissions = {
										Manifest.permission.CAMERA,
										Manifest.permission.READ_EXTERNAL_STORAGE
								};
								// From API 33 (TIRAMISU) image access needs READ_MEDIA_IMAGES, so
								// the second slot is swapped and READ_EXTERNAL_STORAGE is no
								// longer requested.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
									cameraPermissions[1] = Manifest.permission.READ_MEDIA_IMAGES;
								}

								// If both are already held, the photo is taken at once. Otherwise
								// the launcher callback calls takePhoto after the grant.
								if (PermissionUtils.hasAllPermissions(UserInfoActivity.this, cameraPermissions)) {
									takePhoto();
								} else {
									cameraPermissionLauncher.launch(cameraPermissions);
								}
								break;
							case 1:
								// 权限检查与请求
								permission = Manifest.permission.READ_EXTERNAL_STORAGE;
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
									permission = Manifest.permission.READ_MEDIA_IMAGES;
								}

								if (PermissionUtils.hasPermission(UserInfoActivity.this, permission)) {
									AppPreferences.pickImage(UserInfoActivity.this, requestPickImage);
								} else {
									storagePermissionLauncher.launch(permission);
								}
								break;
							default:
								break;
						}
					}
				});
				dialog.show();
			}
		});
	}

	private void refreshAccountType() {
		// Builds "name--role". Example: userName "user1" with userType 2 gives "user1--" plus the
		// second label. A missing userType reads as 0 and gets the default label.
		StringBuilder nicknameBuilder = new StringBuilder();
		nicknameBuilder.append(prefs.getString("userName", ""))
				.append("--");
		int userType = prefs.getInt("userType", 0);
		switch (userType) {
			case 1:
				nicknameBuilder.append("主人");
				break;
			case 2:
				nicknameBuilder.append("家属");
				break;
			case 3:
				nicknameBuilder.append("客人");
				break;
			case 4:
				nicknameBuilder.append("调试账号");
				break;
			default:
				nicknameBuilder.append("访客");
				break;
		}
		userInfoText.setText(nicknameBuilder.toString());
		// nameText shows the bare name; this method runs again when the nickname screen returns
		// OK.
		nameText.setText(prefs.getString("userName", ""));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK is handled. A cancelled pick, photo or crop leaves the file fields as
		// they were.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case requestPickImage:
					String path = BitmapUtils.getPathFromIntent(this, data);
					if (!TextUtils.isEmpty(path)) {
						File file = new File(path);
						BitmapUtils.ImageFormat format = BitmapUtils.getImageFormat(file);
						// An unrecognised (null) format or a GIF is rejected, and break leaves the
						// switch without cropping.
						if (null == format || format == BitmapUtils.ImageFormat.GIF) {
							ToastUtil.show(this, "请选择PNG或JPG格式的图片");
							break;
						} else {
							File outputDir = FileUtils.ensureDir(FileUtils.getStorageDir(this, true, false), Environment.DIRECTORY_DCIM);
							// A millisecond timestamp names the crop output; the crop result
							// arrives under requestCrop.
							photoFile = new File(outputDir, System.currentTimeMillis() + ".jpg");
							AppPreferences.cropImage(this, file, photoFile, requestCrop);
						}
					} else {
						ToastUtil.show(getApplicationContext(), "获取图片失败");
					}
					break;
				case requestTakePhoto:
					// tempPhotoFile is null if takePhoto never ran in this activity instance.
					if (null != tempPhotoFile) {
						File outputDir = FileUtils.ensureDir(FileUtils.getStorageDir(this, true, false), Environment.DIRECTORY_DCIM);
						photoFile = new File(outputDir, System.currentTimeMillis() + ".jpg");
						AppPreferences.cropImage(this, tempPhotoFile, photoFile, requestCrop);
					} else {
						ToastUtil.show(this, "拍照出现错误");
					}
					break;
				case requestCrop:
					// Nothing happens if the crop output is missing.
					if (null != photoFile && photoFile.exists()) {
						// The cropped file is scanned into the media store first, and the upload
						// starts from onScanCompleted.
						MediaScannerConnection.scanFile(this, new String[]{photoFile.getPath()}, null, new MediaScannerConnection.MediaScannerConnectionClient() {
							@Override
							public void onMediaScannerConnected() {
							}

							@Override
							public void onScanCompleted(String path, final Uri uri) {
								// 扫描结果在后台线程回调, 上传与对话框回到主线程
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										uploadAvatar(uri, photoFile);
									}
								});
							}
						});
					}
					break;
				case requestNickName:
					// refreshAccountType re-reads userName, so both the role line and the name
					// line update.
					refreshAccountType();
					break;
				case requestEmail:
					// Reads the email straight from preferences on return.
					emailText.setText(prefs.getString("userEmail", ""));
					break;
				default:
					break;
			}
		}
		// super runs for every request code and result, cancelled ones included.
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void takePhoto() {
		// A timestamped name keeps each capture in its own file under FileUtils.getImageDir.
		String imageFileName = System.currentTimeMillis() + ".jpg";
		tempPhotoFile = new File(FileUtils.getImageDir(UserInfoActivity.this), imageFileName);
		try {
			AppPreferences.takePhoto(this, tempPhotoFile, requestTakePhoto);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.show(this, "" + e.getMessage());
		}
	}

	/**
	 * Uploads the file with the token and optype 2 through HttpClient.upload. On success it shows
	 * and stores the returned portrait URL, deletes the local files and broadcasts REFRESH_UI. On
	 * failure it deletes the files too, so another attempt needs a new pick or photo.
	 */
	private void uploadAvatar(Uri imageUri, final File imageFile) {
		if (uploading) return;
		uploading = true;
		LoadingDialog.show(this);

		String url = "https://app.vendor.example/api/user_info.aspx";

		Map<String, Object> formMap = new HashMap<>();
		formMap.put("token", prefs.getString("token", ""));
		formMap.put("optype", 2);
		formMap.put("imgfile", imageFile);

		HttpClient.upload(this, url, formMap, new HttpCallback() {
			@Override
			public void onSuccess(JSONObject data) {
				uploading = false;
				LoadingDialog.dismiss();
				ToastUtil.showSuccess(getApplicationContext(), "修改成功");
				try {
					// If portrait is absent, getString throws and the store, the deletes and the
					// broadcast below are all skipped.
					String url = data.getString("portrait");
					headImage.setImageUri(url);

					// refreshUserInfo reads userHeadUrl the next time this screen is built.
					prefs.edit().putString("userHeadUrl", url).commit();
					// 删除原来的临时文件
					if (null != tempPhotoFile && tempPhotoFile.exists()) {
						tempPhotoFile.delete();
					}
					imageFile.delete();

					Intent intent = new Intent("com.syvitor.smarthome.REFRESH_UI");
					// The extra type is 2 for this avatar update.
					intent.putExtra("type", 2);
					sendBroadcast(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(int code, String msg) {
				// Clearing the flag lets another avatar be uploaded after a failure.
				uploading = false;
				LoadingDialog.dismiss();
				ToastUtil.showError(getApplicationContext(), "修改失败," + msg);
				// 删除原来的临时文件
				if (null != tempPhotoFile && tempPhotoFile.exists()) {
					tempPhotoFile.delete();
				}
				imageFile.delete();
			}
		});

	}

	@Override
	protected boolean showBackButton() {
		return true;
	}

	@Override
	protected String getTitleText() {
		return "个人信息";
	}
}
