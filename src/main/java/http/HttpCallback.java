package http;

import org.json.JSONObject;

/**
 * 网络请求回调, 由 HttpClient 在主线程调用。
 * 先收到原始文本 onSuccess(String), 结果码成功时再收到 onSuccess(JSONObject), 否则收到 onFailure。
 */
public abstract class HttpCallback {

    /** 结果码为成功时的整个应答 */
    public void onSuccess(JSONObject response) {
    }

    /** 应答原文 (GET 文本时即为结果) */
    public void onSuccess(String response) {
    }

    /** 服务器结果码与信息, 或网络错误 (-1001 无响应, -1002 数据格式错误) */
    public abstract void onFailure(int code, String msg);

    /** 返回 true 时不再派发结果 */
    public boolean isCancelled() {
        return false;
    }
}
