/*
 * Shows the software licence agreement in a WebView. It returns RESULT_OK with the launching
 * intent only when the user taps agree after a three-second countdown; tapping the ignore control
 * finishes with the default cancelled result.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;

import http.HttpClient;

public class AgreementActivity extends BaseActivity {
    /**
     * Created by the thread that constructs the activity, so the posted countdown steps run on the
     * UI thread and can update tv_agree directly.
     */
    private Handler handler = new Handler();

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_agreement);
    }

    @Override
    protected String getTitleText() {
       return "软件许可协议";
    }

    @Override
    protected boolean showTitleBar() {
        return true;
    }

    // 注册界面在登录前打开本界面
    @Override
    protected boolean shouldCheckLogin() {
        return false;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        WebView webView = findViewById(R.id.web_view);
        webView.loadUrl(HttpClient.resolve("https://app.vendor.example/Cloud/system/license/agreement.aspx"));
        findViewById(R.id.tv_ignore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_agree = findViewById(R.id.tv_agree);
        tv_agree.setText("同意(3s)");
        // The label counts down 3, 2, 1 through three callbacks posted at 1000, 2000 and 3000 ms,
        // all measured from this moment rather than chained.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tv_agree.setText("同意(2s)");
            }
        }, 1000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tv_agree.setText("同意(1s)");
            }
        }, 2000);

        // Only accept the agreement once the countdown has finished
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tv_agree.setText("同意");
                tv_agree.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passing getIntent() back hands the caller its own extras alongside
                        // RESULT_OK.
                        setResult(Activity.RESULT_OK, getIntent());
                        finish();
                    }
                });
            }
        }, 3000);
    }
}
