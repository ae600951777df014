/*
 * Builds OkHttp requests and sends them through one client whose TLS setup may carry a client
 * certificate and key, then hands each response or failure to a ResponseAttacher. initClient must
 * run before enqueueRequest or enqueueDownload, because it is the only place the client is
 * assigned; it also sets the flag that isReady reports. The get, post and postMultipart methods
 * only build Request objects, and the caller passes the result to an enqueue method, which picks
 * JSON, text or file handling. Form and multipart bodies are built from a key-value map and logged
 * as key=value& text.
 */
package com.syvitor.smarthome.common.net.attacher;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import http.DownloadCallback;
import http.HttpCallback;

public class RequestAttacher {
    /**
     * Null until initClient runs; each later call replaces it with a new client.
     */
    private OkHttpClient client;
    /**
     * Receives every asynchronous outcome; created once per instance from the caller's context.
     */
    private ResponseAttacher responseAttacher;
    /**
     * True only when the last initClient call installed the client certificate without an
     * exception.
     */
    private boolean sslReady = false;

    public RequestAttacher(Context context) {
        this.responseAttacher = new ResponseAttacher(context);
    }

    /**
     * A form body is built and logged for every method, but GET ignores it; for POST, PUT and
     * DELETE a null or empty map gives an empty form body rather than no body.
     */
    private Request buildRequest(RequestMethod method, String url, Map<String, Object> maps) {
        Log.i("request", url);
        Request.Builder builder = new Request.Builder().url(url);
        RequestBody body = buildFormBody(maps);

        switch (method) {
            case GET:
                builder.get();
                break;
            case POST:
                builder.post(body);
                break;
            case PUT:
                builder.put(body);
                break;
            case DELETE:
                builder.delete(body);
                break;
        }
        return builder.build();
    }

    /**
     * GET passes a null map, so the logged body text is empty.
     */
    public Request get(String url) {
        return this.buildRequest(RequestMethod.GET, url, null);
    }

    public Request post(String url, Map<String, Object> map) {
        return this.buildRequest(RequestMethod.POST, url, map);
    }
    /**
     * Unlike post, uses a multipart/form-data body, so map values may be File or byte[] parts; the
     * method is always POST.
     */
    public Request postMultipart(String url, Map<String, Object> maps) {
        Log.i("request", url);
        Request.Builder builder = new Request.Builder().url(url);
        RequestBody body = buildMultipartBody(maps);
        builder.post(body);
        return builder.build();
    }

    public void initClient(String alias, Certificate[] chain, PrivateKey privateKey) {
        // Reset first so that a failed SSL setup on a later call cannot keep an earlier true
        // value.
        sslReady = false;
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect attempts give up after 10 seconds, and reads and writes after 20 seconds each.
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);
        builder.writeTimeout(20, TimeUnit.SECONDS);

