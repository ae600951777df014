/*
 * Runs the home tab: a header with greeting, date and a message area, plus a bottom popup with
 * online member count, the latest home chat message and quick scene shortcuts. Settings and IM
 * counters live in the shared preferences from onPreSetup, and four lists created there are
 * changed in place by loaders and read by the adapter, the marquee timer and click handlers.
 * Loaders read a local database helper or an HTTP response on a background thread, then post view
 * updates to the UI thread. onPreSetup must run before setupView and onPostSetup, since every
 * loader needs prefs and the lists. loadReminders leads into loadPushMessages, which starts the
 * marquee timer when messages arrive.
 */
package app.home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.component.views.HorizontalListView;
import com.syvitor.smarthome.MainActivity;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.db.impl.UserImpl;
import com.syvitor.smarthome.common.ui.menu.SystemNotifyActivity;
import com.syvitor.smarthome.common.views.HeadImageView;
import com.syvitor.smarthome.connect.db.impl.HomeChatInfoImpl;
import com.syvitor.smarthome.home.db.impl.RemindImpl;
import com.syvitor.smarthome.home.ui.HomeChatActivity;
import com.syvitor.smarthome.home.ui.QuickSceneActivity;
import com.syvitor.smarthome.home.ui.RoomListActivity;
import com.syvitor.smarthome.home.views.AutoVerticalScrollTextView;
import com.syvitor.smarthome.scene.db.impl.SceneImpl;

import app.adapter.RoomListAdapter;
import app.chat.model.ChatInfo;
import app.chat.model.TerminalUser;
import app.connect.ConnectionManager;
import app.connect.MessageHelper;
import app.model.User;
import app.ui.tabs.BaseViewFragment;
import app.util.AppPreferences;
import app.util.ToastUtil;

