package com.syvitor.smarthome.common.base;

/**
 * 含有 Fragment 的界面基类
 */
public abstract class BaseFragmentActivity extends BaseActivity {
}
