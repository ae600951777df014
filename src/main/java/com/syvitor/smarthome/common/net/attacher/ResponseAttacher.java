/*
 * Turns OkHttp responses and failures into calls on HttpCallback or DownloadCallback objects. Each
 * dispatch method either posts the call to the main looper's Handler or runs it at once on the
 * calling thread, as chosen by the mainThread flag that the request side passes through. JSON
 * responses are parsed with ResultParser and split into success, result-code errors and read
 * errors; text responses pass the body through; downloads stream the body to a file while a Timer
 * reports progress each second. Errors use fixed codes: -1001 for network or HTTP failure, -1002
 * for unreadable bodies, -1003 for download I/O, and 400 with an SSL_ERROR broadcast for
 * certificate problems.
 */
package com.syvitor.smarthome.common.net.attacher;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.SSLException;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import http.DownloadCallback;
import http.HttpCallback;

import result.ApiResult;
import result.ResultCode;
import result.ResultParser;

public class ResponseAttacher {
    /**
     * Bound to the main looper and used by every dispatch method when mainThread is true.
     */
    private Handler mainHandler;
    /**
     * Application context, used only to send the login and SSL broadcasts.
     */
    private Context context;

    /**
     * The raw text is dispatched before the isCancelled check, so even a cancelled callback gets
     * it. Only callbacks not cancelled get onSuccess or onFailure from the parsed result.
     */
    public void handleJsonResponse(Response response, final HttpCallback callback, final boolean mainThread) {
        // Only 2xx status codes take this branch; any other status is reported without reading the
        // body.
        if (response.isSuccessful()) {
            try {
                // string() reads the whole body into memory and closes it, so this path needs no
                // separate close.
                String responseStr = response.body().string();
                Log.i("responseStr", responseStr);
                dispatchJsonString(callback, responseStr, mainThread);
                // A null callback stops here, while the dispatchJsonString call above checks for
                // null on its own.
                if (callback == null || callback.isCancelled()) {
                    return;
                }
                // The result code picks the path; on success the same text is parsed again into a
                // JSONObject for onSuccess.
                ApiResult apiResult = new ResultParser().parse(responseStr);
                if (apiResult.getCode() == ResultCode.SUCCESS) {
                    dispatchJsonObject(callback, new JSONObject(responseStr), mainThread);
                } else {
                    // These two result codes also broadcast LOGIN_INVALID before the error reaches
                    // the callback with the server's code and message.
                    if (apiResult.getCode() == 10087 || apiResult.getCode() == 10086) {
                        context.sendBroadcast(new Intent("com.syvitor.smarthome.LOGIN_INVALID"));
                    }
                    dispatchJsonError(callback, apiResult.getCode(), apiResult.getMessage(), mainThread);
                }
            } catch (IOException e) {
                e.printStackTrace();
                dispatchJsonError(callback, -1002, "数据格式错误！", mainThread);
            } catch (JSONException e) {
                e.printStackTrace();
                dispatchJsonError(callback, -1002, "数据格式错误！", mainThread);
            }
        } else {
            Log.i("request Failure：", response.message() + "");
            // The status and message stay readable after close, since only the body is released.
            response.close();
            // Status 400 is treated as a certificate problem: it broadcasts SSL_ERROR and reports
            // 400, the same code handleJsonFailure uses for an SSLException. Any other status
            // gives -1001 with the HTTP message.
            if (response.code() == 400) {
                context.sendBroadcast(new Intent("com.syvitor.smarthome.SSL_ERROR"));
                dispatchJsonError(callback, 400, "请选择或安装有效证书！", mainThread);
            } else {
                dispatchJsonError(callback, -1001, response.message(), mainThread);
            }
        }
    }

    /**
     * A cancelled callback gets nothing. A non-2xx status is passed on as the error code.
     */
    public void handleTextResponse(Response response, final HttpCallback callback, final boolean mainThread) {
        // Closing here releases the connection, since the body is never read on this path.
        if (callback == null || callback.isCancelled()) {
            response.close();
            return;
        }
        if (response.isSuccessful()) {
            try {
                // The whole body goes to the String overload of onSuccess, with no result-code
                // parsing.
                dispatchJsonString(callback, response.body().string(), mainThread);
            } catch (IOException e) {
                // No SSL broadcast is sent on this path, unlike in handleJsonResponse.
                dispatchJsonError(callback, -1002, "数据格式错误！", mainThread);
            }
        } else {
            dispatchJsonError(callback, response.code(), "" + response.message(), mainThread);
        }
    }

    public void handleDownload(final String savePath, Response response, final DownloadCallback callback, final boolean mainThread) {
        if (response.isSuccessful()) {
            // onStart is dispatched before the file is opened, so it is sent even if opening
            // savePath then fails.
            dispatchStart(callback, mainThread);

            InputStream is = null;
            byte[] buf = new byte[2048];
            int len = 0;
            FileOutputStream fos = null;
            // Shared between this reading thread and the Timer thread, hence atomic.
            final AtomicLong loaded = new AtomicLong(0);
            Timer timer = null;
            try {
                is = response.body().byteStream();
                // OkHttp reports -1 when the length is unknown, which makes every computed
                // percentage negative.
                final long total = response.body().contentLength();
                File file = new File(savePath);
                // Creates or truncates the file at savePath; a missing parent directory throws an
                // IOException, which is reported below as -1003.
                fos = new FileOutputStream(file);

                //定时器，1秒查询一次进度。
                timer = new Timer();
                // The first tick runs at once, then every 1000 ms on the timer's own thread,
                // reading the loaded count as this loop updates it.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The float percentage is truncated toward zero. For example, 250000 of
                        // 1000000 bytes gives 0.25 * 100 = 25, and 999999 of 1000000 gives 99.
                        int p = (int) (loaded.get() * 1.0f / total * 100);
                        dispatchProgress(callback, p, mainThread);
                    }
                }, 0, 1000);

