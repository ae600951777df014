package com.syvitor.smarthome.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.android.component.views.LoadingDialog;
import com.syvitor.smarthome.MainActivity;
import com.syvitor.smarthome.R;

import app.connect.ConnectionManager;
import app.sync.SyncHelper;
import app.util.AppPreferences;
import http.HttpCallback;
import http.HttpClient;
import com.syvitor.smarthome.connect.db.impl.HomeChatInfoImpl;
import net.prinono.PacketEncoder;
import packet.encode.ProtocolHelper;
import stub.cloud.CloudServer;
import stub.host.HostStub;
import util.PasswordUtils;

/**
 * A home as login and the main screen leave it: the cloud stand-in holds one floor, the room
 * 客厅 with a lamp and a dimmer, an owner (13800000001, secret1) and a second admin (13800000002,
 * secret2); the app is logged in as the owner, its database synced from the cloud's config and its
 * host link up to the host stand-in. Logged out (new SceneFixture(false)) only the stand-ins and the
 * home are there, host discovery pointed at the host stand-in, for the screens that log in themselves.
 * Device changes the host sends come out as "number/state", JSON replies as "cmdId json".
 */
public class SceneFixture extends ExternalResource {
    public static final String MAC = "A1B2C3D4E5F6";
    public static final int HOST_ID = 7;
    static final int TERMINAL = 21;
    public static final int LAMP = 0x11;
    public static final int DIMMER = 0x12;

    public final Context context = RuntimeEnvironment.getApplication();
    public final CloudServer cloud = new CloudServer();
    public HostStub host;
    final BlockingQueue<String> deviceEvents = new LinkedBlockingQueue<>();
    public final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    public int homeId;
    public int roomId;
    public int lampId;
    int dimmerId;
    public int memberId;
    SharedPreferences prefs;
    /** The owner's session */
    public String token;
    private final boolean loggedIn;
    /** The main screen main() started; closed after the test unless a test closed it (and cleared this) itself. */
    public ActivityController<MainActivity> mainScreen;

    public SceneFixture() {
        this(true);
    }

    public SceneFixture(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    @Override
    protected void before() throws Exception {
        System.setProperty(HttpClient.CLOUD_PROPERTY, cloud.start(0));
        host = new HostStub(MAC, HOST_ID);
        host.addDevice(LAMP, 1);
        host.addDevice(DIMMER, 2);
        int userId = cloud.addAccount("13800000001", "secret1");
        memberId = cloud.addAccount("13800000002", "secret2");
        homeId = cloud.addHome(userId, "我的家", HOST_ID, MAC, host.getAddress(), host.getPort());
        host.setCloud(cloud, homeId);
        cloud.home(homeId).getJSONObject("members").put("" + memberId, new JSONObject().put("userType", 1)
                .put("canCreateScene", true).put("expireTime", "").put("rooms", ""));
        int floorId = cloud.add(homeId, "floorList", new JSONObject().put("floorName", "一楼"), "floorId").getInt("floorId");
        roomId = cloud.add(homeId, "roomList", new JSONObject().put("roomNickName", "客厅").put("isHouse", 0)
                .put("floorId", floorId), "roomId").getInt("roomId");
        lampId = device(1, "灯光", "吊灯", "01", LAMP, "{}");
        dimmerId = device(1, "灯光", "筒灯", "02", DIMMER, "{\"set_level\":true,\"ramp_level\":true}");

        token = login("13800000001", "secret1");
        System.setProperty("smarthome.discovery", host.getDiscoveryAddress());
        prefs = AppPreferences.getPreferences(context);
        if (!loggedIn) {
            return;
        }
        prefs.edit().putString("token", token).putInt("userId", userId).putInt("homeId", homeId)
                .putInt("hostId", HOST_ID).putString("hostMacAddress", MAC).putInt("terminalId", TERMINAL)
                .putInt("userType", 1).commit();
        new HomeChatInfoImpl(context).insertChatInfo(userId, HOST_ID);
        sync();
        connect(userId);
    }

    /** A device of the room, as the cloud lists it; its id. Synced into the database by sync(). */
    public int device(int subtypeId, String subtypeName, String name, String type, int number, String capabilities) throws Exception {
        return cloud.add(homeId, "equipmentList", new JSONObject().put("subtypeId", subtypeId).put("subtypeName", subtypeName)
                .put("htypeId", type).put("typeName", "灯").put("name", name).put("number", Integer.toHexString(number))
                .put("timerId", 0).put("roomId", roomId).put("capabilities", capabilities), "equipmentId").getInt("equipmentId");
    }

    /**
     * A scene saved to the cloud as the scene editor saves it (lamp on, dimmer on at 60, and a
     * device the home doesn't have), synced into the database and held by the host under the
     * cloud's number, as a home's host holds its scenes; its id.
     */
    public int cloudScene(String name) throws Exception {
        String devices = new JSONArray()
                .put(new JSONObject("{'enumber':'0011','htype':'01','operation':{'status':1}}").put("deviceId", lampId))
                .put(new JSONObject("{'enumber':'0012','htype':'02','operation':{'status':1,'brightness':60}}").put("deviceId", dimmerId))
                .put(new JSONObject("{'deviceId':999,'enumber':'0099','htype':'01','operation':{'status':1}}")).toString();
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        params.put("sceneName", name);
        params.put("roomId", roomId);
        params.put("devices", devices);
        int sceneId = post("https://app.smarthome.example/api/scene/v1/add.aspx", params).getJSONObject("data").getInt("sceneId");
        JSONArray scenes = cloud.home(homeId).getJSONArray("scenceList");
        host.addScene(Integer.parseInt(scenes.getJSONObject(scenes.length() - 1).getString("snumber"), 16),
                new JSONObject().put("sceneId", sceneId).put("devices", new JSONArray(devices)));
        if (loggedIn) {
            sync();
        }
        return sceneId;
    }

    /** Loads the cloud's config into the database, as the main screen does after login. */
    public void sync() throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("token", prefs.getString("token", ""));
        SyncHelper.syncAll(context, post("https://app.smarthome.example/Cloud/load/v4/configdata.aspx", params).getJSONObject("data"));
    }

