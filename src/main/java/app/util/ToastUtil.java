/*
 * Shows short toasts for plain and success messages and long toasts for warnings and errors.
 * Success, warning and error text each get a leading symbol to tell them apart.
 */
package app.util;

import android.content.Context;
import android.widget.Toast;

/**
 * 提示信息: 普通, 成功, 警告, 错误
 */
public class ToastUtil {

    public static void show(Context context, CharSequence msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showSuccess(Context context, CharSequence msg) {
        Toast.makeText(context, "✔ " + msg, Toast.LENGTH_SHORT).show();
    }

    public static void showWarning(Context context, CharSequence msg) {
        Toast.makeText(context, "! " + msg, Toast.LENGTH_LONG).show();
    }

    public static void showError(Context context, CharSequence msg) {
        Toast.makeText(context, "✘ " + msg, Toast.LENGTH_LONG).show();
    }
}
