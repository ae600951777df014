/*
 * Runs a home's chat screen: a scrolling message list, a strip of family members with an online
 * count, and a bar for sending text, voice and picked images. initPreferences builds the current
 * user from saved preferences and registers the permission launchers, initViews binds the views,
 * and initData registers the broadcast receiver and then loads members, which in turn asks the
 * host for online terminals and loads the first local history page. Replies from the host come
 * back as broadcasts that the receiver sorts by a type code of 1 to 4. Each outgoing message goes
 * through prepareMessage, which shows it and stores it, and then either straight to sendMessage
 * (text) or through uploadAndSend (image, voice), which uploads the file before sending. Message
 * status is 0 while pending, 1 once sent and -1 on failure, and a failed message can be retried
 * from the adapter.
 */
package com.syvitor.smarthome.home.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.android.component.views.HorizontalListView;
import com.bumptech.glide.Glide;
import com.android.component.views.pulltorefresh.PullToRefreshBase;
import com.android.component.views.pulltorefresh.PullToRefreshListView;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.SmartHomeApplication;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.db.impl.UserImpl;
import com.syvitor.smarthome.connect.db.impl.MessageImpl;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import app.model.User;
import app.adapter.ChatAdapter;
import app.adapter.UserListAdapter;
import audio.AudioRecorder;
import app.chat.model.AudioMessage;
import app.chat.model.ImageMessage;
import app.chat.model.Message2;
import app.chat.model.TerminalUser;
import app.connect.ConnectionManager;
import app.connect.MessageHelper;
import engine.PickerImageEngine;
import http.HttpCallback;
import http.HttpClient;
import app.util.AppPreferences;
import app.util.BitmapUtils;
import app.util.BitmapUtils.ImageFormat;
import app.util.FileUtils;
import app.util.PermissionUtils;
import app.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * initFamilyPanel wraps the members list in its adapter, so members must already exist from
 * initPreferences before initViews runs.
 */
public class HomeChatActivity extends BaseActivity {
    // ==================== 字段 ====================
    private SharedPreferences sp;

    /**
     * Pull-down on this wrapper loads older messages; pull-up is switched off in initMessageList.
     */
    private PullToRefreshListView plv;
    private ListView lv;
    /**
     * Kept oldest first: history pages are inserted at index 0 and new messages appended at the
     * end, and the same list instance backs the ChatAdapter.
     */
    private List<Message2> messages;
    private ChatAdapter adapter;
    /**
     * True while a local history page is read on the worker thread; a pull-down during that time
     * only ends the refresh gesture.
     */
    private boolean historyLoading;

    /**
     * Extra-functions panel opened by the add button; a tap on the list or the text box, or a mode
     * switch, hides it again.
     */
    private LinearLayout llSendPanel;
    private ImageView ivVoice;
    private ImageView ivKeyboard;
    private Button btRecord;
    private EditText etContent;
    private ImageView ivAdd;
    private TextView tvSend;

    /**
     * Shows the count as "Family(online/total)", written by refreshMemberList.
     */
    private TextView tvMember;
    /**
     * Toggled by taps on llFamily; ivEmoji swaps between chat2_emotion (shown) and
     * chat2_emotionclose (hidden) to match.
     */
    private LinearLayout llEmoji;
    private ImageView ivEmoji;
    private UserListAdapter memberAdapter;

    /**
     * Fires once, 60 seconds after a recording starts, to end and send it; nulled by
     * stopVoiceRecord so each recording gets a new one.
     */
    private Timer recordTimer;
    private TimerTask recordTimerTask;
    /**
     * The recording length in whole seconds is (endTime - startTime) / 1000, taken on finger-up.
     */
    private long startTime;
    private long endTime;
    /**
     * Non-null only between prepareRecorder and stopVoiceRecord.
     */
    private AudioRecorder recorder = null;
    /**
     * Set only after every start step succeeded; move and up events on the record button do
     * nothing while it is false.
     */
    private boolean recording = false;
    /**
     * Cleared the first time the finger slides above the button and set again when it comes back,
     * so the cancel look is applied once per slide; whether the clip is sent is decided by the
     * release position, not by this flag.
     */
    private boolean cancelFlag = true;
    /**
     * A new file per recording, named by the current time in milliseconds, in the voice directory.
     */
    private File recordFile;

    /**
     * Built lazily on the first recording and reused for later ones.
     */
    private PopupWindow recordPopupWindow;
    private ImageView ivVoiceRecord;
    private ImageView ivRecordChangeToCancel;
    private TextView tvVoiceRecordPrompt;

    /**
     * Filled from preferences; it is also the first entry put into members and the sender of every
     * message made here.
     */
    private User currentUser;
    /**
     * The current user plus stored users; searched by userId to attach a sender to incoming
     * messages, and resorted whenever the online count is refreshed.
     */
    private List<User> members;
    private MessageImpl messageDB;
    private LinearLayout llRecord;

