/*
 * Requests a QR code from the server, draws it, and lets the user save or share the image. With a
 * "user" extra the code is an invitation built from that user's type, expiry, scene permission and
 * rooms; without it the request creates an account-transfer code, and the description warns about
 * that. initPreferences reads the preferences and the extra and registers the permission launcher,
 * initViews binds the views, and initData starts the request. Saving copies the QR container's
 * drawing into the media store on a worker thread and reports the resulting path.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.views.ImageOptionsDialog;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import http.HttpCallback;
import http.HttpClient;
import app.model.User;
import app.util.AppPreferences;
import app.util.BitmapUtils;
import app.util.PermissionUtils;
import app.util.QrCodeUtils;
import app.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 二维码创建
 */
public class QRCodeActivity extends BaseActivity {

    /**
     * Null unless the launching intent carried a "user" extra; its presence picks the invitation
     * request and the description text.
     */
    private User user;
    private TextView retryText;
    private ImageView shareButton;
    private ImageView saveButton;
    /**
     * When saving, the whole container is captured, not only the QR image view.
     */
    private LinearLayout qrContainer;
    private TextView expireText;
    private ImageView qrImage;
    private ProgressBar loadingBar;
    private SharedPreferences prefs;

    /**
     * 权限请求启动器
     */
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * 检查权限并保存
     */
    private void saveImageWithPermission() {
        // With write-storage permission already held, the image is saved at once; otherwise the
        // launcher asks, and its callback in initPreferences finishes the save or shows the
        // settings dialog.
        if (PermissionUtils.hasPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            saveQrToGallery();
        } else {
            permissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    /**
     * 载入二维码
     */
    private void loadQrCode() {
        // Also called from the retry tap, so each call hides the retry text and shows the progress
        // bar before the request.
        retryText.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        String token = prefs.getString("token", "");
        final Map<String, Object> params = new HashMap<>(3);
        params.put("token", token);
        String url = "https://app.vendor.example/Cloud/qrcode/v1/create_account_transfer.aspx";
        // With a user, the params carry token, userType, expireTime, canCreateScene (1 when the
        // user has scene permission, else 0) and rooms, and the invitation address is used;
        // without one, only the token is sent.
        if (user != null) {
            url = "https://app.vendor.example/Cloud/qrcode/v1/create_invite.aspx";
            params.put("userType", user.getType());
            params.put("expireTime", user.getExpireTime());
            params.put("canCreateScene", user.hasScenePermission() ? 1 : 0);
            params.put("rooms", user.getRooms());
        }
        HttpClient.post(this, url, params, new HttpCallback() {
            @Override
            public void onFailure(int statusCode, String content) {
                // Appending "" turns a null message into the text "null" instead of passing null
                // to the toast.
                ToastUtil.show(QRCodeActivity.this, content + "");
                loadingBar.setVisibility(View.GONE);
                retryText.setVisibility(View.VISIBLE);
                // On failure, tapping the QR image starts the request again.
                qrImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        loadQrCode();
                    }
                });
            }

            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // Expects data.content, the text to encode, and data.expireTime; a missing key
                    // goes to the catch below, which restores the retry state.
                    JSONObject retJson = data.getJSONObject("data");
                    String userHash = retJson.getString("content");
                    String expireTime = retJson.getString("expireTime");
                    Bitmap bitmap = QrCodeUtils.createQrCode(userHash);
                    loadingBar.setVisibility(View.GONE);
                    retryText.setVisibility(View.GONE);
                    expireText.setVisibility(View.VISIBLE);
                    qrImage.setImageBitmap(bitmap);
                    // Share and save are raised to full opacity once an image exists; their click
                    // handlers are set only here.
                    shareButton.setAlpha(1.0f);
                    saveButton.setAlpha(1.0f);
                    // Removes the retry tap left from an earlier failure.
                    qrImage.setOnClickListener(null);
                    // A long press opens a dialog whose confirm goes through the permission check
                    // before saving.
                    qrImage.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            ImageOptionsDialog dialog = new ImageOptionsDialog(QRCodeActivity.this);
                            dialog.setListener(new ImageOptionsDialog.ConfirmListener() {
                                @Override
                                public void onConfirm() {
                                    saveImageWithPermission();
                                }
                            });
                            dialog.show();
                            return true;
                        }
                    });
                    shareButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Shares whatever bitmap the image view currently shows, handing it to
                            // AppPreferences.saveBitmap.
                            BitmapDrawable drawable = (BitmapDrawable) qrImage.getDrawable();
                            final Bitmap shareBitmap = drawable.getBitmap();
                            if (shareBitmap != null) {
                                AppPreferences.saveBitmap(QRCodeActivity.this, shareBitmap);
                            } else {
                                ToastUtil.show(QRCodeActivity.this, "二维码图片错误");
                            }
                        }
                    });
                    saveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            saveQrToGallery();
                        }
                    });

                    expireText.setText("二维码有效期截止至: " + expireTime);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.showError(getApplicationContext(), "数据格式错误");
                    loadingBar.setVisibility(View.GONE);
                    retryText.setVisibility(View.VISIBLE);
                    qrImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            loadQrCode();
                        }
                    });
                }
            }
        });
    }

    /**
     * Draws the QR container through its drawing cache, then inserts the copy into the media store
     * off the UI thread while the loading dialog shows.
     */
    private void saveQrToGallery() {
        LoadingDialog.show(QRCodeActivity.this);
        qrContainer.setDrawingCacheEnabled(true);
        qrContainer.buildDrawingCache();
        final Bitmap cache = qrContainer.getDrawingCache();
        // Null when the view produced no cache.
        final Bitmap bitmap = cache != null ? Bitmap.createBitmap(cache) : null;
        // Disabled only after the cached bitmap has been copied, since turning the
        // cache off releases it.
        qrContainer.setDrawingCacheEnabled(false);
        new Thread() {
            @Override
            public void run() {
                // insertImage returns the new image's content URI as a string, or null when the
                // insert fails; title and description are left empty.
                final String path = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "");
                // A file path is looked up only when the insert returned a URI; otherwise filePath
                // stays null.
                final String filePath = TextUtils.isEmpty(path) ? null : BitmapUtils.getPathFromIntent(QRCodeActivity.this, new Intent(null, Uri.parse(path)));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.dismiss();
                        // Success depends on the URI, not the file path: with a URI but no path,
                        // the toast shows the URI and no scan broadcast is sent.
                        if (!TextUtils.isEmpty(path)) {
                            // 通知图库更新
                            if (filePath != null) {
                                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath))));
                            }
                            ToastUtil.showSuccess(getApplicationContext(), "图片已保存至" + (filePath != null ? filePath : path));
                        } else {
                            ToastUtil.showError(getApplicationContext(), "图片保存失败");
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // Starts the first request once the views are bound.
        loadQrCode();
    }

    /**
     * 初始化偏好设置
     */
    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        // initViews reads prefs and user, so both must be set here first.
        prefs = AppPreferences.getPreferences(this);
        user = (User) getIntent().getSerializableExtra("user");

        // 初始化权限请求启动器
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        if (isGranted) {
                            // 权限已授予，保存图片
                            saveQrToGallery();
                        } else {
                            // 权限被拒绝，显示解释或引导到设置
                            PermissionUtils.showPermissionSettingDialog(
                                    QRCodeActivity.this, "读写存储文件");
                        }
                    }
                }
        );
    }

    /**
     * 初始化布局组件/设置组件的属性和方法
     *
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
        TextView nameText = findViewById(R.id.home_text);
        nameText.setText(prefs.getString("homeName", ""));

        qrContainer = findViewById(R.id.ll_qrcode);
        loadingBar = findViewById(R.id.loadingProgressBar);
        retryText = findViewById(R.id.tv_retry);
        qrImage = findViewById(R.id.iv_qrcode);
        // Placeholder shown until a QR bitmap replaces it.
        qrImage.setImageResource(R.drawable.p_no_data);
        expireText = findViewById(R.id.tv_age);
        TextView descText = findViewById(R.id.tv_desc);
        // The description matches the request loadQrCode makes: invitation steps with a user, an
        // account-transfer warning without one.
        if (user != null) {
            descText.setText("1. 请长按上面的二维码保存至相册，"
                    + " 然后发图片给要添加的家庭成员\n2."
                    + " 新的家庭成员使用“星河家居”app，注册成功并登陆后扫描此二维码后加入该家庭。\n");
        } else {
            descText.setText("该功能是用于将你的账号转移给其他用户，使用该功能你将会失去所有权限并从家庭进行删除。");
        }
        shareButton = findViewById(R.id.btn_share);
        saveButton = findViewById(R.id.btn_save);
    }

    /**
     * 设置活动的布局文件
     *
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_qrcode);
    }

    /**
     * 设置标题内容
     */
    @Override
    protected String getTitleText() {
        return "添加家庭成员";
    }

    /**
     * 设置是否显示左侧返回按钮
     */
    @Override
    protected boolean showBackButton() {
        return true;
    }
}
