/*
 * Main screen that hosts the three tab fragments (rooms at index 0, home at 1, scene list at 2),
 * the sliding side menu and the connection to the home host. On setup it registers broadcast
 * receivers, draws the floor selector, loads configuration over HTTP and starts a LAN host search.
 * It then either connects to the host or first registers a terminal. Callbacks from
 * ConnectionManager, HostScanner and the packet listeners write to databases and preferences where
 * they are delivered, and post view and fragment work through runOnUiThread. Shared state lives in
 * SharedPreferences (host, terminal, token, data versions, floor) and in the static upgrade fields
 * on SmartHomeApplication, which several flows set and clear.
 */
package com.syvitor.smarthome;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.os.HandlerCompat;
import androidx.fragment.app.FragmentTransaction;

import com.syvitor.smarthome.common.base.BaseFragmentActivity;
import com.syvitor.smarthome.common.db.impl.FloorImpl;
import com.syvitor.smarthome.common.db.impl.ScheduleImpl;
import com.syvitor.smarthome.common.db.impl.UserImpl;
import com.syvitor.smarthome.common.ui.LoginActivity;
import com.syvitor.smarthome.common.utils.VersionManager;
import com.syvitor.smarthome.common.views.AlertDialog;
import com.syvitor.smarthome.common.views.HostUpgradeDialog;
import com.syvitor.smarthome.common.views.UserTestDialog;
import com.syvitor.smarthome.connect.db.impl.HomeChatInfoImpl;
import com.syvitor.smarthome.connect.db.impl.MessageImpl;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.scene.db.impl.SceneImpl;
import com.android.component.views.LoadingDialog;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.umeng.analytics.MobclickAgent;

import app.ui.adapter.NameAdapter;
import app.chat.model.Message2;
import app.chat.model.ContentMessage;
import app.chat.model.TerminalUser;
import app.chat.model.TextMessage;
import app.connect.ConnectionManager;
import app.connect.DeviceCommandSender;
import app.connect.DeviceRequestSender;
import app.connect.HostScanner;
import app.connect.MessageHelper;
import androidx.activity.result.contract.ActivityResultContracts;
import dialog.UpgradeDialog;
import dialog.MessageDialog;
import app.home.HomeFragment;
import http.HttpCallback;
import http.HttpClient;
import net.prinono.HostConnection;
import net.prinono.PacketDecoder;
import net.prinono.PacketParser;
import app.menu.MenuFragment;
import app.model.Floor;
import app.model.Schedule;
import app.model.User;
import app.model.VersionInfo;
import packet.encode.ProtocolHelper;
import room.RoomFragment;
import scene.Scene;
import app.scene.list.SceneListFragment;
import sync.TabController;
import app.util.AppPreferences;
import app.util.FileUtils;
import app.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用主界面 Activity
 * 承载主要功能: 底部Tab切换(房间/首页/场景)、侧边栏菜单、主机连接管理、
 * 局域网主机搜索、主机操作结果处理、定时任务同步、消息接收与离线消息查询等
 */
public class MainActivity extends BaseFragmentActivity {
    /** 主机ID为该值时表示虚拟体验账号 */
    private static final int HOST_ID_VIRTUAL = 256;
    /** 场景启动超时提示的标记, 收到启动反馈时只取消这些提示 */
    private static final Object SCENE_TIMEOUT = new Object();
    // 默认选中的Tab下标
    private final int initialState = 1;
    /**
     * All three tab buttons share one background that shows the host connection state:
     * highlightTab gives every button the checked drawable, and resetTabHighlights gives them the
     * default one.
     */
    private RadioButton tabButtonFirst;
    private RadioButton tabButtonSecond;
    private RadioButton tabButtonThird;
    /**
     * Connection icon: the fail image after a reset, the normal image for connection type 1, and
     * the warning image for any other type.
     */
    private ImageView hostStatusIcon;
    private TextView homeNameView;
    private TextView floorNameView;
    private ImageView describeButton;
    private SlidingMenu slidingMenu;
    /**
     * Side menu content. It stays null until initSlidingMenu runs, yet the receivers and listeners
     * call into it.
     */
    private MenuFragment mainFragment;
    private ImageView updateBadge;
    /**
     * Built on the first showFloorPopup call and reused afterwards, together with floorAdapter.
     */
    private PopupWindow floorPopup;
    private NameAdapter floorAdapter;
    /**
     * Set only while the user-picker dialog from initAfterLogin is open. selectPermissionUser
     * dismisses it and sets it back to null on success.
     */
    private UserTestDialog userSelectDialog;

    private final String TAG = "MainActivity";
    private SharedPreferences preferences;
    /**
     * Package-visible so ConfigCallback can reach the fragments. Everywhere, getFragment index 0
     * is cast to RoomFragment, 1 to HomeFragment and 2 to SceneListFragment.
     */
    TabController pagerAdapter;
    /**
     * 1 means there was no recent back press. 2 means one press happened within the last 2
     * seconds, so the next press exits.
     */
    private int backPressCount = 1;
    /**
     * Carries the back-press reset, the scene timeouts tagged with SCENE_TIMEOUT and the delayed
     * reconnect check. onDestroy removes all of them at once.
     */
    private Handler uiHandler = new Handler();
    private MessageImpl messageDb;  // 消息记录数据库
    /**
     * Only changed on the UI thread: listeners add to it through runOnUiThread, and the message
     * dialog's cancel and action handlers clear it.
     */
    private List<ContentMessage> dialogMessages;    // 待显示的弹窗消息
    /**
     * Filled record by record in onRecordUpdate and flushed once offset reaches maxId.
     */
    private List<Message2> pendingMessages;      // 离线消息批量存储队列
    /**
     * Set by onCountChanged when local history already existed. It is consumed once, by the next
     * completed record batch that arrives while the chat screen is closed.
     */
    private boolean pendingMessageAlert;            // 是否需要更新未读消息提示
    private VersionManager versionManager;          // App自更新管理
    /**
     * Latest result from VersionManager. The upgrade dialog and the notification-permission
     * callback use it to find or download the package.
     */
    private VersionInfo newVersionInfo;
    /**
     * Cached text from loadHomeDescribe. While it is empty, the describe button fetches it before
     * showing anything.
     */
    private String describeText;
    /**
     * Replaced by each successful startScene and cleared by onSceneStarted when the matching
     * feedback arrives.
     */
    private Scene pendingScene;                     // 等待主机确认启动的场景
    private MessageDialog messageDialog;
    /**
     * Created in initPreferences because AndroidX requires registerForActivityResult to be called
     * before the activity is started, not later when the upgrade dialog is confirmed.
     */
    private ActivityResultLauncher<String> permissionLauncher;

    public MainActivity() {

    }