    /**
     * Nine volume icons, indexes 0 to 8, chosen by volumeHandler.
     */
    private int[] recordImgs = new int[]{
            R.drawable.ic_volume_0,
            R.drawable.ic_volume_1,
            R.drawable.ic_volume_2,
            R.drawable.ic_volume_3,
            R.drawable.ic_volume_4,
            R.drawable.ic_volume_5,
            R.drawable.ic_volume_6,
            R.drawable.ic_volume_7,
            R.drawable.ic_volume_8
    };
    // 根据录音音量切换音量图标
    private Handler volumeHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 1)
            {
                // The level in arg1 is divided by 100, rounded and clamped to the icon range: 437
                // gives 4.37, rounded 4, so ic_volume_4; 950 gives 10, clamped to 8.
                int mv = message.arg1;
                mv = Math.round(mv / 100.0f);
                if (mv < 0) {
                    mv = 0;
                }
                if (mv > 8) {
                    mv = 8;
                }
                ivVoiceRecord.setImageResource(recordImgs[mv]);
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    });

    /**
     * Only a denial is acted on, by showing the settings dialog; after a grant the user presses
     * the record button again.
     */
    private ActivityResultLauncher<String> recordPermissionLauncher;
    private ActivityResultLauncher<String[]> cameraGalleryPermissionLauncher;


    /**
     * Listens for the chat action; the int extra "type" picks the branch, and any other value,
     * including the default 0, is ignored.
     */
    private BroadcastReceiver hostOperationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int type = intent.getIntExtra("type", 0);

            switch (type) {
                case 1: { //当前用户的消息
                    // Own message echoed by the host; it is stamped with currentUser instead of
                    // being searched in members.
                    Message2 msg = (Message2) intent.getSerializableExtra("message");

                    msg.setUser(currentUser);
                    addMessageToList(msg);
                    break;
                }
                case 2: { //接收到家庭成员发来的消息
                    Message2 msg = (Message2) intent.getSerializableExtra("message");
                    User user;
                    // Linear search by user id; if no member matches, the message keeps whatever
                    // user it already had.
                    for (int i = 0; i < members.size(); i++) {
                        user = members.get(i);
                        if (user.getUserId() == msg.getSendUserId()) {
                            msg.setUser(user);
                            break;
                        }
                    }
                    addMessageToList(msg);
                    break;
                }
                case 3: { //调用消息接口后，接收到返回的消息
                    List<Message2> historyMsgs;

                    // The refresh indicator is ended before the payload is checked, so an empty
                    // reply still stops the spinner.
                    plv.onPullDownRefreshComplete();
                    historyMsgs = (List<Message2>) intent.getSerializableExtra("messages");

                    if (historyMsgs != null && historyMsgs.size() > 0) {
                        User user;
                        for (Message2 msg : historyMsgs) {
                            for (int i = 0; i < members.size(); i++) {
                                user = members.get(i);
                                if (user.getUserId() == msg.getSendUserId()) {
                                    msg.setUser(user);
                                    break;
                                }
                            }
                        }

                        messages.addAll(0, historyMsgs);
                        adapter.notifyDataSetChanged();
                        // Selecting the last inserted row keeps the view at the seam between the
                        // new page and what was already shown: 15 older messages inserted puts row
                        // 14 in view.
                        lv.setSelection(historyMsgs.size() - 1);

                        // A host message id of 1 marks the very first message, so nothing older
                        // can be fetched and pull-down is turned off; an empty reply also turns it
                        // off.
                        if (messages.get(0).getMessageId() == 1) {
                            plv.setPullRefreshEnabled(false);
                        }
                    } else {
                        plv.setPullRefreshEnabled(false);
                    }
                    break;
                }
                case 4: { //调用终端在线状态后收到回复
                    User user;
                    List<TerminalUser> tus = (List<TerminalUser>) intent.getSerializableExtra("terminals");
                    TerminalUser tu;
                    // Every member is first marked offline and then online only if some terminal
                    // in the reply carries the same user id, so members absent from the reply end
                    // up offline.
                    for (int i = 0; i < members.size(); i++) {
                        user = members.get(i);
                        user.setOnLine(false);

                        for (int j = 0; j < tus.size(); j++) {
                            tu = tus.get(j);
                            if (user.getUserId() == tu.getUserId()) {
                                user.setOnLine(true);
                                break;
                            }
                        }
                    }

                    // Runs after the loop, which may have marked currentUser offline because it is
                    // in members, and keeps it online while the connection is up.
                    if (ConnectionManager.getInstance().isConnected()) {
                        currentUser.setOnLine(true);
                    }

                    refreshMemberList();
                    break;
                }
            }
        }
    };

    //=========================
    @Override
    protected String getTitleText() {
        // Falls back to the default home name when none is stored.
        return sp.getString("homeName", "我的家");
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.main_chat);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        // Used as the anchor view when the recording popup is shown.
        llRecord = (LinearLayout) findViewById(R.id.llRecord);
        initFamilyPanel();
        initMessageList();
        bindInputViews();
    }

    protected boolean shouldRestoreState() {
        return true;
    }

    //====================
    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        // Must be set before getTitleText, which reads the home name from it.
        sp = AppPreferences.getPreferences(this);

        // Set while the screen exists and cleared again in onDestroy.
        SmartHomeApplication.isChatOpen = true;
        members = new ArrayList<>();

        currentUser = new User();
        currentUser.setUserId(sp.getInt("userId", 0));
        currentUser.setName(sp.getString("userName", ""));
        currentUser.setHeadUrl(sp.getString("userHeadUrl", ""));

        messageDB = new MessageImpl(this);

        // AndroidX requires registerForActivityResult before the activity is started, which is why
        // both launchers are created here and not in click handlers.
        recordPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean isGranted) {
                        if (!isGranted) {
                            PermissionUtils.showPermissionSettingDialog(HomeChatActivity.this, "录音");
                        }
                    }
                }
        );

        cameraGalleryPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> permissions) {
                        // Any single denial blocks the picker; an empty result map leaves
                        // allGranted true and opens it.
                        boolean allGranted = true;
                        for (Boolean granted : permissions.values()) {
                            if (!granted) {
                                allGranted = false;
                                break;
                            }
                        }

                        if (allGranted) {
                            openImagePicker();
                        } else {
                            PermissionUtils.showPermissionSettingDialog(HomeChatActivity.this, "相机和访问图库");
                        }
                    }
                }
        );
    }

    @Override
    @SuppressLint("WrongConstant")
    protected void initData(Bundle savedInstanceState) {
        // On Android 13 and later the receiver is registered as not exported, so broadcasts from
        // other apps are not delivered to it; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

            registerReceiver(hostOperationReceiver,
                    new IntentFilter("com.syvitor.smarthome.RECEIVE_MESSAGE"),
                    RECEIVER_NOT_EXPORTED);
        } else {

            registerReceiver(hostOperationReceiver,
                    new IntentFilter("com.syvitor.smarthome.RECEIVE_MESSAGE"));
        }

        // The receiver is registered before these loads, so the host replies to the requests they
        // lead to are caught. The history follows the members, whose names it shows.
        loadMembers();
    }

    // ==================== UI 初始化 ====================
    private void initFamilyPanel() {
        LinearLayout llFamily = (LinearLayout) findViewById(R.id.llFamily);
        tvMember = (TextView) findViewById(R.id.tvMember);
        llEmoji = (LinearLayout) findViewById(R.id.llEmoji);
        HorizontalListView hlv = (HorizontalListView) findViewById(R.id.hlv);
        memberAdapter = new UserListAdapter(this, members);
        hlv.setAdapter(memberAdapter);

        ivEmoji = (ImageView) findViewById(R.id.ivEmotion);
        // Show/hide toggle of llEmoji; the list touch handler hides it the same way.
        llFamily.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (llEmoji.getVisibility() == View.VISIBLE) {
                    llEmoji.setVisibility(View.GONE);
                    ivEmoji.setImageResource(R.drawable.chat2_emotionclose);
                } else {
                    llEmoji.setVisibility(View.VISIBLE);
                    ivEmoji.setImageResource(R.drawable.chat2_emotion);
                }
            }
        });
    }

    private void initMessageList() {
        plv = (PullToRefreshListView) findViewById(R.id.plv);
        plv.setPullRefreshEnabled(true);
        plv.setPullLoadEnabled(false);

        plv.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Glide image loads are paused while the list moves and resumed once it is idle;
                // any exception from this is printed and ignored.
                try {
                    if (scrollState == SCROLL_STATE_IDLE) {
                        Glide.with(HomeChatActivity.this).resumeRequests();
                    } else {
                        Glide.with(HomeChatActivity.this).pauseRequests();
                    }
                } catch (Exception pauseExceptoin) {
                    pauseExceptoin.printStackTrace();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {

            }
        });

        plv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Finds the oldest host-numbered message shown: the first entry with a non-zero
                // messageId, scanning from the top.
                if (!historyLoading) {
                    int id = 0;
                    Message2 msg;
                    for (int i = 0; i < messages.size(); i++) {
                        msg = messages.get(i);
                        if (msg.getMessageId() != 0) {
                            id = msg.getMessageId();
                            break;
                        }
                    }

                    // 0 means no shown message has a host id, and 1 means the oldest one is
                    // already shown, so there is nothing to load.
                    if (id == 0 || id == 1) {
                        plv.onPullDownRefreshComplete();
                    } else {
                        // The store's answer decides where older messages come from: 0 asks the
                        // host for a full page, a value just below id means the local copy is
                        // unbroken and the next local page is read, and a larger gap asks the host
                        // for the missing ids.
                        int firstId = messageDB.getPreviousMessageId(id);
                        if (firstId == 0) {
                            // For id 50 this asks the host for ids 30 to 49.
                            requestMessageRange(id - pageSize, id - 1);
                        } else {
                            int page = id - firstId;
                            if (page == 1) {
                                historyPage++;
                                loadHistoryMessages();
                            } else if (page < pageSize) {
                                // For firstId 45 and id 50 only the gap 46 to 49 is requested.
                                requestMessageRange(firstId + 1, id - 1);
                            } else {
                                requestMessageRange(id - pageSize, id - 1);
                            }
                        }
                    }

                } else {
                    plv.onPullDownRefreshComplete();
                }
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {


            }
        });

        lv = plv.getRefreshableView();
        lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);//已在底部时，新消息到达后保持在最后一条位置
        lv.setDividerHeight(0);//分隔线
        lv.setCacheColorHint(0);

        lv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // On touch-down the keyboard and both panels close; returning false leaves
                // scrolling to the list.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    AppPreferences.hideKeyboard(HomeChatActivity.this);
                    if (llSendPanel.getVisibility() == View.VISIBLE) {
                        llSendPanel.setVisibility(View.GONE);
                    }

                    if (llEmoji.getVisibility() == View.VISIBLE) {
                        llEmoji.setVisibility(View.GONE);
                        ivEmoji.setImageResource(R.drawable.chat2_emotionclose);
                    }
                }
                return false;
            }
        });

        messages = new ArrayList<>();
        adapter = new ChatAdapter(this, messages);
        // Retry from a message row: status goes back to 0, then text is resent, and an image or
        // voice message with empty data is uploaded again while one with data is only resent;
        // other types only get the status reset.
        adapter.setActionListener(new ChatAdapter.MessageActionListener() {
            @Override
            public void onMessageAction(Message2 message) {
                message.setStatus(0);
                adapter.notifyDataSetChanged();
                int type = message.getType();
                switch (type) {
                    case 0: { // 文本
                        sendMessage(message);
                        break;
                    }
                    case 2: { // 图片
                        if (message.getData() == null || message.getData().length() == 0) {
                            uploadAndSend(message);
                        } else {
                            sendMessage(message);
                        }
                        break;
                    }
                    case 1: { // 语音
                        if (message.getData() == null || message.getData().length() == 0) {
                            uploadAndSend(message);
                        } else {
                            sendMessage(message);
                        }
                        break;
                    }
                }
            }
        });
        lv.setAdapter(adapter);
    }

    private void bindInputViews() {
        ivVoice = (ImageView) findViewById(R.id.bt_set_mode_voice);
        ivKeyboard = (ImageView) findViewById(R.id.bt_set_mode_keyboard);
        btRecord = (Button) findViewById(R.id.btn_press_to_speak);
        etContent = (EditText) findViewById(R.id.et_sendmessage);
        ivAdd = (ImageView) findViewById(R.id.iv_add);
        tvSend = (TextView) findViewById(R.id.btn_send);
        llSendPanel = (LinearLayout) findViewById(R.id.llSendMessage);
        LinearLayout llCamera = (LinearLayout) findViewById(R.id.llCamera);

        // One listener serves six views and is dispatched by view id.
        View.OnClickListener sendClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.bt_set_mode_voice: {//切换为语音模式，按住按钮录音发送
                        ivVoice.setVisibility(View.GONE);
                        ivKeyboard.setVisibility(View.VISIBLE);

                        etContent.setVisibility(View.GONE);
                        btRecord.setVisibility(View.VISIBLE);

                        ivAdd.setVisibility(View.VISIBLE);
                        tvSend.setVisibility(View.GONE);

                        llSendPanel.setVisibility(View.GONE);
                        AppPreferences.hideKeyboard(HomeChatActivity.this);
                        break;
                    }
                    case R.id.bt_set_mode_keyboard: {//切换为键盘模式，文本框发送消息
                        ivVoice.setVisibility(View.VISIBLE);
                        ivKeyboard.setVisibility(View.GONE);

                        etContent.setVisibility(View.VISIBLE);
                        btRecord.setVisibility(View.GONE);
                        // The send button shows only when the trimmed text is non-empty, otherwise
                        // the add button; the text watcher below keeps the same rule while typing.
                        if (etContent.getText().toString().trim().length() > 0) {
                            tvSend.setVisibility(View.VISIBLE);
                            ivAdd.setVisibility(View.INVISIBLE);
                        } else {
                            tvSend.setVisibility(View.INVISIBLE);
                            ivAdd.setVisibility(View.VISIBLE);
                        }
                        llSendPanel.setVisibility(View.GONE);
                        AppPreferences.showKeyboard(etContent);
                        break;
                    }
                    case R.id.et_sendmessage: {//点击文本框时收起功能面板
                        if (llSendPanel.getVisibility() == View.VISIBLE) {
                            llSendPanel.setVisibility(View.GONE);
                        }
                        break;
                    }
                    case R.id.iv_add://功能按钮
                    {
                        AppPreferences.hideKeyboard(HomeChatActivity.this);
                        if (llSendPanel.getVisibility() == View.VISIBLE) {
                            llSendPanel.setVisibility(View.GONE);
                        } else {
                            llSendPanel.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case R.id.llCamera://照相机+图库
                    {
                        llSendPanel.setVisibility(View.GONE);

                        // Index 1 is replaced by the media-images permission on Android 13 and
                        // later; with both granted the picker opens at once, otherwise the
                        // launcher asks and its callback opens it.
                        String[] permissions = new String[]{
                                Manifest.permission.CAMERA,
                                Manifest.permission.READ_EXTERNAL_STORAGE // Android 12 及以下权限
                        };

                        // 根据 SDK 版本选择正确的读取权限
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            permissions[1] = Manifest.permission.READ_MEDIA_IMAGES;
                        }

                        if (PermissionUtils.hasAllPermissions(HomeChatActivity.this, permissions)) {
                            openImagePicker();
                        } else {

                            cameraGalleryPermissionLauncher.launch(permissions);
                        }
                        break;
                    }
                    case R.id.btn_send: {//发送文本消息
                        // Whitespace-only input sends nothing and the text is sent trimmed.
                        String strContent = etContent.getText().toString().trim();

                        if (TextUtils.isEmpty(strContent)) {
                            return;
                        }
                        // prepareMessage shows and stores the message before the send, so a failed
                        // send still leaves it in the list with status -1.
                        Message2 textMessage = MessageHelper.createTextMessage(currentUser, strContent);
                        prepareMessage(textMessage);
                        sendMessage(textMessage);
                        // Clearing the box fires the text watcher, which swaps the send button
                        // back to the add button.
                        etContent.setText("");//清空文本框
                    }
                }
            }
        };

        ivVoice.setOnClickListener(sendClick);
        ivKeyboard.setOnClickListener(sendClick);
        ivAdd.setOnClickListener(sendClick);
        tvSend.setOnClickListener(sendClick);
        etContent.setOnClickListener(sendClick);
        llCamera.setOnClickListener(sendClick);

        //绑定文本改变事件
        etContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (etContent.getText().toString().trim().length() > 0) {
                    tvSend.setVisibility(View.VISIBLE);
                    ivAdd.setVisibility(View.INVISIBLE);
                } else {
                    tvSend.setVisibility(View.INVISIBLE);
                    ivAdd.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Down starts recording, move toggles the cancel look by finger height, up sends or drops
        // the clip, and cancel only stops.
        btRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Without the permission this press only asks for it, and recording starts on a
                    // later press once it is granted.
                    if (PermissionUtils.hasPermission(HomeChatActivity.this, Manifest.permission.RECORD_AUDIO)) {
                        startVoiceRecord(llRecord);
                    } else {
                        recordPermissionLauncher.launch(Manifest.permission.RECORD_AUDIO);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    if (recording) {
                        // Y is relative to the button, so a negative value means the finger is
                        // above its top edge; exactly 0 changes nothing.
                        float endY = event.getY();

                        if (endY < 0 && cancelFlag) {
                            cancelFlag = false;
                            btRecord.setText("按住 说话");
                            ivVoiceRecord.setVisibility(View.INVISIBLE);
                            ivRecordChangeToCancel.setVisibility(View.VISIBLE);
                            tvVoiceRecordPrompt.setText("松开手指,取消发送");
                        } else if (endY > 0) {
                            cancelFlag = true;
                            btRecord.setText("松开 发送");
                            ivVoiceRecord.setVisibility(View.VISIBLE);
                            ivRecordChangeToCancel.setVisibility(View.INVISIBLE);
                            tvVoiceRecordPrompt.setText("手指上滑,取消发送");
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (recording) {
                        stopVoiceRecord();

                        // A release above the button top stops the recording without creating a
                        // message.
                        if (event.getY() > 0) {
                            endTime = System.currentTimeMillis();
                            // The length is truncated to whole seconds: 1.9 s gives 1 and a
                            // too-short toast, 2.4 s gives 2 and is sent as a 2-second clip.
                            int time = (int) ((endTime - startTime) / 1000);

                            if (time >= 2) {
                                Message2 audioMessage = MessageHelper.createAudioMessage(currentUser, time, recordFile.getAbsolutePath());
                                prepareMessage(audioMessage);
                                uploadAndSend(audioMessage);
                            } else {
                                ToastUtil.show(getApplicationContext(), "录音时间太短");
                            }
                        }
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture stops the recording and sends nothing.
                    if (recording) {
                        stopVoiceRecord();
                    }
                }
                // Returning false lets the Button keep its normal press handling.
                return false;
            }
        });
    }

    /**
     * Stamps terminal, home and user ids from preferences, shows the message at the bottom, stores
     * it, and writes the new row id back so later status and content updates address that row.
     */
    private void prepareMessage(Message2 message) {
        int terminalId = sp.getInt("terminalId", 0);
        int homeId = sp.getInt("homeId", 0);
        int userId = sp.getInt("userId", 0);

        message.setTerminalId(terminalId);
        message.setHomeId(homeId);
        message.setUserId(userId);
        addMessageToList(message);
        int id = saveMessageToDb(message);

        message.setId(id);
    }

    private int saveMessageToDb(Message2 message) {
        // A copy is inserted, and the long row id from insert is narrowed to int.
        Message2 entity = message.copy();
        return (int) messageDB.insert(entity);
    }

    // ==================== 图片选择与处理 ====================

    private void openImagePicker() {
        // Opens the image picker for up to nine numbered images with in-picker camera capture
        // through the app's FileProvider authority; the chosen paths come back to onActivityResult
        // under REQUEST_CODE_CHOOSE.
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(true)
                .maxSelectable(9)
                .capture(true)
                .captureStrategy(new CaptureStrategy(true, "com.syvitor.smarthome.FileProvider"))
                .gridExpectedSize(getResources().getDimensionPixelSize(R.dimen.image_width))
                .restrictOrientation(-1).thumbnailScale(0.85f)
                .imageEngine(new PickerImageEngine())
                .forResult(REQUEST_CODE_CHOOSE);
    }

    /**
     * Every added message scrolls the list to the last row.
     */
    private void addMessageToList(Message2 message) {
        messages.add(message);
        adapter.notifyDataSetChanged();
        lv.setSelection(messages.size() - 1);
    }

    // ==================== 历史消息加载 ====================

    private int historyPage = 0;
    /**
     * Request code that onActivityResult matches to the picker's result.
     */
    private final int REQUEST_CODE_CHOOSE = 3;
    /**
     * Page size used both for local history pages and for the id ranges requested from the host.
     */
    private final int pageSize = 20;

    /**
     * Reads local page historyPage on a worker thread, attaches senders (userType 0 is the current
     * user, other messages are matched in members by sender id), then updates the list on the UI
     * thread.
     */
    private void loadHistoryMessages() {
        Thread thread = new Thread() {
            public void run() {
                historyLoading = true;
                final List<Message2> localMessages = messageDB.getMessages(historyPage, pageSize);

                Message2 msg;
                User user;
                for (int i = 0; i < localMessages.size(); i++) {
                    msg = localMessages.get(i);
                    // 设置发送者
                    if (msg.getUserType() == 0) { //来自自己
                        msg.setUser(currentUser);
                    }
                    //来自其他用户
                    else {
                        for (int j = 0; j < members.size(); j++) {
                            user = members.get(j);
                            if (user.getUserId() == msg.getSendUserId()) {
                                msg.setUser(user);
                                break;
                            }
                        }
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        historyLoading = false;
                        plv.onPullDownRefreshComplete();
                        //本地没有历史记录
                        if (localMessages.size() == 0) {
                            // An empty local page means there is no older local history, so
                            // pull-down is disabled.
                            plv.setPullRefreshEnabled(false);
                        } else {
                            messages.addAll(0, localMessages);
                            adapter.notifyDataSetChanged();
                            int total = messages.size();
                            // On the first page the list jumps to the bottom; later pages keep the
                            // seam in view: 20 messages then 20 more gives a total of 40 and
                            // selects row 19.
                            if (total <= pageSize) {
                                lv.setSelection(messages.size() - 1);
                            } else {
                                lv.setSelection(localMessages.size() - 1);
                            }
                        }
                    }
                });


            }
        };
        thread.start();
    }

    /**
     * Reads all stored users off the UI thread, then on the UI thread rebuilds members with
     * currentUser first, redraws the strip, asks the host for online terminals and loads history.
     */
    private void loadMembers() {

        new Thread() {
            @Override
            public void run() {
                final List<User> localMembers = new UserImpl(HomeChatActivity.this).getAll();

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        members.clear();

                        if (ConnectionManager.getInstance().isConnected()) {
                            currentUser.setOnLine(true);
                        }

                        members.add(currentUser);

                        if (localMembers != null && localMembers.size() > 0) {
                            members.addAll(localMembers);
                        }

                        refreshMemberList();
                        requestTerminalSync();
                        loadHistoryMessages();
                    }
                });
            }
        }.start();
    }

    /**
     * Counts members marked online, writes the count (two of three online gives "Family(2/3)"),
     * sorts, and redraws the strip.
     */
    private void refreshMemberList() {
        int onLineCount = 0;
        User user;
        for (int i = 0; i < members.size(); i++) {
            user = members.get(i);
            if (user.isOnLine()) {
                onLineCount++;
            }
        }
        tvMember.setText("Family(" + onLineCount + "/" + members.size() + ")");
        Collections.sort(members, new Comparator<User>() {
            @Override
            public int compare(User user, User t1) {
                // Puts t1 ahead whenever t1 is online and the first user ahead otherwise; it never
                // returns 0.
                return t1.isOnLine() ? 1 : -1;
            }
        });
        memberAdapter.notifyDataSetChanged();
    }


    /**
     * The popup is not focusable, has a transparent background and is centered on the window of
     * the given view; every show resets it to the lowest volume icon and the slide-up prompt.
     */
    private void showVoicePopup(View view) {
        if (recordPopupWindow == null) {
            View contentView = LayoutInflater.from(this).inflate(R.layout.talktalk_audio, null);
            ivVoiceRecord = (ImageView) contentView.findViewById(R.id.ivVoiceRecord);
            ivRecordChangeToCancel = (ImageView) contentView.findViewById(R.id.ivRecordChangeToCancel);
            tvVoiceRecordPrompt = (TextView) contentView.findViewById(R.id.tvVoiceRecordPrompt);
            recordPopupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
            recordPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
            recordPopupWindow.setOutsideTouchable(true);
        }

        ivVoiceRecord.setImageResource(recordImgs[0]);
        ivVoiceRecord.setVisibility(View.VISIBLE);
        ivRecordChangeToCancel.setVisibility(View.INVISIBLE);
        tvVoiceRecordPrompt.setText("手指上滑,取消发送");

        recordPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
    }

    /**
     * The recorder starts first, then the popup and the 60-second timer; recording and startTime
     * are set only after all of them succeed, so touch moves and releases are ignored after a
     * failed start.
     */
    private void startVoiceRecord(View view) {
        // 初始化录音器
        try {
            prepareRecorder();
            showVoicePopup(view);
            // 启动录音时长上限（60秒）定时任务
            startRecordTimer();

            recording = true;
            startTime = System.currentTimeMillis();
            btRecord.setText("松开 发送");
        } catch (UnsatisfiedLinkError linkError) {
            // Errors from loading the recorder's native code or classes are caught like exceptions
            // and reported as a toast.
            stopVoiceRecord();
            ToastUtil.show(this, "语音启动失败," + linkError.getMessage());
        } catch (NoClassDefFoundError classError) {
            stopVoiceRecord();
            ToastUtil.show(this, "语音启动失败," + classError.getMessage());
        } catch (ExceptionInInitializerError initError) {
            initError.printStackTrace();
            ToastUtil.show(this, "语音启动失败," + initError.getMessage());
        } catch (Exception e) {
            stopVoiceRecord();
            e.printStackTrace();
            ToastUtil.show(this, "语音启动失败," + e.getMessage());
        }
    }

    /**
     * Every step is null-checked, so this can run after a partial start or a second time; it also
     * resets the flag and the button label.
     */
    private void stopVoiceRecord() {

        if (recorder != null) {
            recorder.stop();
        }

        recorder = null;

        if (recordPopupWindow != null && recordPopupWindow.isShowing()) {
            recordPopupWindow.dismiss();
        }
        if (recordTimerTask != null) {
            recordTimerTask.cancel();
            recordTimerTask = null;
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }

        recording = false;
        btRecord.setText("按住 说话");
    }

    /**
     * Writes the status the caller already set to -1 into the stored row.
     */
    private void markMessageFailed(final Message2 msg) {
        messageDB.updateMessageStatus(msg);
    }

    /**
     * Used for new text, for retries, and after an upload has set a media message's remote uri;
     * the host send returns its result at once as a boolean.
     */
    private void sendMessage(final Message2 msg) {
        boolean sended = MessageHelper.sendImMessage(sp.getInt("terminalId", 0), sp.getString("hostMacAddress", ""), msg);

        // Status 1 means sent and -1 means failed, and the stored message is updated in both
        // cases.
        if (sended) {
            msg.setStatus(1);
        } else {
            msg.setStatus(-1);
        }
        adapter.notifyDataSetChanged();
        persistMessage(msg);
    }

    private void persistMessage(Message2 message) {
        messageDB.updateMessageContent(message);
    }

    /**
     * Picks the local file by type (2 image, 1 voice), uploads it with the login token, puts the
     * returned file_url on the message and then sends it.
     */
    private void uploadAndSend(final Message2 msg) {
        File file = null;
        int type = msg.getType();
        switch (type) {
            case 0:
                break;
            case 2: { // 图片
                file = new File(((ImageMessage) msg).getLocalUrl());
                break;
            }
            case 1: { // 语音
                file = new File(((AudioMessage) msg).getLocalUrl());
                break;
            }
        }

        // A missing local file fails the message only in memory and in the list, with a toast; the
        // stored row is not updated here.
        if (!file.exists()) {
            msg.setStatus(-1);
            adapter.notifyDataSetChanged();
            ToastUtil.show(this, "文件已被删除");
            return;
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("token", sp.getString("token", ""));
        params.put("file", file);
        // The upload callbacks set status -1 and store it on failure, or pass the message on to
        // sendMessage on success.
        HttpClient.upload(this, "https://app.smarthome.example/Upload/FileWebUrl.aspx", params, new HttpCallback() {
            @Override
            public void onFailure(int code, String error) {
                msg.setStatus(-1);
                adapter.notifyDataSetChanged();
                markMessageFailed(msg);
            }

            @Override
            public void onSuccess(JSONObject data) {
                try {
                    // A reply without file_url throws, is logged, and the message is marked
                    // failed instead of sent.
                    String url = data.getString("file_url");
                    // The type is read again to choose which remote uri setter receives the
                    // uploaded url.
                    int type = msg.getType();
                    switch (type) {
                        case 0:
                            break;
                        case 2: { // 图片
                            ((ImageMessage) msg).setImageUri(url);
                            break;
                        }
                        case 1: { // 语音
                            ((AudioMessage) msg).setAudioUri(url);
                            break;
                        }
                    }

                    sendMessage(msg);
                } catch ( JSONException e) {
                    e.printStackTrace();
                    msg.setStatus(-1);
                    adapter.notifyDataSetChanged();
                    markMessageFailed(msg);
                }
            }
        });
    }

    /**
     * Asks the host which terminals are online; the reply arrives through the receiver as type 4.
     */
    private void requestTerminalSync() {
        MessageHelper.queryOnlineUsers(sp.getInt("userId", 0), sp.getInt("terminalId", 0), sp.getString("hostMacAddress", ""));
    }

    /**
     * Asks the host for messages with ids startId to endId; the reply arrives through the receiver
     * as type 3.
     */
    private void requestMessageRange(int startId, int endId) {
        MessageHelper.queryHistoryMessages(sp.getInt("terminalId", 0), sp.getString("hostMacAddress", ""), startId, endId);
    }

    /**
     * Clears the chat-open flag, frees the adapter's thumbnails and unregisters the receiver
     * registered in initData.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SmartHomeApplication.isChatOpen = false;
        if (adapter != null) {
            adapter.recycleThumbnails();
        }
        unregisterReceiver(hostOperationReceiver);
    }

    /**
     * Creates a new .mp3 file in the voice directory and starts a recorder that posts volume
     * levels to volumeHandler; when a recorder already exists nothing is done.
     */
    public void prepareRecorder() throws IOException {
        if (recorder == null) {
            try {
                recordFile = new File(FileUtils.getVoiceDir(this), System.currentTimeMillis() + ".mp3");
                recorder = new AudioRecorder(recordFile, volumeHandler);
                recorder.start();

            } catch (IOException ioException) {
                ioException.printStackTrace();
                // The exception is logged and rethrown so startVoiceRecord can undo the start and
                // show a toast.
                throw ioException;
            }
        }
    }

    /**
     * Each picked path is checked, decoded and saved under a new name in the image directory on
     * its own thread, then sent as an image message; since each image has its own thread, messages
     * may appear in a different order from the selection.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_CHOOSE && resultCode == RESULT_OK && data != null) {
            List<String> paths = Matisse.obtainPathResult(data);
            for (String path : paths) {
                if (!TextUtils.isEmpty(path)) {
                    final File file = new File(path);
                    final ImageFormat imageFormat = BitmapUtils.getImageFormat(file);

                    // An unknown format or a GIF is skipped with a toast naming the file.
                    if (imageFormat == null || imageFormat == ImageFormat.GIF) {
                        ToastUtil.show(HomeChatActivity.this, file.getName() + "非PNG或JPG格式");
                        continue;
                    }

                    final Bitmap loaded = BitmapUtils.loadCorrectedBitmap(path);
                    if (loaded == null) {
                        ToastUtil.show(HomeChatActivity.this, file.getName() + "加载出错");
                        continue;
                    }

                    String compressedFileName;
                    // JPEG images keep a .jpg name and all other accepted formats are written as
                    // .png.
                    if (imageFormat == ImageFormat.JPEG) {
                        compressedFileName = System.currentTimeMillis() + ".jpg";
                    } else {
                        compressedFileName = System.currentTimeMillis() + ".png";
                    }
                    final File outFile = new File(FileUtils.getImageDir(this), compressedFileName);

                    Thread thread = new Thread() {
                        public void run() {
                            final Bitmap bitmap = BitmapUtils.saveBitmap(loaded, outFile.getAbsolutePath(), imageFormat);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The message is built only if the saved file exists, using
                                    // the saved bitmap's width and height, and both bitmaps are
                                    // recycled afterwards.
                                    if (outFile.exists()) {
                                        Message2 imageMessage = MessageHelper.createImageMessage(currentUser, bitmap.getWidth(), bitmap.getHeight(), outFile.getAbsolutePath());
                                        prepareMessage(imageMessage);
                                        uploadAndSend(imageMessage);
                                    } else {
                                        ToastUtil.show(HomeChatActivity.this, "图片加载出错");
                                    }

                                    if (bitmap != null && !bitmap.isRecycled()) {
                                        bitmap.recycle();
                                    }

                                    if (!loaded.isRecycled()) {
                                        loaded.recycle();
                                    }
                                }
                            });
                        }
                    };
                    thread.start();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A Timer or TimerTask that has been cancelled cannot be scheduled again, which is why
     * stopVoiceRecord nulls both and this method creates fresh ones for each recording.
     */
    public void startRecordTimer() {
        if (recordTimer == null) {
            recordTimer = new Timer();
        }

        if (recordTimerTask == null) {
            recordTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // The Timer thread hands the stop to the UI thread, where the views are.
                    // recording is cleared first, so a later finger-up no longer stops and sends
                    // the same recording a second time.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (recording) {
                                recording = false;
                                stopVoiceRecord();
                                dismissVoicePopup();
                                cancelRecordTimer();
                                // A clip ended by the timer is sent with a fixed length of 60
                                // seconds.
                                Message2 audioMessage = MessageHelper.createAudioMessage(currentUser, 60, recordFile.getAbsolutePath());
                                prepareMessage(audioMessage);
                                uploadAndSend(audioMessage);
                            }
                        }
                    });
                }
            };
        }

        // One-shot delay of 1 × 60 × 1000 = 60000 ms.
        recordTimer.schedule(recordTimerTask, 1 * 60 * 1000);
    }

    /**
     * Same popup check as in stopVoiceRecord, so calling it after a stop does nothing.
     */
    private void dismissVoicePopup() {
        if (recordPopupWindow != null && recordPopupWindow.isShowing()) {
            recordPopupWindow.dismiss();
        }
    }

    /**
     * Same clean-up as in stopVoiceRecord; after a stop both fields are already null and nothing
     * happens.
     */
    private void cancelRecordTimer() {
        if (recordTimerTask != null) {
            recordTimerTask.cancel();
            recordTimerTask = null;
        }
        if (recordTimer != null) {
            recordTimer.cancel();
            recordTimer = null;
        }
    }
}
