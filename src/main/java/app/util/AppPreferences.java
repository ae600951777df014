/*
 * Static helpers shared across the app. They open the app's private SharedPreferences and read
 * display metrics for unit and layout math. They build intents that pick, capture, crop or install
 * files, sharing each file through FileProvider under FILE_PROVIDER. They also save bitmaps with
 * toast feedback and show or hide the soft keyboard. Each intent helper starts an activity for a
 * result, so the caller handles the outcome in onActivityResult with the requestCode it passed.
 */
package app.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;

/**
 * 应用的配置与常用工具方法
 */
public class AppPreferences {

    public static final String PREFS_NAME = "smarthome";
    /**
     * This authority must match a provider declared in the manifest, or FileProvider.getUriForFile
     * throws for every file helper here.
     */
    public static final String FILE_PROVIDER = "com.syvitor.smarthome.FileProvider";

    /** 应用的配置 */
    public static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app; every caller shares this one
        // named file.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static int dpToPx(Context context, int dp) {
        // The cast truncates. At density 2.75, 10 dp gives 27.5, which becomes 27 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getDisplayMetrics(context));
    }

    /** 应用版本名称, 如 1.0.2 */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The fallback "1.0" is returned when the package lookup fails.
            return "1.0";
        }
    }

    /**
     * 终端的设备码: 以点分隔的十进制数(应用版本), 云端中转服务按数字解析
     */
    public static String getDeviceId(Context context) {
        // Returns exactly the version name, including the "1.0" fallback.
        return getAppVersionName(context);
    }

    /** 安装下载好的APK */
    public static void installApk(Activity activity, File apkFile, int requestCode) {
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER, apkFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The data is a content URI, not a file path, and the read grant lets the installer open
        // it.
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    private static Intent pickImageIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // The picked image comes back as a content URI in the result intent's data.
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    /** 从相册选择图片 */
    public static void pickImage(Activity activity, int requestCode) {
        activity.startActivityForResult(pickImageIntent(), requestCode);
    }

    public static void pickImage(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(pickImageIntent(), requestCode);
    }

    private static Intent takePhotoIntent(Context context, File output) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera app writes into output through the content URI; the write grant lets it do
        // so.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(context, FILE_PROVIDER, output));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /** 拍照, 照片保存到output */
    public static void takePhoto(Activity activity, File output, int requestCode) {
        activity.startActivityForResult(takePhotoIntent(activity, output), requestCode);
    }

    public static void takePhoto(Fragment fragment, File output, int requestCode) {
        // requireContext throws if the fragment is not attached, so call this only while it is
        // attached.
        fragment.startActivityForResult(takePhotoIntent(fragment.requireContext(), output), requestCode);
    }

    /** 裁剪图片为正方形, 结果保存到output */
    public static void cropImage(Activity activity, File input, File output, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(FileProvider.getUriForFile(activity, FILE_PROVIDER, input), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        // The 1:1 aspect and 300×300 output make a square 300 px image.
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        Uri outputUri = FileProvider.getUriForFile(activity, FILE_PROVIDER, output);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        // Adding the output URI as ClipData lets the grant flags below cover it as well as the
        // input data URI.
        intent.setClipData(ClipData.newRawUri("output", outputUri));
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }

    /** 保存图片到相册 */
    public static void saveBitmap(Context context, Bitmap bitmap) {
        File dir = FileUtils.ensureDir(FileUtils.getStorageDir(context, true, false), Environment.DIRECTORY_PICTURES);
        // The file is named by the current time in milliseconds, so saves made in the same
        // millisecond would share a name.
        File file = new File(dir, System.currentTimeMillis() + ".png");
        BitmapUtils.saveBitmap(bitmap, file.getPath(), BitmapUtils.ImageFormat.PNG);
        // Success is judged only by the file existing after the save call.
        if (file.exists()) {
            ToastUtil.showSuccess(context, "已保存到 " + file.getPath());
        } else {
            ToastUtil.showError(context, "保存失败");
        }
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // Does nothing when no view has focus.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        // Focus is requested first so the input method attaches to this view.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
