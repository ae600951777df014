// Stands in for the home's gateway host (net.prinono.HostConnection talks to it directly, the
// relay stand-in RelayStub hands it the relayed links). Runs on loopback:
// - UDP discovery: a 0x86 search is answered with 0x80 carrying host id, MAC, this host's
//   loopback address (bytes 11-14) and TCP port (15-16);
// - TCP frames, split by the same rule as net.prinono.TcpSession (EC FF 19 bytes; EC FE chat
//   frames by type: 1 = 11 + length at 9-10, 2 = 16, 4/6/9 = 18; EC FD JSON = 14 + length at 9-12);
// - auth 0x84, answered with the request's MAC and bytes 9-10 (which the terminal checks) and 0x41
//   in byte 11, or 0x40 unless the frame's MAC, or with a zero MAC its host id, is this host's;
// - heartbeat 0x31 -> 0x32 with server time, device control 0x03/0x04 (an air
//   conditioner's or fresh-air unit's wind speed, mode and direction come back as 0x6c/0x6d/0x6e),
//   status query 0x9A (device or schedule 0x70), scene run 0x89, schedule on/off 0x8A, upgrade
//   check 0xC4; readings a device reports itself (report), sent to every terminal; a sensor's
//   events (0x94: 9 state, 10 and 12-14 the second it happened), kept and sent again on a query;
// - chat: messages stored and sent to every terminal, max id, history, popups, online users;
// - JSON commands 1-7, 21, 22 (answers 19 to a device query); a new schedule (id 0) gets the next
//   free schedule id; room states (7) carry the temperature, humidity and PM the room's devices
//   reported; scenes it saves (1, 2) or deletes (3) are handed on to the cloud stand-in (setCloud),
//   and a saved scene's reply carries the cloud's plist address.
// Devices, scenes, schedules and messages are kept in tables that commands change and queries
// read; changes are sent back to every connected terminal.
package stub.host;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stub.cloud.CloudServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class HostStub {

    private final int hostId;
    private final byte[] macBytes = new byte[6];
    private final InetAddress address = InetAddress.getLoopbackAddress();
    private ServerSocket server;
    private DatagramSocket discovery;
    private final List<Terminal> terminals = new CopyOnWriteArrayList<>();

    // 设备表: 设备号 -> 类型, 各操作最近的参数(开关操作0/1记在键-1下), 属性
    private final Map<Integer, Integer> deviceTypes = new LinkedHashMap<>();
    private final Map<Integer, Map<Integer, int[]>> deviceStates = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> deviceProperties = new LinkedHashMap<>();
    // 传感器事件: 设备号 -> 事件帧(0x94), 按发生先后
    private final Map<Integer, List<byte[]>> events = new LinkedHashMap<>();
    // 场景表与定时表: 主机编号 -> 指令中的JSON
    private final Map<Integer, JSONObject> scenes = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> schedules = new LinkedHashMap<>();
    // 聊天记录: 编号从1开始
    private final List<byte[]> messages = new ArrayList<>();
    private int upgradeDrivers;
    private String upgradeUrl;
    // 云端与家庭: 保存与删除的场景交给云端
    private CloudServer cloud;
    private int homeId;

    public HostStub(String mac, int hostId) throws IOException {
        this.hostId = hostId;
        for (int i = 0; i < 6; i++) {
            macBytes[i] = (byte) Integer.parseInt(mac.substring(i * 2, i * 2 + 2), 16);
        }
        server = new ServerSocket(0, 50, address);
        discovery = new DatagramSocket(0, address);
        new Thread(this::accept).start();
        new Thread(this::answerDiscovery).start();
    }

    public String getAddress() {
        return address.getHostAddress();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** 搜索应发往的地址, 即HostScanner的smarthome.discovery设置 */
    public String getDiscoveryAddress() {
        return getAddress() + ":" + discovery.getLocalPort();
    }

    public synchronized void addDevice(int deviceId, int type) {
        deviceTypes.put(deviceId, type);
        deviceStates.put(deviceId, new LinkedHashMap<>());
        deviceProperties.put(deviceId, new JSONObject());
    }

    /** 带属性的设备, 如系统定时(92)与推送(93)设备 */
    public synchronized void addDevice(int deviceId, int type, JSONObject properties) {
        addDevice(deviceId, type);
        deviceProperties.put(deviceId, properties);
    }

    /** 主机已有的场景(如家里保存过的场景), 编号与云端配置的snumber相同, 内容如场景指令(1)的JSON */
    public synchronized void addScene(int number, JSONObject scene) throws JSONException {
        scenes.put(number, scene.put("sceneNumber", hex(number)));
    }

    /** 主机保存与删除的场景交给云端的这个家庭, 如真实主机保持云端的场景列表 */
    public synchronized void setCloud(CloudServer cloud, int homeId) {
        this.cloud = cloud;
        this.homeId = homeId;
    }

    /** 有驱动待升级时, 升级检查回复需要升级 */
    public synchronized void setUpgradeDrivers(int count) {
        upgradeDrivers = count;
    }

    /** 最近一次按地址升级(JSON 22)收到的地址 */
    public synchronized String getUpgradeUrl() {
        return upgradeUrl;
    }

    /** 关闭直连端口, 之后只能经中转服务连到主机 */
    public void closeDirectPort() throws IOException {
        server.close();
    }

    public void stop() throws IOException {
        server.close();
        discovery.close();
        for (Terminal terminal : terminals) {
            terminal.socket.close();
        }
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = server.accept();
                serve(socket, 0, 0);
            }
        } catch (IOException e) {
            // 端口已关闭
        }
    }

    private void answerDiscovery() {
        try {
            while (true) {
                DatagramPacket query = new DatagramPacket(new byte[19], 19);
                discovery.receive(query);
                byte[] q = query.getData();
                if (query.getLength() != 19 || (q[0] & 0xff) != 0xEC || (q[8] & 0xff) != 0x86) {
                    continue;
                }
                byte[] reply = frame(0x80);
                putInt(reply, 9, 2, hostId);
                System.arraycopy(address.getAddress(), 0, reply, 11, 4);
                putInt(reply, 15, 2, getPort());
                discovery.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
            }
        } catch (IOException e) {
            // 已停止
        }
    }

    /** 为一条连接(直连或中转)提供服务; userId/terminalId为中转服务已认证的终端 */
    void serve(Socket socket, int userId, int terminalId) {
        final Terminal terminal = new Terminal(socket, userId, terminalId);
        terminals.add(terminal);
        new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] request;
                while ((request = readFrame(in)) != null) {
                    try {
                        handle(terminal, request);
                    } catch (Exception e) {
                        e.printStackTrace(); // 不合格式的指令, 不回复
                    }
                }
            } catch (IOException e) {
                // 连接断开
            }
            terminals.remove(terminal);
        }).start();
    }

    /** 读一个请求帧; 流结束返回null */
    static byte[] readFrame(DataInputStream in) throws IOException {
        int first = in.read();
        while (first != -1) {
            int second = in.read();
            if (second == -1) {
                return null;
            }
            if (first == 0xEC && (second == 0xFF || second == 0xFE || second == 0xFD)) {
                byte[] head = new byte[second == 0xFD ? 13 : 9];
                head[0] = (byte) first;
                head[1] = (byte) second;
                in.readFully(head, 2, head.length - 2);
                int length;
                if (second == 0xFF) {
                    length = 19;
                } else if (second == 0xFD) {
                    length = 14 + readInt(head, 9, 4);
                } else if (head[8] == 1) {
                    byte[] size = new byte[2];
                    in.readFully(size);
                    head = Arrays.copyOf(head, 11);
                    System.arraycopy(size, 0, head, 9, 2);
                    length = 11 + readInt(head, 9, 2);
                } else {
                    length = head[8] == 2 ? 16 : 18;
                }
                byte[] frame = Arrays.copyOf(head, length);
                in.readFully(frame, head.length, length - head.length);
                return frame;
            }
            first = second;
        }
        return null;
    }

    private void handle(Terminal terminal, byte[] r) throws Exception {
        switch (r[1] & 0xff) {
            case 0xFF:
                handlePacket(terminal, r);
                break;
            case 0xFE:
                handleChat(terminal, r);
                break;
            default:
                String json = new String(r, 13, r.length - 14, StandardCharsets.UTF_8);
                handleJson(terminal, r[8] & 0xff, new JSONObject(json));
                break;
        }
    }

    private synchronized void handlePacket(Terminal terminal, byte[] r) throws Exception {
        int op = r[8] & 0xff;
        int id = readInt(r, 15, 2);
        switch (op) {
            case 0x84: { // 认证: 9-12用户, 13-16终端; 回复保留请求的MAC与9-10(终端据此收下), 发给别的主机的以0x40拒绝
                byte[] reply = r.clone();
                reply[11] = 0x40;
                if (addressed(r)) {
                    terminal.userId = readInt(r, 9, 4);
                    terminal.terminalId = readInt(r, 13, 4);
                    reply[11] = 0x41;
                }
                terminal.send(reply);
                break;
            }
            case 0x31: { // 心跳: 9-13服务器时间(秒), 17为1
                byte[] reply = frame(0x32);
                putLong(reply, 9, 5, System.currentTimeMillis() / 1000);
                reply[17] = 1;
                terminal.send(reply);
                break;
            }
            case 0x03:
            case 0x04: { // 设备控制: 11-14操作与参数, 15-16设备, 17类型
                int[] values = {r[11] & 0xff, r[12] & 0xff, r[13] & 0xff, r[14] & 0xff};
                Map<Integer, int[]> state = deviceStates.get(id);
                if (state != null) {
                    values = reported(deviceTypes.get(id), values, state);
                    state.put(values[0] <= 1 ? -1 : values[0], values);
                    changed(terminal, status(id, values, r[17]));
                }
                break;
            }
            case 0x9A: // 查询设备状态或定时状态
                if ((r[17] & 0xff) == 0x70) {
                    JSONObject schedule = schedules.get(id);
                    if (schedule != null) {
                        terminal.send(scheduleStatus(2, id, schedule.optInt("isOpen")));
                    }
                } else if (deviceStates.containsKey(id)) {
                    for (byte[] event : events.getOrDefault(id, List.of())) {
                        terminal.send(event);
                    }
                    for (int[] values : deviceStates.get(id).values()) {
                        byte[] reply = status(id, values, r[17]);
                        reply[8] = 2;
                        terminal.send(reply);
                    }
                    JSONObject data = new JSONObject().put("type", "device").put("id", id)
                            .put("properties", deviceProperties.get(id));
                    terminal.send(json(19, new JSONObject().put("result", 0).put("data", data)));
                }
                break;
            case 0x89: { // 执行场景: 11状态, 15-16场景, 17为0x62/0x60
                JSONObject scene = scenes.get(id);
                if (scene == null) {
                    break;
                }
                JSONArray devices = scene.optJSONArray("devices");
                for (int i = 0; devices != null && i < devices.length(); i++) {
                    JSONObject item = devices.getJSONObject(i);
                    int deviceId = Integer.parseInt(item.getString("enumber"), 16);
                    int on = item.getJSONObject("operation").optInt("status");
                    if (deviceStates.containsKey(deviceId)) {
                        int[] values = {on, 0, 0, 0};
                        deviceStates.get(deviceId).put(-1, values);
                        byte[] update = status(deviceId, values, (byte) Integer.parseInt(item.getString("htype"), 16));
                        update[8] = 2;
                        broadcast(update);
                    }
                }
                byte[] reply = frame(1);
                reply[11] = r[11];
                putInt(reply, 15, 2, id);
                reply[17] = r[17];
                changed(terminal, reply);
                break;
            }
            case 0x8A: { // 定时开关: 11状态, 15-16定时
                JSONObject schedule = schedules.get(id);
                if (schedule != null) {
                    schedule.put("isOpen", r[11]);
                    changed(terminal, scheduleStatus(1, id, r[11]));
                }
                break;
            }
            case 0xC4: { // 升级检查: 推送0xC5(11是否需要升级, 12驱动数)并回复cmdId 22
                byte[] push = frame(0xC5);
                push[11] = (byte) (upgradeDrivers > 0 ? 1 : 0);
                push[12] = (byte) upgradeDrivers;
                terminal.send(push);
                terminal.send(json(22, new JSONObject().put("result", upgradeDrivers > 0 ? 1 : 0).put("type", 1)
                        .put("msg", "主机有" + upgradeDrivers + "个驱动需要升级").put("fileUrl", "upgrade/" + hostId)));
                break;
            }
            default:
                break;
        }
    }

    /** 控制结果: 发起者收到控制应答(指令1), 其余终端收到状态变化(指令2) */
    private void changed(Terminal origin, byte[] reply) throws IOException {
        for (Terminal terminal : terminals) {
            byte[] copy = reply.clone();
            copy[8] = (byte) (terminal == origin ? 1 : 2);
            terminal.send(copy);
        }
    }

    /**
     * 空调(49)与新风(48)的风速0x35-0x38、模式0x39-0x42、风向0x43-0x45指令, 由设备以各自的状态帧
     * (0x6c风速, 0x6d模式, 0x6e风向, 12为指令码)报告; 窗帘以停止(50)时的开度(12)与角度(13)报告停止;
     * 其余指令原样作为状态
     */
    private static int[] reported(int type, int[] values, Map<Integer, int[]> state) {
        int op = values[0];
        if (op == 50) {
            return new int[]{50, state.getOrDefault(42, values)[1], state.getOrDefault(43, values)[1], 0};
        }
        if ((type != 48 && type != 49) || op < 0x35 || op > 0x45) {
            return values;
        }
        return new int[]{op <= 0x38 ? 0x6c : op <= 0x42 ? 0x6d : 0x6e, op, 0, 0};
    }

    /**
     * 设备自己报告的状态(如传感器读数, 11类型, 12-14数值)或传感器的事件(0x94, 状态; 9状态, 10与12-14
     * 为发生时的秒数): 记下, 并发给所有终端
     */
    public synchronized void report(int deviceId, int... values) throws IOException {
        byte type = (byte) (int) deviceTypes.get(deviceId);
        byte[] update;
        if (values[0] == 0x94) {
            long time = System.currentTimeMillis() / 1000;
            update = status(deviceId, new int[]{0x94, (int) (time >> 16), (int) (time >> 8), (int) time}, type);
            update[9] = (byte) values[1];
            update[10] = (byte) (time >> 24);
            events.computeIfAbsent(deviceId, d -> new ArrayList<>()).add(update);
        } else {
            deviceStates.get(deviceId).put(values[0], values);
            update = status(deviceId, values, type);
        }
        update[8] = 2;
        broadcast(update);
    }

    private byte[] status(int deviceId, int[] values, byte type) {
        byte[] reply = frame(1);
        for (int i = 0; i < 4; i++) {
            reply[11 + i] = (byte) values[i];
        }
        putInt(reply, 15, 2, deviceId);
        reply[17] = type;
        return reply;
    }

    private byte[] scheduleStatus(int cmd, int scheduleId, int open) {
        byte[] reply = frame(cmd);
        reply[11] = (byte) open;
        putInt(reply, 15, 2, scheduleId);
        reply[17] = 0x70;
        return reply;
    }

    private synchronized void handleChat(Terminal terminal, byte[] r) throws IOException {
        switch (r[8]) {
            case 1: { // 消息: 存储, 分配编号后发给所有终端
                byte[] stored = r.clone();
                putInt(stored, 12, 2, messages.size() + 1);
                messages.add(stored);
                broadcast(stored);
                break;
            }
            case 2: { // 最大消息号
                byte[] reply = chatHeader(3, 16);
                putInt(reply, 9, 2, messages.size());
                terminal.send(reply);
                break;
            }
            case 4: { // 历史消息: 9-10起始号, 11-12结束号
                List<byte[]> found = range(readInt(r, 9, 2), readInt(r, 11, 2), false);
                if (found.isEmpty()) {
                    byte[] empty = chatHeader(10, 14);
                    putInt(empty, 11, 2, 1);
                    terminal.send(empty);
                }
                sendRecords(terminal, 10, found);
                break;
            }
            case 9: // 弹窗消息: 编号不小于9-10的内容消息(类型3)
                sendRecords(terminal, 5, range(readInt(r, 9, 2), 0xFFFF, true));
                break;
            case 6: { // 在线用户: 17人数, 其后每人用户号与终端号各4字节
                List<Terminal> online = new ArrayList<>();
                for (Terminal t : terminals) {
                    if (t.terminalId != 0) {
                        online.add(t);
                    }
                }
                byte[] reply = chatHeader(8, 19 + 8 * online.size());
                reply[17] = (byte) online.size();
                for (int i = 0; i < online.size(); i++) {
                    putInt(reply, 18 + i * 8, 4, online.get(i).userId);
                    putInt(reply, 22 + i * 8, 4, online.get(i).terminalId);
                }
                terminal.send(reply);
                break;
            }
            default:
                break;
        }
    }

    private List<byte[]> range(int from, int to, boolean contentOnly) {
        List<byte[]> found = new ArrayList<>();
        for (int id = Math.max(from, 1); id <= Math.min(to, messages.size()); id++) {
            byte[] message = messages.get(id - 1);
            if (!contentOnly || message[11] == 3) {
                found.add(message);
            }
        }
        return found;
    }

    /** 记录帧: 9总数, 10序号(从1起), 11-12长度, 其后为消息帧从类型字节起的内容; 最新的一条先发 */
    private void sendRecords(Terminal terminal, int type, List<byte[]> records) throws IOException {
        for (int i = 0; i < records.size(); i++) {
            byte[] message = records.get(records.size() - 1 - i);
            byte[] record = chatHeader(type, message.length + 2);
            record[9] = (byte) records.size();
            record[10] = (byte) (i + 1);
            System.arraycopy(message, 9, record, 11, message.length - 9);
            terminal.send(record);
        }
    }

    private synchronized void handleJson(Terminal terminal, int cmdId, JSONObject request) throws Exception {
        JSONObject data = new JSONObject();
        int result = 0;
        switch (cmdId) {
            case 1: // 创建场景
            case 2: { // 修改场景
                int number = cmdId == 1 ? nextNumber(scenes) : findBy(scenes, "sceneId", request.optInt("sceneId"));
                if (number < 0) {
                    result = 1;
                } else {
                    request.put("sceneNumber", hex(number));
                    scenes.put(number, request);
                    if (cloud != null) {
                        request.put("plistUrl", cloud.sceneSaved(homeId, request));
                    }
                }
                data.put("sceneId", request.optInt("sceneId")).put("sceneNumber", hex(number))
                        .put("name", request.optString("name")).put("imageUrl", request.optString("imageUrl"))
                        .put("plistUrl", request.optString("plistUrl")).put("roomId", request.optInt("roomId"))
                        .put("hasSchedule", 0);
                break;
            }
            case 3: { // 删除场景
                int number = findBy(scenes, "sceneId", request.optInt("sceneId"));
                result = scenes.remove(number) == null ? 1 : 0;
                if (result == 0 && cloud != null) {
                    cloud.sceneDeleted(homeId, request.optInt("sceneId"));
                }
                data.put("sceneId", request.optInt("sceneId"));
                break;
            }
            case 4: // 创建定时
            case 5: { // 修改定时
                int number = cmdId == 4 ? nextNumber(schedules) : findBy(schedules, "scheduleId", request.optInt("scheduleId"));
                if (number < 0) {
                    result = 1;
                    data.put("scheduleId", request.optInt("scheduleId"));
                } else {
                    if (request.optInt("scheduleId") == 0) { // 新定时由主机编号
                        int scheduleId = 0;
                        for (JSONObject schedule : schedules.values()) {
                            scheduleId = Math.max(scheduleId, schedule.optInt("scheduleId"));
                        }
                        request.put("scheduleId", scheduleId + 1);
                    }
                    request.put("scheduleNumber", hex(number));
                    schedules.put(number, request);
                    data = request;
                }
                break;
            }
            case 6: { // 删除定时
                int number = findBy(schedules, "scheduleId", request.optInt("scheduleId"));
                JSONObject removed = schedules.remove(number);
                result = removed == null ? 1 : 0;
                data = removed == null ? data.put("scheduleId", request.optInt("scheduleId")) : removed;
                break;
            }
            case 7: { // 房间状态: 各房间的温度、湿度、PM与开着的灯/影音/空调
                JSONArray rooms = new JSONArray();
                JSONArray asked = request.getJSONArray("rooms");
                for (int i = 0; i < asked.length(); i++) {
                    JSONObject room = asked.getJSONObject(i);
                    JSONObject state = new JSONObject().put("id", room.getInt("id"))
                            .put("openLights", new JSONArray()).put("openMedias", new JSONArray())
                            .put("openAirConditioners", new JSONArray());
                    JSONArray devices = room.getJSONArray("devices");
                    for (int j = 0; j < devices.length(); j++) {
                        int deviceId = devices.getInt(j);
                        if (deviceStates.containsKey(deviceId)) {
                            environment(state, deviceStates.get(deviceId));
                        }
                        int[] power = deviceStates.containsKey(deviceId) ? deviceStates.get(deviceId).get(-1) : null;
                        if (power != null && power[0] == 1) {
                            int type = deviceTypes.get(deviceId);
                            String key = type <= 4 ? "openLights" : type == 49 ? "openAirConditioners" : "openMedias";
                            state.getJSONArray(key).put(new JSONObject().put("id", deviceId));
                        }
                    }
                    rooms.put(state);
                }
                data.put("rooms", rooms);
                break;
            }
            case 21: { // 保存设备属性
                int deviceId = request.getInt("id");
                if (deviceProperties.containsKey(deviceId)) {
                    deviceProperties.put(deviceId, request.getJSONObject("properties"));
                } else {
                    result = 1;
                }
                data = request;
                break;
            }
            case 22: // 按地址升级
                upgradeDrivers = 0;
                upgradeUrl = request.optString("fileUrl");
                return;
            default:
                return;
        }
        JSONObject reply = new JSONObject().put("terminalId", request.optInt("terminalId")).put("result", result)
                .put("data", data);
        if (result != 0) {
            reply.put("errorMessage", "主机上没有这一项");
        }
        broadcast(json(cmdId, reply));
    }

    /**
     * 房间的温度、湿度与PM: 取房间内设备报告过的读数(0x8D温度, 12-13整数, 14百分位且最高位为符号;
     * 0x6B温度, 12最高位为符号; 0x8A湿度与0x7F PM, 12-13)
     */
    private static void environment(JSONObject room, Map<Integer, int[]> readings) throws JSONException {
        int[] t = readings.get(0x8D);
        if (t != null) {
            double value = t[1] * 256 + t[2] + (t[3] & 0x7F) / 100.0;
            room.put("temperature", t[3] >= 128 ? -value : value);
        } else if ((t = readings.get(0x6B)) != null) {
            room.put("temperature", t[1] >= 128 ? 128 - t[1] : t[1]);
        }
        if ((t = readings.get(0x8A)) != null) {
            room.put("humidity", t[1] * 256 + t[2]);
        }
        if ((t = readings.get(0x7F)) != null) {
            room.put("pm", t[1] * 256 + t[2]);
        }
    }

    private static int nextNumber(Map<Integer, JSONObject> table) {
        int number = 1;
        for (int key : table.keySet()) {
            number = Math.max(number, key + 1);
        }
        return number;
    }

    private static int findBy(Map<Integer, JSONObject> table, String key, int value) {
        for (Map.Entry<Integer, JSONObject> entry : table.entrySet()) {
            if (entry.getValue().optInt(key) == value) {
                return entry.getKey();
            }
        }
        return -1;
    }

    private static String hex(int number) {
        return String.format("%04X", Math.max(number, 0));
    }

    private void broadcast(byte[] frame) throws IOException {
        for (Terminal terminal : terminals) {
            terminal.send(frame);
        }
    }

    /** 19字节帧: EC FF, MAC, 操作, 9-10主机号, EA */
    byte[] frame(int op) {
        byte[] frame = new byte[19];
        frame[0] = (byte) 0xEC;
        frame[1] = (byte) 0xFF;
        System.arraycopy(macBytes, 0, frame, 2, 6);
        frame[8] = (byte) op;
        putInt(frame, 9, 2, hostId);
        frame[18] = (byte) 0xEA;
        return frame;
    }

    private byte[] chatHeader(int type, int length) {
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xEC;
        frame[1] = (byte) 0xFE;
        System.arraycopy(macBytes, 0, frame, 2, 6);
        frame[8] = (byte) type;
        if (type == 5 || type == 10) {
            putInt(frame, 11, 2, length - 13);
        }
        frame[length - 1] = (byte) 0xEA;
        return frame;
    }

    private byte[] json(int cmdId, JSONObject json) {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        byte[] frame = new byte[14 + body.length];
        frame[0] = (byte) 0xEC;
        frame[1] = (byte) 0xFD;
        System.arraycopy(macBytes, 0, frame, 2, 6);
        frame[8] = (byte) cmdId;
        putInt(frame, 9, 4, body.length);
        System.arraycopy(body, 0, frame, 13, body.length);
        frame[frame.length - 1] = (byte) 0xEA;
        return frame;
    }

    static int readInt(byte[] b, int offset, int size) {
        int value = 0;
        for (int i = 0; i < size; i++) {
            value = (value << 8) | (b[offset + i] & 0xff);
        }
        return value;
    }

    static void putInt(byte[] b, int offset, int size, long value) {
        putLong(b, offset, size, value);
    }

    private static void putLong(byte[] b, int offset, int size, long value) {
        for (int i = size - 1; i >= 0; i--) {
            b[offset + i] = (byte) value;
            value >>= 8;
        }
    }

    /** 帧是否发给本主机: MAC是本主机的, 或MAC全为0而9-10是本主机编号(终端收帧的同一规则) */
    boolean addressed(byte[] r) {
        byte[] mac = Arrays.copyOfRange(r, 2, 8);
        return Arrays.equals(mac, macBytes) || (Arrays.equals(mac, new byte[6]) && readInt(r, 9, 2) == hostId);
    }

    private static class Terminal {
        final Socket socket;
        final OutputStream out;
        int userId;
        int terminalId;

        Terminal(Socket socket, int userId, int terminalId) {
            this.socket = socket;
            this.userId = userId;
            this.terminalId = terminalId;
            OutputStream stream = null;
            try {
                stream = socket.getOutputStream();
            } catch (IOException e) {
                // 连接已断开, 发送时忽略
            }
            this.out = stream;
        }

        synchronized void send(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
            } catch (Exception e) {
                // 终端已断开
            }
        }
    }
}
