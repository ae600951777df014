// Stands in for Umeng analytics (com.umeng.analytics.MobclickAgent, not served by any registry):
// this build reports no usage anywhere, so both calls do nothing.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onProfileSignIn(String id) {
    }

    public static void onKillProcess(Context context) {
    }
}
