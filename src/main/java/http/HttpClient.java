/*
 * Sends cloud API calls through one shared RequestAttacher, created on first use: form POST,
 * multipart upload, text GET and file download. Each URL is first rewritten by resolve. Callbacks
 * are handed straight to the attacher. sign builds a request signature from parameters, separately
 * from the sending methods.
 */
package http;

import android.content.Context;

import com.syvitor.smarthome.common.net.attacher.RequestAttacher;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.HttpUrl;
import util.PasswordUtils;

/**
 * 云端接口请求。表单 POST、multipart 上传、GET 文本和下载都经 RequestAttacher 发出,
 * 应答由 ResponseAttacher 在主线程交给回调。
 * <p>
 * 系统属性 smarthome.cloud (如 http://127.0.0.1:8080) 设置后, 主机名以 .example 结尾的地址
 * 换成该地址的协议和主机, 路径与参数不变; 未设置时地址原样使用。
 */
public class HttpClient {

    public static final String CLOUD_PROPERTY = "smarthome.cloud";

    /**
     * Created once by attacher(Context) and reused afterwards. Only the first caller's context
     * reaches its constructor.
     */
    private static RequestAttacher attacher;

    /**
     * Synchronized, so two threads making their first call at the same time still get a single
     * instance.
     */
    private static synchronized RequestAttacher attacher(Context context) {
        if (attacher == null) {
            attacher = new RequestAttacher(context);
            attacher.initClient(null, null, null);
        }
        return attacher;
    }

    /** 按 smarthome.cloud 设置换掉 .example 地址的协议和主机 */
    public static String resolve(String url) {
        String base = System.getProperty(CLOUD_PROPERTY);
        if (base == null || base.isEmpty() || url == null) {
            return url;
        }
        HttpUrl parsed = HttpUrl.parse(url);
        // URLs that cannot be parsed, and hosts not ending in .example, are left unchanged.
        if (parsed == null || !parsed.host().endsWith(".example")) {
            return url;
        }
        String query = parsed.encodedQuery();
        // Trailing slashes are stripped from the base so the path's own leading slash is not
        // doubled. A base ending in :8080/ plus path /v1/list and query a=1 gives the base without
        // the slash, then /v1/list?a=1. The original scheme, host, port and fragment are dropped.
        return base.replaceAll("/+$", "") + parsed.encodedPath() + (query == null ? "" : "?" + query);
    }

    public static void post(Context context, String url, Map<String, Object> params, HttpCallback callback) {
        RequestAttacher ra = attacher(context);
        ra.enqueueRequest(ra.post(resolve(url), params), callback, true, false);
    }

    /** multipart 上传, File 与 byte[] 值作为文件部分 */
    public static void upload(Context context, String url, Map<String, Object> params, HttpCallback callback) {
        RequestAttacher ra = attacher(context);
        ra.enqueueRequest(ra.postMultipart(resolve(url), params), callback, true, false);
    }

    /** GET 文本 (如场景 plist), 结果交给 onSuccess(String) */
    public static void get(Context context, String url, HttpCallback callback) {
        RequestAttacher ra = attacher(context);
        // Differs from post only in the last flag passed to enqueueRequest.
        ra.enqueueRequest(ra.get(resolve(url)), callback, true, true);
    }

    public static void download(Context context, String url, String savePath, DownloadCallback callback, boolean mainThread) {
        RequestAttacher ra = attacher(context);
        ra.enqueueDownload(ra.get(resolve(url)), savePath, callback, mainThread);
    }

    /** 参数按键名排序拼成 k1=v1&k2=v2 后取 MD5, 大写十六进制 */
    public static String sign(Map<String, Object> params) {
        StringBuilder sb = new StringBuilder();
        // TreeMap orders keys by natural String order, so the signature does not depend on the
        // order of the caller's map. A null key makes TreeMap throw.
        for (Map.Entry<String, Object> entry : new TreeMap<>(params).entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Values are appended as text, and a null value contributes "null". For example, {b=2,
            // a=1} gives a=1&b=2.
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        // Locale.ROOT keeps the upper-casing independent of the device locale.
        return PasswordUtils.encrypt(sb.toString()).toUpperCase(Locale.ROOT);
    }
}