                // Copies up to 2048 bytes at a time and adds each chunk to loaded only after
                // writing it.
                while ((len = is.read(buf)) != -1) {
                    fos.write(buf, 0, len);
                    loaded.addAndGet(len);
                }
                // The count and timer are local to this call, so downloads on this instance do
                // not share them.
                timer.cancel();
                // No final progress of 100 is sent, so the last tick may show less than 100;
                // completion is signalled by onComplete with a null object.
                dispatchSuccess(callback, null, mainThread);

            } catch (IOException e) {
                // The timer is still null when opening the stream or the file failed before it was
                // created.
                if (timer != null) {
                    timer.cancel();
                }
                // Open, read and write failures all map to -1003 with the exception's message.
                dispatchError(callback, -1003, e.getMessage(), mainThread);
            } finally {
                // Closing the body stream also releases the response; close errors are only
                // printed and never reach the callback.
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            // A non-2xx status is reported with the HTTP code itself rather than a fixed code, and
            // the body is never read.
            dispatchError(callback, response.code(), "" + response.message(), mainThread);
            response.close();
        }
    }

    /**
     * The SSLException check is the only thing that selects the 400 code and the SSL_ERROR
     * broadcast for downloads.
     */
    public void handleFailure(IOException e, DownloadCallback callback, boolean mainThread) {
        if (e instanceof SSLException) {
            context.sendBroadcast(new Intent("com.syvitor.smarthome.SSL_ERROR"));
            dispatchError(callback, 400, "请选择或安装有效证书！", mainThread);
        } else {
            dispatchError(callback, -1001, "无网络或服务器无响应", mainThread);
        }
    }

    /**
     * Same split as handleFailure, but reported through HttpCallback.onFailure.
     */
    public void handleJsonFailure(IOException e, HttpCallback callback, boolean mainThread) {
        if (e instanceof SSLException) {
            context.sendBroadcast(new Intent("com.syvitor.smarthome.SSL_ERROR"));
            dispatchJsonError(callback, 400, "请选择或安装有效证书！", mainThread);
        } else {
            dispatchJsonError(callback, -1001, "无网络或服务器无响应", mainThread);
        }
    }

    public ResponseAttacher(Context context) {
        // Keeps the application context rather than the one passed in, which is all sendBroadcast
        // needs.
        this.context = context.getApplicationContext();
        // Posted Runnables run on the UI thread, whichever thread calls a dispatch method.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * When mainThread is true, the call is queued to the main looper and the null check runs
     * there; otherwise the callback runs at once on the caller's thread, usually an OkHttp worker.
     * The other dispatch methods follow the same pattern.
     */
    public void dispatchSuccess(final DownloadCallback callback, final JSONObject jsonObject, boolean mainThread) {
        if (mainThread) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onComplete(jsonObject);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onComplete(jsonObject);
            }
        }
    }

    /**
     * Delivers the parsed object through the JSONObject overload of onSuccess.
     */
    public void dispatchJsonObject(final HttpCallback callback, final JSONObject jsonObject, boolean mainThread) {
        if (mainThread) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onSuccess(jsonObject);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onSuccess(jsonObject);
            }
        }
    }

    /**
     * Download errors go to onError, which is separate from the onFailure used for HttpCallback.
     */
    public void dispatchError(final DownloadCallback callback, final int errorCode, final String error,
                              boolean mainThread) {
        if (mainThread) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onError(errorCode, error);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onError(errorCode, error);
            }
        }
    }

    public void dispatchJsonError(final HttpCallback callback, final int errorCode, final String error,
                                  boolean mainThread) {
        if (mainThread) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onFailure(errorCode, error);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onFailure(errorCode, error);
            }
        }
    }

    /**
     * Called from the Timer thread, so with mainThread false onProgress runs on that thread rather
     * than on the OkHttp worker.
     */
    public void dispatchProgress(final DownloadCallback callback, final int progress, boolean mainThread) {
        if (mainThread) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onProgress(progress);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onProgress(progress);
            }
        }
    }

    public void dispatchStart(final DownloadCallback callback, boolean mainThread) {
        if (mainThread) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onStart();
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onStart();
            }
        }
    }

    /**
     * Sends raw body text through the String overload of onSuccess; handleJsonResponse sends it
     * before parsing, so one callback can see both the string and the later object or error.
     */
    public void dispatchJsonString(final HttpCallback callback, final String jsonStr, boolean mainThread) {
        if (mainThread) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onSuccess(jsonStr);
                    }
                }
            });
        } else {
            if (callback != null) {
                callback.onSuccess(jsonStr);
            }
        }
    }

}
