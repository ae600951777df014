/*
 * Edits a room's name. The room arrives in the intent, its current name fills the input, and save
 * posts the trimmed new name to the server. On success the activity broadcasts REFRESH_UI with
 * type 4 plus the room id and new name. It then writes the name to the local database on a
 * background thread and closes one second later. The saving flag stops a second request while one
 * is pending.
 */
package com.syvitor.smarthome.scene.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.db.impl.RoomImpl;

import app.model.Room;
import app.util.AppPreferences;
import app.util.ToastUtil;
import http.HttpCallback;
import http.HttpClient;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 更改房间名称
 *
 */
public class UpdateRoomNameActivity extends BaseActivity {

    // 标签
    private final String tag = UpdateRoomNameActivity.class.getSimpleName();
    private EditText nameInput;
    private Room room;
    private boolean saving = false;
    private SharedPreferences prefs;

    @Override
    protected String getTitleText() {
        return "更改房间名称";
    }

    @Override
    protected boolean showBackButton() {
        return true;
    }

    @Override
    protected void initData(Bundle savedInstanceState) {

    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);
        // Precondition: the intent must carry the room, because initViews reads its name right
        // away.
        room = (Room) getIntent().getSerializableExtra("room");
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Names that are blank or only whitespace stop here with a warning.
                if (checkRoomName()) {
                    saveRoomName();
                }

            }
        });
        nameInput = (EditText) findViewById(R.id.name);

        nameInput.setText(room.getName());

    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_update_roomname);
    }

    /**
     * 检查房间名称
     */
    private boolean checkRoomName() {
        String name = nameInput.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ToastUtil.showWarning(UpdateRoomNameActivity.this, "请输入房间名称");
            return false;
        }
        return true;
    }

    /**
     * 保存房间名称
     */
    private void saveRoomName() {
        // Both callbacks clear the flag, so a failed save can be retried.
        if (saving)
            return;
        saving = true;
        LoadingDialog.show(this);
        // Final so that the callback, the broadcast and the background thread all use the exact
        // value that was sent.
        final String roomName = nameInput.getText().toString().trim();
        Map<String, Object> params = new HashMap<>();
        params.put("token", prefs.getString("token", ""));
        params.put("roomId", room.getRoomId());
        params.put("roomName", roomName);
        HttpClient.post(this, "https://app.smarthome.example/api/room/v1/edit_name.aspx", params, new HttpCallback() {

            @Override
            public void onFailure(int statusCode, String errorMessage) {
                saving = false;
                LoadingDialog.dismiss();
                ToastUtil.showError(getApplicationContext(), "保存失败," + errorMessage);
            }

            @Override
            public void onSuccess(JSONObject body) {
                saving = false;
                LoadingDialog.dismiss();
                ToastUtil.showSuccess(getApplicationContext(), "保存成功");


                // Sent before the database write below starts, so at that moment the extras, not
                // the database, hold the new name.
                Intent intent = new Intent("com.syvitor.smarthome.REFRESH_UI");
                intent.putExtra("type", 4);
                intent.putExtra("roomId", room.getRoomId());
                intent.putExtra("roomName", roomName);
                sendBroadcast(intent);
                // 更新本地数据库
                new Thread() {
                    public void run() {
                        // Runs on a new thread. Its completion is not awaited before the activity
                        // finishes.
                        RoomImpl roomImpl = new RoomImpl(UpdateRoomNameActivity.this);
                        roomImpl.updateName(room.getRoomId(), roomName);
                    }
                }.start();

                // 延迟一秒后关闭Activity
                new Handler().postDelayed(new Runnable() {

                    // Finishes one second after success. The Room object from the intent keeps its
                    // old name; only the server, the database and the broadcast receive the new
                    // one.
                    @Override
                    public void run() {
                        finish();
                    }
                }, 1000);

            }
        });

    }

}
