/*
 * Checks a server for a newer app version and downloads the package, reporting results to a single
 * UpdateListener. checkUpdate posts the current version name and turns the reply's data object
 * into a VersionInfo. downloadApk creates an AppUpgradeDialog and starts the download. It sends
 * progress, completion and errors to that dialog, or, once the user confirms from the dialog, to a
 * custom progress notification instead. The downloadInBackground flag, remoteViews, notification
 * and notificationManager are the state shared by these paths. Only showDownloadNotification
 * assigns remoteViews and notificationManager, so the other notification helpers depend on it
 * having run first.
 */
package com.syvitor.smarthome.common.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import com.syvitor.smarthome.common.views.AppUpgradeDialog;
import com.syvitor.smarthome.R;

import java.io.File;
import java.util.HashMap;

import app.model.VersionInfo;
import app.util.AppPreferences;
import app.util.ToastUtil;

import org.json.JSONException;
import org.json.JSONObject;

import http.DownloadCallback;
import http.HttpCallback;
import http.HttpClient;

/**
 * 版本更新工具类
 */
public class VersionManager {

    /**
     * A fixed id, so each update replaces the same notification instead of posting a new one.
     */
    private final int           notificationId = 10011;
    private final Context       context;
    private       UpdateListener      listener;
    private       NotificationManager notificationManager;
    private       Notification        notification;
    private       RemoteViews         remoteViews;
    /**
     * Becomes true when the upgrade dialog is confirmed, and from then on the download callbacks
     * update the notification instead of the dialog. Nothing in this class sets it back to false,
     * so a later downloadApk call on the same instance starts in notification mode.
     */
    private       boolean             downloadInBackground = false;
    private       AppUpgradeDialog    upgradeDialog;

    public VersionManager(Context context) {
        this.context = context;
    }

    /**
     * Rewrites the title line of the existing notification with the version name and an error
     * text. It does nothing if the notification was never built.
     */
    private void showDownloadFailure(final VersionInfo info) {
        if (remoteViews != null) {
            remoteViews.setTextViewText(R.id.app_name, info.getVersionName() + " 下载错误!");
            notificationManager.notify(notificationId, notification);
        }
    }

    private void showDownloadSuccess(final VersionInfo info) {
        remoteViews.setTextViewText(R.id.app_name, "v" + info.getVersionName() + " 下载完成!");
        remoteViews.setTextViewText(R.id.rate, "100% ");//在这里面绑定上要显示数据
        remoteViews.setProgressBar(R.id.loading, 100, 100, false);
        notificationManager.notify(notificationId, notification);
        // The completed state is posted and then cancelled under the same id straight away, so the
        // notification is removed once the download ends.
        notificationManager.cancel(notificationId);
    }

    /**
     * progress is a percentage against a bar maximum of 100; for example, 42 shows "42% " and a
     * bar filled to 42 of 100.
     */
    private void updateDownloadProgress(int progress) {
        remoteViews.setTextViewText(R.id.rate, progress + "% ");//在这里面绑定上要显示数据
        remoteViews.setProgressBar(R.id.loading, 100, progress, false);
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Builds the custom-layout progress notification at 0% on channel "ECLOUD_CHANNEL". It keeps
     * remoteViews and notification in fields for later updates and posts the notification under
     * notificationId.
     */
    private void showDownloadNotification(final VersionInfo info) {

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The Notification.Builder constructor that takes a channel id needs API 26 or later.
        final Notification.Builder builder = new Notification.Builder(context, "ECLOUD_CHANNEL");
        //设置状态栏的通知图标
        builder.setSmallIcon(R.drawable.down_load);
        //设置状态栏通知提示文字
        builder.setTicker("正在下载");
        if (Build.VERSION.SDK_INT >= 30) {
            builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
            builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
        }
        //这里面的2个参数填写自己的包名,和对应布局文件名
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.custom_notification);
        remoteViews.setTextViewText(R.id.app_name, "Download: " + context.getResources().getString(R.string.app_name) + "_v" + info.getVersionName());
        remoteViews.setTextViewText(R.id.rate, "0% ");   //在这里面绑定上要显示数据
        //更新icon
        remoteViews.setImageViewResource(R.id.icon, 2131165624);
        //更新通知的进度
        remoteViews.setProgressBar(R.id.loading, 100, 0, false);
        //显示自定义布局
        builder.setCustomContentView(remoteViews);
        PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        builder.setOngoing(false);
        notification = builder.build();
        // Creating the channel on every call is allowed: if the channel already exists, Android
        // keeps its existing importance.
        NotificationChannel notificationChannel = new NotificationChannel("ECLOUD_CHANNEL", "安居控制", NotificationManager.IMPORTANCE_DEFAULT);
        notificationManager.createNotificationChannel(notificationChannel);
        notificationManager.notify(notificationId, notification);
    }

