/*
 * Checks runtime permission grants and shows a confirming dialog that, once accepted, opens a
 * system settings page for this app. Each dialog's listener acts only on a positive result and
 * does nothing otherwise. The permission checks go through ContextCompat, and the two dialogs
 * differ only in their message and the settings page they open.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.syvitor.smarthome.common.views.PermissionDialog;

public class PermissionUtils {

    /**
     * 是否拥有某个权限
     * @param context 上下文
     * @param permission 权限
     * @return 是否已授权
     */
    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 是否拥有某些个权限
     * @param context 上下文
     * @param permissions 权限
     * @return 是否已授权
     */
    public static boolean hasAllPermissions(Context context, String[] permissions) {
        // An empty array returns true, since no check can fail.
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                return false;//有一个权限没有授权都是返回false
            }
        }
        return true;
    }

    /**
     * 显示系统权限设置对话框
     */
    public static void showPermissionSettingDialog(final Context context, String desc) {
        PermissionDialog dialog = new PermissionDialog(context);
        dialog.setMessage("您需要在设置中打开权限(" + desc + ")");
        dialog.setListener(new PermissionDialog.PermissionListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The package: Uri points the app-details screen at this app rather than at a
                    // list.
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // NEW_TASK lets the activity start even when context is not an Activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
            }
        });
        dialog.show();
    }

    /**
     * 显示安装应用权限设置对话框
     */
    public static void showInstallSourceDialog(final Context context, final int requestCode) {
        PermissionDialog dialog = new PermissionDialog(context);
        dialog.setMessage("您需要在设置中为蓝鲸助手开启安装未知来源应用权限");
        dialog.setListener(new PermissionDialog.PermissionListener() {
            @Override
            public void onResult(boolean result) {
                if (result) {
                    Uri packageUri = Uri.parse("package:" + context.getPackageName());
                    // context must be an Activity for this cast. The user's choice comes back to
                    // that activity's onActivityResult under requestCode. This settings action
                    // exists from API 26.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                    ((Activity) context).startActivityForResult(intent, requestCode);
                }
            }
        });
        dialog.show();
    }
}
