/*
 * Turns a server's JSON response into local state: connection settings, user profile and the
 * current home go into SharedPreferences, while floors, rooms, scenes, devices, users, schedules
 * and reminders go into database tables through the *Impl classes. The public entry points are
 * syncLogin, syncSession, syncAll, syncSchedules and syncUsers. syncLogin and syncSession store
 * the server address and the selected home; syncAll then reads the stored userId and hostId to
 * decide how to parse the rest. Each private syncX method builds model objects from one JSON array
 * and passes them to a matching storeX method, which replaces the table's contents. When the array
 * is absent, that table is left untouched.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import app.model.Floor;
import app.model.Home;
import app.model.Room;
import app.model.Schedule;
import app.model.User;
import notice.Remind;
import scene.Scene;
import app.util.AppPreferences;

import com.syvitor.smarthome.common.db.impl.FloorImpl;
import com.syvitor.smarthome.common.db.impl.HomeImpl;
import com.syvitor.smarthome.common.db.impl.RoomImpl;
import com.syvitor.smarthome.common.db.impl.ScheduleImpl;
import com.syvitor.smarthome.common.db.impl.UserImpl;
import com.syvitor.smarthome.connect.db.impl.HomeChatInfoImpl;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.DeviceType;
import com.syvitor.smarthome.device.bean.SubDeviceType;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.device.db.impl.DeviceTypeImpl;
import com.syvitor.smarthome.device.db.impl.SubDeviceTypeImpl;
import com.syvitor.smarthome.home.db.impl.RemindImpl;
import com.syvitor.smarthome.scene.db.impl.SceneImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncHelper {
    /**
     * Handles the login response. It stores the server address and token first, then the home
     * list. The two methods commit separately, so if syncHomes throws, the new token and address
     * are still saved.
     */
    public static void syncLogin(Context context, JSONObject data) {
        SharedPreferences preferences = AppPreferences.getPreferences(context);
        syncServerAddress(preferences, data);
        syncHomes(context, preferences, data);
    }

    /**
     * SneakyThrows lets the checked JSONException from getInt and getJSONObject escape without
     * being declared, so a malformed response aborts the whole sync partway through.
     */
    @SneakyThrows
    public static void syncAll(Context context, JSONObject data) {
        // Floors are re-stored on every call; unlike rooms, scenes, devices and users, they are
        // not gated by a version number.
        syncFloors(context, data);
        SharedPreferences preferences = AppPreferences.getPreferences(context);
        // Both values were written earlier by syncSession or syncLogin. The default userId of 0
        // means no user is filtered out in syncUsers unless the server actually lists a user with
        // id 0.
        int loginUserId = preferences.getInt("userId", 0);
        // The hostId 256 is the same id that storeHomes gives to the home it adds itself. Here it
        // switches on the preset properties in syncDevices.
        boolean isVirtualSession = preferences.getInt("hostId", 0) == 256;
        JSONObject versionObj = data.optJSONObject("versionInfo");
        if (versionObj != null) {
            // Each of these getInt calls throws if its key is missing, even when versionInfo
            // exists.
            int v_rooms = versionObj.getInt("roomVersion");
            int v_devices = versionObj.getInt("equipmentVersion");
            int v_scenes = versionObj.getInt("scenceVersion");
            int v_users = versionObj.getInt("clientVersion");
            // A missing stored version reads as -1, so the first sync always runs this section.
            // For example, with roomVersion 5 from the server and 5 stored, syncRooms is skipped
            // and the rooms stay in the database unchanged.
            if (v_rooms != preferences.getInt("roomVersion", -1)) {
                SyncHelper.syncRooms(context, data);
            }
            if (v_scenes != preferences.getInt("sceneVersion", -1)) {
                SyncHelper.syncScenes(context, data);
            }
            if (v_devices != preferences.getInt("deviceVersion", -1)) {
                SyncHelper.syncDevices(context, data, isVirtualSession);
            }
            if (v_users != preferences.getInt("userVersion", -1)) {
                SyncHelper.syncUsers(context, loginUserId, data);
            }
            // store version
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt("roomVersion", v_rooms);
            editor.putInt("deviceVersion", v_devices);
            editor.putInt("sceneVersion", v_scenes);
            editor.putInt("userVersion", v_users);
            editor.commit();
        } else {
            // Without versionInfo, everything is re-synced, and no versions are recorded.
            SyncHelper.syncRooms(context, data);
            SyncHelper.syncScenes(context, data);
            SyncHelper.syncDevices(context, data, isVirtualSession);
            SyncHelper.syncUsers(context, loginUserId, data);
        }
        // Schedules and reminders are never gated by versions, so they are replaced on every call
        // where their array is present.
        SyncHelper.syncSchedules(context, data);
        SyncHelper.syncReminds(context, data);
    }

    /**
     * Builds one Device per entry in equipmentList, each carrying a DeviceType and a
     * SubDeviceType. storeDevices later deduplicates those types into their own tables. Required
     * fields use getX and throw when absent; extras use optX and are skipped when empty.
     */
    @SneakyThrows
    private static void syncDevices(Context context, JSONObject data, boolean isVirtualSession) {
        List<Device> devices = new ArrayList<>();
        JSONArray deviceArr = data.optJSONArray("equipmentList");
        if (deviceArr != null) {
            Log.e("deviceList", deviceArr.toString());
            for (int i = 0; i < deviceArr.length(); i++) {
                JSONObject deviceInfo = deviceArr.getJSONObject(i);

                // sub device type
                int subDeviceTypeId = deviceInfo.getInt("subtypeId");
                String subDeviceTypeName = deviceInfo.getString("subtypeName");
                SubDeviceType subDeviceType = new SubDeviceType();
                subDeviceType.setId(subDeviceTypeId);
                subDeviceType.setName(subDeviceTypeName);

                // device type
                int deviceTypeId = Integer.parseInt(deviceInfo.getString("htypeId"), 16);
                String deviceTypeName = deviceInfo.getString("typeName");
                DeviceType deviceType = new DeviceType();
                deviceType.setId(deviceTypeId);
                deviceType.setName(deviceTypeName);
                deviceType.setSubId(subDeviceTypeId);
                deviceType.setSubDeviceType(subDeviceType);

                // device
                int deviceId = deviceInfo.getInt("equipmentId");
                String deviceName = deviceInfo.getString("name");
                // The device number is also hex text. The parsed value goes into deviceId, while
                // the server's equipmentId goes into id.
                int deviceNumber = Integer.parseInt(deviceInfo.getString("number"), 16);
                int scheduleId = deviceInfo.getInt("timerId");
                int roomId = deviceInfo.getInt("roomId");
                // The Device instance is obtained for the parsed type id before its fields are
                // set, so the type must be parsed first.
                Device device = Device.getObject(deviceTypeId);
                device.setId(deviceId);
                device.setName(deviceName);
                device.setType(deviceTypeId);
                device.setDeviceId(deviceNumber);
                device.setScheduleId(scheduleId);
                device.setRoomId(roomId);
                device.setDeviceType(deviceType);

                // extra
                int displayType = deviceInfo.optInt("displayType");
                if (displayType != 0) {
                    device.properties.put("type", displayType);
                }
                String cameraUrl = deviceInfo.optString("cameraUrl");
                if (!TextUtils.isEmpty(cameraUrl)) {
                    device.properties.put("localUrl", cameraUrl);
                }
                String screen = deviceInfo.optString("screen");
                if (!TextUtils.isEmpty(screen)) {
                    device.properties.put("screen", screen);
                }
                // capabilities is a JSON object sent as a string. It is parsed and copied key by
                // key into the device's capabilities map. A non-empty string that is not a JSON
                // object throws here.
                String capabilities = deviceInfo.optString("capabilities");
                if (!TextUtils.isEmpty(capabilities)) {
                    JSONObject capabilitiesObj = new JSONObject(capabilities);
                    Iterator<String> keys = capabilitiesObj.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        device.capabilities.put(key, capabilitiesObj.get(key));
                    }
                }

                // virtual experience
                if (isVirtualSession) {
                    if (device.getType() == 92) {
                        if ("作息起床".equals(device.getName())) {
                            device.properties.put("startTime", "07:00:00");
                            JSONArray period = new JSONArray();
                            period.put("周一");
                            period.put("周二");
                            period.put("周三");
                            period.put("周四");
                            period.put("周五");
                            device.properties.put("period", period);
                            String description = "固定儿童起床时间，在上学日执行，节假日不执行。在设定的开始时间就执行指定的逻辑，可以选择重复周期，还可以选择例外日期，如遇到法定节假日刚好是工作日，可以选择例外日期对指定的日期进行排除，被排除的日期将不执行该任务哦";
                            device.properties.put("description", description);
                        } else if ("作息睡眠".equals(device.getName())) {
                            device.properties.put("startTime", "22:00:00");
                            JSONArray period = new JSONArray();
                            period.put("周日");
                            period.put("周一");
                            period.put("周二");
                            period.put("周三");
                            period.put("周四");
                            device.properties.put("period", period);
                            String description = "固定儿童睡眠时间，在上学日执行，节假日不执行。在设定的开始时间就执行指定的逻辑，可以选择重复周期，还可以选择例外日期，如遇到法定节假日刚好是工作日，可以选择例外日期对指定的日期进行排除，被排除的日期将不执行该任务哦";
                            device.properties.put("description", description);
                        } else if ("少儿模式".equals(device.getName())) {
                            device.properties.put("startTime", "03:00:00");
                            JSONArray period = new JSONArray();
                            period.put("周六");
                            period.put("周日");
                            device.properties.put("period", period);
                            String description = "对儿童的观看总时长与频道做了限制，可以设定儿童的观看时长与频道锁定，还可设置观看周期与例外的日期，该操作只有主人可以更改";
                            device.properties.put("description", description);
                        }
                    } else if (device.getType() == 93) {
                        if ("睡眠监测".equals(device.getName())) {
                            device.properties.put("startTime", "22:20:00");
                            device.properties.put("endTime", "07:00:00");
                            JSONArray period = new JSONArray();
                            period.put("周日");
                            period.put("周一");
                            period.put("周二");
                            period.put("周三");
                            period.put("周四");
                            device.properties.put("period", period);
                            device.properties.put("msg", "孩子未按作息入睡");
                            String description = "配合作息睡眠，监测儿童睡眠状况。若儿童在指定作息睡眠启动后一段时间内仍未入睡，以app、语音、短信或邮件等形式通知父母。\n" +
                                    "可以设定逻辑监测时间范围与周期，在该范围内触发了告警，将会按指定的推送方式通知父母，还可以选择例外日期，如遇到法定节假日刚好是工作日，可以选择例外日期对指定的日期进行排除，被排除的日期将不执行该任务哦。\n" +
                                    "还可以设定推送方式，有IM、短信、邮件、弹窗、语音等方式，编辑推送内容，将会以所选定的方式将该内容进行发送或播报";
                            device.properties.put("description", description);
                        }
                    }
                }

                // The maps are serialised only after every property, including the presets, has
                // been added. The stored strings therefore reflect the final state, and any later
                // change to the maps would not be persisted.
                device.setCapabilitiesStr(device.capabilities.toString());
                device.setPropertiesStr(device.properties.toString());
                device.setStatusStr(device.status.toString());

                devices.add(device);
            }
            // Runs only when equipmentList is present. An empty array still reaches storeDevices
            // and wipes all device tables.
            storeDevices(context, devices);
        }
    }

    /**
     * Parses floorList into Floor objects. Sort is the one-based position in the array, so the
     * server's order becomes the display order, for example the third entry gets sort 3.
     */
    @SneakyThrows
    private static void syncFloors(Context context, JSONObject data) {
        List<Floor> floors = new ArrayList<>();
        JSONArray floorArr = data.optJSONArray("floorList");
        if (floorArr != null) {
            Log.e("floorList", floorArr.toString());
            for (int i = 0; i < floorArr.length(); i++) {
                JSONObject floor_obj = floorArr.getJSONObject(i);
                Floor floor = new Floor();
                floor.setFloorId(floor_obj.getInt("floorId"));
                floor.setName(floor_obj.getString("floorName"));
                floor.setSort(i + 1);
                floors.add(floor);
            }
            storeFloors(context, floors);
        }
    }

    /**
     * Reads the home list and picks the home whose hostId equals the top-level hostId, then stores
     * the current home's fields in preferences and the list in the database. hostId and homeName
     * are read with getX before the list is checked, so they are required even when hostList is
     * absent.
     */
    @SneakyThrows
    private static void syncHomes(Context context, SharedPreferences preferences, JSONObject data) {
        List<Home> homes = new ArrayList<>();
        int hostId = data.getInt("hostId");
        String defaultHomeName = data.getString("homeName");
        JSONArray homeArr = data.optJSONArray("hostList");
        if (homeArr != null) {
            Log.e("homeList", homeArr.toString());
            Home selectedHome = null;
            for (int i = 0; i < homeArr.length(); i++) {
                JSONObject home_obj = homeArr.getJSONObject(i);
                Home home = new Home();
                home.setHomeId(home_obj.getInt("homeId"));
                home.setName(home_obj.getString("nickName"));
                home.setHostId(home_obj.getInt("hostId"));
                home.setIp(home_obj.getString("hostIp"));
                home.setPort(home_obj.getInt("hostPort"));
                home.setMacAddress(home_obj.getString("macAddress"));
                homes.add(home);
                // If several entries share the hostId, the last one wins, because the loop keeps
                // overwriting selectedHome.
                if (home.getHostId() == hostId) {
                    selectedHome = home;
                }
            }
            // This is read before this method writes anything. In syncSession, syncUserInfo has
            // already committed the new userId, so it is the current user; in syncLogin it is
            // whatever was stored before.
            int oldUserId = preferences.getInt("userId", 0);
            SharedPreferences.Editor editor = preferences.edit();
            if (selectedHome != null) {
                editor.putInt("homeId", selectedHome.getHomeId());
                editor.putString("homeName", selectedHome.getName());
                editor.putInt("hostId", selectedHome.getHostId());
                editor.putString("hostIp", selectedHome.getIp());
                editor.putInt("hostPort", selectedHome.getPort());
                editor.putString("hostMacAddress", selectedHome.getMacAddress());
            } else {
                editor.putInt("homeId", 1);
                editor.putString("homeName", defaultHomeName);
                editor.putInt("hostId", hostId);
            }
            // Preferences are committed before the database write, so a failure in storeHomes
            // still leaves the new selection saved.
            editor.commit();
            storeHomes(context, oldUserId, homes);
        }
    }

    /**
     * Handles a session response. The user profile is committed before syncHomes, so the userId
     * that syncHomes reads for chat info is this response's user.
     */
    public static void syncSession(Context context, JSONObject data) {
        SharedPreferences preferences = AppPreferences.getPreferences(context);
        syncServerAddress(preferences, data);
        syncUserInfo(preferences, data);
        syncHomes(context, preferences, data);
    }

    /**
     * Stores the token and derives the HTTP base address and the TCP host and port.
     */
    @SneakyThrows
    private static void syncServerAddress(SharedPreferences preferences, JSONObject data) {
        String token = data.getString("token");
        String httpDomain = data.getString("winHttpDomain");
        if (httpDomain.startsWith("test")) {
            httpDomain = "http://" + httpDomain;
        } else {
            httpDomain = "https://" + httpDomain;
        }
        String tcpDomain = data.getString("winTcpDomain");
        // The value must be exactly "host:port". For example, "example.org:9000" stores host
        // example.org and port 9000. A value with no colon or with several colons leaves host ""
        // and port 0. A non-numeric port throws NumberFormatException.
        String[] tcpDomainArr = tcpDomain.split(":");
        String tcpIp = "";
        int tcpPort = 0;
        if (tcpDomainArr.length == 2) {
            tcpIp = tcpDomainArr[0];
            tcpPort = Integer.parseInt(tcpDomainArr[1]);
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("token", token);
        editor.putString("httpAddress", httpDomain);
        // The preference keys are spelled as other code reads them; the port key differs in
        // spelling from the address key.
        editor.putString("ecloudAddress", tcpIp);
        editor.putInt("ecouldPort", tcpPort);
        editor.commit();
    }

    /**
     * Copies the login user's profile into preferences. Every key is read with getX, so any
     * missing field throws before the commit and nothing is written.
     */
    @SneakyThrows
    private static void syncUserInfo(SharedPreferences preferences, JSONObject data) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("userLoginName", data.getString("userName"));
        editor.putInt("userId", data.getInt("userId"));
        editor.putString("userName", data.getString("nickName"));
        editor.putInt("userType", data.getInt("userType"));
        editor.putString("userMobile", data.getString("phone"));
        editor.putString("userEmail", data.getString("email"));
        editor.putString("userHeadUrl", data.getString("portrait"));
        editor.putBoolean("userScenePermission", data.getBoolean("canCreateScene"));
        editor.commit();
    }

    /**
     * Flattens remindList: each entry's details array contributes one Remind per element. Entries
     * without details are skipped.
     */
    @SneakyThrows
    private static void syncReminds(Context context, JSONObject data) {
        JSONArray remindArr = data.optJSONArray("remindList");
        if (remindArr != null) {
            List<Remind> reminds = new ArrayList<>();
            int count = 0;
            for (int i = 0; i < remindArr.length(); i++) {
                JSONObject obj = remindArr.getJSONObject(i);
                JSONArray details = obj.optJSONArray("details");
                if (details != null) {
                    for (int j = 0; j < details.length(); j++) {
                        // The counter runs across all groups and starts at 1, so the ids are
                        // positions in the flattened list rather than server ids. For example,
                        // groups with 2 and 3 details give ids 1 to 5.
                        ++count;
                        JSONObject detail_obj = details.getJSONObject(j);
                        Remind remind = new Remind();
                        remind.setRemindId(count);
                        remind.setDetail(detail_obj.getString("detail"));
                        reminds.add(remind);
                    }
                }
            }
            storeReminds(context, reminds);
        }
    }

    /**
     * Parses roomList. The flag isHouse is true only for the value 1, and sort is the one-based
     * array position, as with floors.
     */
    @SneakyThrows
    private static void syncRooms(Context context, JSONObject data) {
        List<Room> rooms = new ArrayList<>();
        JSONArray roomArr = data.optJSONArray("roomList");
        if (roomArr != null) {
            Log.e("roomList", roomArr.toString());
            for (int i = 0; i < roomArr.length(); i++) {
                JSONObject room_obj = roomArr.getJSONObject(i);
                Room room = new Room();
                room.setRoomId(room_obj.getInt("roomId"));
                room.setName(room_obj.getString("roomNickName"));
                // Any value other than 1, including 0 or 2, becomes false.
                room.setHouse(room_obj.getInt("isHouse") == 1);
                room.setFloorId(room_obj.getInt("floorId"));
                room.setSort(i + 1);
                rooms.add(room);
            }
            storeRooms(context, rooms);
        }
    }

    /**
     * Parses scenceList, with keys spelled as the server sends them.
     */
    @SneakyThrows
    private static void syncScenes(Context context, JSONObject data) {
        List<Scene> scenes = new ArrayList<>();
        JSONArray sceneArr = data.optJSONArray("scenceList");
        if (sceneArr != null) {
            Log.e("sceneList", sceneArr.toString());
            for (int i = 0; i < sceneArr.length(); i++) {
                JSONObject scene_obj = sceneArr.getJSONObject(i);
                Scene scene = new Scene();
                scene.setSceneId(scene_obj.getInt("scenceId"));
                scene.setName(scene_obj.getString("name"));
                scene.setType(scene_obj.getInt("type"));
                scene.setImageUrl(scene_obj.getString("imageUrl"));
                scene.setPlistUrl(scene_obj.getString("plistUrl"));
                int source = scene_obj.getInt("source");
                // The created flag is true only when source is 1.
                scene.setCreated(source == 1);
                // snumber is hex text, for example "1a" gives 26. It is stored as the scene's id
                // on the host, separate from sceneId.
                scene.setHostSceneId(Integer.parseInt(scene_obj.getString("snumber"), 16));
                scene.setScheduleId(scene_obj.getInt("timerId"));
                scene.setRoomId(scene_obj.getInt("roomId"));
                scene.setSort(i + 1);
                scenes.add(scene);
            }
            storeScenes(context, scenes);
        }
    }

    /**
     * Public, so a caller can refresh only schedules from timmerList. Both number and objNumber
     * are hex strings parsed to ints, for example "0a" gives 10.
     */
    @SneakyThrows
    public static void syncSchedules(Context context, JSONObject data) {
        List<Schedule> schedules = new ArrayList<>();
        JSONArray scheduleArr = data.optJSONArray("timmerList");
        if (scheduleArr != null) {
            Log.e("scheduleArr", scheduleArr.toString());
            for (int i = 0; i < scheduleArr.length(); i++) {
                JSONObject scene_obj = scheduleArr.getJSONObject(i);
                Schedule schedule = new Schedule();
                schedule.setScheduleId(scene_obj.getInt("id"));
                schedule.setHostScheduleId(Integer.parseInt(scene_obj.getString("number"), 16));
                schedule.setType(scene_obj.getInt("type"));
                schedule.setName(scene_obj.getString("name"));
                schedule.setTime(scene_obj.getString("startTime"));
                schedule.setWeekDays(scene_obj.getString("weekValue"));
                // The open flag is true only for isActived equal to 1.
                schedule.setOpen(scene_obj.getInt("isActived") == 1);
                schedule.setObjectId(scene_obj.getInt("objId"));
                schedule.setHostObjectId(Integer.parseInt(scene_obj.getString("objNumber"), 16));
                schedule.setOperation(scene_obj.getString("startValue"));
                schedules.add(schedule);
            }
            storeSchedules(context, schedules);
        }
    }

    /**
     * Public; it stores every listed user except the one whose id equals loginUserId, so the
     * current user never enters the users table. All fields are required and throw when missing.
     */
    @SneakyThrows
    public static void syncUsers(Context context, int loginUserId, JSONObject data) {
        List<User> users = new ArrayList<>();
        JSONArray userArr = data.optJSONArray("userList");
        if (userArr != null) {
            Log.e("userList", userArr.toString());
            for (int i = 0; i < userArr.length(); i++) {
                JSONObject user_obj = userArr.getJSONObject(i);
                int userId = user_obj.getInt("userId");
                if (loginUserId != userId) {
                    User user = new User();
                    user.setUserId(userId);
                    user.setName(user_obj.getString("nickName"));
                    user.setType(user_obj.getInt("userType"));
                    user.setMobile(user_obj.getString("phone"));
                    user.setEmail(user_obj.getString("email"));
                    user.setHeadUrl(user_obj.getString("portrait"));
                    user.setExpireTime(user_obj.getString("expireTime"));
                    user.setExpired(user_obj.getBoolean("expired"));
                    user.setScenePermission(user_obj.getBoolean("canCreateScene"));
                    user.setRooms(user_obj.getString("rooms"));
                    users.add(user);
                }
            }
            storeUsers(context, users);
        }
    }

    /**
     * Clears sub device types, device types and devices before inserting, so the tables always
     * mirror the latest list, and an empty list leaves all three tables empty.
     */
    private static void storeDevices(Context context, List<Device> deviceList) {
        SubDeviceTypeImpl subDeviceTypeImpl = new SubDeviceTypeImpl(context);
        subDeviceTypeImpl.deleteAll();
        DeviceTypeImpl deviceTypeImpl = new DeviceTypeImpl(context);
        deviceTypeImpl.deleteAll();
        DeviceImpl deviceImpl = new DeviceImpl(context);
        deviceImpl.deleteAll();
        if (deviceList != null && deviceList.size() > 0) {
            List<SubDeviceType> subDeviceTypes = new ArrayList<>();
            List<DeviceType> deviceTypes = new ArrayList<>();
            Map<Integer, SubDeviceType> subDeviceTypeMap = new HashMap<>();
            Map<Integer, DeviceType> deviceTypeMap = new HashMap<>();
            for (Device entity : deviceList) {
                DeviceType deviceType = entity.getDeviceType();
                // Types are deduplicated by id, keeping the first device's copy. Two devices with
                // type id 92 yield one DeviceType row. Sub types are keyed separately by their own
                // id, so a sub type shared by several device types is inserted once.
                if (deviceTypeMap.get(deviceType.getId()) == null) {
                    deviceTypeMap.put(deviceType.getId(), deviceType);
                }
                SubDeviceType subDeviceType = deviceType.getSubDeviceType();
                if (subDeviceTypeMap.get(subDeviceType.getId()) == null) {
                    subDeviceTypeMap.put(subDeviceType.getId(), subDeviceType);
                }
            }
            // HashMap values come out in no defined order, so the insertion order of types does
            // not follow the device list.
            subDeviceTypes.addAll(subDeviceTypeMap.values());
            deviceTypes.addAll(deviceTypeMap.values());
            // Sub types go in first, then types, then devices, following the references each level
            // holds.
            subDeviceTypeImpl.insertAll(subDeviceTypes);
            deviceTypeImpl.insertAll(deviceTypes);
            deviceImpl.insertAll(deviceList);
        }
    }

    /**
     * Replaces all floors. insertAll is called even for an empty list, unlike the guarded store
     * methods below.
     */
    private static void storeFloors(Context context, List<Floor> floorList) {
        FloorImpl impl = new FloorImpl(context);
        impl.deleteAll();
        impl.insertAll(floorList);
    }

    /**
     * Replaces the Home table with the server's homes, then makes sure a chat info row exists for
     * the user and each host.
     */
    private static void storeHomes(Context context, int loginUserId, List<Home> homeList) {
        HomeImpl impl = new HomeImpl(context);
        impl.deleteAll();
        impl.insertAll(homeList);
        // The home with hostId 256 is appended to the list only after insertAll, so it gets a chat
        // info row but never a Home row. The append modifies the caller's list.
        Home virtualHome = new Home();
        virtualHome.setHomeId(1);
        virtualHome.setHostId(256);
        virtualHome.setName("虚拟体验");
        homeList.add(virtualHome);
        HomeChatInfoImpl chatInfoImpl = new HomeChatInfoImpl(context);
        for (Home home : homeList) {
            // Rows are only added, never removed, so hosts that disappear from the server keep
            // their chat info, and repeated syncs do not create duplicates.
            if (chatInfoImpl.getChatInfo(loginUserId, home.getHostId()) == null) {
                chatInfoImpl.insertChatInfo(loginUserId, home.getHostId());
            }
        }
    }

    /**
     * Always clears reminders; inserts only when there is something to insert, so an empty remind
     * list leaves the table empty.
     */
    private static void storeReminds(Context context, List<Remind> remindList) {
        RemindImpl impl = new RemindImpl(context);
        impl.deleteAll();
        if (remindList != null && remindList.size() > 0) {
            impl.insertAll(remindList);
        }
    }

    /**
     * Replaces all rooms. Like storeFloors, it calls insertAll without checking for an empty list.
     */
    private static void storeRooms(Context context, List<Room> roomList) {
        RoomImpl impl = new RoomImpl(context);
        impl.deleteAll();
        impl.insertAll(roomList);
    }

    /**
     * Clears scenes and inserts the new list only when it is non-empty.
     */
    private static void storeScenes(Context context, List<Scene> sceneList) {
        SceneImpl impl = new SceneImpl(context);
        impl.deleteAll();
        if (sceneList != null && sceneList.size() > 0) {
            impl.insertAll(sceneList);
        }
    }

    /**
     * Uses clearSchedules rather than deleteAll. Inserts only for a non-empty list.
     */
    private static void storeSchedules(Context context, List<Schedule> scheduleList) {
        ScheduleImpl impl = new ScheduleImpl(context);
        impl.clearSchedules();
        if (scheduleList != null && scheduleList.size() > 0) {
            impl.insertAll(scheduleList);
        }
    }

    /**
     * Uses clearUsers to empty the table. Because syncUsers drops the login user, a list
     * containing only that user ends up as an empty table.
     */
    private static void storeUsers(Context context, List<User> userList) {
        UserImpl impl = new UserImpl(context);
        impl.clearUsers();
        if (userList != null && userList.size() > 0) {
            impl.insertAll(userList);
        }
    }
}
