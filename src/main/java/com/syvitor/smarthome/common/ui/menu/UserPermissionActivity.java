/*
 * Lets the caller set a member's role, scene-creation right, guest expiry date and accessible
 * rooms, then either posts them to the server or passes the member to QRCodeActivity. Setup reads
 * the member from the launching intent into user. It then builds the action button and role
 * controls from that member. On a background thread it loads floors with rooms, preselecting the
 * rooms the member already holds. Role buttons, the scene switch and the expiry listeners write
 * straight into user, while room selection lives in the Room objects in floors; collectRooms folds
 * those marks into user's room string just before saving or sharing. Viewing one's own account
 * disables role changes and offers an account transfer instead.
 */
package com.syvitor.smarthome.common.ui.menu;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.android.component.views.ConfirmDialog;
import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.base.BaseActivity;
import com.syvitor.smarthome.common.db.impl.FloorImpl;
import com.syvitor.smarthome.common.db.impl.RoomImpl;
import com.syvitor.smarthome.common.db.impl.UserImpl;

import app.model.Floor;
import app.model.Room;
import app.model.User;
import app.ui.adapter.FloorRoomAdapter;
import app.util.AppPreferences;
import app.util.ToastUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import http.HttpCallback;
import http.HttpClient;

import org.json.JSONObject;

public class UserPermissionActivity extends BaseActivity {

    /**
     * Shared by the adapter and the loader; it is only appended to on the UI thread, after the
     * worker has finished marking rooms.
     */
    private List<Floor> floors;
    private FloorRoomAdapter floorAdapter;
    private ExpandableListView listView;
    /**
     * Tomorrow's date as yyyy-MM-dd, the default expiry for a guest.
     */
    private String tomorrowDate;
    /**
     * Package-private so ExpireDateSetListener can write the chosen expiry into it; every control
     * on this screen edits this one object.
     */
    User user;
    private SharedPreferences prefs;

    /**
     * Blocks a second save request while one is pending; both HTTP callbacks reset it.
     */
    private boolean isSaving = false;
    /**
     * True when the member shown is the logged-in account itself; floors are then not loaded and
     * role changes are disabled.
     */
    private boolean isEditMode = false;


    @Override
    protected boolean showBackButton() {
        return true;
    }

