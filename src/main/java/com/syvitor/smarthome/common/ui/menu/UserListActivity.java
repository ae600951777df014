/*
 * Shows the family member list, starting with a local database read and then replacing it with the
 * server's list, which is also written back to the database. The signed-in user is always shown
 * first as an entry built from preferences with type 1, and server rows with that userId are left
 * out so it is not listed twice. Tapping a row opens UserPermissionActivity, and the user it
 * returns is merged into the matching row. Swiping or long-pressing another row leads through a
 * confirmation dialog to a server delete, followed by local removal. A separate button sends a
 * signed JSON request for the home's authorization state and reacts to the state it gets back.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.yanzhenjie.recyclerview.SwipeMenuBridge;
import com.yanzhenjie.recyclerview.SwipeMenuItem;
import com.yanzhenjie.recyclerview.SwipeRecyclerView;
import com.android.component.views.ConfirmDialog;
import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.db.impl.UserImpl;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import app.model.User;
import app.ui.adapter.MemberListAdapter;
import app.util.AppPreferences;
import app.util.ToastUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import http.HttpCallback;
import http.HttpClient;

import com.yanzhenjie.recyclerview.OnItemClickListener;
import com.yanzhenjie.recyclerview.OnItemLongClickListener;
import com.yanzhenjie.recyclerview.OnItemMenuClickListener;
import com.yanzhenjie.recyclerview.SwipeMenu;
import com.yanzhenjie.recyclerview.SwipeMenuCreator;

public class UserListActivity extends BaseActivity
{
    /**
     * Passed to startActivityForResult and checked in onActivityResult, so only results from the
     * permission screen are merged into the list.
     */
    private final int userRequestCode = 1;

    /**
     * The adapter holds this same list object, so it is only cleared and refilled in place, never
     * reassigned. Index 0 is always the signed-in user.
     */
    private List<User> users;
    private SharedPreferences prefs;
    /**
     * Set when a delete request is sent and cleared in both of its callbacks. While it is set,
     * confirmDelete shows a wait message instead of a new dialog.
     */
    private boolean deleting = false;
    /**
     * One instance is built once and added to the right menu of every row except the signed-in
     * user's.
     */
    private SwipeMenuItem deleteMenuItem;
    private MemberListAdapter adapter;

    @Override
    protected void initLayout()
    {
        setContentView(R.layout.activity_member);
    }

    @Override
    protected String getTitleText()
    {
        return "家庭成员";
    }

    @Override
    protected void initData(Bundle savedInstanceState)
    {
        // The database read runs on a worker thread, so this returns at once and the list fills in
        // later.
        loadLocalUsers();
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState)
    {
        prefs = AppPreferences.getPreferences(this);
        users = new ArrayList<>();

        // One eighth of the screen width, but never less than 80 px. A 1080 px screen gives 135,
        // while a 480 px screen gives 60, which is raised to 80.
        int width = AppPreferences.getDisplayMetrics(this).widthPixels / 8;
        if (width < 80)
            width = 80;

        deleteMenuItem = new SwipeMenuItem(this);
        deleteMenuItem.setBackgroundColor(getResources().getColor(R.color.red));
        deleteMenuItem.setImage(R.drawable.ic_delete);
        deleteMenuItem.setWidth(width);
        // -1 is the value of ViewGroup.LayoutParams.MATCH_PARENT, so the delete item spans the
        // row's height.
        deleteMenuItem.setHeight(-1);
    }

    @Override
    protected void initViews(Bundle savedInstanceState)
    {
        initRecyclerView();

        findViewById(R.id.btn_permission).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                authorizeHome();
            }
        });
    }

    @Override
    protected boolean showBackButton()
    {
        return true;
    }

    private void initRecyclerView()
    {
        SwipeRecyclerView recyclerView = (SwipeRecyclerView) findViewById(R.id.rv_content);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        recyclerView.setSwipeMenuCreator(new SwipeMenuCreator()
        {
            @Override
            public void onCreateMenu(SwipeMenu leftMenu, SwipeMenu rightMenu, int viewType)
            {
                //自己不能删除
                if (users.get(viewType).getUserId() != prefs.getInt("userId", 0))
                    rightMenu.addMenuItem(deleteMenuItem);
            }
        });

        recyclerView.setOnItemMenuClickListener(new OnItemMenuClickListener()
        {
            @Override
            public void onItemClick(SwipeMenuBridge menuBridge, final int position)
            {
                // The menu is closed before the dialog opens so the row does not stay swiped open
                // behind it.
                menuBridge.closeMenu();
                confirmDelete(users.get(position));
            }
        });

        recyclerView.setOnItemClickListener(new OnItemClickListener()
        {
            @Override
            public void onItemClick(View itemView, int position)
            {
                Intent intent = new Intent(UserListActivity.this, UserPermissionActivity.class);
                // The row's User is sent as the "user" extra, and the edited copy comes back
                // through onActivityResult.
                intent.putExtra("user", users.get(position));
                startActivityForResult(intent, userRequestCode);
            }
        });

        recyclerView.setOnItemLongClickListener(new OnItemLongClickListener()
        {
            @Override
            public void onItemLongClick(View itemView, int position)
            {
                // Long press applies the same rule as the swipe menu: the signed-in user's own row
                // cannot be deleted.
                if (users.get(position).getUserId() != prefs.getInt("userId", 0))
                    confirmDelete(users.get(position));
            }
        });

        recyclerView.setAdapter(adapter = new MemberListAdapter(this, users));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled results and other request codes skip the merge and only reach super.
        if (resultCode == RESULT_OK && requestCode == userRequestCode)
        {
            User user = (User) data.getSerializableExtra("user");
            // Matches rows by userId and copies only type, expiry time, scene permission and
            // rooms. Name and contact fields stay as they were. The loop stops at the first match.
            // If nothing matches, no row changes, but the list is still redrawn.
            for (User u : users)
            {
                if (user.getUserId() == u.getUserId())
                {
                    u.setType(user.getType());
                    u.setExpireTime(user.getExpireTime());
                    u.setScenePermission(user.hasScenePermission());
                    u.setRooms(user.getRooms());
                    break;
                }
            }

            adapter.notifyDataSetChanged();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void loadLocalUsers()
    {
        new Thread()
        {
            public void run()
            {
                UserImpl userImpl = new UserImpl(UserListActivity.this);
                // The database is read on this worker thread, not on the UI thread.
                List<User> list = userImpl.getAll();

                // The new list is built apart from users and swapped in on the UI thread, so the
                // list the adapter reads is only changed there.
                final List<User> loaded = new ArrayList<>();

                //第一个用户是自己
                User user = new User();
                // The signed-in user's entry comes from preferences, not from the database,
                // because the rows cached from the server never include it.
                user.setUserId(prefs.getInt("userId", 0));
                user.setType(1);
                user.setName(prefs.getString("userName", ""));
                loaded.add(user);

                // If the database returns null or no rows, the list shows only the signed-in user.
                if (list != null && list.size() > 0)
                    loaded.addAll(list);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The load from the server starts only after this swap. The server result
                        // therefore always replaces the cached rows, never the other way round.
                        users.clear();
                        users.addAll(loaded);
                        adapter.notifyDataSetChanged();

                        //装载完毕，再加载在线数据
                        loadUsersFromServer();
                    }
                });
            }
        }.start();
    }

    private void loadUsersFromServer()
    {
        Map<String, Object> params = new HashMap<>();
        // The only parameter is the stored login token.
        params.put("token", prefs.getString("token", ""));

        HttpClient.post(this, "https://app.smarthome.example/Cloud/user/info/v2/list.aspx", params, new HttpCallback()
        {
            @Override
            public void onFailure(int errorCode, String errorMessage)
            {
                ToastUtil.show(UserListActivity.this, "数据获取失败," + errorMessage);
            }

            @Override
            public void onSuccess(JSONObject object)
            {
                try
                {
                    // A missing "data" object or a malformed row throws. The catch below shows an
                    // error toast and leaves the current list untouched.
                    JSONObject data = object.getJSONObject("data");

                    final List<User> parsedUsers = parseUsers(data);

                    // The list is rebuilt with the signed-in user first, the same layout that
                    // loadLocalUsers produces.
                    users.clear();

                    //第一个用户是自己
                    User u = new User();
                    u.setUserId(prefs.getInt("userId", 0));
                    u.setType(1);
                    u.setName(UserListActivity.this.prefs.getString("userName", ""));
                    users.add(u);

                    if (parsedUsers != null && parsedUsers.size() > 0)
                        users.addAll(parsedUsers);

                    adapter.notifyDataSetChanged();

                    //保存到数据库
                    new Thread()
                    {
                        public void run()
                        {
                            UserImpl userImpl = new UserImpl(UserListActivity.this);
                            // The table is cleared and then refilled, so users removed on the
                            // server also disappear from the cache. The signed-in user is not
                            // stored, because parsedUsers never contains it.
                            userImpl.clearUsers();
                            userImpl.insertAll(parsedUsers);
                        }
                    }.start();

                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    ToastUtil.show(UserListActivity.this, "服务器数据格式错误");
                }
            }
        });

    }

    //移除自己的项
    private List<User> parseUsers(JSONObject jsonObject) throws JSONException
    {
        try
        {
            // Every field is read with a get method, which throws when a key is missing. One
            // incomplete element therefore fails the whole parse, not just that row.
            List<User> list = new ArrayList<>();

            int loginUserId = prefs.getInt("userId", 0);

            JSONArray jsonArray = jsonObject.getJSONArray("userList");
            for (int i = 0; i < jsonArray.length(); i++)
            {
                JSONObject u = jsonArray.getJSONObject(i);
                // Skips the entry whose userId equals the stored "userId"; the callers add the
                // signed-in user themselves.
                if (loginUserId != u.getInt("userId"))
                {
                    User user = new User();
                    user.setUserId(u.getInt("userId"));
                    user.setName(u.getString("nickName"));
                    user.setType(u.getInt("userType"));
                    user.setMobile(u.getString("phone"));
                    user.setEmail(u.getString("email"));
                    user.setHeadUrl(u.getString("portrait"));
                    user.setExpireTime(u.getString("expireTime"));
                    user.setExpired(u.getBoolean("expired"));
                    user.setScenePermission(u.getBoolean("canCreateScene"));
                    user.setRooms(u.getString("rooms"));

                    list.add(user);
                }
            }
            return list;
        }
        catch (Exception e)
        {
            throw e;
        }
    }

    //删除
    private void confirmDelete(final User user)
    {
        // Only one delete can be in progress at a time. A second request shows a wait toast
        // instead of another dialog.
        if (!deleting)
        {
            ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setMessage("确定删除该用户?");
            dialog.setCallback(new ConfirmDialog.ConfirmCallback()
            {
                @Override
                public void onResult(boolean ck)
                {
                    // ck is true only when the user confirms. Dismissing the dialog does nothing.
                    if (ck)
                        deleteUser(user);
                }
            });
            dialog.show();
        }
        else
            ToastUtil.show(this, "正在删除,请稍候...");
    }

    private void deleteUser(final User user)
    {
        // The flag is set before the request is sent, so repeat taps are blocked while the request
        // is in flight.
        deleting = true;
        LoadingDialog.show(this);

        Map<String, Object> params = new HashMap<>();
        params.put("token", prefs.getString("token", ""));
        // The server identifies which member to delete by this userId, together with the caller's
        // token.
        params.put("userId", user.getUserId());

        HttpClient.post(this, "https://app.smarthome.example/Cloud/user/info/v2/delete.aspx",
                params, new HttpCallback()
                {
                    @Override
                    public void onFailure(int errorCode, String errorMessage)
                    {
                        // On failure the flag and the loading dialog are reset, and the list is
                        // left unchanged.
                        deleting = false;
                        LoadingDialog.dismiss();
                        ToastUtil.show(UserListActivity.this, "删除失败," + errorMessage);
                    }

                    @Override
                    public void onSuccess(JSONObject object)
                    {
                        try
                        {
                            deleting = false;
                            LoadingDialog.dismiss();

                            // List.remove(Object) drops the first element that equals this user.
                            // If none does, the list is unchanged, but it is still redrawn.
                            users.remove(user);
                            adapter.notifyDataSetChanged();

                            //删除本地用户
                            new UserImpl(UserListActivity.this).deleteUser(user.getUserId());
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            ToastUtil.show(UserListActivity.this, "服务器数据错误");
                        }
                    }
                });
    }



    /**
     *授权家庭
     */
    private void authorizeHome()
    {
        // The loading dialog is dismissed on the UI thread in both the response and the failure
        // paths below.
        LoadingDialog.show(this);
        String appKey = "YOUR_APP_KEY";
        String url = HttpClient.resolve("https://miniapp.smarthome.example/MiniProgram/api/homeAuthState");

        Map homeParams = new HashMap();
        homeParams.put("homeId", prefs.getInt("homeId",0));
        homeParams.put("appkey", appKey);
        // The timestamp is in seconds: for example, 12345678 ms becomes 12345.
        long currentTime = System.currentTimeMillis() / 1000;
        homeParams.put("timestamp", Long.valueOf(currentTime));
        // The signature is computed over homeId, appkey and timestamp before "sign" is added, so
        // the sign value does not cover itself. It is then lowercased.
        String lowerValue = HttpClient.sign(homeParams);
        lowerValue = lowerValue.toLowerCase(Locale.ROOT);
        homeParams.put("sign", lowerValue);
        JSONObject jsonObject = new JSONObject();
        // All map entries are copied into the JSON body. putJsonParam skips any entry it cannot
        // add instead of failing.
        homeParams.forEach((BiConsumer<String, Object>) (key, value) -> putJsonParam(jsonObject, key, value));
        OkHttpClient httpClient = new OkHttpClient();
        RequestBody requestBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), jsonObject.toString());
        // enqueue runs the call asynchronously, and OkHttp calls back on a worker thread. That is
        // why all dialog and toast work is posted with runOnUiThread.
        httpClient.newCall(new Request.Builder().url(url).post(requestBody).build())
                .enqueue(new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) {
                        final String msg;
                        try {
                            // The body is read on the worker thread. A read error is passed to
                            // onFailure so that the loading dialog still closes.
                            msg = response.body().string();
                        } catch (IOException e) {
                            onFailure(call, e);
                            return;
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                LoadingDialog.dismiss();

                                try {
                                    Log.i("response", msg);

                                    JSONObject data = new JSONObject(msg);
                                    // optInt returns 0 when the key is missing, so a response
                                    // without "result" takes the success branch.
                                    int result = data.optInt("result");
                                    if (result == 0) {
                                        JSONObject authState = data.optJSONObject("data");

                                        // auth 2 opens the permission screen without a user extra,
                                        // 0 offers to open the mini program, and 1 reports that
                                        // review is pending. Any other value shows nothing once
                                        // the loading dialog closes.
                                        if (authState.optInt("auth") == 2)//已认证
                                        {
                                            Intent intent = new Intent(UserListActivity.this, UserPermissionActivity.class);
                                            startActivity(intent);
                                        } else if (authState.optInt("auth") == 0) {
                                            final ConfirmDialog dialog = new ConfirmDialog(UserListActivity.this);
                                            dialog.setMessage("　当前家庭还未做户主身份认证，请使用\"户主身份认证\"微信小程序认证。认证资料审核通过后，您会收到一个认证通过短信。然后您才可邀请其他成员加入家庭。\r\n\r\n　是否打开\"户主身份认证\"小程序？");
                                            dialog.setCallback(new ConfirmDialog.ConfirmCallback() {
                                                @Override
                                                public void onResult(boolean ck) {
                                                    if (ck) {
                                                        // Launches the release version of the mini program
                                                        // through the WeChat SDK, and only after the user
                                                        // confirms.
                                                        IWXAPI api = WXAPIFactory.createWXAPI(UserListActivity.this, "YOUR_WECHAT_APP_ID");
                                                        WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
                                                        req.userName = "YOUR_MINI_PROGRAM_ID";
                                                        req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;
                                                        api.sendReq(req);

                                                    }
                                                }
                                            });
                                            dialog.show();
                                        } else if (authState.optInt("auth") == 1)//审核中
                                        {
                                            final ConfirmDialog dialog = new ConfirmDialog(UserListActivity.this);
                                            dialog.setMessage("家庭认证申请正在审核中，请耐心等待。");
                                            dialog.show();
                                        }
                                    } else
                                        ToastUtil.show(UserListActivity.this, data.optString("errorMessage"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    ToastUtil.show(UserListActivity.this, "服务器数据格式错误");
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                LoadingDialog.dismiss();
                                // e is captured by the Runnable, which Java permits because the
                                // parameter is never reassigned.
                                ToastUtil.show(UserListActivity.this, "家庭认证请求失败:" + e.toString());
                                Log.e("response", e.toString());
                            }
                        });
                    }

                });
    }


    /**
     * Wraps JSONObject.put so it can be used inside the forEach lambda, which cannot throw the
     * checked JSONException. A failing key is logged and left out of the body.
     */
    private static void putJsonParam(JSONObject jsonObject, String key, Object value) {
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
