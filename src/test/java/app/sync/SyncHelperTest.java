/*
 * Checks that SyncHelper writes the cloud config and the login session into the local database and
 * preferences, reading them back through the same DAO classes the screens use. Before every test
 * the preferences are set to user 1 and home 7 and the full CONFIG is synced, so each test starts
 * from the same rows. CONFIG uses single-quoted JSON, which org.json's parser accepts;
 * capabilities is a double-quoted JSON string nested inside it.
 */
package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.chat.model.Message2;
import app.chat.model.TextMessage;
import app.model.Floor;
import app.model.Home;
import app.model.Room;
import app.model.Schedule;
import app.model.User;
import app.util.AppPreferences;

import com.syvitor.smarthome.common.db.impl.FloorImpl;
import com.syvitor.smarthome.common.db.impl.HomeImpl;
import com.syvitor.smarthome.common.db.impl.RoomImpl;
import com.syvitor.smarthome.common.db.impl.ScheduleImpl;
import com.syvitor.smarthome.common.db.impl.UserImpl;
import com.syvitor.smarthome.connect.db.impl.HomeChatInfoImpl;
import com.syvitor.smarthome.connect.db.impl.MessageImpl;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.device.ui.light.LampDevice;
import com.syvitor.smarthome.home.db.impl.RemindImpl;
import com.syvitor.smarthome.scene.db.impl.SceneImpl;

import java.util.Arrays;
import java.util.List;

