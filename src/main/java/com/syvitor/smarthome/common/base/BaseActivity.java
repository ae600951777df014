/*
 * Base screen with a login check. onCreate sends a user without a stored "token" to the app's
 * launch screen and closes itself. Otherwise it registers for ACTION_EXIT_LOGIN, then calls
 * initPreferences, initLayout, initViews and initData in that order and configures the action bar.
 * Subclasses implement initLayout and override the other hooks to supply a title or back button,
 * or to skip the login check.
 */
package com.syvitor.smarthome.common.base;

import android.app.ActionBar;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import app.util.AppPreferences;

/**
 * 界面基类: 依次调用 initPreferences, initLayout, initViews, initData, 然后设置标题栏.
 * 退出登录时(广播 EXIT_LOGIN)关闭自己.
 */
public abstract class BaseActivity extends FragmentActivity {

    public static final String ACTION_EXIT_LOGIN = "com.syvitor.smarthome.EXIT_LOGIN";

    /**
     * Each open screen derived from this class that has registered finishes when the exit
     * broadcast arrives.
     */
    private final BroadcastReceiver exitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing token reads as "" and counts as logged out. Returning early skips both
        // registration and every hook for this instance.
        if (shouldCheckLogin() && TextUtils.isEmpty(AppPreferences.getPreferences(this).getString("token", ""))) {
            // 启动界面即登录界面
            startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));
            finish();
            return;
        }
        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from within the app.
        registerReceiver(exitReceiver, new IntentFilter(ACTION_EXIT_LOGIN), Context.RECEIVER_NOT_EXPORTED);
        initPreferences(savedInstanceState);
        initLayout();
        initViews(savedInstanceState);
        initData(savedInstanceState);
        // The title bar is set last, so getTitleText can use state prepared in initViews and
        // initData.
        initTitleBar();
    }

    private void initTitleBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        if (showTitleBar()) {
            actionBar.setTitle(getTitleText());
            actionBar.setDisplayHomeAsUpEnabled(showBackButton());
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up button shown when showBackButton returns true; it finishes
        // the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        try {
            // This throws IllegalArgumentException when the login redirect returned before
            // registering.
            unregisterReceiver(exitReceiver);
        } catch (IllegalArgumentException e) {
            // 未登录时没有注册
        }
        super.onDestroy();
    }

    /** 读取配置与界面参数 */
    protected void initPreferences(Bundle savedInstanceState) {
    }

    /** 设置布局 */
    protected abstract void initLayout();

    /** 查找并设置控件 */
    protected void initViews(Bundle savedInstanceState) {
    }

    /** 加载数据 */
    protected void initData(Bundle savedInstanceState) {
    }

    /** 标题栏文字 */
    protected String getTitleText() {
        return null;
    }

    /** 有标题时显示标题栏 */
    protected boolean showTitleBar() {
        // By default, a null title hides the action bar.
        return getTitleText() != null;
    }

    protected boolean showBackButton() {
        return false;
    }

    /** 需要登录的界面在未登录时转到登录界面 */
    protected boolean shouldCheckLogin() {
        return true;
    }
}
