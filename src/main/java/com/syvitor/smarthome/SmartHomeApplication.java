package com.syvitor.smarthome;

import android.app.Application;

import org.json.JSONObject;

/**
 * 应用入口, 保存全局状态
 */
public class SmartHomeApplication extends Application {

    /** 是否有新版本 */
    public static boolean hasNewVersion;
    /** 新版本名称 */
    public static String newVersionName = "";
    /** 主机升级类型, 大于0代表有升级 */
    public static int hostUpgradeType;
    /** 主机升级信息 */
    public static JSONObject hostUpgradeInfo;
    /** 本地时间与服务器时间之差(秒) */
    public static long serverTimeOffset;
    /** 家庭聊天界面是否打开 */
    public static boolean isChatOpen;
    /** 是否显示场景图标 */
    public static boolean sceneEnabled;
}
