// Stand-in for the cloud HTTP API (the https://….example/Cloud/…, /api/… addresses the app calls).
// A small HTTP server on loopback that keeps accounts, homes, floors, rooms, devices, scenes,
// schedules, members, invitations, messages, reminders and uploaded files in memory and answers
// every call from that state. Paths are matched without case and with or without a leading
// /api or /Cloud. Replies are {"code":0,"msg":…,"data":…}; a refusal carries its own code and
// message, an unknown token 10086. It also serves the web pages the app opens and the stored
// files (/files/NAME). Verification codes it "sends" are printed and kept (codeSentTo).
package stub.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Answers each HTTP request under the object's lock: handle builds a Request, route matches the
 * lower-cased path, and the reply's type picks the response. null gives 404, byte[] gives a file,
 * String gives HTML, a JSONObject gives JSON, and any exception gives a 500 carrying its text.
 * Calls that need no login are matched first. The rest need a token found in sessions, which maps
 * it to a user id and a home id, and home calls also need that user in the home's members object.
 * One counter, nextId, numbers accounts, homes, list entries, terminals and stored file names.
 * bump raises the per-list versions that configdata reports.
 */
public class CloudServer {

    private final SecureRandom random = new SecureRandom();
    final Map<Integer, JSONObject> users = new LinkedHashMap<>();
    final Map<Integer, JSONObject> homes = new LinkedHashMap<>();
    private final Map<String, int[]> sessions = new HashMap<>();
    final Map<String, String> codes = new HashMap<>();
    private final Map<String, JSONObject> invitations = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, Integer> terminals = new HashMap<>();
    private JSONObject app;
    private String relay = "";
    private int nextId = 1;
    private HttpServer server;
    private String base;

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the base address, e.g. http://127.0.0.1:40123 */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    /** The cloud relay's "host:port", handed out as winTcpDomain at login. */
    public void relay(String hostPort) {
        relay = hostPort;
    }

    public synchronized int addAccount(String mobile, String password) throws Exception {
        int id = nextId++;
        users.put(id, new JSONObject().put("userId", id).put("phone", mobile).put("password", md5(password))
                .put("nickName", mobile).put("email", "").put("portrait", ""));
        return id;
    }

    /** A home with its host; the owner becomes its first member (type 1). */
    public synchronized int addHome(int ownerId, String name, int hostId, String mac, String hostIp, int hostPort) throws Exception {
        int id = nextId++;
        JSONObject home = new JSONObject().put("homeId", id).put("nickName", name).put("hostId", hostId)
                .put("macAddress", mac).put("hostIp", hostIp).put("hostPort", hostPort).put("describe", "")
                .put("auth", 0).put("upgradetype", 0).put("upgradeMsg", "").put("upgradeCategory", 0).put("upgradeScriptUrl", "").put("members", new JSONObject())
                .put("frpPorts", new JSONObject());
        for (String list : new String[]{"floorList", "roomList", "equipmentList", "scenceList", "timmerList", "remindList", "messages"}) {
            home.put(list, new JSONArray());
        }
        homes.put(id, home);
        addMember(home, ownerId, 1, true, "", "");
        return id;
    }

    /** The live state of a home (seed describe, auth, upgradetype/upgradeMsg/upgradeCategory/upgradeScriptUrl here). */
    public synchronized JSONObject home(int homeId) {
        return homes.get(homeId);
    }

    /**
     * Appends an entry in wire form to one of a home's lists (floorList, roomList, equipmentList,
     * scenceList, timmerList, remindList, messages), gives it a new id under idKey when idKey is
     * not null, and raises the list's version.
     */
    public synchronized JSONObject add(int homeId, String list, JSONObject item, String idKey) throws Exception {
        JSONObject home = homes.get(homeId);
        if (idKey != null) {
            item.put(idKey, nextId++);
        }
        home.getJSONArray(list).put(item);
        bump(home, list);
        return item;
    }

    /** Publishes an app version for version/app/v1/check.aspx; the APK is served from /files. */
    public synchronized void publishApp(String version, int serial, boolean force, String contents, byte[] apk) throws Exception {
        String url = store("app-" + version + ".apk", apk);
        app = new JSONObject().put("serial", serial).put("version", version).put("isforce", force)
                .put("app_url", url).put("contents", contents);
    }

