/*
 * Wraps a WebView together with a progress overlay layout inflated from one layout resource, and
 * configures the WebView for JavaScript, uncached loads, zoom and DOM storage. The client tracks
 * failed loads in hasError and errorCount. A load that finishes cleanly hides the overlay after a
 * short delay. A failed load clears hasError, reports the error count to FinishedListener and
 * leaves the overlay visible. tel: links open the dialer and ecloud: links go to the listener; all
 * other navigation stays inside this WebView.
 */
package com.syvitor.smarthome.common.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class ProgressWebView extends RelativeLayout {

    private WebView webView;
    private RelativeLayout progressBar;
    private Context context;
    private FinishedListener finishedListener;

    /**
     * hasError marks the current load as failed. errorCount accumulates over consecutive failed
     * loads and is reset only after a later load finishes cleanly.
     */
    private boolean hasError = false;
    private int errorCount = 0;

    /**
     * Its empty default bodies let a subclass override only the callbacks it needs.
     */
    public static abstract class FinishedListener{
        public void onFinished(int errorCount){}
        public void onEcloudScheme(){}

    }

    public ProgressWebView(Context ctx, AttributeSet attrs, int defStyle){
        super(ctx, attrs, defStyle);
        init(ctx);
    }
    public ProgressWebView(Context ctx, AttributeSet attrs){
        super(ctx, attrs);
        init(ctx);
    }
    public ProgressWebView(Context ctx){
        super(ctx);
        init(ctx);
    }

    private void init(Context ctx){
        context = ctx;
        LayoutInflater inflater = LayoutInflater.from(ctx);
        inflater.inflate(2131427572, this);
        webView = findViewById(2131232055);
        progressBar = findViewById(2131231572);
        configureWebView();
    }

    private void configureWebView() {
        WebSettings webSettings = webView.getSettings();
        //设置支持javascript脚本
        webSettings.setJavaScriptEnabled(true);
        //允许通过javascript多开一个网页窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //不使用缓存
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        //支持缩放
        webSettings.setSupportZoom(true);
        //使用宽视口
        webSettings.setUseWideViewPort(true);
        //使缩放控制显示出来
        webSettings.setDisplayZoomControls(true);
        //启用DOM存储
        webSettings.setDomStorageEnabled(true);
        //设置WebViewClient
        WebViewClient webClient = new WebViewClient(){

            @Override
            public void onPageFinished(WebView view, String url) {
                // The overlay is hidden 200 ms after a clean load, or 2000 ms after a clean load
                // that follows one or more failures. The error count is reset in the same delayed
                // task, on the thread that created the Handler.
                if(!hasError){
                    int delay = 200;
                    if(errorCount > 0)
                        delay = 2000;
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.setVisibility(GONE);
                            errorCount = 0;
                        }
                    }, delay);
                } else {
                    // Clearing hasError lets the next load start clean, but errorCount is kept;
                    // after two failed loads in a row, for example, the listener receives 2.
                    hasError = false;
                    if(finishedListener != null)
                        finishedListener.onFinished(errorCount);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // This covers tel: and ecloud: URLs that start loading without passing through
                // shouldOverrideUrlLoading, such as URLs given directly to loadUrl; their load is
                // stopped and the overlay hidden.
                if(url.startsWith("tel:")){
                    view.stopLoading();
                    progressBar.setVisibility(GONE);
                    Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    context.startActivity(dial);
                }else if(url.startsWith("ecloud:")) {
                    view.stopLoading();
                    progressBar.setVisibility(GONE);
                    if(finishedListener != null)
                        finishedListener.onEcloudScheme();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // This callback receives errors for any resource, so subresource failures also
                // mark the page as failed, unlike the HTTP error handler below.
                errorCount += 1;
                hasError = true;
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only HTTP errors on the main document count; failed images or scripts with an
                // HTTP error status are ignored.
                if(request.isForMainFrame()){
                    errorCount += 1;
                    hasError = true;
                }
            }

            // Returns true for every URL. tel: opens the dialer pre-filled without placing a call,
            // ecloud: is handed to the listener, and any other URL is loaded again through
            // view.loadUrl, so links never leave this view.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                if (url.startsWith("tel:")) {
                    Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    context.startActivity(dial);
                    return true;
                } else if(url.startsWith("ecloud:")){
                    if(finishedListener != null)
                        finishedListener.onEcloudScheme();
                    return true;
                }
                view.loadUrl(url);
                return true;
            }
        };
        // Compatibility mode lets an HTTPS page load some HTTP subresources instead of blocking
        // all of them.
        webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        webView.setWebViewClient(webClient);
    }

    /**
     * Gives callers the inner WebView so they can load pages and adjust it directly.
     */
    public WebView getWebView(){
        return webView;
    }

    public void setOnFinishedListener(FinishedListener listener) {
        this.finishedListener = listener;
    }
}
