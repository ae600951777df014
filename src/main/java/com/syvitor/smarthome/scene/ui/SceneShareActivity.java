/*
 * Lets the user choose which users a scene is shared with and saves that choice to the server.
 * initData reads the admin users from the local database on a background thread and adds them to
 * the list on the UI thread. It then requests the ids already shared for the scene and marks the
 * matching users as selected. The share button sends the ids of all selected users as one
 * comma-separated string. The list is shared with the adapter, so changes to it appear once
 * notifyDataSetChanged is called.
 */
package com.syvitor.smarthome.scene.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.db.impl.UserImpl;

import device.adapter.UserListAdapter;
import app.model.User;
import app.util.AppPreferences;
import app.util.ToastUtil;
import http.HttpCallback;
import http.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 *         场景分享
 *
 */
public class SceneShareActivity extends BaseActivity {

    /**
     * Wraps the same userList instance, so the list must be changed in place and never replaced.
     */
    private UserListAdapter userAdapter;

    // 用户列表
    private List<User> userList;

    // 用于防止重复点击保存按钮
    private boolean submitting = false;

    /**
     * Both come from the launching intent. sceneId defaults to 0, and the name is used as the
     * screen title.
     */
    private int sceneId;
    private String sceneName;

    @Override
    protected String getTitleText() {
        return sceneName;
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    private SharedPreferences prefs;

    @Override
    protected void initData(Bundle savedInstanceState) {
        loadUsers();
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);

        sceneId = getIntent().getIntExtra("sceneId", 0);
        sceneName = getIntent().getStringExtra("name");
        // Created here so that initViews can hand this same list to the adapter.
        userList = new ArrayList<User>();
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        ListView listView = findViewById(R.id.list);
        userAdapter = new UserListAdapter(this, userList);
        listView.setAdapter(userAdapter);

        TextView rightBtn = (TextView) findViewById(R.id.save);
        rightBtn.setText("分享");
        rightBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                shareScene();
            }
        });
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_scene_share);
    }

    /**
     * 加载用户
     */
    private void loadUsers() {
        // The database read runs on a new thread. The list and the adapter are only touched inside
        // runOnUiThread.
        new Thread() {
            public void run() {
                UserImpl userImpl = new UserImpl(SceneShareActivity.this);
                final List<User> users = userImpl.getAdminUsers();
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // A null or empty result leaves the list empty, but the shared-user
                        // request is still made.
                        if (users != null && users.size() > 0) {
                            userList.addAll(users);
                        }
                        userAdapter.notifyDataSetChanged();
                        // 再刷新已分享用户列表
                        loadSharedUsers();
                    }
                });
            }
        }.start();
    }

    /**
     * 加载与场景已分享的用户
     */
    private void loadSharedUsers() {
        // Called only after the local list has been filled, because the response is matched
        // against userList.
        Map<String, Object> params = new HashMap<>();
        params.put("token", prefs.getString("token", ""));
        params.put("sceneId", sceneId);
        HttpClient.post(SceneShareActivity.this, "https://app.smarthome.example/api/scene/v1/share_user_list.aspx", params,
                new HttpCallback() {

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        ToastUtil.showError(SceneShareActivity.this, "获取已分享用户失败，" + errorMessage);
                    }

                    @Override
                    public void onSuccess(JSONObject body) {
                        try {
                            // If the data or users key is missing, getJSONObject or getJSONArray
                            // throws, and the exception is only logged. In that case
                            // notifyDataSetChanged is skipped.
                            JSONObject result = body.getJSONObject("data");
                            JSONArray sharedUserIds = result.getJSONArray("users");
                            for (int i = 0; i < sharedUserIds.length(); i++) {
                                // Linear search for each id: the first user with that id is
                                // selected. An id with no local user changes nothing, and no user
                                // is ever deselected here.
                                int userId = sharedUserIds.getInt(i);
                                // 在用户列表中查找用户id，并更新选中状态为true
                                for (int j = 0; j < userList.size(); j++) {
                                    User user = userList.get(j);
                                    if (user.getUserId() == userId) {
                                        user.setSelected(true);
                                        break;
                                    }
                                }
                            }
                            userAdapter.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * 分享场景
     */
    private void shareScene() {
        // Blocks repeat taps until one of the request's callbacks clears the flag.
        if (submitting)
            return;
        submitting = true;
        LoadingDialog.show(this);
        StringBuilder sb = new StringBuilder();
        for (User user : userList) {
            if (user.isSelected()) {
                sb.append(user.getUserId());
                sb.append(",");
            }
        }
        // For example, selected users 3 and 7 build "3,7," and the substring cuts off the trailing
        // comma to give "3,7". With none selected, userIds keeps its initial value.
        String userIds = "";
        if (sb.length() > 0) {
            userIds = sb.substring(0, sb.length() - 1);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("token", prefs.getString("token", ""));
        params.put("sceneId", sceneId);
        params.put("userIds", userIds);
        HttpClient.post(SceneShareActivity.this, "https://app.smarthome.example/api/scene/v1/share.aspx", params,
                new HttpCallback() {

                    @Override
                    public void onFailure(int statusCode, String errorMessage) {
                        submitting = false;
                        LoadingDialog.dismiss();
                        ToastUtil.showError(SceneShareActivity.this, "保存失败，" + errorMessage);
                    }

                    @Override
                    public void onSuccess(JSONObject body) {
                        // Success leaves the activity open. Only the flag and the dialog are
                        // reset, and the toast is shown.
                        submitting = false;
                        LoadingDialog.dismiss();
                        ToastUtil.showSuccess(SceneShareActivity.this, "保存成功");
                    }
                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