    /** 切换家庭后重置升级状态, 刷新界面并重新连接主机 */
    private BroadcastReceiver toggleHomeReceiver = new BroadcastReceiver() {

        // The static upgrade fields are cleared first, so onResume cannot reopen a host upgrade
        // dialog that belonged to the previous home. The sequence ends with initAfterLogin and
        // refreshHostState, which restart the version checks and the host connection from the
        // stored settings.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 重置更新标记、主机升级信息
            SmartHomeApplication.hasNewVersion = false;
            SmartHomeApplication.newVersionName = "";
            SmartHomeApplication.hostUpgradeType = 0;
            SmartHomeApplication.hostUpgradeInfo = null;
            // 隐藏新版本标记
            updateBadge.setVisibility(View.GONE);
            resetTabHighlights();
            refreshHomeTitle();
            refreshFragments();
            refreshFloorSelector();
            ((RoomFragment) pagerAdapter.getFragment(0)).refreshRooms();
            ((HomeFragment) pagerAdapter.getFragment(1)).refreshAll();
            ((SceneListFragment) pagerAdapter.getFragment(2)).onRoomsChanged();
            initAfterLogin();
            refreshHostState();
        }
    };
    /**
     * Any LOGIN_INVALID broadcast logs out at once, the same path ConfigCallback takes on error
     * code 2002.
     */
    private BroadcastReceiver loginInvalidReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logout();
        }
    };

    /**
     * 接收界面刷新广播, 按类型刷新对应UI
     */
    private BroadcastReceiver refreshUiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing type defaults to 0, which matches no case and is ignored. Type 5 reloads
            // the config with refreshAfter false, so floors and post-login steps are not rerun.
            int type = intent.getIntExtra("type", 0);
            switch (type) {
                case 1:
                    mainFragment.updateUserInfo();
                    ((HomeFragment) pagerAdapter.getFragment(1)).showGreeting();
                    break;
                case 2:
                    mainFragment.loadHeadImage();
                    break;
                case 7:
                    // Type 7 only changes the label and refreshes the lists; the stored "floor"
                    // preference is not touched here.
                    String floorName = intent.getStringExtra("floorName");
                    floorNameView.setText(floorName);
                    ((RoomFragment) pagerAdapter.getFragment(0)).refreshRooms();
                    ((SceneListFragment) pagerAdapter.getFragment(2)).onRoomsChanged();
                    break;
                case 4:
                    // A missing roomId defaults to 0 and is still passed on to both fragments.
                    int roomId = intent.getIntExtra("roomId", 0);
                    String roomName = intent.getStringExtra("roomName");
                    ((RoomFragment) pagerAdapter.getFragment(0)).updateRoomName(roomId, roomName);
                    ((SceneListFragment) pagerAdapter.getFragment(2)).onRoomRenamed(roomId, roomName);
                    break;
                case 5:
                    loadConfigData(false);
                    break;
                case 3:
                    refreshHomeTitle();
                    mainFragment.loadHomeName();
                    break;
            }
        }
    };

    /** 显示当前家庭名称, 使用测试服务器地址时以特殊颜色显示 */
    private void refreshHomeTitle() {
        // A missing homeName shows an empty title.
        homeNameView.setText(preferences.getString("homeName", ""));
        String httpAddress = preferences.getString("httpAddress", "");
        // Only an address starting with the prefix below gets the yellow colour. Any other
        // address, or an empty one, keeps the title white.
        if (!TextUtils.isEmpty(httpAddress) && httpAddress.startsWith("http://test")) {
            homeNameView.setTextColor(getResources().getColor(R.color.text_yellow));
        } else {
            homeNameView.setTextColor(0xFFFFFFFF);
        }
    }

    private void refreshFragments() {
        // Called from the home-switch receiver. Besides redrawing the user, home name, mode style
        // and indicators, it resets the menu badge count to 0.
        mainFragment.updateUserInfo();
        mainFragment.loadHomeName();
        mainFragment.applyModeStyle();
        mainFragment.updateIndicators();
        mainFragment.setBadgeCount(0);
    }

    /** 初始化侧边栏SlidingMenu: 宽度占屏幕3/4、附着Activity、添加MenuFragment */
    private void initSlidingMenu() {
        // Must run after updateBadge is looked up, because the end of this method may make the
        // badge visible.
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setTouchModeAbove(2);
        slidingMenu.setMode(0);   // 左侧菜单
        // Example: on a 1080-pixel-wide screen, 270 pixels of content stay visible while the menu
        // is open.
        slidingMenu.setBehindOffset(AppPreferences.getDisplayMetrics(this).widthPixels / 4); // 侧栏展开时内容区显示1/4
        slidingMenu.setFadeEnabled(false);       // 关闭渐变效果
        slidingMenu.setFadeDegree(0.4f);
        slidingMenu.attachToActivity(this, 0);
        slidingMenu.setMenu(R.layout.menu_content);         // 绑定菜单布局

        // mainFragment is assigned here and used by the receivers and listeners afterwards;
        // commit() only schedules the add.
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        this.mainFragment = new MenuFragment();
        fragmentTransaction.add(R.id.menu_content, mainFragment);
        fragmentTransaction.commit();

        ImageView menuButton = (ImageView) findViewById(R.id.view_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu.toggle();
            }
        });

        // Covers an update found before this activity was created, since the flag is static on the
        // application.
        if (SmartHomeApplication.hasNewVersion) {
            updateBadge.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 拉取配置数据(房间/设备/场景/用户), 携带本地各数据版本号
     */
    private void loadConfigData(boolean refreshAfter) {
        // Each version defaults to 0 when it was never stored. selectPermissionUser writes 0 to
        // the room, scene and device versions to force a full reload, while userVersion keeps its
        // stored value.
        int roomVer = preferences.getInt("roomVersion", 0);
        int deviceVer = preferences.getInt("deviceVersion", 0);
        int sceneVer = preferences.getInt("sceneVersion", 0);
        int userVer = preferences.getInt("userVersion", 0);
        // Request keys differ from preference keys: deviceVersion is sent as equipmentVer,
        // sceneVersion as scenceVer and userVersion as clientVer.
        Map<String, Object> params = new HashMap<>();
        params.put("roomVer", roomVer);
        params.put("equipmentVer", deviceVer);
        params.put("scenceVer", sceneVer);
        params.put("clientVer", userVer);
        params.put("changeHost", 0);
        params.put("token", preferences.getString("token", ""));
        // true comes from startup and from a user switch, and also rebuilds floors and reruns
        // initAfterLogin after the sync; the REFRESH_UI type 5 path passes false.
        HttpClient.post(this, "https://app.smarthome.example/Cloud/load/v4/configdata.aspx", params, new ConfigCallback(this, refreshAfter));
    }

    /**
     * 主机升级: 通过服务器开启主机驱动升级
     */
    private void upgradeHostDriver() {
        // The loading dialog is dismissed on both outcomes. On success the static upgrade fields
        // are cleared, so onResume stops reopening the upgrade dialog.
        LoadingDialog.show(this);
        Map<String, Object> params = new HashMap<>();
        params.put("token", preferences.getString("token", ""));
        params.put("homename", preferences.getString("homeName", ""));
        HttpClient.post(this, "https://app.smarthome.example/Cloud/host_driver_upgrade.aspx", params, new HttpCallback() {
            @Override
            public void onFailure(int errorCode, String msg) {
                LoadingDialog.dismiss();
                // A positive error code shows the server's message; zero or a negative code shows
                // a fixed toast instead.
                if (errorCode > 0) {
                    ToastUtil.showError(MainActivity.this, msg);
                } else {
                    ToastUtil.showError(MainActivity.this, "\u7f51\u7edc\u5f02\u5e38,\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                }
            }

            @Override
            public void onSuccess(JSONObject data) {
                LoadingDialog.dismiss();
                ToastUtil.showSuccess(MainActivity.this,
                        "\u5df2\u5f00\u542f\u4e3b\u673a\u5347\u7ea7,\u6240\u9700\u65f6\u95f4\u4f30\u8ba1\u4e24\u5206\u949f,\u5728\u6b64\u671f\u95f4app\u64cd\u4f5c\u6307\u4ee4\u5c06\u6709\u90e8\u5206\u5931\u6548,\u8bf7\u7a0d\u540e\u4f7f\u7528app");
                SmartHomeApplication.hostUpgradeType = 0;
                SmartHomeApplication.hostUpgradeInfo = null;
            }
        });
    }

    /** 主机升级: 将升级脚本地址发送给主机执行升级 */
    private void upgradeHostByScript(String scriptUrl) {
        try {
            // The script URL goes to DeviceCommandSender.sendPassword together with the stored
            // host MAC. A false return and an IOException or JSONException all show the same
            // failure toast. Only success clears the static upgrade fields.
            String hostMac = preferences.getString("hostMacAddress", "");
            if (!DeviceCommandSender.sendPassword(hostMac, scriptUrl)) {
                ToastUtil.showError(this, "\u64cd\u4f5c\u5931\u8d25,\u8fde\u63a5\u5df2\u65ad\u5f00");
            } else {
                ToastUtil.showSuccess(this,
                        "\u5df2\u5f00\u542f\u4e3b\u673a\u5347\u7ea7,\u6240\u9700\u65f6\u95f4\u4f30\u8ba1\u4e24\u5206\u949f,\u5728\u6b64\u671f\u95f4app\u64cd\u4f5c\u6307\u4ee4\u5c06\u6709\u90e8\u5206\u5931\u6548,\u8bf7\u7a0d\u540e\u4f7f\u7528app");
                SmartHomeApplication.hostUpgradeType = 0;
                SmartHomeApplication.hostUpgradeInfo = null;
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            ToastUtil.showError(this, "\u64cd\u4f5c\u5931\u8d25,\u8fde\u63a5\u5df2\u65ad\u5f00");
        }
    }

    // 启动主机搜索
    private void startHostSearch() {
        // The scanner's listener posts each found host to onHostFound on the UI thread, and
        // onDestroy stops the scanner.
        HostScanner scanner = HostScanner.getInstance(this);
        scanner.setListener(hostSearchListener);
        scanner.start();
    }

    // 获取消息提醒
    private void requestUnreadCount(int lastMessageId) {
        // Terminal id and host MAC default to 0 and an empty string when not stored; the caller's
        // value is sent as the third query argument.
        int terminalId = preferences.getInt("terminalId", 0);
        String hostMac = preferences.getString("hostMacAddress", "");
        MessageHelper.queryPopupMessages(terminalId, hostMac, lastMessageId);
    }

    // 同步消息记录
    private void requestMessageRange(int lastId, int latestId) {
        // onCountChanged chooses lastId and latestId so that the range spans at most 20 ids.
        int terminalId = preferences.getInt("terminalId", 0);
        String hostMac = preferences.getString("hostMacAddress", "");
        MessageHelper.queryHistoryMessages(terminalId, hostMac, lastId, latestId);
    }

    private void requestMessageSync() {
        // Called from onConnected each time the host connection comes up.
        int terminalId = preferences.getInt("terminalId", 0);
        String hostMac = preferences.getString("hostMacAddress", "");
        MessageHelper.queryMaxHistoryId(terminalId, hostMac);
    }

    private void resetTabHighlights() {
        // Shows the disconnected look: on disconnect, on any status other than 1, and after a home
        // switch.
        tabButtonFirst.setBackgroundResource(R.drawable.bg_menu_default);
        tabButtonSecond.setBackgroundResource(R.drawable.bg_menu_default);
        tabButtonThird.setBackgroundResource(R.drawable.bg_menu_default);
        hostStatusIcon.setImageResource(R.mipmap.icon_conn_fail);
    }

    private void highlightTab(int type) {
        // type comes from onConnected. refreshHostState passes 1 for the virtual host, so the
        // normal icon shows without any connection.
        if (type == 1) {
            hostStatusIcon.setImageResource(R.mipmap.icon_conn_normal);
        } else {
            hostStatusIcon.setImageResource(R.mipmap.icon_conn_warning);
        }
        tabButtonFirst.setBackgroundResource(R.drawable.bg_menu_check);
        tabButtonSecond.setBackgroundResource(R.drawable.bg_menu_check);
        tabButtonThird.setBackgroundResource(R.drawable.bg_menu_check);
    }

    private void showDescribeDialog() {
        // Shows whatever describeText holds; the callers load it first when it is empty.
        AlertDialog describeDialog = new AlertDialog(this);
        describeDialog.setTitle("\u865a\u62df\u4f53\u9a8c");
        describeDialog.setMessage(describeText);
        describeDialog.show();
    }

    /**
     * 显示楼层选择下拉框
     */
    private void showFloorPopup(View anchor, List<Floor> floors) {
        // The first call builds the popup at the anchor's width with its own adapter. A call while
        // the popup is showing just closes it, so the label acts as a toggle. Any other call gives
        // the adapter the new floor list before showing it again.
        if (floorPopup == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.floor_selector_popup, null);
            ListView lvFloor = (ListView) contentView.findViewById(R.id.lv_floor_list);
            lvFloor.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The chosen floor's id is stored under "floor", which refreshFloorSelector
                    // reads back; then the room and scene tabs are refreshed.
                    floorPopup.dismiss();
                    Floor floor = (Floor) floorAdapter.getItem(position);
                    floorNameView.setText(floor.getName());
                    preferences.edit().putInt("floor",floor.getFloorId()).commit();
                    ((RoomFragment) pagerAdapter.getFragment(0)).refreshRooms();
                    ((SceneListFragment) pagerAdapter.getFragment(2)).onRoomsChanged();
                }
            });
            floorAdapter = new NameAdapter(this, floors);
            lvFloor.setAdapter(floorAdapter);
            // Focusable, with a transparent background and outside touches enabled, so a tap
            // outside the popup closes it.
            floorPopup = new PopupWindow(contentView, anchor.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            floorPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            floorPopup.setOutsideTouchable(true);
        } else if (floorPopup.isShowing()) {
            floorPopup.dismiss();
            return;
        } else {
            floorAdapter.setItems(floors);
            floorAdapter.notifyDataSetChanged();
        }
        floorPopup.showAsDropDown(anchor);
    }

    /** 弹出主机升级对话框, type=3时为强制升级, 确定后按升级方式执行升级 */
    private void showHostUpgradeDialog(int type, final JSONObject response) {
        // response is the host version reply. Its upgradeCategory picks the path on confirm: 1
        // sends scriptUrl to the host, 2 asks the server, and any other value does nothing.
        final HostUpgradeDialog dialog = new HostUpgradeDialog(this);
        dialog.setMessage(response.optString("msg"));
        // Type 3 makes the dialog mandatory. Type 2 is the one onResume reopens each time the
        // activity returns.
        dialog.setMustUpdate(type == 3);
        dialog.setConfirmListener(new HostUpgradeDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                int upgradeCategory = response.optInt("upgradeCategory");
                if (upgradeCategory == 1) {
                    String scriptUrl = response.optString("scriptUrl");
                    upgradeHostByScript(scriptUrl);
                } else if (upgradeCategory == 2) {
                    upgradeHostDriver();
                }
            }
        });
        dialog.show();
    }

    /** 显示消息弹窗, 复用实例, 取消或点击操作时清空待显示消息 */
    private void showMessageDialog() {
        // The dialog is built once with dialogMessages and then reused. Later calls only reshow it
        // when it is hidden. refresh runs on every call, so newly added messages appear.
        if (messageDialog == null) {
            messageDialog = new MessageDialog(this, dialogMessages);
            messageDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling, like the action button, empties the queue, so messages already
                    // seen are not shown again.
                    dialogMessages.clear();
                }
            });

            messageDialog.setActionListener(new MessageDialog.ActionListener() {
                @Override
                public void onAction() {
                    dialogMessages.clear();
                    ((HomeFragment) pagerAdapter.getFragment(1)).openHomeChat();
                }
            });
            messageDialog.show();
        } else if (!messageDialog.isShowing()) {
            messageDialog.show();
        }
        messageDialog.refresh();
    }

    /** 显示App新版本升级对话框, 点击更新: 安装包已下载到本地则直接安装, 否则开始下载 */
    private void showAppUpgradeDialog() {
        UpgradeDialog.ConfirmListener listener = new UpgradeDialog.ConfirmListener() {
            @Override
            public void onConfirm(UpgradeDialog dialog) {
                // A package that was already downloaded is installed straight away instead of
                // being downloaded again.
                File apkFile = FileUtils.getApkFile(MainActivity.this, newVersionInfo);
                if (apkFile.exists()) {
                    AppPreferences.installApk(MainActivity.this, apkFile, 1);
                }else{
                    // On API 33 and up the download waits for the POST_NOTIFICATIONS result. The
                    // launcher callback in initPreferences starts the download only if permission
                    // was granted.
                    if (Build.VERSION.SDK_INT >= 33) {
                        // 申请通知权限, 授权后开始下载
                        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                    } else {
                        versionManager.downloadApk(newVersionInfo, apkFile);
                    }
                }
            }
        };
        Dialog dialog = new UpgradeDialog(this, newVersionInfo, listener);
        // Cancelling the app upgrade still moves on to the host version check, the same step
        // checkAppVersion takes when there is no app update.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                checkHostVersion();
            }
        });
        dialog.show();
    }

    /** 配置主机与服务器地址及终端信息, 设置各监听并连接 */
    private void connectHost() {
        // Reads the LAN address, remote server address, identities and device id, and gives them
        // all to the ConnectionManager singleton. It then attaches this activity's listeners, and
        // only then calls reconnect, so the new connection starts with the current addresses and
        // callbacks.
        int homeId = preferences.getInt("hostId", 0);
        String hostIp = preferences.getString("hostIp", "");
        int hostPort = preferences.getInt("hostPort", 0);
        String hostMac = preferences.getString("hostMacAddress", "");
        String ecloudAddress = preferences.getString("ecloudAddress", "");
        int ecloudPort = preferences.getInt("ecouldPort", 0);
        int userId = preferences.getInt("userId", 0);
        int terminalId = preferences.getInt("terminalId", 0);
        String deviceCode = AppPreferences.getDeviceId(this);
        //统一管理
        ConnectionManager mgr = ConnectionManager.getInstance();
        // 局域网主机地址
        mgr.sendToHost(hostIp, hostPort);
        // 远程服务
        mgr.sendToTerminal(ecloudAddress, ecloudPort);
        // 主机与终端身份信息
        mgr.sendToAll(homeId, terminalId, hostMac, userId, deviceCode);
        // 全局监听
        mgr.setStateListener(hostStatusListener);
        // What each listener handles here: connectionListener takes alerts and upgrade acks,
        // messageListener runs the chat sync, hostOperationListener forwards command results to
        // handleHostResponse, and sceneStartListener and scheduleListener decode host packets.
        mgr.setDeviceListener(connectionListener);
        mgr.setCommandListener(messageListener);
        mgr.setMessageListener(hostOperationListener);
        mgr.addSceneListener(sceneStartListener);
        mgr.addTimedListener(scheduleListener);
        // 重新连接
        mgr.reconnect();
    }

    /**
     * 保存最后一条消息
     *
     * @param count 消息数量
     */
    private void saveLastMessage(int count, Message2 msg) {
        // Stores the count, the id and sender of the newest message, and a content preview;
        // callers then call updateImBadge.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("imMessageCount", count);
        editor.putInt("imMessageId", msg.getMessageId());
        editor.putInt("imUserId", msg.getSendUserId());

        String content;
        // Types 1 and 2 store fixed placeholder strings. Types 3 and 0 store their own text
        // through the ContentMessage and TextMessage casts. Any other type stores null.
        switch (msg.getType()) {
            case 1:
                content = "[\u8bed\u97f3]";
                break;
            case 2:
                content = "[\u56fe\u7247]";
                break;
            case 3:
                content = ((ContentMessage) msg).getContent();
                break;
            case 0:
                content = ((TextMessage) msg).getContent();
                break;
            default:
                content = null;
                break;
        }
        editor.putString("imContent", content);
        editor.commit();
    }

    /** App自身版本更新检测 */
    private void checkAppVersion(){
        // A new VersionManager is created for each check and kept in versionManager for the later
        // download.
        versionManager = new VersionManager(this);
        versionManager.setListener(new VersionManager.UpdateListener() {
            @Override
            public void onUpdateAvailable(VersionInfo versionInfo) {
                newVersionInfo = versionInfo;
                // When an update exists, the badge, menu indicators and upgrade dialog come up,
                // and the host check waits until that dialog is cancelled. With no update, the
                // host check runs at once.
                if (versionInfo.hasNewVersion()) {
                    SmartHomeApplication.hasNewVersion = true;
                    SmartHomeApplication.newVersionName = versionInfo.getVersionName();
                    updateBadge.setVisibility(View.VISIBLE);
                    mainFragment.updateIndicators();
                    showAppUpgradeDialog();
                } else {
                    checkHostVersion();
                }
            }

            @Override
            public void onDownloaded(File apkFile) {
                // The path is saved so onActivityResult can retry the install when it returns with
                // request code 1.
                preferences.edit().putString("apkPath", apkFile.getAbsolutePath()).apply();
                AppPreferences.installApk(MainActivity.this, apkFile, 1);
            }

            // An error ends the chain here: no host version check follows.
            @Override
            public void onError(int code, String msg) {

            }
        });
        versionManager.checkUpdate();
    }

    /**
     * 检查主机版本，升级类型大于0代表有升级
     */
    private void checkHostVersion(){
        Map<String, Object> params = new HashMap<>();
        params.put("token", preferences.getString("token", ""));
        HttpClient.post(this, "https://app.smarthome.example/Cloud/version/app/v1/check_host_version.aspx", params, new HttpCallback() {
            @Override
            public void onFailure(int errorCode, String msg) {
            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    // Only an upgradetype above 0 changes anything. The whole reply is kept in
                    // hostUpgradeInfo so onResume can reopen the type 2 dialog. A missing
                    // upgradetype or a failed request leaves the state as it was.
                    int upgradeType = response.getInt("upgradetype");
                    if (upgradeType > 0) {
                        SmartHomeApplication.hostUpgradeType = upgradeType;
                        SmartHomeApplication.hostUpgradeInfo = response;
                        updateBadge.setVisibility(View.VISIBLE);
                        mainFragment.updateIndicators();
                        showHostUpgradeDialog(upgradeType, response);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 是否为退出登录导致的界面销毁
     */
    private boolean exitingToLogin = false;
    /** 退出登录并打开登录界面 */
    final void logout() {
        // The flag is set before anything else, so onDestroy skips killing the process. This
        // activity is not finished here.
        exitingToLogin = true;
        sendBroadcast(new Intent("com.syvitor.smarthome.EXIT_LOGIN"));
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("isExit", true);
        startActivity(intent);
    }

    /** 加载家庭简介 */
    private void loadHomeDescribe(boolean showDialog){
        // A failure toast appears only while a loading dialog is showing, which is the case for
        // the button-triggered fetch. The silent prefetch from refreshFloorSelector fails quietly.
        Map<String, Object> params = new HashMap<>();
        params.put("token", preferences.getString("token", ""));
        HttpClient.post(this, "https://app.smarthome.example/Cloud/load/v1/home_describe.aspx", params, new HttpCallback() {
            @Override
            public void onFailure(int errorCode, String msg) {
                if (LoadingDialog.isShowing()) {
                    LoadingDialog.dismiss();
                    ToastUtil.show(MainActivity.this, "\u83b7\u53d6\u8bf4\u660e\u5931\u8d25");
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                LoadingDialog.dismiss();
                try {
                    JSONObject data = response.getJSONObject("data");
                    // Cached so later taps on the describe button show the text without another
                    // request.
                    describeText = data.getString("describe");
                    if (showDialog) {
                        showDescribeDialog();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /** 注册终端, 成功后保存终端Id并发起主机连接 */
    private void registerTerminal() {
        // Each attempt sends a fresh random UUID with its dashes removed (32 hex characters).
        // Request failures are silent, so the terminal stays unregistered until refreshHostState
        // or onHostFound calls this again.
        Map<String, Object> params = new HashMap<>();
        params.put("token", preferences.getString("token", ""));
        params.put("UUID", UUID.randomUUID().toString().replace("-", ""));
        HttpClient.post(this, "https://app.smarthome.example/Cloud/terminal_register.aspx", params, new HttpCallback() {
            @Override
            public void onFailure(int errorCode, String msg) {

            }

            @Override
            public void onSuccess(JSONObject response) {
                try {
                    int tid = response.getInt("tid");
                    // The id is stored before connectHost because connectHost reads terminalId
                    // back from preferences.
                    preferences.edit().putInt("terminalId", tid).commit();
                    connectHost();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.show(MainActivity.this, "\u670d\u52a1\u5668\u6570\u636e\u9519\u8bef");
                }
            }
        });
    }

    /** 体验账号选择要使用的用户, 成功后保存新token并重新加载配置数据 */
    private void selectPermissionUser(final User user) {
        // Called from the user-picker dialog. On failure the dialog stays open, so another user
        // can be chosen.
        LoadingDialog.show(this);
        Map<String, Object> params = new HashMap<>();
        params.put("token", preferences.getString("token", ""));
        params.put("permissionUserId", user.getUserId());
        HttpClient.post(this, "https://app.smarthome.example/Cloud/login/v1/select_permission.aspx", params, new HttpCallback() {
            @Override
            public void onFailure(int errorCode, String msg) {
                LoadingDialog.dismiss();
                ToastUtil.show(MainActivity.this, "\u8d26\u53f7\u9009\u62e9\u5931\u8d25");
            }

            @Override
            public void onSuccess(JSONObject response) {
                LoadingDialog.dismiss();
                userSelectDialog.dismiss();
                userSelectDialog = null;
                try {
                    JSONObject data = response.getJSONObject("data");
                    String token = data.getString("token");
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("token", token);
                    editor.putInt("userType", user.getType());
                    editor.putBoolean("userScenePermission", user.hasScenePermission());
                    //强制重新加载配置数据
                    editor.putInt("roomVersion", 0);
                    editor.putInt("sceneVersion", 0);
                    editor.putInt("deviceVersion", 0);
                    editor.commit();
                    // loadConfigData(true) runs initAfterLogin again after the sync. With userType
                    // now set to the chosen user's type, the picker only comes back if that type
                    // is 4 again.
                    mainFragment.updateUserInfo();
                    mainFragment.applyModeStyle();
                    loadConfigData(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtil.show(MainActivity.this, "\u670d\u52a1\u5668\u6570\u636e\u9519\u8bef");
                }
            }
        });
    }

    /**
     * 处理主机操作命令的返回结果
     * 根据不同命令类型分发给对应的 Fragment 或广播通知
     *
     * @param cmdId 主机端返回的命令类型
     * @param data  JSON格式的返回数据
     */
    private void handleHostResponse(final int cmdId, String data) {
        // Runs on the thread that delivers host messages: database writes happen inline, and only
        // fragment calls go through runOnUiThread. The HOST_OPERATION broadcast carries cmdId,
        // result and errorMessage. For commands 1, 2, 4, 5, 6 and 7 it goes out only when the
        // reply's terminalId is this terminal's; 19 and 21 always send it, and 3 and 22 never do.
        // A JSONException, such as from a missing sceneId, ends handling of that message.
        try {
            final JSONObject response = new JSONObject(data);
            final int terminalId = response.optInt("terminalId");
            final int result = response.optInt("result");
            final JSONObject obj = response.optJSONObject("data");
            final String errorMsg = response.optString("errorMessage");
            //操作结果广播
            Intent sendIntent = new Intent("com.syvitor.smarthome.HOST_OPERATION");
            sendIntent.putExtra("cmdId", cmdId);
            sendIntent.putExtra("result", result);
            sendIntent.putExtra("errorMessage", errorMsg);

            switch (cmdId) {
                case 1: // 创建场景
                    // Stored data changes only for result 0; for any other result only the
                    // originating terminal gets the broadcast.
                    if (result == 0) {
                        // The scene, and its schedule when present, are saved before the scene
                        // list is told to add it.
                        final Scene scene = ProtocolHelper.parseScene(obj);
                        // 本终端创建的场景做创建标记
                        if (terminalId == preferences.getInt("terminalId", 0)) {
                            scene.setCreated(true);
                        }
                        // 保存到场景列表
                        new SceneImpl(this).insert(scene);
                        if (scene.getSchedule() != null) {
                            new ScheduleImpl(this).insert(scene.getSchedule());
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((SceneListFragment) pagerAdapter.getFragment(2)).addSceneToRoom(scene);
                            }
                        });
                    }
                    if (terminalId == preferences.getInt("terminalId", 0)) {
                        sendBroadcast(sendIntent);
                    }
                    break;
                case 3: // 删除场景
                    // On success every terminal deletes the scene locally. The originating
                    // terminal gets onDeleteResult, and the others just remove it from the list.
                    // On failure only the originating terminal is told.
                    if (result == 0) {
                        final int sceneId = obj.getInt("sceneId");
                        // 从数据库中删除
                        new SceneImpl(this).deleteById(sceneId);
                        // 从界面中删除
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (terminalId == preferences.getInt("terminalId", 0)) {
                                    ((SceneListFragment) pagerAdapter.getFragment(2)).onDeleteResult(result, errorMsg, sceneId);
                                } else {
                                    ((SceneListFragment) pagerAdapter.getFragment(2)).removeSceneById(sceneId);
                                }
                            }
                        });
                    } else {
                        if (terminalId == preferences.getInt("terminalId", 0)) {
                            final int sceneId = obj.getInt("sceneId");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((SceneListFragment) pagerAdapter.getFragment(2)).onDeleteResult(result, errorMsg, sceneId);
                                }
                            });
                        }
                    }
                    break;
                case 2:
                    // Tells the scene list that sceneId changed. If data lacks sceneId, the
                    // JSONException path also skips the broadcast.
                    if (result == 0) {
                        final int sceneId = obj.getInt("sceneId");
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((SceneListFragment) pagerAdapter.getFragment(2)).onSceneStateChanged(sceneId);
                            }
                        });
                    }
                    if (terminalId == preferences.getInt("terminalId", 0)) {
                        sendBroadcast(sendIntent);
                    }
                    break;
                case 4: //创建定时任务
                    if (result == 0) {
                        sendIntent.putExtra("scheduleId", obj.getInt("scheduleId"));
                        Schedule schedule = ProtocolHelper.parseSchedule(obj);
                        new ScheduleImpl(this).insert(schedule);
                        // Schedule type 0 belongs to a device keyed by host object id; other types
                        // belong to scenes. When objectId is 0, the scene is looked up by host id,
                        // with scene type 0 for schedule type 2 and 1 otherwise. For example, type
                        // 2 with hostObjectId 15 searches (15, 0). If no scene is found,
                        // updateScheduleId receives objectId 0.
                        if (schedule.getType() == 0) {
                            new DeviceImpl(this).updateSchedule(schedule.getHostObjectId(), schedule.getScheduleId());
                        } else {
                            if (schedule.getObjectId() == 0) {
                                Scene scene = new SceneImpl(this).findByHostSceneIdAndType(schedule.getHostObjectId(), schedule.getType() == 2 ? 0 : 1);
                                if (scene != null) {
                                    schedule.setObjectId(scene.getSceneId());
                                }
                            }
                            new SceneImpl(this).updateScheduleId(schedule.getObjectId(), schedule.getScheduleId());
                        }
                    }
                    if (terminalId == preferences.getInt("terminalId", 0)) {
                        sendBroadcast(sendIntent);
                    }
                    break;
                case 5: // 更新定时任务
                    if (result == 0) {
                        sendIntent.putExtra("scheduleId", obj.getInt("scheduleId"));
                        // Updates go through parseScheduleSummary rather than the full
                        // parseSchedule used on creation.
                        Schedule schedule = ProtocolHelper.parseScheduleSummary(obj);
                        new ScheduleImpl(this).updateSchedule(schedule);
                    }
                    if (terminalId == preferences.getInt("terminalId", 0)) {
                        sendBroadcast(sendIntent);
                    }
                    break;
                case 6: //删除定时任务
                    if (result == 0) {
                        int scheduleId = obj.getInt("scheduleId");
                        sendIntent.putExtra("scheduleId", scheduleId);
                        new ScheduleImpl(this).deleteSchedule(scheduleId);
                        // Deletion repeats the creation lookup. objectId is optional and, when it
                        // is 0, is resolved through the host id and type before the scene's
                        // schedule is cleared.
                        int objectId = obj.optInt("objectId");
                        int hostObjectId = obj.getInt("hostObjectId");
                        int type = obj.getInt("type");
                        if (type == 0) {
                            new DeviceImpl(this).clearSchedule(hostObjectId);
                        } else {
                            if (objectId == 0) {
                                Scene scene = new SceneImpl(this).findByHostSceneIdAndType(hostObjectId, type == 2 ? 0 : 1);
                                if (scene != null) {
                                    objectId = scene.getSceneId();
                                }
                            }
                            new SceneImpl(this).clearSchedule(objectId);
                        }
                    }
                    if (terminalId == preferences.getInt("terminalId", 0)) {
                        sendBroadcast(sendIntent);
                    }
                    break;
                case 22:
                    // The full reply, not just its data, goes to the side menu's upgrade handler
                    // on the UI thread; no broadcast is sent.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainFragment.handleUpgradeResponse(response);
                        }
                    });
                    break;
                case 19:
                case 21: // 设备状态反馈
                    // Only "device" entries update stored properties and add data to the
                    // broadcast. For commands 19 and 21 every terminal receives the broadcast,
                    // whatever the result.
                    if (result == 0) {
                        String type = obj.optString("type");
                        if ("device".equals(type)) {
                            int hostId = obj.optInt("id");
                            String properties = obj.optString("properties");
                            new DeviceImpl(this).updatePropertiesByDeviceId(hostId, properties);
                            sendIntent.putExtra("data", obj.toString());
                        }
                    }
                    sendBroadcast(sendIntent);
                    break;
                case 7:
                    // 房间数据, 仅通知本终端
                    if (terminalId == preferences.getInt("terminalId", 0)) {
                        // The rooms array is passed on as a JSON string; a missing rooms key
                        // throws and drops the broadcast.
                        sendIntent.putExtra("rooms", obj.getJSONArray("rooms").toString());
                        sendBroadcast(sendIntent);
                    }
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // 主机某个场景执行时
    private void onSceneStarted(byte[] frame) {
        // The value read from the frame is compared with the pending scene's host scene id.
        // Feedback for any other scene, or with no scene pending, is ignored.
        int sceneId = ProtocolHelper.readPayloadLength(frame);
        if (pendingScene != null && sceneId == pendingScene.getHostSceneId()) {
            ToastUtil.show(this, "\u573a\u666f\u5df2\u542f\u52a8");
            ((SceneListFragment) pagerAdapter.getFragment(2)).openSceneWithDevices(pendingScene);
            // Only the 8 s timeouts go; the back-press reset and the delayed reconnect check stay.
            uiHandler.removeCallbacksAndMessages(SCENE_TIMEOUT);
            pendingScene = null;
        }
    }

    /*
     * 局域网中找到主机, 与本地保存的主机匹配时保存地址并进行连接
     * @param hostId  主机标识
     * @param hostMac 主机MAC地址
     * @param hostIp  主机局域网IP
     * @param hostPort 主机局域网端口
     * */
    private void onHostFound(int hostId, String hostMac, String hostIp, int hostPort) {
        // 已连接或正在连接时无需处理
        if (HostConnection.getInstance().isConnected() || HostConnection.getInstance().isConnecting()) {
            return;
        }
        // hostId defaults to -1 when unset. A stored MAC of all zeros switches the match to host
        // id; otherwise the MAC must match exactly, so other hosts on the LAN are skipped.
        int localHostId = preferences.getInt("hostId", -1);
        String localHostMac = preferences.getString("hostMacAddress", "");
        if ("000000000000".equals(localHostMac)) {
            if (localHostId != hostId) {
                return;
            }
        } else {
            //对比MacAddress
            if (!hostMac.equals(localHostMac)) {
                return;
            }
        }
        // Unlike connectHost, this path sets only the LAN address and identity. It does not resend
        // the remote server address or reattach listeners.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("hostMacAddress", hostMac);
        editor.putString("hostIp", hostIp);
        editor.putInt("hostPort", hostPort);
        editor.commit();
        int terminalId = preferences.getInt("terminalId", 0);
        String deviceCode = AppPreferences.getDeviceId(this);
        // Without a terminal id, registration runs instead, and its success calls connectHost with
        // the address just stored.
        if (terminalId != 0) {//已注册
            int userId = preferences.getInt("userId", 0);
            //统一管理连接
            ConnectionManager mgr = ConnectionManager.getInstance();
            // 局域网主机地址
            mgr.sendToHost(hostIp, hostPort);
            // 主机与终端身份信息
            mgr.sendToAll(hostId, terminalId, hostMac, userId, deviceCode);
            // 重新连接
            mgr.reconnect();
        } else {
            registerTerminal();
        }
    }

    /** 登录后初始化 */
    final void initAfterLogin() {
        // Runs after the initial config load, after a user switch and after a home switch.
        // userType 4 only opens the user picker; member and shortcut loading and the version
        // checks wait until a user is chosen and the config reloads.
        int userType = preferences.getInt("userType", 0);
        if (userType == 4) {
            // 体验账号需先选择要使用的用户
            List<User> users = new UserImpl(this).getAll();
            userSelectDialog = new UserTestDialog(this);
            userSelectDialog.setUsers(users);
            userSelectDialog.setUserSelectListener(new UserTestDialog.UserSelectListener() {
                @Override
                public void onUserSelected(User user) {
                    selectPermissionUser(user);
                }
            });
            userSelectDialog.show();
        } else {
            ((HomeFragment) pagerAdapter.getFragment(1)).loadMembers();
            ((HomeFragment) pagerAdapter.getFragment(1)).loadSceneShortcuts();
            // Arriving straight from login skips the app update check and goes directly to the
            // host check; otherwise the app check runs first and leads into the host check.
            boolean fromLogin = getIntent().getBooleanExtra("isLogin", false);
            if (!fromLogin) {
                checkAppVersion();
            } else {
                checkHostVersion();
            }
        }
    }

    private void initTabs() {
        RadioGroup groupTab = (RadioGroup) findViewById(R.id.group_tab);
        tabButtonFirst = (RadioButton) findViewById(R.id.tab_first);
        tabButtonSecond = (RadioButton) findViewById(R.id.tab_second);
        tabButtonThird = (RadioButton) findViewById(R.id.tab_third);
        // TabController is bound to the radio group and opens tab 1, the home fragment, first.
        // pagerAdapter has to exist before any receiver or listener casts its fragments.
        pagerAdapter = new TabController(getSupportFragmentManager(), groupTab);
        pagerAdapter.selectTab(initialState);
    }

    /** 刷新标题栏: 体验账号显示说明按钮, 否则显示楼层选择 */
    final void refreshFloorSelector() {
        // The host id decides the title bar: the virtual host gets the describe button and a
        // silent prefetch of its text, and any other host gets the floor label.
        int homeId = preferences.getInt("hostId", 0);
        if (homeId == HOST_ID_VIRTUAL) {
            describeButton.setVisibility(View.VISIBLE);
            floorNameView.setVisibility(View.GONE);
            describeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(describeText)) {
                        showDescribeDialog();
                    } else {
                        LoadingDialog.show(MainActivity.this);
                        loadHomeDescribe(true);
                    }
                }
            });
            if (TextUtils.isEmpty(describeText)) {
                loadHomeDescribe(false);
            }
        } else {
            describeButton.setVisibility(View.GONE);
            final List<Floor> floors = new FloorImpl(this).getFloors();
            if (floors.size() > 0) {
                //恢复上次选择楼层
                int lastFloorId = preferences.getInt("floor", 0);
                // Falls back to the first floor when no floor is saved or the saved id no longer
                // exists. For example, saved id 7 with floors 3 and 5 picks 3. The choice is
                // written back, so "floor" always names an existing floor.
                Floor lastFloor = floors.get(0);
                if (lastFloorId > 0) {
                    for (int i = 0; i < floors.size(); i++) {
                        if (lastFloorId == floors.get(i).getFloorId()) {
                            lastFloor = floors.get(i);
                            break;
                        }
                    }
                }
                preferences.edit().putInt("floor", lastFloor.getFloorId()).commit();
                // With a single floor the label stays hidden, since there is nothing to switch to.
                if (floors.size() > 1) {
                    floorNameView.setVisibility(View.VISIBLE);
                    floorNameView.setText(lastFloor.getName());
                    floorNameView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showFloorPopup(floorNameView, floors);
                        }
                    });
                } else {
                    floorNameView.setVisibility(View.GONE);
                }
            } else {
                floorNameView.setVisibility(View.GONE);
            }
        }
    }

    /** 发送场景执行命令, 8秒内未收到主机启动反馈则提示超时 */
    public void startScene(final Scene scene) {
        // A false return from controlScene shows the failure toast and leaves pendingScene as it
        // was.
        if (!DeviceRequestSender.controlScene(preferences.getInt("hostId", 0), preferences.getString("hostMacAddress", ""), 1, scene)) {
            ToastUtil.show(this, "\u64cd\u4f5c\u5931\u8d25,\u8fde\u63a5\u5df2\u65ad\u5f00");
        } else {
            pendingScene = scene;
            // The 8-second check is tagged with SCENE_TIMEOUT so onSceneStarted can cancel it on
            // its own. If another scene was started in the meantime, pendingScene holds that one,
            // and the older check stays silent when the host ids differ.
            HandlerCompat.postDelayed(uiHandler, new Runnable() {
                @Override
                public void run() {
                    if (scene.getHostSceneId() == pendingScene.getHostSceneId()) {
                        ToastUtil.show(MainActivity.this, "\u64cd\u4f5c\u8d85\u65f6,\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                    }
                }
            }, SCENE_TIMEOUT, 8000);
        }
    }

    /** 显示新版本标记并更新侧边栏提示数量 */
    public void showUpdateBadge(int count) {
        // A count of 0 leaves the badge as it is rather than hiding it; the menu count is always
        // updated.
        if (count > 0) {
            updateBadge.setVisibility(View.VISIBLE);
        }
        mainFragment.setBadgeCount(count);
    }

    /**
     * 主机连接状态监听
     */
    private ConnectionManager.StateListener hostStatusListener = new ConnectionManager.StateListener() {
        @Override
        public void onConnected(final int type) {
            // 连接成功: 更新连接状态图标并同步消息
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The icon reflects the connection type, and every new connection starts a
                    // message sync.
                    highlightTab(type);
                    requestMessageSync();
                    ((HomeFragment) pagerAdapter.getFragment(1)).updateAlertVisibility();
                }
            });
        }

        @Override
        public void onStatus(final int state, final int type) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // State 1 with type 1 starts a LAN search for the stored host. State 1 with
                    // any other type changes nothing. Any other state shows the disconnected look.
                    if (state == 1) {
                        if (type == 1) {
                            int homeId = preferences.getInt("hostId", 0);
                            String hostMac = preferences.getString("hostMacAddress", "");
                            // 开始局域网搜索
                            HostScanner.getInstance(MainActivity.this).sendSearch(homeId, hostMac);
                        }
                    } else {
                        resetTabHighlights();
                        ((HomeFragment) pagerAdapter.getFragment(1)).updateAlertVisibility();
                    }
                }
            });
        }

        @Override
        public void onDisconnected(final int type) {
            // 连接断开: 重置连接状态显示
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetTabHighlights();
                    ((HomeFragment) pagerAdapter.getFragment(1)).updateAlertVisibility();
                }
            });
        }
    };

    /** 主机升级提示与推送消息通知监听 */
    private ConnectionManager.DeviceListener connectionListener = new ConnectionManager.DeviceListener() {
        @Override
        public void onAlert() {
            // Host alerts make the home tab reload its push messages on the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((HomeFragment) pagerAdapter.getFragment(1)).loadPushMessages();
                }
            });
        }

        @Override
        public void onAck(final boolean start, final int deviceId) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // start and deviceId are passed unchanged to the side menu's upgrade prompt.
                    mainFragment.promptHostUpgrade(start, deviceId);
                }
            });
        }
    };

    /** 消息系统监听器(未读消息、用户在线列表、消息弹窗等) */
    private ConnectionManager.CommandListener messageListener = new ConnectionManager.CommandListener() {
        /** 收到主机最新消息Id, 查询消息提醒并拉取本地缺少的消息记录 */
        @Override
        public void onCountChanged(int maxId) {
            // All message callbacks lock on MainActivity.class, so they run one at a time even
            // when delivered on different threads. This keeps pendingMessages and
            // pendingMessageAlert consistent.
            synchronized (MainActivity.class) {
                int localMaxId = messageDb.getLatestMessageId();
                int hostId = preferences.getInt("hostId", 0);
                int userId = preferences.getInt("userId", 0);
                // The value sent is the latest local id minus the stored chat message count plus
                // one, floored at 0. For example, local id 50 with count 45 gives 6, and count 60
                // gives 0.
                int unreadCount = localMaxId - new HomeChatInfoImpl(MainActivity.this).getChatInfo(userId, hostId).getMessageCount() + 1;
                // 未读数量不小于0
                if (unreadCount < 0) {
                    unreadCount = 0;
                }
                requestUnreadCount(unreadCount);
                // When the host has nothing newer than local history, no records are fetched.
                if (maxId <= localMaxId) {
                    return;
                }
                // Example: local 100 and host 130 differ by 30, which is above 20, so ids 111 to
                // 130 are requested; host 105 gives 5, so ids 101 to 105. With no local history
                // (0) the difference is maxId itself and no unread alert is flagged; host 8 then
                // requests ids 1 to 8.
                int differential = maxId;
                if (localMaxId != 0) {
                    // 已有消息记录时只计算新增部分, 并提示未读
                    differential = maxId - localMaxId;
                    pendingMessageAlert = true;
                }
                // 保证每次最多更新20条消息记录
                if (differential > 20) {
                    requestMessageRange(maxId - 19, maxId);
                } else {
                    requestMessageRange(localMaxId + 1, maxId);
                }
            }
        }

        /** 通知实时在线用户更新 */
        @Override
        public void onUserList(int key, final List<TerminalUser> terminals) {
            // While the chat screen is open the update goes to it as a broadcast of type 4.
            // Otherwise it goes straight to the home fragment.
            if (SmartHomeApplication.isChatOpen) {
                // 通过广播分发
                Intent intent = new Intent("com.syvitor.smarthome.RECEIVE_MESSAGE");
                intent.putExtra("type", 4);
                intent.setPackage(getPackageName());
                // The list is cast to Serializable so it can travel as an intent extra.
                intent.putExtra("terminals", (Serializable) terminals);
                sendBroadcast(intent);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((HomeFragment) pagerAdapter.getFragment(1)).updateOnlineStatus(terminals);
                    }
                });
            }
        }

        /** 接收弹窗消息, 全部接收后显示 */
        @Override
        public void onRecord(int maxId, int offset, Message2 messageInfo) {
            synchronized (MainActivity.class) {
                try {
                    // A record that is not a ContentMessage fails the cast and is only logged.
                    // Each add and the final show are posted to the UI thread in order, so the
                    // dialog opens after the last record is added.
                    final ContentMessage record = (ContentMessage) messageInfo;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogMessages.add(record);
                        }
                    });
                    if (offset == maxId) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showMessageDialog();
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /** 有消息更新过来, 保存并更新未读消息提示, 同步UI */
        @Override
        public void onPayload(final Message2 message) {
            synchronized (MainActivity.class) {
                try {
                    // The message is tagged with the stored homeId and userId before it is saved.
                    // An own message from this terminal goes to updateMessageId with status 1
                    // instead of being inserted. An own message from another terminal is inserted
                    // as sent (userType 0, status 1). Anyone else's message is inserted with
                    // userType 1.
                    int homeId = preferences.getInt("homeId", 0);
                    int userId = preferences.getInt("userId", 0);
                    message.setHomeId(homeId);
                    message.setUserId(userId);
                    if (message.getSendUserId() == userId) {
                        int tid = preferences.getInt("terminalId", 0);
                        if (message.getTerminalId() == tid) {
                            message.setStatus(1);
                            messageDb.updateMessageId(message);
                        } else {
                            message.setUserType(0);
                            message.setStatus(1);
                            messageDb.insert(message);
                            if (SmartHomeApplication.isChatOpen) {
                                Intent intent = new Intent("com.syvitor.smarthome.RECEIVE_MESSAGE");
                                intent.putExtra("type", 1);
                                intent.setPackage(getPackageName());
                                intent.putExtra("message", message);
                                sendBroadcast(intent);
                            }
                        }
                    } else {
                        message.setUserType(1);
                        messageDb.insert(message);
                        if (SmartHomeApplication.isChatOpen) {
                            Intent intent = new Intent("com.syvitor.smarthome.RECEIVE_MESSAGE");
                            intent.putExtra("type", 2);
                            intent.setPackage(getPackageName());
                            intent.putExtra("message", message);
                            sendBroadcast(intent);
                        } else {
                            // 保存最后一条消息
                            final int count = preferences.getInt("imMessageCount", 0) + 1;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    saveLastMessage(count, message);
                                    ((HomeFragment) pagerAdapter.getFragment(1)).updateImBadge();
                                    if (message.getType() == 3) {
                                        try {
                                            // Data that is not valid JSON is only logged; the
                                            // message has already been counted for the badge.
                                            JSONObject contentJson = new JSONObject(message.getData());
                                            if ("DIALOG".equals(contentJson.optString("type"))) {
                                                dialogMessages.add(0, (ContentMessage) message);
                                                showMessageDialog();
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /** 接收消息记录, 全部接收后批量保存 */
        @Override
        public void onRecordUpdate(int maxId, int offset, Message2 messageInfo) {
            synchronized (MainActivity.class) {
                try {
                    // A null record still counts for the end-of-batch check, so a batch can finish
                    // without anything being added.
                    if (messageInfo != null) {
                        int homeId = preferences.getInt("homeId", 0);
                        int userId = preferences.getInt("userId", 0);
                        messageInfo.setHomeId(homeId);
                        messageInfo.setUserId(userId);
                        // Inserting at index 0 reverses arrival order, so the last element is the
                        // first record received; that is the one saved as the last message below.
                        pendingMessages.add(0, messageInfo);
                    }
                    // When offset reaches maxId the batch is complete. userType and status are set
                    // by sender and the whole batch is inserted at once. Then either the open chat
                    // screen gets it as one type 3 broadcast, or, when an alert was flagged, the
                    // count and preview are updated.
                    if (offset == maxId) {
                        if (pendingMessages.size() > 0) {
                            int userId = preferences.getInt("userId", 0);
                            for (Message2 message : pendingMessages) {
                                if (message.getSendUserId() == userId) {
                                    message.setStatus(1);
                                    message.setUserType(0);
                                } else {
                                    message.setUserType(1);
                                }
                            }
                            messageDb.insertAll(pendingMessages);
                        }
                        // While the chat screen is open the whole batch is sent to it once as a
                        // type 3 broadcast instead of per message.
                        if (SmartHomeApplication.isChatOpen) {
                            //合并发送消息记录
                            Intent intent = new Intent("com.syvitor.smarthome.RECEIVE_MESSAGE");
                            intent.putExtra("type", 3);
                            intent.setPackage(getPackageName());
                            // A copy goes into the intent because pendingMessages is cleared right
                            // after.
                            intent.putExtra("messages", new ArrayList<>(pendingMessages));
                            sendBroadcast(intent);
                        } else {
                            if (pendingMessageAlert) {
                                pendingMessageAlert = false;
                                final Message2 lastMessage = pendingMessages.get(pendingMessages.size() - 1);
                                // The count adds the whole batch size to the stored unread count;
                                // for example, 3 stored plus 5 records gives 8.
                                final int count = preferences.getInt("imMessageCount", 0) + pendingMessages.size();
                                pendingMessages.clear();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 保存最后一条消息
                                        saveLastMessage(count, lastMessage);
                                        ((HomeFragment) pagerAdapter.getFragment(1)).updateImBadge();
                                    }
                                });
                            }
                        }
                        // 本批已处理完, 下一批从空队列开始
                        pendingMessages.clear();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /** 主机操作结果监听 */
    private ConnectionManager.MessageListener hostOperationListener = new ConnectionManager.MessageListener() {
        @Override
        public void onMessage(final int cmdId, final String data) {
            // Runs on the delivering thread; handleHostResponse itself moves fragment work to the
            // UI thread.
            handleHostResponse(cmdId, data);
        }
    };

    /** 主机场景启动反馈监听 */
    private PacketDecoder sceneStartListener = new PacketDecoder() {
        @Override
        public void encode(byte[] data) {
        }

        @Override
        public void decode(final byte[] data) {
            // Decoding moves to the UI thread because onSceneStarted shows a toast and calls the
            // scene fragment.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onSceneStarted(data);
                }
            });
        }
    };

    private PacketParser scheduleListener = new PacketParser() {
        @Override
        public void encode(byte[] data) {
            // encode and decode do the same thing: the index and type read from the frame go to
            // ScheduleImpl.updateOpenByHostId on the delivering thread, without touching the UI.
            int scheduleId = ProtocolHelper.readFrameIndex(data);
            int objectId = ProtocolHelper.getFrameType(data);
            ScheduleImpl manager = new ScheduleImpl(MainActivity.this);
            manager.updateOpenByHostId(scheduleId, objectId);
        }

        @Override
        public void decode(byte[] data) {
            int scheduleId = ProtocolHelper.readFrameIndex(data);
            int objectId = ProtocolHelper.getFrameType(data);
            ScheduleImpl manager = new ScheduleImpl(MainActivity.this);
            manager.updateOpenByHostId(scheduleId, objectId);
        }
    };

    /** 主机搜索监听器, 发现局域网主机后尝试连接 */
    private HostScanner.HostFoundListener hostSearchListener = new HostScanner.HostFoundListener() {
        @Override
        public void onHostFound(final int homeId, final String hostMac, final String hostIp, final int hostPort) {
            // Each found host is handled on the UI thread, so several discoveries are processed
            // one after another.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.onHostFound(homeId, hostMac, hostIp, hostPort);
                }
            });
        }
    };

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void initData(Bundle arguments) {
        // 注册消息接收器
        registerReceiver(loginInvalidReceiver, new IntentFilter("com.syvitor.smarthome.LOGIN_INVALID"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(toggleHomeReceiver, new IntentFilter("com.syvitor.smarthome.TOGGLE_HOME"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(refreshUiReceiver, new IntentFilter("com.syvitor.smarthome.REFRESH_UI"), Context.RECEIVER_NOT_EXPORTED);
        registerReceiver(systemNotifyReceiver, new IntentFilter("com.syvitor.smarthome.SYSTEM_NOTIFY"), Context.RECEIVER_NOT_EXPORTED);
        // The connectivity action is a system broadcast, so on API 33 and up its receiver is
        // registered as exported; the app's own actions use RECEIVER_NOT_EXPORTED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        // Startup order: floors are drawn from stored data first, then the config reload runs,
        // which redraws floors and calls initAfterLogin when done, and the LAN search and host
        // connection start last.
        refreshFloorSelector();
        loadConfigData(true);
        startHostSearch();
        refreshHostState();
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        preferences = AppPreferences.getPreferences(this);
        // These lists are used by the message callbacks and by the message dialog.
        dialogMessages = new ArrayList<>();
        pendingMessages = new ArrayList<>();
        messageDb = new MessageImpl(this);
        MobclickAgent.onProfileSignIn(preferences.getString("account", ""));
        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean isGranted) {
                // If the notification permission is refused, nothing is downloaded until the user
                // confirms the upgrade dialog again.
                if (isGranted) {
                    versionManager.downloadApk(newVersionInfo, FileUtils.getApkFile(MainActivity.this, newVersionInfo));
                }
            }
        });
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // The views are looked up before initSlidingMenu, which may show updateBadge.
        updateBadge = (ImageView) findViewById(R.id.view_new);
        hostStatusIcon = (ImageView) findViewById(R.id.txt_notice);
        homeNameView = (TextView) findViewById(R.id.txt_title);
        floorNameView = (TextView) findViewById(R.id.txt_floor);
        describeButton = (ImageView) findViewById(R.id.txt_describe);
        initSlidingMenu();
        initTabs();
        refreshHomeTitle();
    }

    public void closeSlidingMenu() {
        // toggle flips the menu state, so this only closes the menu when it is open.
        slidingMenu.toggle();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 with RESULT_OK installs from the saved apkPath; nothing happens when no
        // path was saved. super runs in every case.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            String apkPath = preferences.getString("apkPath", null);
            if (apkPath != null) {
                File apkFile = new File(apkPath);
                AppPreferences.installApk(this, apkFile, 1);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // An open side menu is closed first. Otherwise the first press opens a 2-second window,
        // and a second press inside it falls through to the default back handling.
        if (slidingMenu.isMenuShowing()) {
            slidingMenu.toggle();
        } else {
            if (backPressCount == 1) {
                backPressCount++;
                ToastUtil.show(this, "\u518d\u6309\u4e00\u6b21\u9000\u51fa\u5e94\u7528");
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressCount = 1;
                    }
                }, 2000);
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the static upgrade fields and releases all five receivers, every pending handler
        // callback, the connection and the LAN scan.
        SmartHomeApplication.hostUpgradeType = 0;
        SmartHomeApplication.hostUpgradeInfo = null;
        unregisterReceiver(loginInvalidReceiver);
        unregisterReceiver(refreshUiReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(systemNotifyReceiver);
        unregisterReceiver(toggleHomeReceiver);
        uiHandler.removeCallbacksAndMessages(null);
        ConnectionManager.getInstance().release();
        HostScanner.getInstance(this).stop();
        MobclickAgent.onKillProcess(this);
        super.onDestroy();
        // Unless logout started this, the whole process is killed after super.onDestroy, so static
        // application state does not carry over.
        if (!exitingToLogin) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Type 2 reopens the optional dialog every time the activity returns, until an upgrade
        // starts or a home switch clears the fields.
        if (SmartHomeApplication.hostUpgradeType == 2) {
            showHostUpgradeDialog(2, SmartHomeApplication.hostUpgradeInfo);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 布局延伸到导航栏区域
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /** 根据当前账号状态连接主机或注册终端 */
    public void refreshHostState() {
        // Any other host connects when a terminal id is stored; otherwise it registers one, and
        // registration's success then connects.
        int hostId = preferences.getInt("hostId", 0);
        if (hostId == HOST_ID_VIRTUAL) {
            highlightTab(1);
            //体验账号不进行连接
            ConnectionManager.getInstance().release();
        } else {
            int uid = preferences.getInt("terminalId", 0);
            if (uid != 0) {
                connectHost();
            } else {
                registerTerminal();
            }
        }
    }

    // 监视网络变化, 忽略注册时的首次通知, 5秒后未在连接中则重新连接
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ignoreNextConnectivityChange) {
                ignoreNextConnectivityChange = false;
                return;
            }
            // reconnectPending merges bursts: all changes within the 5-second window lead to one
            // check. The flag is cleared when that check runs, so the next change can schedule
            // another.
            if (!reconnectPending) {
                reconnectPending = true;
                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // refreshHostState runs only when ConnectionManager is not busy, so an
                        // attempt already under way is not restarted.
                        if (!ConnectionManager.getInstance().isBusy()) {
                            refreshHostState();
                        }
                        reconnectPending = false;
                    }
                }, 5000);
            }
        }
    };
    /**
     * Declared after the receiver but only read inside onReceive, by which time all fields are
     * initialised.
     */
    private boolean ignoreNextConnectivityChange = true;
    private boolean reconnectPending = false;

    // 获取系统通知
    private BroadcastReceiver systemNotifyReceiver = new BroadcastReceiver() {
        // Each SYSTEM_NOTIFY broadcast reloads the home tab's push messages, the same reaction as
        // a host alert.
        @Override
        public void onReceive(Context context, Intent intent) {
            ((HomeFragment) pagerAdapter.getFragment(1)).loadPushMessages();
        }
    };
}