import notice.Remind;
import scene.Scene;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncHelperTest {
    /**
     * Two floors; room 10 is the house room, and rooms 11 and 21 are ordinary. The remind groups
     * hold two details and one detail.
     */
    private static final String CONFIG = "{'versionInfo':{'roomVersion':1,'equipmentVersion':1,'scenceVersion':1,'clientVersion':1},"
            + "'floorList':[{'floorId':1,'floorName':'一楼'},{'floorId':2,'floorName':'二楼'}],"
            + "'roomList':[{'roomId':10,'roomNickName':'全屋','isHouse':1,'floorId':1},"
            + "{'roomId':11,'roomNickName':'客厅','isHouse':0,'floorId':1},{'roomId':21,'roomNickName':'卧室','isHouse':0,'floorId':2}],"
            + "'scenceList':[{'scenceId':5,'name':'回家','type':0,'imageUrl':'a.png','plistUrl':'a.plist','source':1,'snumber':'0A','timerId':3,'roomId':11}],"
            + "'equipmentList':[{'equipmentId':100,'subtypeId':1,'subtypeName':'灯光','htypeId':'02','typeName':'调光灯','name':'吊灯',"
            + "'number':'1F','timerId':0,'roomId':11,'capabilities':'{\"set_level\":true}'},"
            + "{'equipmentId':101,'subtypeId':2,'subtypeName':'环境','htypeId':'31','typeName':'空调','name':'空调','number':'20','timerId':0,'roomId':21}],"
            + "'timmerList':[{'id':3,'number':'0B','type':1,'name':'早上','startTime':'07:00','weekValue':'1,2','isActived':1,'objId':5,'objNumber':'0A','startValue':'on'}],"
            + "'userList':[{'userId':1,'nickName':'我','userType':1,'phone':'','email':'','portrait':'','expireTime':'','expired':false,'canCreateScene':true,'rooms':''},"
            + "{'userId':2,'nickName':'妈妈','userType':2,'phone':'138','email':'','portrait':'','expireTime':'2030-01-01','expired':false,'canCreateScene':false,'rooms':'11'}],"
            + "'remindList':[{'details':[{'detail':'门未关'},{'detail':'燃气泄漏'}]},{'details':[{'detail':'烟雾报警'}]}]}";

    private Context context;

    @Before
    public void syncConfig() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // userId 1 decides which entry in userList counts as the logged-in user.
        AppPreferences.getPreferences(context).edit().putInt("userId", 1).putInt("homeId", 7).commit();
        SyncHelper.syncAll(context, new JSONObject(CONFIG));
    }

    /** The cloud's config reaches every table and comes back through the readers the screens use. */
    @Test
    public void syncAllFillsEveryTableTheScreensRead() {
        List<Floor> floors = new FloorImpl(context).getFloorsWithRooms();
        assertEquals(2, floors.size());
        assertEquals("一楼", floors.get(0).getName());
        assertEquals("客厅", floors.get(0).getRooms().get(0).getName());
        // Floor 1 holds rooms 10 and 11, but only 客厅 comes back, so the house room is left out of
        // floor lists.
        assertEquals(1, floors.get(0).getRooms().size());
        assertEquals("卧室", floors.get(1).getRooms().get(0).getName());

        List<Room> sceneRooms = new RoomImpl(context).getRoomsWithScenes(1);
        // The house room comes first in the scene list, and 客厅 with its scene 回家 comes second.
        assertTrue(sceneRooms.get(0).isHouse());
        Scene scene = sceneRooms.get(1).getScenes().get(0);
        assertEquals("回家", scene.getName());
        // snumber 0A is read as hex, giving 10; timerId 3 links the scene to the schedule checked
        // below.
        assertEquals(0x0A, scene.getHostSceneId());
        assertEquals(3, scene.getScheduleId());
        assertTrue(scene.isCreated());
        assertEquals(scene.getSceneId(), new SceneImpl(context).getRoomScenes(sceneRooms.get(1)).get(0).getSceneId());

        List<Room> rooms = new RoomImpl(context).getRoomsWithDevices(0);
        // Only 客厅 and 卧室 hold devices, so two rooms come back, 客厅 first.
        assertEquals(2, rooms.size());
        // floorId is the row's, not the argument's
        assertEquals(2, rooms.get(1).getFloorId());
        Device lamp = rooms.get(0).getDevices().get(0);
        // The 调光灯 row comes back as a LampDevice, number 1F gives id 31, and capabilities is
        // parsed from its JSON string.
        assertTrue(lamp instanceof LampDevice);
        assertEquals(0x1F, lamp.getDeviceId());
        assertTrue(lamp.capabilities.optBoolean("set_level"));
        assertEquals("空调", new DeviceImpl(context).getDevicesByRoom(rooms.get(1)).get(0).getName());
        // Both subtypes, 1 and 2, are listed under the first entry, though the devices sit in
        // different rooms.
        assertEquals(2, new RoomImpl(context).getRoomsWithSubDeviceTypes(0).get(0).getSubDeviceTypes().size());

        Schedule schedule = new ScheduleImpl(context).getSchedule(3);
        // number 0B gives 11, weekValue is kept as written, and isActived 1 marks the schedule
        // open.
        assertEquals(0x0B, schedule.getHostScheduleId());
        assertEquals("1,2", schedule.getWeekDays());
        assertTrue(schedule.isOpen());

        // the logged-in user is left out
        List<User> users = new UserImpl(context).getAll();
        // Of the two users only userId 2 remains.
        assertEquals(1, users.size());
        assertEquals("妈妈", users.get(0).getName());

        List<Remind> reminds = new RemindImpl(context).getReminders();
        // Details are flattened across groups, 2 + 1 = 3 reminds, numbered in order so the last
        // has id 3.
        assertEquals(3, reminds.size());
        assertEquals(3, reminds.get(2).getRemindId());
        assertEquals("烟雾报警", reminds.get(2).getDetail());
    }

    /** With the stored versions unchanged, only floors, schedules and reminds are replaced. */
    @Test
    public void unchangedVersionsKeepRoomsAndRefreshSchedules() throws Exception {
        // The versions are the same 1 as in the first sync. The empty roomList leaves 卧室 on floor
        // 2 in place, while the empty timmerList clears every schedule.
        JSONObject data = new JSONObject(CONFIG);
        data.put("roomList", new org.json.JSONArray());
        data.put("timmerList", new org.json.JSONArray());
        SyncHelper.syncAll(context, data);
        assertEquals(1, new RoomImpl(context).getRooms(2).size());
        assertTrue(new ScheduleImpl(context).getAll().isEmpty());
    }

    /** Login stores the server, the selected home and a chat-info row per home, virtual one too. */
    @Test
    public void syncSessionStoresUserHomesAndChatInfo() throws Exception {
        SyncHelper.syncSession(context, new JSONObject("{'token':'t1','winHttpDomain':'test.example','winTcpDomain':'relay.example:8000',"
                + "'userName':'u','userId':3,'nickName':'爸爸','userType':1,'phone':'','email':'','portrait':'','canCreateScene':true,"
                + "'hostId':9,'homeName':'家','hostList':[{'homeId':4,'nickName':'新家','hostId':9,'hostIp':'127.0.0.1','hostPort':6000,'macAddress':'AA'}]}"));
        List<Home> homes = new HomeImpl(context).getHomes();
        assertEquals(1, homes.size());
        assertEquals("新家", homes.get(0).getName());
        // The selected home becomes 4 from hostList, replacing the 7 set before the test.
        assertEquals(4, AppPreferences.getPreferences(context).getInt("homeId", 0));
        assertEquals("http://test.example", AppPreferences.getPreferences(context).getString("httpAddress", ""));
        assertEquals(8000, AppPreferences.getPreferences(context).getInt("ecouldPort", 0));
        assertNotNull(new HomeChatInfoImpl(context).getChatInfo(3, 9));
        // A second chat-info row is stored under 256 as well as the one under host 9.
        assertNotNull(new HomeChatInfoImpl(context).getChatInfo(3, 256));
    }

    @Test
    public void updateUserWritesTheType() {
        UserImpl impl = new UserImpl(context);
        // The only stored user is 妈妈, whose userType was 2.
        User user = impl.getAll().get(0);
        user.setType(1);
        // updateUser returns the count of rows changed; after setting type 1, 妈妈 is listed among
        // admin users.
        assertEquals(1, impl.updateUser(user));
        assertEquals("妈妈", impl.getAdminUsers().get(0).getName());
    }

    @Test
    public void sceneUpdatesHitTheScene() {
        SceneImpl impl = new SceneImpl(context);
        // Scene 5 held timerId 3; clearSchedule changes one row and resets its schedule id to 0.
        assertEquals(1, impl.clearSchedule(5));
        assertEquals(0, impl.findBySceneId(5).getScheduleId());

        Scene quick = new Scene();
        quick.setSceneId(6);
        quick.setRoomId(11);
        quick.setQuick(true);
        impl.insert(quick);
        // The config scene is not quick, so only scene 6 is returned.
        List<Scene> quickScenes = impl.getQuickScenes();
        assertEquals(1, quickScenes.size());
        assertEquals(6, quickScenes.get(0).getSceneId());
    }

    @Test
    public void insertAllStoresMessages() {
        TextMessage first = new TextMessage();
        first.setType(Message2.TYPE_TEXT);
        first.setContent("你好");
        first.setMessageId(1);
        first.setTime(1000);
        first.setHomeId(7);
        first.setUserId(1);
        // copy gives a second message with the same content, then its id and time are changed so
        // the two rows differ.
        Message2 second = first.copy();
        second.setMessageId(2);
        second.setTime(1001);
        MessageImpl impl = new MessageImpl(context);
        impl.insertAll(Arrays.<Message2>asList(first, second));
        List<Message2> messages = impl.getMessages(0, 10);
        assertEquals(2, messages.size());
        assertEquals("你好", ((TextMessage) messages.get(1)).getContent());
        // The latest id is 2, the second message's id.
        assertEquals(2, impl.getLatestMessageId());
        // Each stored row gets its own local id even though the content is the same.
        assertFalse(messages.get(0).getId() == messages.get(1).getId());
    }
}