    /**
     * 加载楼层列表
     */
    private void loadFloors() {
        // Database reads run off the UI thread; only the Room objects are touched here before they
        // are handed to the UI thread.
        new Thread() {
            @Override
            public void run() {
                FloorImpl floorImpl = new FloorImpl(UserPermissionActivity.this);
                List<Floor> floorList = floorImpl.getFloorsWithRooms();
                if (floorList != null && floorList.size() > 0) {
                    for (Floor floor : floorList) {
                        for(Room room : floor.getRooms()){
                            // Precedence reads as id == 0 || (rooms != null && contains), so a new
                            // member starts with every room selected. Wrapping both sides in
                            // commas avoids partial matches: "3,12" becomes ",3,12,", which
                            // contains ",12," but not ",1,".
                            if(user.getUserId()==0 || user.getRooms()!=null && ("," + user.getRooms() + ",").contains("," + room.getRoomId() + ",")){
                                room.setSelected(true);
                            }
                        }
                    }
                    // The adapter and list view may only be touched on the UI thread; every group
                    // is then expanded so all rooms show at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            floors.addAll(floorList);
                            floorAdapter.notifyDataSetChanged();
                            for (int i = 0; i < floorAdapter.getGroupCount(); i++) {
                                listView.expandGroup(i);
                            }
                        }
                    });
                }
            }
        }.start();
    }


    @Override
    protected String getTitleText() {
        // A saved member (id above zero) shows their name; a new invite shows a fixed title.
        return user.getUserId() > 0 ? user.getName() : "邀请成员";
    }

    @Override
    protected void initData(Bundle savedInstanceState) {
        // In edit mode floors stay empty: that branch offers no save, and collectRooms is never
        // called there.
        if (!isEditMode) {
            loadFloors();
        }
    }

    @Override
    protected void initPreferences(Bundle savedInstanceState) {
        prefs = AppPreferences.getPreferences(this);
        // 24 * 60 * 60000L is 86,400,000 ms, one day; the long suffix keeps the product in long
        // arithmetic. The formatter uses the device time zone.
        tomorrowDate = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(System.currentTimeMillis() + 24 * 60 * 60000L);
        floors = new ArrayList<>();
        // A member passed by the caller is edited; otherwise a new invitee is built with type 1
        // and scene permission on, matching the initial role controls.
        User mUser = (User) getIntent().getSerializableExtra("user");
        if (mUser != null) {
            user = mUser;
            // Compared with the stored login id, which defaults to 0 when absent.
            isEditMode = user.getUserId() == prefs.getInt("userId", 0);
        } else {
            user = new User();
            user.setType(1);
            user.setScenePermission(true);
        }
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {

        // Both of the first two calls read user and isEditMode, so initPreferences must already
        // have run; initListView binds the adapter to the floors list created there.
        initActionButton();
        initPermissionOptions();
        initListView();
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_user_permission);
    }

    private void initListView() {
        listView = (ExpandableListView) findViewById(R.id.list_room);
        floorAdapter = new FloorRoomAdapter(this, floors);
        listView.setAdapter(floorAdapter);
    }

    private void initActionButton() {
        TextView btnPermission = (TextView) findViewById(R.id.btn_permission);
        ImageView btnShare = (ImageView) findViewById(R.id.btn_share);
        // Three cases: another existing member gets Save, one's own account gets account transfer,
        // and a new member (id 0) gets the share button.
        if (user.getUserId() > 0) {
            btnPermission.setVisibility(View.VISIBLE);
            btnShare.setVisibility(View.GONE);
            if (isEditMode) {
                btnPermission.setText("账号移交");
                // After confirmation, opens QRCodeActivity with no user extra, unlike the share
                // path.
                btnPermission.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ConfirmDialog confirmDialog =  new ConfirmDialog(UserPermissionActivity.this);
                        confirmDialog.setMessage("该功能是用于将你的账号转移给其他用户，使用该功能你将会失去所有权限并从家庭进行删除。");
                        confirmDialog.setCallback(new ConfirmDialog.ConfirmCallback() {
                            @Override
                            public void onResult(boolean confirmed) {
                                if(confirmed){
                                    Intent intent = new Intent(UserPermissionActivity.this, QRCodeActivity.class);
                                    startActivity(intent);
                                }
                            }
                        });
                        confirmDialog.show();

                    }
                });
            } else {
                btnPermission.setText("保存");
                btnPermission.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Room marks must be folded into user before the request reads
                        // user.getRooms().
                        collectRooms();
                        saveUserPermission();
                    }
                });
            }
        } else {
            btnPermission.setVisibility(View.GONE);
            btnShare.setVisibility(View.VISIBLE);
            btnShare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Folds room marks first, so the user serialized into the extra carries the
                    // current room string.
                    collectRooms();
                    Intent intent = new Intent(UserPermissionActivity.this, QRCodeActivity.class);
                    intent.putExtra("user",user);
                    startActivity(intent);
                }
            });
        }
    }

    private void initPermissionOptions() {
        RadioButton rbtnAll = (RadioButton) findViewById(R.id.rbtn_all);
        RadioButton rbtnHouse = (RadioButton) findViewById(R.id.rbtn_house);
        RadioButton rbtnGuest = (RadioButton) findViewById(R.id.rbtn_guest);
        // Role controls are wired only for other members; for one's own account the buttons are
        // just disabled.
        if (!isEditMode) {
            LinearLayout listLayout = (LinearLayout) findViewById(R.id.listview_layout);
            Switch swSceneCreator = (Switch) findViewById(R.id.sw_scene_creator);
            RelativeLayout expireLayout = (RelativeLayout) findViewById(R.id.layout_expire);
            TextView txtExpireDate = (TextView) findViewById(R.id.txt_expire_date);
            // Checked states are set before any listener is attached, so loading a guest does not
            // reset its expiry to tomorrow or overwrite the loaded scene permission.
            switch (user.getType()) {
                case 1:
                    rbtnAll.setChecked(true);
                    listLayout.setVisibility(View.GONE);
                    swSceneCreator.setChecked(true);
                    break;
                case 2:
                    rbtnHouse.setChecked(true);
                    listLayout.setVisibility(View.VISIBLE);
                    expireLayout.setVisibility(View.GONE);
                    swSceneCreator.setChecked(user.hasScenePermission());
                    break;
                case 3:
                    rbtnGuest.setChecked(true);
                    listLayout.setVisibility(View.VISIBLE);
                    expireLayout.setVisibility(View.VISIBLE);
                    swSceneCreator.setChecked(user.hasScenePermission());
                    txtExpireDate.setText(user.getExpireTime());
            }
            // Full access: the room list is hidden because collectRooms then grants every room;
            // scene creation is forced on and expiry is cleared.
            rbtnAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        listLayout.setVisibility(View.GONE);
                        expireLayout.setVisibility(View.GONE);
                        swSceneCreator.setChecked(true);
                        user.setType(1);
                        user.setScenePermission(true);
                        user.setExpireTime("");
                    }
                }
            });
            // Household role: room list shown, no expiry, scene creation on by default. Rooms
            // whose names contain either listed substring are deselected, and the adapter is
            // refreshed so the list redraws.
            rbtnHouse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        listLayout.setVisibility(View.VISIBLE);
                        expireLayout.setVisibility(View.GONE);
                        // setChecked also fires the switch listener below, which sets the same
                        // scene permission; the explicit call keeps user consistent either way.
                        swSceneCreator.setChecked(true);
                        user.setType(2);
                        user.setScenePermission(true);
                        user.setExpireTime("");
                        for (Floor floor : floors) {
                            for (Room room : floor.getRooms()) {
                                if (room.getName().contains("主卧") || room.getName().contains("主卫")) {
                                    room.setSelected(false);
                                }
                            }
                        }
                        floorAdapter.notifyDataSetChanged();
                    }
                }
            });
            // Guest role: expiry shown and preset to tomorrowDate, scene creation off, and the
            // same name-matched rooms deselected.
            rbtnGuest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        listLayout.setVisibility(View.VISIBLE);
                        expireLayout.setVisibility(View.VISIBLE);
                        swSceneCreator.setChecked(false);
                        txtExpireDate.setText(tomorrowDate);
                        user.setType(3);
                        user.setScenePermission(false);
                        user.setExpireTime(tomorrowDate);
                        for (Floor floor : floors) {
                            for (Room room : floor.getRooms()) {
                                if (room.getName().contains("主卧") || room.getName().contains("主卫")) {
                                    room.setSelected(false);
                                }
                            }
                        }
                        floorAdapter.notifyDataSetChanged();
                    }
                }
            });
            swSceneCreator.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    user.setScenePermission(isChecked);
                }
            });
            // Opens a date picker whose result overwrites user's expiry and this label.
            expireLayout.setOnClickListener(new ExpireDateClickListener(this,txtExpireDate));
        } else {
            rbtnAll.setEnabled(false);
            rbtnGuest.setEnabled(false);
            rbtnHouse.setEnabled(false);
        }
    }

    /**
     * Builds user's comma-separated room string from floors: type 1 takes every room, other types
     * only selected ones. Example: type 2, a floor with room 5 selected, room 6 not, and house
     * room id 9 gives "5,9," and then "5,9".
     */
    private void collectRooms() {
        StringBuilder rooms = new StringBuilder();
        RoomImpl roomImpl = new RoomImpl(this);
        for (Floor floor : floors) {
            boolean hasRooms = false;
            for (Room room : floor.getRooms()) {
                if (user.getType()==1 || room.isSelected()) {
                    rooms.append(room.getRoomId()).append(",");
                    hasRooms = true;
                }
            }
            // non-guest users also get the floor's own room entry
            if (hasRooms && user.getType() != 3) {
                rooms.append(roomImpl.getHouseRoomId(floor.getFloorId())).append(",");
            }
        }
        // Every append ends in a comma, so the last character is dropped; with nothing collected
        // the string is empty rather than null.
        if (rooms.length() > 0) {
            String roomStr = rooms.toString();
            roomStr = roomStr.substring(0, roomStr.length() - 1);
            user.setRooms(roomStr);
        } else {
            user.setRooms("");
        }
    }

    /**
     * 提交保存权限修改
     */
    private void saveUserPermission() {
        // Repeated taps while a request is pending are ignored.
        if (!isSaving) {
            isSaving = true;
            LoadingDialog.show(this);
            Map<String, Object> params = new HashMap<>();
            // A missing token is sent as an empty string.
            params.put("token", prefs.getString("token", ""));
            params.put("editUserId", user.getUserId());
            params.put("userType", user.getType());
            // The boolean is sent as 1 or 0.
            params.put("canCreateScene", user.hasScenePermission() ? 1 : 0);
            params.put("expireTime", user.getExpireTime());
            params.put("rooms", user.getRooms());
            String url = "https://api.smarthome.example/api/user/info/v1/edit_permission.aspx";
            HttpClient.post(this, url, params, new HttpCallback() {
                @Override
                public void onSuccess(JSONObject response) {
                    // On success the local database copy is updated to match before leaving.
                    isSaving = false;
                    UserImpl userImpl = new UserImpl(UserPermissionActivity.this);
                    userImpl.updateUser(user);
                    LoadingDialog.dismiss();
                    ToastUtil.showSuccess(getApplicationContext(), "保存成功");
                    // Waits one second so the success toast is seen, then returns the edited user
                    // to the caller in the launching intent with RESULT_OK.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = getIntent();
                            intent.putExtra("user", user);
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    }, 1000L);
                }


                @Override
                public void onFailure(int errorCode, String message) {
                    // The flag is cleared so the save can be retried; the screen stays open.
                    isSaving = false;
                    LoadingDialog.dismiss();
                    ToastUtil.showError(getApplicationContext(), "保存失败," + message);
                }
            });
        }
    }
}