    private void connect(int userId) throws Exception {
        final BlockingQueue<Integer> connected = new LinkedBlockingQueue<>();
        ConnectionManager mgr = ConnectionManager.getInstance();
        mgr.setStateListener(new ConnectionManager.StateListener() {
            public void onStatus(int state, int errorCode) {
            }

            public void onDisconnected(int state) {
            }

            public void onConnected(int state) {
                connected.add(state);
            }
        });
        mgr.setMessageListener((cmdId, text) -> replies.add(cmdId + " " + text));
        mgr.addDeviceListener(new PacketEncoder() {
            public void encode(byte[] f) {
                deviceEvents.add(ProtocolHelper.readSequenceNo(f) + "/" + ProtocolHelper.getFrameType(f));
            }

            public void decode(byte[] f) {
                encode(f);
            }
        });
        mgr.sendToHost(host.getAddress(), host.getPort());
        mgr.sendToAll(HOST_ID, TERMINAL, MAC, userId, AppPreferences.getDeviceId(context));
        mgr.reconnect();
        assertEquals(Integer.valueOf(1), connected.poll(5, TimeUnit.SECONDS));
    }

    /**
     * The main screen as login opens it, once its status icon shows the host link up
     * (R.mipmap.icon_conn_normal direct, icon_conn_warning through the relay); from then on it
     * handles the host's replies. It is closed after the test.
     */
    public MainActivity main(int linkIcon) {
        return main(new Intent(context, MainActivity.class), linkIcon);
    }

    /** The main screen started with the Intent that opened it (e.g. the login's), as main(linkIcon). */
    public MainActivity main(Intent intent, int linkIcon) {
        mainScreen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = mainScreen.get();
        ImageView status = main.findViewById(R.id.txt_notice);
        await(() -> status.getDrawable().getConstantState() == main.getDrawable(linkIcon).getConstantState());
        return main;
    }

    /** The next JSON reply of the host with this cmdId; its "data". */
    public JSONObject reply(int cmdId) throws Exception {
        for (String reply; (reply = next(replies)) != null; ) {
            if (reply.startsWith(cmdId + " ")) {
                JSONObject json = new JSONObject(reply.substring(reply.indexOf(' ') + 1));
                assertEquals(reply, 0, json.getInt("result"));
                return json.getJSONObject("data");
            }
        }
        throw new AssertionError("no reply " + cmdId);
    }

    /** Waits until the host has reported this device in this state. */
    public void awaitDevice(int number, int state) throws Exception {
        String wanted = number + "/" + state;
        for (String event; (event = next(deviceEvents)) != null; ) {
            if (event.equals(wanted)) {
                return;
            }
        }
        throw new AssertionError("host never reported " + wanted);
    }

    /** The queue's next entry, the main looper running meanwhile; null after 10 s. */
    static String next(BlockingQueue<String> queue) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        String entry = null;
        while (entry == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            entry = queue.poll(20, TimeUnit.MILLISECONDS);
        }
        return entry;
    }

    /** Logs in to the cloud stand-in as the app does; the session's token. */
    public static String login(String account, String password) throws Exception {
        return account(account, password).getString("token");
    }

    /** The login's data, as the cloud hands it to the app (token, nickName, homeName, email, portrait...). */
    public static JSONObject account(String account, String password) throws Exception {
        Map<String, Object> params = new HashMap<>();
        params.put("account", account);
        params.put("password", PasswordUtils.encrypt(password));
        return post("https://app.smarthome.example/Cloud/login/v2/login.aspx", params).getJSONObject("data");
    }

    /** A call to the cloud stand-in through HttpClient; its reply, which must not be a refusal. */
    public static JSONObject post(String url, Map<String, Object> params) {
        final JSONObject[] result = new JSONObject[1];
        HttpClient.post(RuntimeEnvironment.getApplication(), url, params, new HttpCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                result[0] = response;
            }

            @Override
            public void onFailure(int code, String msg) {
                throw new AssertionError(code + " " + msg);
            }
        });
        await(() -> result[0] != null);
        return result[0];
    }

    /** Runs the main looper, where replies and the app's worker threads report, until the condition holds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("not in time", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    /** Drags the bar to progress and lets go; then back to 0, where only the host's reply can move it again. */
    public static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        bar.setProgress(0);
    }

    @Override
    protected void after() {
        if (mainScreen != null) {
            mainScreen.destroy();
        }
        LoadingDialog.dismiss();
        ConnectionManager.getInstance().release();
        try {
            host.stop();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        cloud.stop();
        System.clearProperty(HttpClient.CLOUD_PROPERTY);
        System.clearProperty("smarthome.discovery");
    }
}
