/*
 * Shows the current floor's rooms in a horizontal list and the selected room's scenes in a gallery
 * pager. Taps, long presses and dialog choices are routed to scene starts, editors, sharing,
 * deletion and image changes. Rooms load on a background thread from onPostSetup, the first room
 * is selected, and showScenesOfRoom builds one SceneAdapter on its first call and reuses it for
 * every later room. Image changes go from ImageDialog through the permission launchers or activity
 * results into onActivityResult, which writes a re-encoded file and calls uploadSceneImage for
 * selectedScene. Deletion outcomes, scene state changes and room renames arrive through the public
 * callbacks; a shared handler holds the deletion timeout and the five-second auto-close of an
 * opened scene, and operationInProgress lets only one deletion or upload run at a time.
 */
package app.scene.list;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import com.android.component.views.ConfirmDialog;
import com.android.component.views.GalleryViewPager;
import com.android.component.views.HorizontalListView;
import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.MainActivity;
import com.syvitor.smarthome.R;
import com.syvitor.smarthome.common.db.impl.RoomImpl;
import com.syvitor.smarthome.common.ui.menu.EditNotifyActivity;
import com.syvitor.smarthome.common.ui.menu.EditScheduleCustomActivity;
import com.syvitor.smarthome.common.ui.menu.EditScheduleExperienceActivity;
import com.syvitor.smarthome.common.ui.menu.EditScheduleSystemActivity;
import com.syvitor.smarthome.common.views.RoomOptionsDialog;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.NotifyDevice;
import com.syvitor.smarthome.device.bean.ScheduleDevice;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.scene.db.impl.SceneImpl;
import com.syvitor.smarthome.scene.ui.GalleryActivity;
import com.syvitor.smarthome.scene.ui.RoomSortActivity;
import com.syvitor.smarthome.scene.ui.SceneActivity;
import com.syvitor.smarthome.scene.ui.SceneShareActivity;
import com.syvitor.smarthome.scene.ui.SceneSortActivity;
import com.syvitor.smarthome.scene.ui.UpdateRoomNameActivity;
import com.syvitor.smarthome.scene.views.ImageDialog;
import com.syvitor.smarthome.scene.views.SceneOptionsDialog;

import app.connect.ConnectionManager;
import app.connect.DeviceCommandSender;
import app.connect.DeviceRequestSender;
import device.adapter.SceneAdapter;
import app.device.status.DeviceStatusParser;
import app.model.Room;
import http.HttpCallback;
import http.HttpClient;
import room.RoomAdapter;
import scene.Scene;
import app.ui.tabs.BaseViewFragment;
import app.util.AppPreferences;
import app.util.BitmapUtils;
import app.util.FileUtils;
import app.util.PermissionUtils;
import app.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects its host activity to be MainActivity, because scene taps cast getActivity() to it to
 * start a scene.
 */
public class SceneListFragment extends BaseViewFragment
{
    protected ConnectionManager controller;
    /**
     * Source of floor, userType, hostId, terminalId, hostMacAddress, userScenePermission and
     * token, each read at the point of use rather than cached in fields.
     */
    private SharedPreferences prefs;
    private GalleryViewPager galleryPager;

    private RoomAdapter roomAdapter;
    private SceneAdapter sceneAdapter;
    /**
     * Backing list shared by reference with roomAdapter; loadRooms clears and refills this same
     * object so the adapter keeps seeing it.
     */
    private List<Room> rooms;
    /**
     * The highlighted room; its selected flag is cleared before another room is flagged, so only
     * one room shows as selected.
     */
    private Room selectedRoom;

    /**
     * Scene whose options dialog was last opened; any image upload targets it, even though the
     * upload only starts after returning from the camera, picker or asset gallery.
     */
    private Scene selectedScene;
    /**
     * Scene expanded by openSceneWithDevices; page changes and the five-second timers close it.
     */
    private Scene openedScene;

    private ActivityResultLauncher<String> cameraPermissionLauncher;
    private ActivityResultLauncher<String> storagePermissionLauncher;
    /**
     * Request codes matched in onActivityResult; the three values must stay distinct.
     */
    private final int REQUEST_PICK_IMAGE = 31;
    private final int REQUEST_TAKE_PHOTO = 32;
    private final int REQUEST_ASSET_IMAGE = 33;
    /**
     * File handed to the camera by takePhoto; it is read, then deleted once the photo has been
     * re-encoded into a new file.
     */
    private File cameraFile;
    /**
     * pickedImageFile and imageBytes are alternatives for the upload: a non-null file is sent, and
     * an asset pick nulls the file so the bytes are sent instead.
     */
    private File pickedImageFile;
    private byte[] imageBytes;