    /** The last verification code sent to a mobile number or an email address. */
    public synchronized String codeSentTo(String address) {
        return codes.get(address);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        String type = "application/json;charset=utf-8";
        int status = 200;
        try {
            Object reply;
            synchronized (this) {
                reply = route(new Request(exchange));
            }
            if (reply == null) {
                status = 404;
                body = "not found".getBytes(StandardCharsets.UTF_8);
            } else if (reply instanceof byte[]) {
                type = "application/octet-stream";
                body = (byte[]) reply;
            } else {
                if (reply instanceof String) {
                    type = "text/html;charset=utf-8";
                }
                body = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(Request r) throws Exception {
        // Lower-casing lets the switch match any case, but the /files/ lookup uses the raw path,
        // so stored names keep their case.
        String path = r.path.toLowerCase(Locale.ROOT).replaceFirst("^/(api|cloud)/", "/");
        if (path.startsWith("/files/")) {
            return files.get(r.path.substring("/files/".length()));
        }
        switch (path) {
            case "/login/send_code.aspx":
                return sendCode(r);
            case "/login/v1/regist.aspx":
                return register(r);
            case "/login/v2/login.aspx":
                return login(r);
            case "/version/app/v1/check.aspx":
                return checkApp(r);
            case "/miniprogram/api/homeauthstate":
                return homeAuthState(r);
            case "/user/update_pwd.aspx":
                return CloudPages.resetPassword(this, r);
            case "/system/license/agreement.aspx":
                return CloudPages.page("用户协议", "<p>使用本应用即表示您同意按说明使用智能家居服务。</p>");
            case "/system/license/privacy.aspx":
                return CloudPages.page("隐私政策", "<p>我们只保存提供服务所需的帐号、家庭和设备信息。</p>");
            case "/contact.html":
                return CloudPages.page("联系我们", "<p>如有问题, 请在工作时间联系客服。</p>");
            case "/service/store/v1/product.aspx":
                return CloudPages.page("产品中心", "<p>暂无上架产品。</p>");
            case "/ui/sort/v1/displaysorting.aspx":
                return CloudPages.sortPage(this, r);
            case "/ui/sort/v1/savesorting.aspx":
                return CloudPages.saveSort(this, r);
            case "/h5/energy":
                return CloudPages.energy(home(r.intParam("homeId")));
            default:
                break;
        }
        // A request without a token reads it as "" and finds no session, so it gets 10086.
        int[] session = sessions.get(r.param("token"));
        if (session == null) {
            return fail(10086, "登录已失效,请重新登录");
        }
        JSONObject user = users.get(session[0]);
        if (path.equals("/login/v2/loginhost.aspx")) {
            return loginHost(user, r.intParam("homeId"));
        } else if (path.startsWith("/qrcode/v1/scan_qrcode")) {
            return scanQrCode(user, r.param("content"));
        } else if (path.equals("/user_info.aspx")) {
            return userInfo(user, r);
        } else if (path.startsWith("/user/email/v1/")) {
            return email(user, path, r);
        } else if (path.equals("/upload/fileweburl.aspx")) {
            return ok(null).put("file_url", store(r));
        } else if (path.equals("/notice/notice_sys_list.html") || path.equals("/notice/notice_history.html")) {
            return CloudPages.notices(homes.get(session[1]), r.param("msgids"), path.endsWith("sys_list.html"));
        }
        JSONObject home = homes.get(session[1]);
        JSONObject member = home == null ? null : home.getJSONObject("members").optJSONObject("" + user.getInt("userId"));
        if (member == null) {
            return fail(1004, "未加入该家庭");
        }
        return homeCall(path, r, user, home, member);
    }

    private Object homeCall(String path, Request r, JSONObject user, JSONObject home, JSONObject member) throws Exception {
        int userId = user.getInt("userId");
        switch (path) {
            case "/load/v4/configdata.aspx":
                return ok(configData(home, userId));
            case "/load/v1/home_describe.aspx":
                return ok(new JSONObject().put("describe", home.getString("describe")));
            case "/terminal_register.aspx": {
                Integer tid = terminals.get(r.param("UUID"));
                if (tid == null) {
                    tid = nextId++;
                    terminals.put(r.param("UUID"), tid);
                }
                return ok(null).put("tid", tid);
            }
            case "/login/v1/select_permission.aspx": {
                int other = r.intParam("permissionUserId");
                if (!home.getJSONObject("members").has("" + other)) {
                    return fail(1004, "该用户不在此家庭");
                }
                return ok(new JSONObject().put("token", newToken(other, home.getInt("homeId"))));
            }
            case "/version/app/v1/check_host_version.aspx":
                return ok(null).put("upgradetype", home.getInt("upgradetype")).put("msg", home.getString("upgradeMsg"))
                        .put("upgradeCategory", home.getInt("upgradeCategory")).put("scriptUrl", home.getString("upgradeScriptUrl"));
            case "/host_driver_upgrade.aspx":
                if (home.getInt("upgradetype") == 0) {
                    return fail(1007, "主机已是最新版本");
                }
                home.put("upgradetype", 0);
                return ok(null);
            case "/home_nickname.aspx":
                if (r.intParam("homeid") != home.getInt("homeId") || member.getInt("userType") != 1) {
                    return fail(1004, "无权修改家庭名称");
                }
                home.put("nickName", r.param("nickname"));
                return ok(null);
            case "/push_message_unread_list.aspx": {
                JSONArray list = new JSONArray();
                for (JSONObject m : each(home.getJSONArray("messages"))) {
                    if (!m.optBoolean("read")) {
                        list.put(new JSONObject().put("msgid", m.getInt("msgid")).put("title", m.getString("title")));
                    }
                }
                return ok(null).put("msglist", list);
            }
            case "/scene_shortcut/v1/list.aspx": {
                JSONArray list = new JSONArray();
                for (String id : member.optString("quickScenes").split(",")) {
                    if (!id.isEmpty()) {
                        list.put(new JSONObject().put("sceneId", Integer.parseInt(id)));
                    }
                }
                return ok(new JSONObject().put("sceneList", list));
            }
            case "/scene_shortcut/v1/update.aspx":
                member.put("quickScenes", r.param("scenceIds"));
                return ok(null);
            case "/room/v1/edit_name.aspx": {
                JSONObject room = find(home, "roomList", "roomId", r.intParam("roomId"));
                if (room == null) {
                    return fail(1005, "房间不存在");
                }
                room.put("roomNickName", r.param("roomName"));
                bump(home, "roomList");
                return ok(null);
            }
            case "/scene/v1/add.aspx":
                return addScene(r, home, userId);
            case "/service/scene/v2/imageupdate.aspx": {
                JSONObject scene = find(home, "scenceList", "scenceId", r.intParam("sceneId"));
                if (scene == null) {
                    return fail(1005, "场景不存在");
                }
                scene.put("imageUrl", store(r));
                bump(home, "scenceList");
                return ok(new JSONObject().put("imgUrl", scene.getString("imageUrl")));
            }
            case "/scene/v1/share_user_list.aspx": {
                JSONObject scene = find(home, "scenceList", "scenceId", r.intParam("sceneId"));
                JSONArray ids = new JSONArray();
                for (String id : scene == null ? new String[0] : scene.optString("users").split(",")) {
                    if (!id.isEmpty()) {
                        ids.put(Integer.parseInt(id));
                    }
                }
                return ok(new JSONObject().put("users", ids));
            }
            case "/scene/v1/share.aspx": {
                JSONObject scene = find(home, "scenceList", "scenceId", r.intParam("sceneId"));
                if (scene == null) {
                    return fail(1005, "场景不存在");
                }
                scene.put("users", r.param("userIds"));
                return ok(null);
            }
            case "/service/frp/v1/getfrpport.aspx": {
                JSONObject ports = home.getJSONObject("frpPorts");
                JSONArray list = new JSONArray();
                for (String id : r.param("deviceids").split(",")) {
                    if (!id.isEmpty() && find(home, "equipmentList", "equipmentId", Integer.parseInt(id)) != null) {
                        if (!ports.has(id)) {
                            // Each device id gets a port once, counting up from 7000 in the order
                            // of first request, and frpPorts keeps it for later calls.
                            ports.put(id, 7000 + ports.length());
                        }
                        list.put(new JSONObject().put("equipment_id", Integer.parseInt(id)).put("frp_port", ports.getInt(id)));
                    }
                }
                return ok(null).put("result", 0).put("frp_ip", "127.0.0.1").put("devices", list);
            }
            default:
                return memberCall(path, r, home, member, userId);
        }
    }

    private Object memberCall(String path, Request r, JSONObject home, JSONObject member, int userId) throws Exception {
        JSONObject members = home.getJSONObject("members");
        boolean owner = member.getInt("userType") == 1;
        switch (path) {
            case "/user/info/v2/list.aspx":
                return ok(new JSONObject().put("userList", userList(home)));
            case "/user/info/v2/delete.aspx":
            case "/user/info/v1/edit_permission.aspx": {
                String other = r.param(path.contains("delete") ? "userId" : "editUserId");
                if (!owner || !members.has(other) || other.equals("" + userId)) {
                    return fail(1004, "无权修改该用户");
                }
                if (path.contains("delete")) {
                    members.remove(other);
                } else {
                    members.getJSONObject(other).put("userType", r.intParam("userType"))
                            .put("canCreateScene", "1".equals(r.param("canCreateScene")))
                            .put("expireTime", r.param("expireTime")).put("rooms", r.param("rooms"));
                }
                bump(home, "userList");
                return ok(null);
            }
            case "/qrcode/v1/create_invite.aspx":
            case "/qrcode/v1/create_account_transfer.aspx": {
                if (path.contains("invite") && !owner) {
                    return fail(1004, "只有主人可以邀请成员");
                }
                String content = new BigInteger(80, random).toString(16);
                long expires = System.currentTimeMillis() + 24 * 3600 * 1000L;
                JSONObject invitation = new JSONObject().put("homeId", home.getInt("homeId")).put("from", userId)
                        .put("expires", expires).put("transfer", path.contains("transfer"))
                        .put("userType", r.intParam("userType")).put("canCreateScene", "1".equals(r.param("canCreateScene")))
                        .put("expireTime", r.param("expireTime")).put("rooms", r.param("rooms"));
                invitations.put(content, invitation);
                return ok(new JSONObject().put("content", content).put("expireTime", time(expires)));
            }
            default:
                return null;
        }
    }

    private JSONObject sendCode(Request r) throws Exception {
        String mobile = r.param("mobile");
        boolean used = byPhone(mobile) != null;
        // optype 0 registers a new number, the others act on an existing account
        if (used == "0".equals(r.param("optype"))) {
            return new JSONObject().put("errtype", 1).put("outmsg", used ? "该手机号已注册" : "该手机号未注册");
        }
        sendCodeTo(mobile);
        return ok(null).put("errtype", 0).put("outmsg", "验证码已发送");
    }

    void sendCodeTo(String address) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        codes.put(address, code);
        System.out.println("CLOUD: code " + code + " sent to " + address);
    }

    private JSONObject register(Request r) throws Exception {
        String mobile = r.param("mobile");
        if (byPhone(mobile) != null) {
            return fail(1001, "该手机号已注册");
        }
        if (!r.param("authCode").equals(codes.get(mobile))) {
            return fail(1002, "验证码错误");
        }
        codes.remove(mobile);
        int id = addAccount(mobile, "");
        users.get(id).put("password", r.param("password"));
        return ok(session(users.get(id), 0));
    }

    private JSONObject login(Request r) throws Exception {
        JSONObject user = byPhone(r.param("account"));
        if (user == null || !user.getString("password").equalsIgnoreCase(r.param("password"))) {
            return fail(1003, "帐号或密码错误");
        }
        int userId = user.getInt("userId");
        int homeId = r.intParam("homeId");
        if (!isMember(homeId, userId)) {
            homeId = 0;
            for (JSONObject home : homes.values()) {
                if (isMember(home.getInt("homeId"), userId)) {
                    homeId = home.getInt("homeId");
                    break;
                }
            }
        }
        return ok(session(user, homeId));
    }

    private JSONObject loginHost(JSONObject user, int homeId) throws Exception {
        if (!isMember(homeId, user.getInt("userId"))) {
            return fail(1004, "未加入该家庭");
        }
        return ok(session(user, homeId));
    }

    /** The login data: account, the selected home, every home of the account, server addresses. */
    private JSONObject session(JSONObject user, int homeId) throws Exception {
        int userId = user.getInt("userId");
        JSONObject data = new JSONObject().put("token", newToken(userId, homeId))
                .put("winHttpDomain", base.substring("http://".length())).put("winTcpDomain", relay)
                .put("userName", user.getString("phone")).put("userId", userId).put("nickName", user.getString("nickName"))
                .put("phone", user.getString("phone")).put("email", user.getString("email"))
                .put("portrait", user.getString("portrait")).put("userType", 1).put("canCreateScene", false)
                .put("hostId", 0).put("homeName", "");
        JSONArray hostList = new JSONArray();
        for (JSONObject home : homes.values()) {
            JSONObject member = home.getJSONObject("members").optJSONObject("" + userId);
            if (member == null) {
                continue;
            }
            hostList.put(new JSONObject(home, new String[]{"homeId", "nickName", "hostId", "hostIp", "hostPort", "macAddress"}));
            if (home.getInt("homeId") == homeId) {
                data.put("hostId", home.getInt("hostId")).put("homeName", home.getString("nickName"))
                        .put("userType", member.getInt("userType")).put("canCreateScene", member.getBoolean("canCreateScene"));
            }
        }
        return data.put("hostList", hostList);
    }

    private JSONObject configData(JSONObject home, int userId) throws Exception {
        JSONObject data = new JSONObject().put("versionInfo", new JSONObject()
                .put("roomVersion", home.optInt("roomVersion")).put("equipmentVersion", home.optInt("equipmentVersion"))
                .put("scenceVersion", home.optInt("scenceVersion")).put("clientVersion", home.optInt("clientVersion")));
        for (String list : new String[]{"floorList", "roomList", "equipmentList", "timmerList", "remindList"}) {
            data.put(list, home.getJSONArray(list));
        }
        JSONArray scenes = new JSONArray();
        for (JSONObject scene : each(home.getJSONArray("scenceList"))) {
            // Each scene is copied through its JSON text, so the per-caller source flag (1 for the
            // creator) stays out of the stored scene.
            scenes.put(new JSONObject(scene.toString()).put("source", scene.optInt("creator") == userId ? 1 : 0));
        }
        return data.put("scenceList", scenes).put("userList", userList(home));
    }

    private JSONArray userList(JSONObject home) throws Exception {
        JSONArray list = new JSONArray();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
        JSONObject members = home.getJSONObject("members");
        for (Iterator<String> it = members.keys(); it.hasNext(); ) {
            String id = it.next();
            JSONObject member = members.getJSONObject(id);
            JSONObject user = users.get(Integer.parseInt(id));
            String expireTime = member.getString("expireTime");
            list.put(new JSONObject().put("userId", user.getInt("userId")).put("nickName", user.getString("nickName"))
                    .put("userType", member.getInt("userType")).put("phone", user.getString("phone"))
                    .put("email", user.getString("email")).put("portrait", user.getString("portrait"))
                    .put("expireTime", expireTime).put("expired", !expireTime.isEmpty() && expireTime.compareTo(today) < 0)
                    .put("canCreateScene", member.getBoolean("canCreateScene")).put("rooms", member.getString("rooms")));
        }
        return list;
    }

    private JSONObject scanQrCode(JSONObject user, String content) throws Exception {
        JSONObject invitation = invitations.remove(content);
        if (invitation == null || invitation.getLong("expires") < System.currentTimeMillis()) {
            return fail(1006, "二维码无效或已过期");
        }
        JSONObject home = homes.get(invitation.getInt("homeId"));
        JSONObject members = home.getJSONObject("members");
        if (invitation.getBoolean("transfer")) {
            // account transfer: the scanning account takes the place of the one that made the code
            JSONObject from = (JSONObject) members.remove("" + invitation.getInt("from"));
            if (from == null) {
                return fail(1006, "二维码无效或已过期");
            }
            members.put("" + user.getInt("userId"), from);
        } else {
            addMember(home, user.getInt("userId"), invitation.getInt("userType"), invitation.getBoolean("canCreateScene"),
                    invitation.getString("expireTime"), invitation.getString("rooms"));
        }
        bump(home, "userList");
        return ok(new JSONObject().put("homeId", home.getInt("homeId")));
    }

    private JSONObject userInfo(JSONObject user, Request r) throws Exception {
        switch (r.param("optype")) {
            case "1":
                user.put("nickName", r.param("nickname"));
                break;
            case "2":
                user.put("portrait", store(r));
                return ok(null).put("portrait", user.getString("portrait"));
            case "4":
                if (!r.param("psw").equals(r.param("psw2"))) {
                    return fail(1008, "两次密码输入不一致");
                }
                user.put("password", r.param("psw"));
                break;
            default:
                return fail(1001, "不支持的操作");
        }
        touchUser(user.getInt("userId"));
        return ok(null);
    }

    private JSONObject email(JSONObject user, String path, Request r) throws Exception {
        String email = r.param("email");
        if (path.endsWith("coderefresh.aspx")) {
            sendCodeTo(email);
        } else if (r.param("code").equals(codes.get(email))) {
            codes.remove(email);
            user.put("email", email);
            touchUser(user.getInt("userId"));
        } else {
            return fail(1002, "验证码错误");
        }
        return ok(null);
    }

    private JSONObject addScene(Request r, JSONObject home, int userId) throws Exception {
        int sceneId = nextId++;
        add(home.getInt("homeId"), "scenceList", new JSONObject().put("scenceId", sceneId).put("name", r.param("sceneName"))
                .put("type", 0).put("imageUrl", "").put("plistUrl", plist(sceneId, new JSONArray(r.param("devices")))).put("creator", userId)
                .put("snumber", Integer.toHexString(home.getJSONArray("scenceList").length() + 1)).put("timerId", 0)
                .put("roomId", r.intParam("roomId")).put("users", ""), null);
        return ok(new JSONObject().put("sceneId", sceneId));
    }

    /**
     * A scene the home's host has saved, as its scene command carries it (devices by host number): its name,
     * room, host number and plist replace the cloud's, and the scene list gets a new version; the plist's address.
     */
    public synchronized String sceneSaved(int homeId, JSONObject saved) throws Exception {
        JSONObject home = homes.get(homeId);
        for (JSONObject device : each(saved.getJSONArray("devices"))) {
            for (JSONObject equipment : each(home.getJSONArray("equipmentList"))) {
                // Host numbers are compared as hex integers, so "0a" and "A" match.
                if (Integer.parseInt(equipment.getString("number"), 16) == Integer.parseInt(device.getString("enumber"), 16)) {
                    device.put("deviceId", equipment.getInt("equipmentId"));
                }
            }
        }
        int sceneId = saved.getInt("sceneId");
        JSONObject scene = find(home, "scenceList", "scenceId", sceneId).put("name", saved.getString("name"))
                .put("roomId", saved.getInt("roomId")).put("snumber", saved.getString("sceneNumber"))
                .put("plistUrl", plist(sceneId, saved.getJSONArray("devices")));
        bump(home, "scenceList");
        return scene.getString("plistUrl");
    }

    /** A scene the home's host has deleted leaves the scene list, which gets a new version. */
    public synchronized void sceneDeleted(int homeId, int sceneId) throws Exception {
        JSONObject home = homes.get(homeId);
        JSONArray scenes = home.getJSONArray("scenceList");
        for (int i = 0; i < scenes.length(); i++) {
            if (scenes.getJSONObject(i).getInt("scenceId") == sceneId) {
                scenes.remove(i);
            }
        }
        bump(home, "scenceList");
    }

    private String plist(int sceneId, JSONArray devices) throws Exception {
        return store("scene-" + sceneId + ".plist", scenePlist(devices).getBytes(StandardCharsets.UTF_8));
    }

    /** The scene's device list as the plist the app reads: a "devices" array of dicts keyed by deviceID. */
    static String scenePlist(JSONArray devices) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict><key>devices</key><array>\n");
        for (JSONObject device : each(devices)) {
            int type = Integer.parseInt(device.getString("htype"), 16);
            JSONObject op = device.getJSONObject("operation");
            sb.append("<dict><key>deviceID</key><integer>").append(device.getInt("deviceId")).append("</integer>");
            if (type == 33 || type == 34 || type == 66) {
                sb.append("<key>openvalue</key><integer>").append(op.optInt("position", op.optInt("status"))).append("</integer>");
            } else {
                String flag = type >= 1 && type <= 4 ? "isPoweron" : type == 22 || type == 41 ? "waiting"
                        : type == 64 ? "switchon" : type == 50 ? "status" : "poweron";
                sb.append("<key>").append(flag).append("</key>").append(op.optInt("status") == 1 ? "<true/>" : "<false/>");
                for (Iterator<String> it = op.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (key.equals("status")) {
                        continue;
                    }
                    sb.append("<key>").append(key).append("</key>");
                    JSONArray values = op.optJSONArray(key);
                    if (values == null) {
                        sb.append("<integer>").append(op.getInt(key)).append("</integer>");
                    } else {
                        sb.append("<array>");
                        for (int i = 0; i < values.length(); i++) {
                            sb.append("<integer>").append(values.getInt(i)).append("</integer>");
                        }
                        sb.append("</array>");
                    }
                }
            }
            sb.append("</dict>\n");
        }
        return sb.append("</array></dict>\n</plist>\n").toString();
    }

    private JSONObject checkApp(Request r) throws Exception {
        JSONObject reply = ok(null);
        if (app != null && compareVersions(app.getString("version"), r.param("version")) > 0) {
            reply.put("data", app);
        }
        return reply;
    }

    private JSONObject homeAuthState(Request r) throws Exception {
        JSONObject body = new JSONObject(r.body);
        Map<String, Object> signed = new TreeMap<>();
        for (String key : new String[]{"homeId", "appkey", "timestamp"}) {
            signed.put(key, body.opt(key));
        }
        StringBuilder sb = new StringBuilder();
        // The sign must be the MD5 of the three fields joined in name order, e.g.
        // appkey=K&homeId=3&timestamp=T. A missing field is written as null.
        for (Map.Entry<String, Object> entry : signed.entrySet()) {
            sb.append(sb.length() > 0 ? "&" : "").append(entry.getKey()).append('=').append(entry.getValue());
        }
        JSONObject home = homes.get(body.optInt("homeId"));
        if (!md5(sb.toString()).equalsIgnoreCase(body.optString("sign"))) {
            return new JSONObject().put("result", 1).put("errorMessage", "签名错误");
        } else if (home == null) {
            return new JSONObject().put("result", 2).put("errorMessage", "家庭不存在");
        }
        return new JSONObject().put("result", 0).put("data", new JSONObject().put("auth", home.getInt("auth")));
    }

    // ---- state helpers ----

    JSONObject byPhone(String mobile) throws Exception {
        for (JSONObject user : users.values()) {
            if (user.getString("phone").equals(mobile)) {
                return user;
            }
        }
        return null;
    }

    private boolean isMember(int homeId, int userId) throws Exception {
        return homes.containsKey(homeId) && homes.get(homeId).getJSONObject("members").has("" + userId);
    }

    private void addMember(JSONObject home, int userId, int userType, boolean canCreateScene, String expireTime, String rooms) throws Exception {
        home.getJSONObject("members").put("" + userId, new JSONObject().put("userType", userType)
                .put("canCreateScene", canCreateScene).put("expireTime", expireTime).put("rooms", rooms));
    }

    /** A changed account shows in the member list of each of its homes. */
    private void touchUser(int userId) throws Exception {
        for (JSONObject home : homes.values()) {
            if (home.getJSONObject("members").has("" + userId)) {
                bump(home, "userList");
            }
        }
    }

    /** Raises the version configdata reports for a list. */
    void bump(JSONObject home, String list) throws Exception {
        String key = list.equals("roomList") ? "roomVersion" : list.equals("equipmentList") ? "equipmentVersion"
                : list.equals("scenceList") ? "scenceVersion" : list.equals("userList") ? "clientVersion" : null;
        if (key != null) {
            home.put(key, home.optInt(key) + 1);
        }
    }

    static JSONObject find(JSONObject home, String list, String idKey, int id) throws Exception {
        for (JSONObject item : each(home.getJSONArray(list))) {
            if (item.optInt(idKey) == id) {
                return item;
            }
        }
        return null;
    }

    static Iterable<JSONObject> each(JSONArray array) throws Exception {
        java.util.List<JSONObject> list = new java.util.ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private String newToken(int userId, int homeId) {
        String token = new BigInteger(128, random).toString(16);
        sessions.put(token, new int[]{userId, homeId});
        return token;
    }

    /** Keeps the request's one uploaded file and returns its address. */
    private String store(Request r) {
        for (Map.Entry<String, byte[]> part : r.files.entrySet()) {
            // Only the first file is kept. The nextId prefix keeps names unique, and any character
            // other than a letter, digit, dot, underscore or hyphen becomes an underscore.
            String name = nextId++ + "-" + r.fileNames.get(part.getKey()).replaceAll("[^A-Za-z0-9._-]", "_");
            return store(name, part.getValue());
        }
        throw new IllegalArgumentException("no file in the request");
    }

    private String store(String name, byte[] data) {
        files.put(name, data);
        return base + "/files/" + name;
    }

    static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    private static String time(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(millis));
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = (b == null ? "" : b).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // Non-digits are stripped and a missing or empty part counts as 0, so 1.2 equals 1.2.0
            // and 1.10 is newer than 1.9.
            int p = i < x.length ? Integer.parseInt("0" + x[i].replaceAll("\\D", "")) : 0;
            int q = i < y.length ? Integer.parseInt("0" + y[i].replaceAll("\\D", "")) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    static JSONObject ok(JSONObject data) throws Exception {
        JSONObject reply = new JSONObject().put("code", 0).put("msg", "成功");
        return data == null ? reply : reply.put("data", data);
    }

    static JSONObject fail(int code, String msg) throws Exception {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    /** Query and body fields (form or multipart; files apart), or the raw body for JSON. */
    static class Request {
        final String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, byte[]> files = new LinkedHashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        final String body;

        Request(HttpExchange exchange) throws IOException {
            path = exchange.getRequestURI().getPath();
            parseForm(exchange.getRequestURI().getRawQuery());
            byte[] data = readAll(exchange.getRequestBody());
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            body = new String(data, StandardCharsets.UTF_8);
            if (type.startsWith("multipart/")) {
                parseMultipart(data, ("--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1));
            } else if (type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body);
            }
        }

        String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        int intParam(String name) {
            try {
                return Integer.parseInt(param(name));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        private void parseForm(String form) throws IOException {
            if (form == null || form.isEmpty()) {
                return;
            }
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }

        private void parseMultipart(byte[] data, byte[] boundary) {
            int start = indexOf(data, boundary, 0);
            while (start >= 0) {
                // The +2 skips the CRLF after the boundary line; end - 2 in the copy below drops
                // the CRLF before the next boundary.
                int partStart = start + boundary.length + 2;
                int end = indexOf(data, boundary, partStart);
                if (end < 0) {
                    break;
                }
                int headerEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), partStart);
                String headers = new String(data, partStart, headerEnd - partStart, StandardCharsets.UTF_8);
                byte[] value = java.util.Arrays.copyOfRange(data, headerEnd + 4, end - 2);
                String name = attribute(headers, "name");
                String fileName = attribute(headers, "filename");
                if (fileName != null) {
                    files.put(name, value);
                    fileNames.put(name, fileName);
                } else {
                    params.put(name, new String(value, StandardCharsets.UTF_8));
                }
                start = end;
            }
        }

        private static String attribute(String headers, String name) {
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
            return m.find() ? m.group(1) : null;
        }

        private static int indexOf(byte[] data, byte[] pattern, int from) {
            outer:
            for (int i = from; i <= data.length - pattern.length; i++) {
                for (int j = 0; j < pattern.length; j++) {
                    if (data[i + j] != pattern[j]) {
                        continue outer;
                    }
                }
                return i;
            }
            return -1;
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }
}