import notice.PushMessage;
import notice.Remind;
import scene.Scene;
import http.HttpCallback;
import http.HttpClient;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseViewFragment {
    private final String TAG = "HomeFragment";

    //header
    private LinearLayout messageLayout;
    /**
     * Shows push message titles one at a time, changed by the timer every 4 seconds; made visible
     * in place of reminderText once messages exist.
     */
    private AutoVerticalScrollTextView marqueeText;
    /**
     * Shows the first one or two comma-separated parts of a random reminder, or a placeholder when
     * the database has none.
     */
    private TextView reminderText;
    private ImageView headerImage;
    private TextView greetingText;

    //date
    private TextView dateDayText;

    //menu entry
    private TextView unreadBadge;

    // popup
    private PopupWindow popupWindow;
    /**
     * These popup views stay null until createScenePopup first runs, so code that may run earlier
     * checks memberCountText or popupWindow before touching them.
     */
    private HeadImageView userHeadImage;
    private TextView imContentText;
    private TextView imCountText;
    private HorizontalListView sceneListView;
    private TextView memberCountText;
    private RoomListAdapter sceneAdapter;

    /**
     * Assigned in onPreSetup and read on nearly every path for host and user ids, the token and
     * the IM counters.
     */
    private SharedPreferences prefs;

    /**
     * Refilled in place by loadPushMessages; the same list object is read by the marquee timer and
     * passed to the notify screen on click.
     */
    private List<PushMessage> pushMessages;
    private List<Remind> reminders;
    private List<Scene> sceneList;
    /**
     * Holds the logged-in user first, then database users; their online flags are changed by
     * loadMembers and updateOnlineStatus.
     */
    private List<User> members;

    /**
     * Matched in onActivityResult so scenes reload only after the quick scene screen returns.
     */
    private final int requestCodeQuickScene = 21;

    /**
     * Index of the title shown last, so the next tick can pick a different one when there are at
     * least two messages.
     */
    private int lastMessageIndex;
    /**
     * Drives the marquee; cancelled and set to null before a new one starts, when reminders reload
     * and in onDestroy.
     */
    private Timer slideTimer;
    private TimerTask slideTask;

    public HomeFragment() {
    }

    /**
     * Clicking the marquee opens the system notify screen with the current push message list as an
     * extra; the cast works because onPreSetup creates it as an ArrayList.
     */
    private void initNotifyView(View view) {
        marqueeText = (AutoVerticalScrollTextView) view.findViewById(R.id.home_notify_vscrolltext_id);
        marqueeText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), SystemNotifyActivity.class);
                intent.putExtra("systemNotifies", (Serializable) pushMessages);
                startActivity(intent);
            }
        });
    }

    /**
     * Reads user id, terminal id and host MAC address from prefs, defaulting to 0 and an empty
     * string, and asks MessageHelper to query which users are online.
     */
    private void reportTerminal() {
        try {
            // keeps the IOException handler reachable even if the call does not declare it
            if (false) {
                throw new IOException();
            }
            int userId = prefs.getInt("userId", 0);
            int terminalId = prefs.getInt("terminalId", 0);
            String macAddress = prefs.getString("hostMacAddress", "");
            MessageHelper.queryOnlineUsers(userId, terminalId, macAddress);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Swaps the reminder line for the marquee, cancels any earlier timer so only one schedule
     * runs, then starts a new one that first fires after 100 ms and then every 4000 ms.
     */
    private void startMarqueeTimer() {
        reminderText.setVisibility(View.GONE);
        marqueeText.setVisibility(View.VISIBLE);

        if (slideTask != null) {
            slideTask.cancel();
            slideTask = null;
        }
        if (slideTimer != null) {
            slideTimer.cancel();
            slideTimer = null;
        }
        slideTimer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // The TimerTask runs on the timer's own thread, so the text change is posted to
                // the UI thread.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int count = pushMessages.size();
                            if (count > 0) {
                                // When the pick equals the last index and more than one message
                                // exists, the loop rolls again. Example: 3 messages, last index 1,
                                // a roll of 1 repeats until it gives 0 or 2. With a single
                                // message, index 0 is shown every time.
                                int random = new Random().nextInt(count);
                                //防止两次弹出同一文本
                                while (pushMessages.size() > 1
                                        && random == lastMessageIndex) {
                                    random = new Random().nextInt(pushMessages.size());
                                }

                                lastMessageIndex = random;
                                marqueeText.setText(pushMessages.get(random).getTitle());
                            }
                        } catch (Exception ex) {
                            // A failure while reading the list or setting text is printed here
                            // rather than thrown on the UI thread.
                            ex.printStackTrace();
                        }
                    }
                });
            }
        };
        slideTimer.schedule(task, 100, 4000);
    }

    /**
     * The first call builds the popup and a call while it is showing only dismisses it. Otherwise
     * the member count and IM panel are refreshed before it is shown at the bottom of the footer
     * anchor. Hosts other than 256 then also request the online user list.
     */
    private void toggleSceneMenu(View parent) {
        if (popupWindow == null) {
            createScenePopup();
        } else if (popupWindow.isShowing()) {
            popupWindow.dismiss();
            return;
        }

        updateMemberCount();
        refreshImView();
        popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);

        // host id 256 is the trial home
        int hostId = prefs.getInt("hostId", 0);
        if (hostId != 256) {
            reportTerminal();
        }
    }

    /**
     * Writes the IM counters held in prefs back to the chat info row for this user and host, so
     * the next loadChatInfo reads the same values; called from onDestroy.
     */
    private void saveChatState() {
        int hostId = prefs.getInt("hostId", 0);
        int userId = prefs.getInt("userId", 0);
        int count = prefs.getInt("imMessageCount", 0);
        int messageId = prefs.getInt("imMessageId", 0);
        HomeChatInfoImpl dbHelper = new HomeChatInfoImpl(getActivity());
        dbHelper.updateMessageCount(userId, hostId, count, messageId);
    }

    /**
     * Makes the date block open the room list, then fills in year with its suffix, month name and
     * a two-digit day. Example: on 5 March, MONTH is 2, giving the third month's name, and the day
     * shows as "05".
     */
    private void initDateViews(View view) {
        RelativeLayout dateLayout = (RelativeLayout) view.findViewById(R.id.home_userinfo_date_layout);
        dateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), RoomListActivity.class);
                startActivity(intent);
            }
        });

        headerImage = (ImageView) view.findViewById(R.id.weather_img);
        TextView dateYearText = (TextView) view.findViewById(R.id.date_year);
        TextView dateMonthText = (TextView) view.findViewById(R.id.date_month);
        dateDayText = (TextView) view.findViewById(R.id.date_day);

        //显示日期
        Calendar calendar = Calendar.getInstance(Locale.CHINA);
        // Calendar.MONTH is zero-based, which is why monthName takes 0 to 11.
        dateYearText.setText(calendar.get(Calendar.YEAR) + "年");
        dateMonthText.setText(monthName(calendar.get(Calendar.MONTH)));
        dateDayText.setText(String.format("%02d", calendar.get(Calendar.DAY_OF_MONTH)));
    }

    /**
     * Copies the stored chat info for this user and host into prefs on the calling thread. When no
     * row exists, prefs keep their earlier values.
     */
    private void loadChatInfo() {
        int homeId = prefs.getInt("hostId", 0);
        int userId = prefs.getInt("userId", 0);
        HomeChatInfoImpl dbHelper = new HomeChatInfoImpl(getActivity());
        ChatInfo  chatInfo = dbHelper.getChatInfo(userId, homeId);
        if (chatInfo != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("imMessageCount", chatInfo.getMessageCount());
            editor.putInt("imMessageId", chatInfo.getMessageId());
            editor.putInt("imUserId", chatInfo.getSendUserId());
            editor.putString("imContent", chatInfo.getContent());
            editor.commit();
        }
    }

    /**
     * Fills the IM part of the popup in three states: host 256 hides the count, a zero count shows
     * placeholder text, and otherwise the last sender's head image, the content and the count
     * appear. The head image comes from the member whose id matches imUserId; if none matches, the
     * previous image stays. Counts above 99 show as "99+".
     */
    private void refreshImView() {
        int hostId = prefs.getInt("hostId", 0);
        if (hostId != 256) {
            imCountText.setVisibility(View.VISIBLE);

            int count = prefs.getInt("imMessageCount", 0);
            if (count != 0) {
                for (User user : members) {
                    if (user.getUserId() == prefs.getInt("imUserId", 0)) {
                        userHeadImage.setImageUri(user.getHeadUrl());
                        break;
                    }
                }
                imContentText.setText(prefs.getString("imContent", ""));
                if (count > 99) {
                    imCountText.setText("99+");
                    return;
                } else {
                    imCountText.setText(count + "");
                }
            } else {
                userHeadImage.setImageResource(R.drawable.head);
                imContentText.setText("暂无最新消息");
                imCountText.setText("0");
            }
        } else {
            userHeadImage.setImageResource(R.drawable.icon);
            imContentText.setText("您当前处在体验家庭，将无法使用IM功能");
            imCountText.setVisibility(View.GONE);
        }
    }

    /**
     * footer_layout is captured as the parent view that showAtLocation needs when the scene button
     * toggles the popup.
     */
    private void initMenuEntry(View view) {
        final RelativeLayout anchor = (RelativeLayout) view.findViewById(R.id.footer_layout);

        //首页菜单
        RelativeLayout sceneBtn = (RelativeLayout) view.findViewById(R.id.home_scene_layout);
        sceneBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                toggleSceneMenu(anchor);
            }
        });
    }

    /**
     * Inflates the popup, binds its IM views, wires the chat entry and the scene list, and sizes
     * the list from the scene count. The base width is 40dp and the height is 1.5 times that.
     * Example: at 80px per base, the height is 120 and widths are 200 for 1 scene, 320 for 2 and
     * 440 for 3. Any other count keeps 80.
     */
    private void createScenePopup() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.popup_home_scene, null);

        memberCountText = (TextView) view.findViewById(R.id.home_scene_member_count);
        userHeadImage = (HeadImageView) view.findViewById(R.id.user_img);
        imContentText = (TextView) view.findViewById(R.id.pop_home_im_content);
        imCountText = (TextView) view.findViewById(R.id.pop_home_im_count);

        LinearLayout homeChatLayout = (LinearLayout) view.findViewById(R.id.home_chat_layout);
        homeChatLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                int hostId = prefs.getInt("hostId", 0);
                // For host 256 the chat entry only shows a toast and the popup stays open.
                if (hostId != 256) {
                    popupWindow.dismiss();
                    openHomeChat();
                } else {
                    ToastUtil.show(getActivity(), "虚拟体验不可使用IM");
                }
            }
        });

        sceneListView = (HorizontalListView) view.findViewById(R.id.home_scene_listview);

        int width = AppPreferences.dpToPx(getActivity(), 40);
        int height = width / 2 + width;
        int count = sceneList.size();
        if (count == 1) {
            width = width * 2 + width / 2;
        } else if (count == 2) {
            width = width * 4;
        } else if (count == 3) {
            width = width * 5 + width / 2;
        }
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
        sceneListView.setLayoutParams(layoutParams);

        // The adapter is given sceneList itself, so reloadScenes can change the list in place and
        // just call notifyDataSetChanged.
        sceneAdapter = new RoomListAdapter(getActivity(), sceneList);
        sceneAdapter.setListener(new RoomListAdapter.OnItemActionListener() {

            @Override
            public void onItemClick(Scene scene) {
                // The popup closes before either branch. For host 256 a warning toast is shown and
                // no scene is started; other hosts start it through MainActivity.
                popupWindow.dismiss();
                int hostId = prefs.getInt("hostId", 0);
                if (hostId != 256) {
                    ((MainActivity) getActivity()).startScene(scene);
                } else {
                    ToastUtil.showWarning(getActivity(), "场景已启动");
                }
            }

            @Override
            public void onAddClick() {
                Intent intent = new Intent(getActivity(), QuickSceneActivity.class);
                // Started from the fragment so this fragment's onActivityResult receives
                // requestCodeQuickScene.
                startActivityForResult(intent, requestCodeQuickScene);
            }
        });

        sceneListView.setAdapter(sceneAdapter);
        // Focusable, with a background drawable and outside touches enabled, so touching outside
        // or pressing back dismisses it.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0x0000));
        popupWindow.setOutsideTouchable(true);
    }

    /**
     * Counts members flagged online and shows "(online/total)". Example: 4 members with 2 online
     * gives "(2/4)". The null check covers loadMembers finishing before the popup exists.
     */
    private void updateMemberCount() {
        int count = 0;
        for (User user : members) {
            if (user.isOnLine()) {
                count += 1;
            }
        }

        if (memberCountText != null) {
            memberCountText.setText("家庭成员(" + count + "/" + members.size() + ")");
        }
    }

    /**
     * Reads quick scenes on a background thread, then on the UI thread replaces sceneList's
     * contents and, if the popup exists, resizes the list by the same rule as createScenePopup and
     * refreshes the adapter. Called from onPostSetup, after the quick scene screen returns, and
     * after loadSceneShortcuts saves server data.
     */
    private void reloadScenes() {
        new Thread() {
            @Override
            public void run() {
                SceneImpl dbHelper = new SceneImpl(getActivity());
                final List<Scene> scenes = dbHelper.getQuickScenes();

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared even when the query returns null or nothing, so an empty result
                        // empties the popup list.
                        sceneList.clear();
                        if (scenes != null && scenes.size() > 0) {
                            sceneList.addAll(scenes);
                        }
                        if (sceneAdapter != null) {
                            int width = AppPreferences.dpToPx(getActivity(), 40);
                            int height = width / 2 + width;
                            int count = sceneList.size();
                            if (count == 1) {
                                width = width * 2 + width / 2;
                            } else if (count == 2) {
                                width = width * 4;
                            } else if (count == 3) {
                                width = width * 5 + width / 2;
                            }
                            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(width, height);
                            sceneListView.setLayoutParams(layoutParams);

                            sceneAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }

        }.start();

    }

    /**
     * Stops the marquee timer first, then reads reminders on a background thread. If any exist, a
     * random one's detail is shown, the marquee is hidden and loadPushMessages is called, which
     * may start the marquee again. With no reminders a placeholder is shown and push messages are
     * not loaded.
     */
    public void loadReminders() {
        if (slideTask != null) {
            slideTask.cancel();
            slideTask = null;
        }
        if (slideTimer != null) {
            slideTimer.cancel();
            slideTimer = null;
        }

        new Thread() {
            @Override
            public void run() {
                RemindImpl reminderDbHelper = new RemindImpl(getActivity());
                // This local list shadows the field, which is why the field is reached through
                // HomeFragment.this.
                List<Remind> reminders = reminderDbHelper.getReminders();
                if (reminders != null && reminders.size() > 0) {
                    HomeFragment.this.reminders.clear();
                    HomeFragment.this.reminders.addAll(reminders);

                    try {
                        int size = HomeFragment.this.reminders.size();
                        int index = new Random().nextInt(size);
                        final String content = HomeFragment.this.reminders.get(index).getDetail();
                        // Splits on the full-width comma and shows at most the first two parts on
                        // two lines. Example: "A，B，C" shows "A" then "B"; "A" alone shows one
                        // line.
                        final String[] lines = content.split("，");

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (lines.length == 1) {
                                    reminderText.setText(lines[0]);
                                } else if (lines.length > 1) {
                                    reminderText.setText(lines[0] + "\n" + lines[1]);
                                }

                                marqueeText.setVisibility(View.GONE);
                                reminderText.setVisibility(View.VISIBLE);
                                // In this class push messages are loaded only here, after
                                // reminders were found.
                                loadPushMessages();
                            }
                        });
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            reminderText.setText("有警报信息时\n我会及时通知主人");
                            reminderText.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }

        }.start();
    }

    public void showGreeting() {
        greetingText.setText("Hi! " + prefs.getString("userName", ""));
    }

    /**
     * Builds the logged-in user from the prefs id alone, marking it online only when the
     * connection is up, then on the UI thread puts it first and appends the database users before
     * updating the count.
     */
    public void loadMembers() {
        new Thread() {
            @Override
            public void run() {
                UserImpl dbHelper = new UserImpl(getActivity());
                final List<User> users = dbHelper.getAll();

                final User user = new User();
                user.setUserId(prefs.getInt("userId", 0));
                if (ConnectionManager.getInstance().isConnected()) {
                    user.setOnLine(true);
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The list is cleared and refilled on the UI thread because the popup and
                        // updateOnlineStatus read it there.
                        members.clear();
                        members.add(user);
                        if (users != null && users.size() > 0) {
                            members.addAll(users);
                        }
                        updateMemberCount();
                    }
                });
            }

        }.start();
    }

    /**
     * Resets every member except the logged-in user to offline, then sets online each one whose id
     * is in the given list. The logged-in user keeps its flag unless it is listed. Example:
     * members 1 (logged in, online), 2 and 3 with list [3] leaves 1 and 3 online. The label is
     * refreshed only while the popup shows.
     */
    public void updateOnlineStatus(List<TerminalUser> userOnlineList) {
        int loginUserId = prefs.getInt("userId", 0);
        for (User user : members) {
            if (user.getUserId() != loginUserId) {
                user.setOnLine(false);
            }

            for (TerminalUser second : userOnlineList) {
                if (user.getUserId() == second.getUserId()) {
                    user.setOnLine(true);
                    break;
                }
            }
        }

        if (popupWindow != null && popupWindow.isShowing()) {
            updateMemberCount();
        }
    }

    /**
     * Hides the badge and zeroes the IM counters and content in prefs before opening the chat, so
     * updateImBadge and refreshImView show zero afterwards and onDestroy saves zeros.
     */
    public void openHomeChat() {
        unreadBadge.setVisibility(View.GONE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("imMessageCount", 0);
        editor.putInt("imMessageId", 0);
        editor.putString("imContent", "");
        editor.commit();

        Intent intent = new Intent(getActivity(), HomeChatActivity.class);
        startActivity(intent);
    }

    /**
     * Same order as onPostSetup, except the last step fetches shortcuts from the server, which
     * ends by calling reloadScenes itself.
     */
    public void refreshAll() {
        loadChatInfo();
        updateAlertVisibility();
        loadReminders();
        updateImBadge();
        loadMembers();
        loadSceneShortcuts();
    }

    @Override
    protected void onPostSetup() {
        // loadChatInfo runs before updateImBadge so the badge reads the counters just copied into
        // prefs.
        loadChatInfo();
        updateAlertVisibility();
        loadReminders();
        updateImBadge();
        loadMembers();
        reloadScenes();
    }

    @Override
    protected void onPreSetup() {
        // Must run before setupView and onPostSetup; the lists are created once and only changed
        // in place afterwards, since the adapter and the notify intent hold these same objects.
        prefs = AppPreferences.getPreferences(getActivity());
        pushMessages = new ArrayList<>();
        reminders = new ArrayList<>();
        sceneList = new ArrayList<>();
        members = new ArrayList<>();
    }

    /**
     * Binds only header views; popup views are bound later in createScenePopup.
     */
    @Override
    protected void setupView(View view, Bundle savedInstanceState) {
        messageLayout = (LinearLayout) view.findViewById(R.id.layout_message_top);
        reminderText = (TextView) view.findViewById(R.id.home_reminder_text);
        greetingText = (TextView) view.findViewById(R.id.home_greeting_text);
        unreadBadge = (TextView) view.findViewById(R.id.unread_badge);

        messageLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The host state is refreshed only while the connection manager is not busy, so
                // repeated taps do not start overlapping refreshes.
                if (!ConnectionManager.getInstance().isBusy()) {
                    MainActivity activity = (MainActivity) getActivity();
                    activity.refreshHostState();
                }
            }
        });

        showGreeting();
        initDateViews(view);
        initNotifyView(view);
        initMenuEntry(view);
    }

    @Override
    protected View createContentView(LayoutInflater inflater) {
        return inflater.inflate(R.layout.fragment_home, null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result with the quick scene request code reloads scenes; anything else is
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == requestCodeQuickScene) {
                reloadScenes();
            }
        }
    }

    /**
     * Posts the token, reads data.sceneList into Scene objects holding only their ids, saves them
     * with updateQuickScenes on a background thread, then reloadScenes reads them back. Server
     * failures change nothing; parse errors are printed and nothing is saved.
     */
    public void loadSceneShortcuts() {
        Map<String, Object> params = new HashMap<>();
        params.put("token", prefs.getString("token", ""));

        String url = "https://app.smarthome.example/Cloud/scene_shortcut/v1/list.aspx";
        HttpClient.post(getActivity(), url, params, new HttpCallback() {

            @Override
            public void onSuccess(JSONObject response) {
                new Thread() {

                    @Override
                    public void run() {
                        try {
                            // This local list shadows the field; the field is only changed by
                            // reloadScenes on the UI thread.
                            List<Scene> sceneList = new ArrayList<>();
                            JSONObject data = response.getJSONObject("data");
                            JSONArray items = data.getJSONArray("sceneList");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject(i);
                                int sceneId = item.getInt("sceneId");
                                Scene scene = new Scene();
                                scene.setSceneId(sceneId);
                                sceneList.add(scene);
                            }

                            SceneImpl dbHelper = new SceneImpl(getActivity());
                            dbHelper.updateQuickScenes(sceneList);
                            reloadScenes();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                }.start();
            }

            @Override
            public void onFailure(int statusCode, String responseString) {
            }

        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The views are not inflated again here, so the weather image size and the day's top
        // margin are reapplied from the dimension resources for the new configuration.
        super.onConfigurationChanged(newConfig);

        float px = getResources().getDimension(R.dimen.weather_img);
        int width = (int) px;
        ViewGroup.LayoutParams layoutParams = headerImage.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = width;
        headerImage.setLayoutParams(layoutParams);

        px = getResources().getDimension(R.dimen.date_margin_top);
        int marginTop = (int) px;
        RelativeLayout.LayoutParams paramTime = (RelativeLayout.LayoutParams) dateDayText
                .getLayoutParams();
        paramTime.setMargins(0, marginTop, 0, 0);
        dateDayText.setLayoutParams(paramTime);
    }

    /**
     * Posts the token and home id, rebuilds pushMessages from msglist with id and title, and if
     * any arrive updates the activity's badge count and starts the marquee. On failure the badge
     * is set to 0.
     */
    public void loadPushMessages() {
        Map<String, Object> params = new HashMap<>();
        params.put("token", prefs.getString("token", ""));
        params.put("homeid", prefs.getInt("homeId", 0));

        HttpClient.post(getActivity(), "https://app.smarthome.example/Cloud/push_message_unread_list.aspx",
                params, new HttpCallback() {
                    @Override
                    public void onSuccess(JSONObject response) {
                        try {
                            // Cleared before parsing, so an empty msglist leaves the list empty,
                            // the marquee is not restarted and the reminder stays visible; a parse
                            // error can leave it partly filled.
                            pushMessages.clear();

                            JSONArray data = response.getJSONArray("msglist");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject item = data.getJSONObject(i);
                                PushMessage pushMessage = new PushMessage();
                                pushMessage.setMessageId(item.getInt("msgid"));
                                pushMessage.setTitle(item.getString("title"));

                                pushMessages.add(pushMessage);
                            }

                            if (pushMessages.size() > 0) {
                                MainActivity activity = (MainActivity) getActivity();
                                activity.showUpdateBadge(pushMessages.size());
                                startMarqueeTimer();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, String responseString) {
                        MainActivity activity = (MainActivity) getActivity();
                        activity.showUpdateBadge(0);
                    }
                });
    }

    /**
     * The message banner is shown only for hosts other than 256 while the connection is down; the
     * null check covers calls before setupView.
     */
    public void updateAlertVisibility() {
        if (messageLayout != null) {
            int hostId = prefs.getInt("hostId", 0);

            if (hostId != 256
                    && !ConnectionManager.getInstance().isConnected()) {
                messageLayout.setVisibility(View.VISIBLE);
            } else {
                messageLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the unread IM count from prefs, hidden at zero and capped at "99+" above 99, and
     * refreshes the popup's IM panel if it is showing.
     */
    public void updateImBadge() {
        if (unreadBadge != null) {
            int count = prefs.getInt("imMessageCount", 0);
            if (count == 0) {
                unreadBadge.setVisibility(View.GONE);
            } else {
                unreadBadge.setVisibility(View.VISIBLE);

                if (count > 99) {
                    unreadBadge.setText("99+");
                } else {
                    unreadBadge.setText(count + "");
                }
            }

            if (popupWindow != null && popupWindow.isShowing()) {
                refreshImView();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The timer is stopped before the fragment goes away so its task no longer posts to the
        // activity.
        if (slideTask != null) {
            slideTask.cancel();
            slideTask = null;
        }
        if (slideTimer != null) {
            slideTimer.cancel();
            slideTimer = null;
        }
        saveChatState();
        super.onDestroy();
    }

    /**
     * Maps a zero-based month index to its name; indexes outside 0 to 11 fall back to the first
     * month's name.
     */
    private String monthName(int index) {
        String name = "一月";
        switch (index) {
            case 0:
                name = "一月";
                break;
            case 1:
                name = "二月";
                break;
            case 2:
                name = "三月";
                break;
            case 3:
                name = "四月";
                break;
            case 4:
                name = "五月";
                break;
            case 5:
                name = "六月";
                break;
            case 6:
                name = "七月";
                break;
            case 7:
                name = "八月";
                break;
            case 8:
                name = "九月";
                break;
            case 9:
                name = "十月";
                break;
            case 10:
                name = "十一月";
                break;
            case 11:
                name = "十二月";
                break;
        }
        return name;
    }

}