    /**
     * Bound to the looper of the thread that constructs the fragment; it holds the deletion
     * timeout and the auto-close tasks, and every removeCallbacksAndMessages(null) on it drops all
     * of them together.
     */
    private Handler handler = new Handler();
    /**
     * Guards deleteScene and uploadSceneImage so a second request is ignored until the first ends
     * by success, failure, timeout or the delete result callback.
     */
    private boolean operationInProgress = false;

    /**
     * Set for one second after a dim up or down action, so repeated taps in that window are
     * ignored.
     */
    private boolean dimCooldown = false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Launchers must be registered in onCreate, before the fragment starts, as the Activity
        // Result API requires; a camera grant continues straight into takePhoto.
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean isGranted) {
                if (isGranted) {
                    takePhoto();
                } else {
                    PermissionUtils.showPermissionSettingDialog(getActivity(), "相机");
                }
            }
        });

        // On a grant the image picker opens with REQUEST_PICK_IMAGE; on denial a dialog points the
        // user to the permission settings.
        storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean isGranted) {
                if (isGranted) {
                    AppPreferences.pickImage(SceneListFragment.this, REQUEST_PICK_IMAGE);
                } else {
                    PermissionUtils.showPermissionSettingDialog(getActivity(), "访问图库");
                }
            }
        });
    }

    @Override
    protected void onPreSetup()
    {
        // Runs before the views are built, so rooms already exists when setupRoomList hands it to
        // RoomAdapter.
        prefs = AppPreferences.getPreferences(getActivity());
        controller = ConnectionManager.getInstance();

        rooms = new ArrayList<Room>();
    }

    @Override
    protected View createContentView(LayoutInflater inflater)
    {
        // Inflated without a parent view, so no container layout parameters are applied to the
        // root.
        View view = inflater.inflate(R.layout.rooms, null);

        return view;
    }

    @Override
    protected void setupView(View rootView, Bundle savedInstanceState)
    {
        setupRoomList(rootView);

        // Must be found before loadRooms delivers its first room, because showScenesOfRoom sets
        // its adapter and listener on this pager.
        galleryPager = (GalleryViewPager) rootView.findViewById(R.id.geriro_dosya);
    }

    @Override
    protected void onPostSetup()
    {
        // Loading starts only after the views and adapters exist, because the result is posted
        // straight into roomAdapter and galleryPager.
        loadRooms();
    }

    private void setupRoomList(View view)
    {
        HorizontalListView roomList = (HorizontalListView) view.findViewById(R.id.rooms_galeri_rooms);
        roomList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Clears the previous room's flag first; tapping the already selected room clears
                // and sets the same object, so it stays selected.
                if (selectedRoom != null)
                    selectedRoom.setSelected(false);
                selectedRoom = rooms.get(position);
                selectedRoom.setSelected(true);
                roomAdapter.notifyDataSetChanged();

                showScenesOfRoom(selectedRoom);
            }
        });
        roomList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                Room room = rooms.get(position);
                showRoomOptions(room);

                // Returning true consumes the long press, so the click listener does not also fire
                // for it.
                return true;
            }
        });

        // The adapter receives the same list object that loadRooms later refills.
        roomAdapter = new RoomAdapter(getActivity(), rooms);
        roomList.setAdapter(roomAdapter);
    }

    private void loadRooms()
    {
        new Thread() {
            @Override
            public void run()
            {
                // The database read runs off the UI thread; floor falls back to 0 when it was
                // never stored.
                List<Room> list = (new RoomImpl(getActivity())).getRoomsWithScenes(prefs.getInt("floor", 0));

                // Results are applied on the UI thread, where rooms and both adapters are
                // otherwise touched.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        // Clear-then-add keeps the object the adapter holds; a null or empty
                        // result leaves the list empty and no room is selected.
                        rooms.clear();
                        if (list != null && list.size() > 0)
                            rooms.addAll(list);

                        roomAdapter.notifyDataSetChanged();
                        if (rooms != null && rooms.size() > 0)
                        {
                            // A reload always selects the first room, so after onRoomsChanged the
                            // selection and the shown scenes move back to index 0.
                            selectedRoom = rooms.get(0);
                            selectedRoom.setSelected(true);

                            showScenesOfRoom(selectedRoom);
                        }
                    }
                });
            }
        }.start();
    }

    @Override
    public void onConfigurationChanged(Configuration config)
    {
        super.onConfigurationChanged(config);

        // Column counts are recomputed after a configuration change such as rotation; sceneAdapter
        // stays null until a room has been shown, hence the check.
        roomAdapter.updateColumns();
        roomAdapter.notifyDataSetChanged();
        if (sceneAdapter != null)
        {
            sceneAdapter.updateColumns();
            sceneAdapter.refresh();
        }
    }

    /**
     * The first call builds the SceneAdapter, its action listener and the pager wiring; later
     * calls only swap the room and refresh, so the listeners are attached once.
     */
    private void showScenesOfRoom(Room room)
    {
        if (sceneAdapter == null)
        {
            sceneAdapter = new SceneAdapter(getActivity(), room);
            sceneAdapter.setUserType(prefs.getInt("userType", 0));
            sceneAdapter.setOnSceneActionListener(new SceneAdapter.OnSceneActionListener() {
                @Override
                public void onAddScene(Room room)
                {
                    // When the stored hostId is 256, adding a scene is refused with a warning.
                    if (prefs.getInt("hostId", 0) == 256)
                    {
                        ToastUtil.showWarning(getActivity(), "虚拟体验不支持");
                        return;
                    }

                    // Adding needs userType 1 or the userScenePermission flag; for example
                    // userType 2 without the flag is refused.
                    if (prefs.getInt("userType", 0) != 1 &&
                            !prefs.getBoolean("userScenePermission", false))
                    {
                        ToastUtil.showWarning(getActivity(), "您没有新增场景的权限");
                        return;
                    }

                    Intent intent = new Intent(getActivity(), SceneActivity.class);
                    // roomId tells SceneActivity which room the new scene is created in.
                    intent.putExtra("roomId", room.getRoomId());
                    startActivity(intent);
                }

                @Override
                public void onSceneSelected(Scene scene)
                {
                    // Remembered here because a later image change, started from the options
                    // dialog, uploads for selectedScene.
                    selectedScene = scene;
                    showSceneOptions(scene);
                }

                @Override
                public void onSceneTap(Scene scene) {
                    // Types 0 and 1 run the scene through MainActivity, or, when hostId is 256,
                    // expand it locally with its devices; type 2 opens the system schedule editor
                    // and type 3 the notification editor; any other type does nothing.
                    switch (scene.getType()) {
                        case 0:
                        case 1:
                            if (prefs.getInt("hostId", 0) != 256)
                                ((MainActivity) getActivity()).startScene(scene);
                            else
                                openSceneWithDevices(scene);
                            break;

                        case 2:
                            editSystemSchedule(scene);
                            break;

                        case 3:
                            editNotify(scene);
                            break;
                    }
                }

                @Override
                public void onSceneOpen(Scene scene) {
                    // Differs from a tap only for types 0 and 1, which open the scene editor
                    // instead of running the scene.
                    switch (scene.getType()) {
                        case 0:
                        case 1:
                            openScene(scene);
                            break;

                        case 2:
                            editSystemSchedule(scene);
                            break;

                        case 3:
                            editNotify(scene);
                            break;
                    }
                }

                @Override
                public void onDimDown(Scene scene) {
                    if (dimCooldown) return;
                    dimCooldown = true;

                    // Cancels the pending auto-close so the five-second collapse restarts from
                    // this action; because the handler is shared, a pending deletion timeout is
                    // removed as well.
                    handler.removeCallbacksAndMessages(null);

                    List<Device> devices = scene.getDevices();
                    if (devices != null && devices.size() > 0) {
                        for (Device device : devices) {
                            // Only device types 2, 3 and 4 whose capabilities report ramp_level
                            // and whose status level is above 0 get the command, so devices that
                            // are off are skipped.
                            if (device.getType() == 2 || device.getType() == 4 || device.getType() == 3) {
                                // 可以调明的设备
                                if (device.capabilities.optBoolean("ramp_level")) {
                                    if (device.status.optInt("level") > 0) {
                                        // 亮着的才可以进行调暗操作
                                        if (prefs.getInt("hostId", 0) != 256)
                                            sendDeviceCommand(new int[]{0x51, 0x00, 0x00, 0x00}, device);
                                    }
                                }
                            }
                        }

                        // Shown whenever the scene has at least one device, even if no device
                        // matched the checks.
                        ToastUtil.showSuccess(getActivity(), "已对灯光进行调暗");
                    }

                    // Uses a fresh Handler, not the shared one, so the removeCallbacksAndMessages
                    // calls elsewhere cannot cancel this reset and leave dimming blocked.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dimCooldown = false;
                        }
                    }, 1000);

                    // Collapses the scene five seconds after the last dim action if it is still
                    // open.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (scene.isOpen()) {
                                scene.setOpen(false);
                                sceneAdapter.refresh();
                            }
                        }
                    }, 5000);
                }

                @Override
                public void onDimUp(Scene scene) {
                    // Mirrors onDimDown with the command {0x50, 0, 0, 0} and its own toast; both
                    // share dimCooldown, so an up within a second of a down is ignored too.
                    if (dimCooldown) return;
                    dimCooldown = true;

                    handler.removeCallbacksAndMessages(null);

                    List<Device> devices = scene.getDevices();
                    if (devices != null && devices.size() > 0) {
                        for (Device device : devices) {
                            if (device.getType() == 2 || device.getType() == 4 || device.getType() == 3) {
                                // 可以调明的设备
                                if (device.capabilities.optBoolean("ramp_level")) {
                                    if (device.status.optInt("level") > 0) {
                                        // 亮着的才可以进行调明操作
                                        if (prefs.getInt("hostId", 0) != 256)
                                            sendDeviceCommand(new int[]{0x50, 0x00, 0x00, 0x00}, device);
                                    }
                                }
                            }
                        }

                        ToastUtil.showSuccess(getActivity(), "已对灯光进行调亮");
                    }

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dimCooldown = false;
                        }
                    }, 1000);

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (scene.isOpen()) {
                                scene.setOpen(false);
                                sceneAdapter.refresh();
                            }
                        }
                    }, 5000);
                }

                @Override
                public void onSceneShare(Scene scene)
                {
                    shareScene(scene);
                }
            });
            // Added only once, on the branch that creates the adapter.
            galleryPager.addOnPageChangeListener(new GalleryViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // Swiping to another page cancels the pending collapse and closes the opened
                    // scene at once.
                    handler.removeCallbacksAndMessages(null);

                    if (openedScene != null && openedScene.isOpen()) {
                        openedScene.setOpen(false);
                        sceneAdapter.refresh();
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
            galleryPager.setAdapter(sceneAdapter);

            galleryPager.setNarrowFactor(0.5f);
        }
        else
        {
            sceneAdapter.setRoom(room);
            sceneAdapter.refresh();
        }

        // Every room switch or reload returns the pager to its first scene.
        galleryPager.setCurrentItem(0);
    }

    private void showImageOptions()
    {
        ImageDialog dialog = new ImageDialog(getActivity());
        dialog.setOnOptionListener(new ImageDialog.OnOptionListener() {
            @Override
            public void onOption(int option)
            {
                // Option 0 uses the camera, 1 the device's images and 2 the bundled assets through
                // GalleryActivity; each result reaches onActivityResult and is applied to
                // selectedScene.
                switch (option)
                {
                    case 0:
                        if (PermissionUtils.hasPermission(getActivity(), Manifest.permission.CAMERA)) {
                            takePhoto();
                        } else {
                            cameraPermissionLauncher.launch(Manifest.permission.CAMERA);
                        }
                        break;
                    case 1:
                        // From API 33 (TIRAMISU) image access needs READ_MEDIA_IMAGES; earlier
                        // versions use READ_EXTERNAL_STORAGE.
                        String storagePermission = Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                                ? Manifest.permission.READ_MEDIA_IMAGES
                                : Manifest.permission.READ_EXTERNAL_STORAGE;

                        if (PermissionUtils.hasPermission(getActivity(), storagePermission)) {
                            // 已有权限，直接打开图库
                            AppPreferences.pickImage(SceneListFragment.this, REQUEST_PICK_IMAGE);
                        } else {
                            // 申请权限
                            storagePermissionLauncher.launch(storagePermission);
                        }
                        break;
                    case 2:
                        Intent intent = new Intent(getActivity(), GalleryActivity.class);
                        // The chosen asset comes back as REQUEST_ASSET_IMAGE with a filePath extra
                        // naming a file inside the app's assets.
                        startActivityForResult(intent, REQUEST_ASSET_IMAGE);
                        break;
                }
            }
        });

        dialog.show();
    }

    private void showRoomOptions(Room room)
    {
        RoomOptionsDialog dialog = new RoomOptionsDialog(getActivity());
        dialog.setRoom(room);
        dialog.setOnOptionListener(new RoomOptionsDialog.OnOptionListener() {
            @Override
            public void onOption(Room room, int option)
            {
                Intent intent;

                // Option 0 opens room sorting and 1 opens renaming; other values do nothing.
                switch (option)
                {
                    case 0:
                        intent = new Intent(getActivity(), RoomSortActivity.class);
                        startActivity(intent);
                        break;

                    case 1:
                        // Rooms whose isHouse() is true cannot be renamed; the return skips
                        // starting the rename screen.
                        if (room.isHouse())
                        {
                            ToastUtil.showSuccess(getActivity(), "全层房间不可修改");
                            return;
                        }

                        intent = new Intent(getActivity(), UpdateRoomNameActivity.class);
                        // The Room is sent as an extra, so it must be Serializable or Parcelable.
                        intent.putExtra("room", room);
                        startActivity(intent);
                        break;
                }
            }
        });
        dialog.show();
    }

    private void showSceneOptions(Scene scene)
    {
        SceneOptionsDialog dialog = new SceneOptionsDialog(getActivity());
        dialog.setUserType(prefs.getInt("userType", 0));
        dialog.setScene(scene);
        dialog.setOnOptionListener(new SceneOptionsDialog.OnOptionListener() {
            @Override
            public void onOption(Scene scene, int option)
            {
                // Option 0 sorts, 1 changes the image, 2 edits the custom schedule, 3 shares and 4
                // deletes after a confirmation dialog.
                switch (option)
                {
                    case 0:
                        sortScenes(scene);
                        break;

                    case 1:
                        showImageOptions();
                        break;

                    case 2:
                        editCustomSchedule(scene);
                        break;

                    case 3:
                        shareScene(scene);
                        break;

                    case 4:
                        ConfirmDialog dialog = new ConfirmDialog(getActivity());
                        dialog.setMessage("是否删除\"" + scene.getName() + "\"场景");
                        dialog.setCallback(new ConfirmDialog.ConfirmCallback() {
                            @Override
                            public void onResult(boolean ok)
                            {
                                if (ok)
                                {
									deleteScene(scene);
                                }
                            }
                        });
                        dialog.show();
                        break;
                }
            }
        });
        dialog.show();
    }

    /**
     * Sends the scene id and waits: the outcome arrives later through onDeleteResult, which clears
     * the timeout; if nothing arrives within 10 seconds the loading dialog closes with a timeout
     * error.
     */
    private void deleteScene(Scene scene)
    {
        if (operationInProgress)
            return;
        operationInProgress = true;
        LoadingDialog.show(getActivity());

        // terminalId and the host MAC fall back to 0 and an empty string when not stored.
        int terminalId = prefs.getInt("terminalId", 0);
        String hostMacAddress = prefs.getString("hostMacAddress", "");
        try
        {
            // A false return means the request could not be sent, so the guard and the dialog are
            // released at once.
            if (!DeviceCommandSender.sendSwitch(hostMacAddress, terminalId, scene.getSceneId()))
            {
                operationInProgress = false;
                LoadingDialog.dismiss();
                ToastUtil.showError(getActivity(), "删除失败,连接已断开");
            }
            else
            {
                // 超时未收到删除结果
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs only if nothing has cleared the shared handler first;
                        // onDeleteResult, a page change, a dim action or a scene open all clear it
                        // and so also remove this timeout.
                        operationInProgress = false;
                        LoadingDialog.dismiss();
                        ToastUtil.showError(getActivity(), "操作超时,请稍后重试");
                    }
                }, 10000);
            }
        }
        catch (Exception e)
        {
            // An exception releases the guard and the dialog without showing a message.
            e.printStackTrace();
            operationInProgress = false;
            LoadingDialog.dismiss();
        }
    }

    private void editCustomSchedule(Scene scene)
    {
        Intent intent = new Intent(getActivity(), EditScheduleCustomActivity.class);
        // Scene type 0 maps to editor type 2, any other scene type to 1.
        if (scene.getType() == 0)
            intent.putExtra("type", 2);
        else
            intent.putExtra("type", 1);
        intent.putExtra("objectId", scene.getSceneId());
        startActivity(intent);
    }

    private void editNotify(Scene scene)
    {
        Intent intent = new Intent(getActivity(), EditNotifyActivity.class);
        DeviceImpl device = new DeviceImpl(getActivity());
        // Looks up the device by the scene's scheduleId and casts it, so that id must refer to a
        // NotifyDevice; the read runs on the UI thread.
        NotifyDevice notify = (NotifyDevice) device.getDevice(scene.getScheduleId());
        intent.putExtra("notify", notify.getSerializable());
        startActivity(intent);
    }

    private void openScene(Scene scene)
    {
        Intent intent = new Intent(getActivity(), SceneActivity.class);
        intent.putExtra("sceneId", scene.getSceneId());
        startActivity(intent);
    }

    private void sortScenes(Scene scene)
    {
        Intent intent = new Intent(getActivity(), SceneSortActivity.class);
        intent.putExtra("roomId", scene.getRoomId());
        startActivity(intent);
    }

    private void editSystemSchedule(Scene scene)
    {
        Intent intent = new Intent();
        DeviceImpl device = new DeviceImpl(getActivity());
        ScheduleDevice schedule = (ScheduleDevice) device.getDevice(scene.getScheduleId());

        // The experience editor is chosen only when hostId is 256 and the scene name equals that
        // exact literal; every other case opens the system editor.
        if (prefs.getInt("hostId", 0) == 256 && "少儿模式".equals(scene.getName()))
            intent.setClass(getActivity(), EditScheduleExperienceActivity.class);
        else
            intent.setClass(getActivity(), EditScheduleSystemActivity.class);

        intent.putExtra("schedule", schedule.getSerializable());
        startActivity(intent);
    }

    private void shareScene(Scene scene)
    {
        // Only scenes for which isCreated() is true can be shared; others get a warning.
        if (scene.isCreated())
        {
            Intent intent = new Intent(getActivity(), SceneShareActivity.class);
            intent.putExtra("sceneId", scene.getSceneId());
            intent.putExtra("name", scene.getName());
            startActivity(intent);
        }
        else
        {
            ToastUtil.showWarning(getActivity(), "非自己创建场景不可分享");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results other than RESULT_OK, such as a cancelled camera, are ignored, but the call
        // still reaches the superclass below.
        if (resultCode == Activity.RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_PICK_IMAGE:
                    try {
                        final String filePath = BitmapUtils.getPathFromIntent(getActivity(), data);

                        if (!TextUtils.isEmpty(filePath)) {
                            // 检查图片格式
                            File file = new File(filePath);
                            // The format is read from the file; unknown formats and GIF are
                            // refused, and break leaves the switch before any worker starts.
                            BitmapUtils.ImageFormat format = BitmapUtils.getImageFormat(file);

                            // 验证图片格式
                            if (format == null || format == BitmapUtils.ImageFormat.GIF) {
                                ToastUtil.showError(getActivity(), "请选择PNG或JPG格式的图片");
                                break;
                            }

                            // Decoding and re-encoding run on a worker; a JPEG source is written
                            // as .jpg and the other accepted format as .png in the same format.
                            new Thread() {
                                @Override
                                public void run() {
                                    Bitmap bitmap = BitmapUtils.loadCorrectedBitmap(filePath);

                                    if (bitmap != null) {
                                        String filename = null;
                                        if (format == BitmapUtils.ImageFormat.JPEG) {
                                            // Names come from the current millisecond time, so
                                            // each pick writes a new file in the image directory.
                                            filename = System.currentTimeMillis() + ".jpg";
                                        } else {
                                            // PNG
                                            filename = System.currentTimeMillis() + ".png";
                                        }
                                        final File file = new File(FileUtils.getImageDir(getActivity()), filename);
                                        final Bitmap zBitmap = BitmapUtils.saveBitmap(bitmap, file.getAbsolutePath(), format);

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Success is judged by the written file existing,
                                                // not by the bitmap saveBitmap returns.
                                                if (file.exists()) {
                                                    pickedImageFile = file;
                                                    uploadSceneImage(selectedScene);
                                                } else {
                                                    ToastUtil.showError(getActivity(), "图片加载出错");
                                                }

                                                // Both bitmaps are recycled after the upload has
                                                // started, since the upload sends the file rather
                                                // than the bitmaps.
                                                if (zBitmap != null && !zBitmap.isRecycled()) {
                                                    zBitmap.recycle();
                                                }

                                                if (!bitmap.isRecycled()) {
                                                    bitmap.recycle();
                                                }
                                            }
                                        });
                                    } else {
                                        ToastUtil.showError(getActivity(), "图片加载出错");
                                    }
                                }
                            }.start();
                        } else {
                            ToastUtil.showError(getActivity(), "获取图片失败");
                        }
                    } catch (Exception e) {
                        // Any exception while resolving the path is only logged.
                        e.printStackTrace();
                    }
                    break;

                case REQUEST_TAKE_PHOTO:
                    // If no camera target was prepared, the result is ignored.
                    if (cameraFile != null) {
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    Bitmap bitmap = BitmapUtils.loadCorrectedBitmap(cameraFile.getAbsolutePath());

                                    if (bitmap != null) {
                                        String filename = System.currentTimeMillis() + ".jpg";
                                        final File file = new File(FileUtils.getImageDir(getActivity()), filename);
                                        // Camera photos are always re-encoded as JPEG.
                                        final Bitmap zBitmap = BitmapUtils.saveBitmap(bitmap, file.getAbsolutePath(), BitmapUtils.ImageFormat.JPEG);

                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (file.exists()) {
                                                    pickedImageFile = file;
                                                    // The camera's own file is deleted only after the
                                                    // re-encoded copy exists; on failure it is left in
                                                    // place.
                                                    cameraFile.delete();
                                                    uploadSceneImage(selectedScene);
                                                } else {
                                                    ToastUtil.showError(getActivity(), "图片加载出错");
                                                }

                                                if (zBitmap != null && !zBitmap.isRecycled()) {
                                                    zBitmap.recycle();
                                                }

                                                if (!bitmap.isRecycled()) {
                                                    bitmap.recycle();
                                                }
                                            }
                                        });
                                    } else {
                                        ToastUtil.showError(getActivity(), "图片加载出错");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                    }
                    break;

                case REQUEST_ASSET_IMAGE:
                    String filePath = data.getStringExtra("filePath");
                    InputStream is = null;
                    try {
                        is = getActivity().getAssets().open(filePath);
                        // The buffer is sized by available() and filled by one read of the asset
                        // stream.
                        imageBytes = new byte[is.available()];
                        is.read(imageBytes);
                        // Nulling the file makes uploadSceneImage send imageBytes instead.
                        pickedImageFile = null;

                        uploadSceneImage(selectedScene);
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    break;

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void takePhoto()
    {
        String filename = System.currentTimeMillis() + ".jpg";

        cameraFile = new File(FileUtils.getImageDir(getActivity()), filename);
        try
        {
            // Launches the camera for REQUEST_TAKE_PHOTO writing into cameraFile; on failure the
            // toast shows the exception message, and the + "" turns a null message into the text
            // "null".
            AppPreferences.takePhoto(this, cameraFile, REQUEST_TAKE_PHOTO);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            ToastUtil.showError(getActivity(), ex.getMessage() + "");
        }
    }

    /**
     * Sends token, sceneId and either the file or the asset bytes as imgFile; on success the
     * returned image URL updates the scene in memory at once and in the database on a worker.
     */
    private void uploadSceneImage(final Scene scene)
    {
        // Shares the guard with deleteScene, so an upload requested while a deletion is pending is
        // dropped without a message.
        if (operationInProgress)
            return;
        operationInProgress = true;
        LoadingDialog.show(getActivity());

        Map<String, Object> param = new HashMap<String, Object>();
        param.put("token", prefs.getString("token", ""));
        param.put("sceneId", scene.getSceneId());
        param.put("imgFile", pickedImageFile == null ? imageBytes : pickedImageFile);
        HttpClient.upload(getActivity(), "https://app.vendor.example/service/scene/v2/imageupdate.aspx", param, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject json)
            {
                operationInProgress = false;
                LoadingDialog.dismiss();
                ToastUtil.showSuccess(getActivity(), "修改场景图片成功");

                try
                {
                    // Expects a response shaped like {"data":{"imgUrl":...}}; a missing key throws
                    // and skips the update, although the success toast has already shown.
                    final String imgUrl = json.getJSONObject("data").getString("imgUrl");
                    // 更新原来的
                    scene.setImageUrl(imgUrl);
                    sceneAdapter.refresh();
                    // 更新数据库
                    new Thread() {
                        @Override
                        public void run()
                        {
                            (new SceneImpl(getActivity())).updateImageUrl(scene.getSceneId(), imgUrl);
                        }
                    }.start();
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String msg)
            {
                operationInProgress = false;
                LoadingDialog.dismiss();
                // The failure toast appends the server message after a fixed prefix.
                ToastUtil.showError(getActivity(), "修改场景图片失败，" + msg);
            }
        });
    }

    /**
     * Appends the scene to the first room with a matching roomId; it does nothing while detached
     * or before a room and the adapter exist, and a scene matching no room is not added though the
     * adapter still refreshes.
     */
    public void addSceneToRoom(Scene scene)
    {
        if (getActivity() == null)
            return;
        if (selectedRoom == null || sceneAdapter == null)
            return;

        for (Room room : rooms)
        {
            if (scene.getRoomId() == room.getRoomId())
            {
                room.getScenes().add(scene);
                break;
            }
        }
        sceneAdapter.refresh();
    }

    /**
     * 根据场景id删除场景
     *
     * @param sceneId 场景id。
     */
    public void removeSceneById(int sceneId) {
        if (getActivity() == null)
            return;
        if (sceneAdapter == null)
            return;

        // Scans every room; break ends only the current room's scan, so a scene with the same id
        // in a later room is removed too.
        for (Room room : rooms) {
            int i = 0;
            // The bound j is taken before the loop; it stays valid because the loop breaks right
            // after a removal.
            for (int j = room.getScenes().size(); i < j; ++i) {
                if (room.getScenes().get(i).getSceneId() == sceneId) {
                    room.getScenes().remove(i);
                    sceneAdapter.refresh();
                    break;
                }
            }
        }
    }

    /**
     * 删除场景结果
     */
    public void onDeleteResult(int code, String message, int sceneId)
    {
        // Reported outcome of a deleteScene request; the guard, the dialog and every task on the
        // shared handler, including the timeout, are cleared whatever the code.
        if (getActivity() == null)
            return;

        operationInProgress = false;
        LoadingDialog.dismiss();
        handler.removeCallbacksAndMessages(null);

        // Code 0 means success; any other code shows an error with the given message.
        if (code == 0)
        {
            ToastUtil.showSuccess(getActivity(), "删除成功");

            // 先尝试从当前房间删除
            boolean  isDeleted = false;
            // The selected room is searched first, since deletion is started from a scene shown
            // for that room.
            for (int i = 0; i < selectedRoom.getScenes().size(); i++)
            {
                if (selectedRoom.getScenes().get(i).getSceneId() == sceneId)
                {
                    selectedRoom.getScenes().remove(i);
                    sceneAdapter.refresh();
                    isDeleted = true;
                    break;
                }
            }
            // 如果当前房间没有，再全局找
            if (!isDeleted) {
                // Falls back to scanning every room when the scene was not in the selected room.
                removeSceneById(sceneId);
            }
        }
        else
        {
            ToastUtil.showError(getActivity(), "删除失败," + message);
        }
    }

    /**
     * 场景状态改变，使用plist同步场景状态
     */
    public void onSceneStateChanged(int sceneId)
    {
        // An open scene has its device list fetched from its plist; a closed one has its devices
        // dropped; only the first matching scene is handled.
        if (getActivity() == null)
            return;
        if (selectedRoom == null || sceneAdapter == null)
            return;

        for (Room room : rooms)
        {
            for (Scene scene : room.getScenes())
            {
                if (scene.getSceneId() == sceneId)
                {
                    if (scene.isOpen())
                        loadSceneDevices(scene);
                    else
                    {
                        scene.setDevices(null);
                        sceneAdapter.refresh();
                    }
                    return;
                }
            }
        }
    }

    /**
     * 同步场景
     */
    private void loadSceneDevices(final Scene scene)
    {
        // Scenes without a plist URL are skipped, so nothing is fetched or opened.
        if (TextUtils.isEmpty(scene.getPlistUrl()))
            return;

        HttpClient.get(getActivity(), scene.getPlistUrl(), new HttpCallback() {
            @Override
            public void onSuccess(String plist)
            {
                new Thread() {
                    @Override
                    public void run()
                    {
                        // The plist is parsed into devices on a worker thread, and the UI work is
                        // posted back to the main thread.
                        List<Device> devices = DeviceStatusParser.parseDevices(getActivity(), plist);

                        scene.setDevices(devices);

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run()
                            {
                                // Marks this scene open, while the collapse timer below checks
                                // openedScene, which may be a different scene or null.
                                scene.setOpen(true);
                                sceneAdapter.refresh();

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (openedScene != null && openedScene.isOpen()) {
                                            openedScene.setOpen(false);
                                            sceneAdapter.refresh();
                                        }
                                    }
                                }, 5000);
                            }
                        });
                    }
                }.start();
            }

            @Override
            public void onFailure(int code, String msg)
            {
                ToastUtil.showError(getActivity(), "场景设备获取失败:" + msg);
            }

            @Override
            public boolean isCancelled()
            {
                // Returning false means the request is never treated as cancelled.
                return false;
            }
        });
    }

    /**
     * 打开场景（体验者功能）
     */
    public void openSceneWithDevices(Scene scene)
    {
        if (getActivity() == null)
            return;

        // Cancels any pending collapse before switching scenes, and because the handler is shared,
        // any deletion timeout too.
        handler.removeCallbacksAndMessages(null);

        // 如果之前有打开的，先取消
        if (openedScene != null)
            openedScene.setOpen(false);

        openedScene = scene;

        List<Device> devices = scene.getDevices();
        // Without cached devices the scene is opened once loadSceneDevices finishes; with cached
        // devices it opens at once and collapses after five seconds.
        if (devices == null || devices.size() == 0) {
            loadSceneDevices(openedScene);
        }
        else
        {
            openedScene.setOpen(true);
            sceneAdapter.refresh();

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (openedScene != null && openedScene.isOpen()) {
                        openedScene.setOpen(false);
                        sceneAdapter.refresh();
                    }
                }
            }, 5000);
        }
    }

    /**
     * 重命名房间结果
     */
    public void onRoomRenamed(int roomId, String name)
    {
        if (getActivity() == null)
            return;
        if (roomAdapter == null)
            return;

        // Renames only the first room with a matching id; an unknown id changes nothing, but the
        // list still redraws.
        for (Room room : rooms)
        {
            if (room.getRoomId() == roomId)
            {
                room.setName(name);
                break;
            }
        }

        roomAdapter.notifyDataSetChanged();
    }

    /**
     * 重新加载房间列表
     */
    public void onRoomsChanged()
    {
        if (getActivity() == null)
            return;
        if (roomAdapter == null)
            return;

        // Reloads from the database, which also resets the selection to the first room.
        loadRooms();
    }

    private void sendDeviceCommand(int[] param, Device device)
    {
        // hostId and the host MAC come from the stored preferences, falling back to 0 and an empty
        // string.
        DeviceRequestSender.controlDevice(prefs.getInt("hostId", 0), prefs.getString("hostMacAddress", ""), param, device);
    }

    @Override
    public void onDestroyView()
    {
        // Drops the pending deletion timeout and collapse tasks so none touch the dialog or
        // adapter after the view is gone; the dim cooldown reset runs on its own handler and is
        // not removed here.
        handler.removeCallbacksAndMessages(null);

        super.onDestroyView();
    }
}