        // Without both a chain and a key the client is still built with OkHttp's default TLS, and
        // isReady stays false.
        if (chain != null && privateKey != null) {
            sslReady = configureSsl(builder, alias, chain, privateKey);
        }
        client = builder.build();
    }

    /**
     * Needs both a built client and a successful certificate setup, so a client built without a
     * certificate is not ready.
     */
    public boolean isReady() {
        return client != null && sslReady;
    }
    private boolean configureSsl(OkHttpClient.Builder builder, String alias, Certificate[] chain, PrivateKey privateKey) {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // load(null) creates an empty in-memory store that holds only this one key entry.
            keyStore.load(null);
            // The entry is stored with a null password, which matches the null passed to
            // KeyManagerFactory.init below; the alias names the entry only inside this store.
            keyStore.setKeyEntry(alias, privateKey, null, chain);

            KeyManagerFactory keyManagerFactory =
                    KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, null);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null trust managers make the context use the provider's default trust, while the key
            // managers present the client certificate when the server asks for one.
            sslContext.init(keyManagerFactory.getKeyManagers(), null, new SecureRandom());

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust manager comes from the same store that holds the client chain, and its
            // first manager is cast to X509TrustManager for OkHttp.
            trustManagerFactory.init(keyStore);

            builder.sslSocketFactory(sslContext.getSocketFactory(),
                    (X509TrustManager) trustManagerFactory.getTrustManagers()[0]);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Outcomes arrive on an OkHttp worker thread; mainThread is passed on so ResponseAttacher can
     * repost callbacks to the main looper, and savePath is the file the body is written to.
     */
    public void enqueueDownload(Request request, final String savePath, final DownloadCallback callback, final boolean mainThread) {
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                responseAttacher.handleFailure(e, callback, mainThread);
            }

            @Override
            public void onResponse(Call call, Response response) {
                responseAttacher.handleDownload(savePath, response, callback, mainThread);
            }
        });
    }

    /**
     * With asText the body is handed over as text, for GETs of non-JSON files such as scene plists.
     */
    public void enqueueRequest(Request request, final HttpCallback callback, final boolean mainThread, final boolean asText) {
        // Failures always go through the JSON failure handler, even when asText is true, so
        // network and SSL errors are reported the same way in both modes.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (asText) {
                    responseAttacher.handleTextResponse(response, callback, mainThread);
                } else {
                    responseAttacher.handleJsonResponse(response, callback, mainThread);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                responseAttacher.handleJsonFailure(e, callback, mainThread);
            }
        });
    }
    private RequestBody buildFormBody(Map<String, Object> maps) {
        FormBody.Builder builder = new FormBody.Builder();
        StringBuilder requestBodyStr = new StringBuilder();
        // Fields are added in the map's iteration order; a null map sends an empty form.
        if (maps != null && maps.size() > 0) {
            for (Map.Entry<String, Object> entry : maps.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value != null) {
                    String value1 = entry.getValue().toString();
                    builder.add(key,value1);
                    requestBodyStr.append(key);
                    requestBodyStr.append("=");
                    requestBodyStr.append(value1);
                    requestBodyStr.append("&");
                }else{
                    // Null values are sent as an empty field rather than dropped. For example,
                    // {a=1, b=null} sends a=1&b= and logs "a=1&b=&".
                    builder.add(key,"");
                    requestBodyStr.append(key);
                    requestBodyStr.append("=");
                    requestBodyStr.append("&");
                }
            }
        }
        Log.i("requestBody", requestBodyStr.toString());
        return builder.build();
    }
    private RequestBody buildMultipartBody(Map<String, Object> maps) {
        StringBuilder requestBodyStr = new StringBuilder();
        MultipartBody.Builder builder = new MultipartBody.Builder();
        // Sets multipart/form-data so that fields and files travel in one body.
        builder.setType(MultipartBody.FORM);
        if (maps != null && maps.size() > 0) {
            for (Map.Entry<String, Object> entry : maps.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                if (value != null) {
                    if (entry.getValue() instanceof File) {
                        File file = (File) entry.getValue();
                        // The part takes the file's own name as its file name, and its content
                        // type is multipart/form-data, as for byte arrays.
                        RequestBody fileBody = RequestBody.create(file, MultipartBody.FORM);
                        builder.addFormDataPart(key, file.getName(), fileBody);
                        requestBodyStr.append(key);
                        requestBodyStr.append("=");
                        requestBodyStr.append(file.getName());
                        requestBodyStr.append("&");
                    } else if (entry.getValue() instanceof byte[]) {
                        byte[] bytes = (byte[]) entry.getValue();
                        RequestBody fileBody = RequestBody.create(bytes, MultipartBody.FORM);
                        // Byte arrays carry no name, so one is made from the current time in
                        // milliseconds plus ".png"; two arrays added in the same millisecond get
                        // the same name.
                        builder.addFormDataPart(key, System.currentTimeMillis() + ".png",
                                fileBody);
                        requestBodyStr.append(key);
                        requestBodyStr.append("=");
                        // Only the literal text "byte[]" is logged, never the content.
                        requestBodyStr.append("byte[]");
                        requestBodyStr.append("&");
                    } else {
                        // Any other object is sent as its String.valueOf text.
                        String objStr = String.valueOf(entry.getValue());
                        builder.addFormDataPart(key, objStr);
                        requestBodyStr.append(key);
                        requestBodyStr.append("=");
                        requestBodyStr.append(objStr);
                        requestBodyStr.append("&");
                    }
                } else {
                    builder.addFormDataPart(key, "");
                    requestBodyStr.append(key);
                    requestBodyStr.append("=");
                    requestBodyStr.append("&");
                }
            }
        }
        Log.i("MultipartBody", requestBodyStr.toString());
        return builder.build();
    }

    /**
     * Used only by buildRequest, where each constant selects the OkHttp builder method of the same
     * name.
     */
    public enum RequestMethod {
        GET, POST, PUT, DELETE
    }
}
