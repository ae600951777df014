package app.util;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * 应用的配置与常用工具方法
 */
public class AppPreferences {

    public static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }
}
