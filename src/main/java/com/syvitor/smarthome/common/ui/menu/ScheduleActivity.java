/*
 * Hosts the schedule screen: initViews hands the fragment manager and the bottom RadioGroup to a
 * ScheduleTabController and opens its first tab. The activity shows a title bar with its own
 * title, and initData does nothing.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseFragmentActivity;

import schedule.ScheduleTabController;

/**
 * 定时
 */
public class ScheduleActivity extends BaseFragmentActivity {

    private ScheduleTabController scheduleTabs;

    /**
     * 当前活动初始化时回调该函数
     *
     */
    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    /**
     * 初始化布局组件/设置组件的属性和方法
     *
     */
    @Override
    protected void initViews(Bundle savedInstanceState) {
        // 初始化底部导航栏
        RadioGroup bottomTabs = findViewById(R.id.tabs_bottom);
        // 设置标签
        scheduleTabs = new ScheduleTabController(getSupportFragmentManager(), bottomTabs);
        // Selecting index 0 opens the first tab while the screen is created.
        scheduleTabs.selectTab(0);
    }

    /**
     * 设置活动的布局文件
     *
     */
    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_schedule);
    }

    /**
     * 设置标题内容
     */
    @Override
    protected String getTitleText() {
        return "定时";
    }

    /**
     * 设置是否初始化标题 Toolbar
     *
     * @return true:初始化标题 Toolbar，false:不初始化标题 Toolbar
     */
    @Override
    protected boolean showTitleBar() {
        return true;
    }
}
