package http;

import org.json.JSONObject;

/**
 * 文件下载回调: onStart, 约每秒一次 onProgress(百分比), 然后 onComplete 或 onError。
 */
public interface DownloadCallback {

    void onStart();

    void onProgress(int progress);

    void onComplete(JSONObject response);

    void onError(int code, String msg);
}