    /**
     * Posts platform 1 and the stored version name. On success the listener always receives a
     * VersionInfo, but its fields are filled, and newVersion set, only when the reply carries a
     * data object.
     */
    public void checkUpdate() {
        String                    app_version_name = AppPreferences.getAppVersionName(context);
        HashMap<String, Object> requestParam     = new HashMap<>();
        requestParam.put("platform", 1);
        requestParam.put("version", app_version_name);
        HttpClient.post(context, "https://app.vendor.example/Cloud/version/app/v1/check.aspx", requestParam, new HttpCallback() {
            @Override
            public void onFailure(int i, String s) {
                if (listener != null) {
                    listener.onError(i, s);
                }
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    JSONObject  data        = jsonObject.optJSONObject("data");
                    VersionInfo versionInfo = new VersionInfo();
                    if (data != null) {
                        versionInfo.setNewVersion(true);
                        // getInt, getString and getBoolean throw JSONException when a key is
                        // missing or has the wrong type. That goes to the catch below, which
                        // reports code -1 instead of passing on a half-filled VersionInfo.
                        versionInfo.setVersionCode(data.getInt("serial"));
                        versionInfo.setVersionName(data.getString("version"));
                        versionInfo.setMustUpdate(data.getBoolean("isforce"));
                        versionInfo.setUrl(data.getString("app_url"));
                        versionInfo.setDescribe(data.getString("contents"));
                    }
                    if (listener != null) {
                        listener.onUpdateAvailable(versionInfo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    if (listener != null) {
                        listener.onError(-1, "服务器数据错误");
                    }
                }
            }
        });
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    /**
     * The dialog is set up before the download starts, and onStart shows it. Its one button,
     * hidden when mustUpdate is set, dismisses it and moves progress to a notification, so a
     * forced update stays in the dialog until it finishes or fails.
     */
    public void downloadApk(final VersionInfo info, final File file) {
        upgradeDialog = new AppUpgradeDialog(context);
        upgradeDialog.setMustUpdate(info.isMustUpdate());
        upgradeDialog.setConfirmListener(new AppUpgradeDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                // The flag is set before the notification is built, so the very next progress
                // callback already goes to the notification.
                downloadInBackground = true;
                showDownloadNotification(info);
            }
        });
        HttpClient.download(context, info.getUrl(), file.getAbsolutePath(), new DownloadCallback() {
            @Override
            public void onError(int i, String s) {
                ToastUtil.show(context, "下载出错," + s);
                // The error toast appears in both modes; in dialog mode the dialog is also
                // dismissed so it does not stay stuck open.
                if (downloadInBackground) {
                    showDownloadFailure(info);
                } else {
                    upgradeDialog.dismiss();
                }
                if (listener != null) {
                    listener.onError(i, s);
                }
            }

            @Override
            public void onComplete(JSONObject jsonObject) {
                Log.d("apk下载", "完成");
                if (downloadInBackground) {
                    showDownloadSuccess(info);
                } else {
                    // The dialog closes on completion, and the listener then receives the same
                    // File that was passed in.
                    upgradeDialog.dismiss();
                }
                if (listener != null) {
                    listener.onDownloaded(file);
                }
            }

            @Override
            public void onProgress(int i) {
                Log.d("apk下载", "进度:" + i);
                if (downloadInBackground) {
                    updateDownloadProgress(i);
                } else {
                    // AppUpgradeDialog ignores these values while it is not showing.
                    upgradeDialog.setProgress(i);
                }
            }

            @Override
            public void onStart() {
                upgradeDialog.show();
            }
        }, true);
    }

    /**
     * Receives the results of both checkUpdate and downloadApk. onError gets the HTTP layer's code
     * and message, or -1 when the check reply cannot be parsed.
     */
    public interface UpdateListener {

        void onDownloaded(File apkFile);

        void onUpdateAvailable(VersionInfo info);

        void onError(int code, String msg);

    }

}
