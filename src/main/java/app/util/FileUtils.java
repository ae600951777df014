/*
 * Chooses app folders for downloaded APKs, images and voice files. getStorageDir picks internal or
 * external storage from the free space on the external volume; the typed getters build named
 * subfolders under its result through ensureDir, which creates them when absent.
 */
package app.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.syvitor.smarthome.R;

import app.model.VersionInfo;

import java.io.File;

public class FileUtils {

    /**
     * 确保文件夹存在，如果不存在则创建
     */
    public static File ensureDir(File parent, String dir) {
        File file = new File(parent, dir);
        // The result of mkdirs is ignored, so the returned File may not exist if creation did not
        // succeed.
        if (!file.exists()) {
            file.mkdirs();
        }
        return file;
    }

    /**
     * 获取apk文件
     */
    public static File getApkFile(Context context, VersionInfo versionInfo) {
        String appName = context.getResources().getString(R.string.app_name);
        // An app name "App" and version "1.2.0" give "Appv1.2.0.apk"; the folder is not created
        // here.
        String apkName = appName + "v" + versionInfo.getVersionName() + ".apk";
        File dir = getStorageDir(context, true, true);
        return new File(dir, apkName);
    }

    /**
     * 获取图片文件夹
     */
    public static File getImageDir(Context context) {
        File parent = getStorageDir(context, true, true);
        return ensureDir(parent, "image");
    }

    /**
     * 获取存储目录(数据文件)
     */
    public static File getStorageDir(Context context, boolean judgeAvailable, boolean preferExternal) {
        File dir = null;
        // Internal storage is used when judgeAvailable is false, or when less than 50 MB
        // (52,428,800 bytes) is free externally; an unmounted card counts as 0 free.
        if (!judgeAvailable || getAvailableStorage() < 50 * 1024 * 1024) {
            dir = context.getFilesDir();
        } else {
            if (preferExternal) {
                dir = context.getExternalFilesDir(null);
                if (dir == null) {
                    dir = context.getExternalCacheDir();
                }
                if (dir == null) {
                    dir = context.getFilesDir();
                }
            }
            // Reached only when preferExternal is false, since the branch above ends on the
            // internal files dir.
            if (dir == null) {
                dir = Environment.getExternalStorageDirectory();
            }
        }
        return dir;
    }

    /**
     * 获取SD卡剩余空间
     */
    public static long getAvailableStorage() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File path = Environment.getExternalStorageDirectory();
            StatFs fs = new StatFs(path.getPath());
            long blockSize = fs.getBlockSizeLong();
            long count = fs.getAvailableBlocksLong();
            // Free bytes are block size times available blocks, e.g. 4096 x 1000 = 4,096,000.
            return blockSize * count;
        } else {
            return 0;
        }
    }

    /**
     * 获取语音文件夹
     */
    public static File getVoiceDir(Context context) {
        File parent = getStorageDir(context, true, true);
        return ensureDir(parent, "voice");
    }

}
