/*
 * Builds the JSON command frames sent to a host. Each public method assembles a JSON body for one
 * command number. buildFrame then wraps the body in the EC FD header, which carries the host MAC,
 * the command number and the body's byte length, and adds the closing EA. Create and update
 * commands share sceneJson or scheduleJson and differ only in the number. sn is sent as terminalId
 * in every command except 21 and 22.
 */
package packet.encode;

import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.NotifyDevice;
import com.syvitor.smarthome.device.bean.ScheduleDevice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import app.model.Room;
import app.model.Schedule;
import scene.Scene;

/**
 * 主机JSON指令帧: EC FD | mac[6] | cmdId | JSON长度[4] | JSON(utf-8) | EA.
 * 主机的应答也是同样的帧, MainActivity按cmdId处理:
 * 1 创建场景, 2 修改场景, 3 删除场景, 4/5/6 创建/修改/删除定时, 7 房间状态,
 * 19 设备属性(查询应答), 21 保存设备属性, 22 主机升级.
 * sn为发起指令的终端编号, 主机在应答的terminalId中带回.
 */
public class DeviceCommandEncoder {

    // 创建场景
    public static byte[] encodeScene(String hostId, int sn, Scene scene) throws IOException, JSONException {
        return buildFrame(hostId, 1, sceneJson(sn, scene));
    }

    // 修改场景
    public static byte[] encodeSceneItem(String hostId, int sn, Scene scene) throws IOException, JSONException {
        return buildFrame(hostId, 2, sceneJson(sn, scene));
    }

    // 删除场景
    public static byte[] encodeSwitch(String hostId, int sn, int sceneId) throws IOException, JSONException {
        // Command 3 carries only the terminal id and the scene id, with no scene body.
        return buildFrame(hostId, 3, new JSONObject().put("terminalId", sn).put("sceneId", sceneId));
    }

    // 创建定时
    public static byte[] encodeTimer(String hostId, int sn, Schedule schedule) throws IOException, JSONException {
        return buildFrame(hostId, 4, scheduleJson(sn, schedule));
    }

    // 修改定时
    public static byte[] encodeTimerItem(String hostId, int sn, Schedule schedule) throws IOException, JSONException {
        return buildFrame(hostId, 5, scheduleJson(sn, schedule));
    }

    // 删除定时
    public static byte[] encodeLevel(String hostId, int sn, int scheduleId) throws IOException, JSONException {
        return buildFrame(hostId, 6, new JSONObject().put("terminalId", sn).put("scheduleId", scheduleId));
    }

    // 查询房间状态(各房间的设备)
    public static byte[] encodeTimerList(String hostId, int sn, List<Room> groups) throws IOException, JSONException {
        // One entry per room with its id and its device ids. A room whose device list is null
        // sends an empty array.
        JSONArray rooms = new JSONArray();
        for (Room room : groups) {
            JSONObject roomJson = new JSONObject();
            roomJson.put("id", room.getRoomId());
            JSONArray devices = new JSONArray();
            if (room.getDevices() != null) {
                for (Device device : room.getDevices()) {
                    devices.put(device.getDeviceId());
                }
            }
            roomJson.put("devices", devices);
            rooms.put(roomJson);
        }
        JSONObject json = new JSONObject();
        json.put("terminalId", sn);
        json.put("rooms", rooms);
        return buildFrame(hostId, 7, json);
    }

    // 保存通知设备的属性
    public static byte[] encodeDeviceInfo(String hostId, NotifyDevice device) throws IOException, JSONException {
        // Command 21 carries no terminalId. Both device kinds go through the same deviceJson body.
        return buildFrame(hostId, 21, deviceJson(device));
    }

    // 保存系统定时设备的属性
    public static byte[] encodeUserInfo(String hostId, ScheduleDevice device) throws IOException, JSONException {
        return buildFrame(hostId, 21, deviceJson(device));
    }

    // 主机按地址下载并执行升级
    public static byte[] encodePassword(String hostId, String password) throws IOException, JSONException {
        // The string argument is sent as fileUrl in command 22.
        return buildFrame(hostId, 22, new JSONObject().put("fileUrl", password));
    }

    private static JSONObject sceneJson(int sn, Scene scene) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("terminalId", sn);
        json.put("sceneId", scene.getSceneId());
        // Host-side numbers are sent as zero-padded hex text from HexUtils: width 4 for scene,
        // device and schedule numbers, width 2 for the device type.
        json.put("sceneNumber", HexUtils.intToPaddedHex(scene.getHostSceneId(), 4));
        json.put("type", scene.getType());
        json.put("name", scene.getName());
        json.put("imageUrl", scene.getImageUrl());
        json.put("plistUrl", scene.getPlistUrl());
        json.put("roomId", scene.getRoomId());
        JSONArray devices = new JSONArray();
        if (scene.getDevices() != null) {
            for (Device device : scene.getDevices()) {
                JSONObject obj = new JSONObject();
                obj.put("enumber", HexUtils.intToPaddedHex(device.getDeviceId(), 4));
                obj.put("htype", HexUtils.intToPaddedHex(device.getType(), 2));
                // Each device's current status, built by ProtocolHelper, is nested here as a JSON
                // object.
                obj.put("operation", ProtocolHelper.toStatusJson(device));
                devices.put(obj);
            }
        }
        json.put("devices", devices);
        return json;
    }

    private static JSONObject scheduleJson(int sn, Schedule schedule) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("terminalId", sn);
        json.put("scheduleId", schedule.getScheduleId());
        json.put("scheduleNumber", HexUtils.intToPaddedHex(schedule.getHostScheduleId(), 4));
        json.put("name", schedule.getName());
        json.put("type", schedule.getType());
        json.put("objectId", schedule.getObjectId());
        json.put("hostObjectId", schedule.getHostObjectId());
        json.put("time", schedule.getTime());
        json.put("weekDays", schedule.getWeekDays());
        // Sent as 1 or 0 rather than as a JSON boolean.
        json.put("isOpen", schedule.isOpen() ? 1 : 0);
        // 设备定时的操作取自编辑后的设备状态, 场景定时沿用已有的操作
        Object object = schedule.getObject();
        // Here the status JSON is put as its string text, whereas sceneJson nests it as an object.
        json.put("operation", object instanceof Device ? ProtocolHelper.toStatusJson((Device) object).toString() : schedule.getOperation());
        return json;
    }

    private static JSONObject deviceJson(Device device) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", "device");
        json.put("id", device.getDeviceId());
        // properties is put as it is held. org.json's put with a null value removes the key
        // instead.
        json.put("properties", device.properties);
        return json;
    }

    private static byte[] buildFrame(String mac, int cmdId, JSONObject json) throws IOException {
        // The length counts UTF-8 bytes, not characters, so one Chinese character in a name adds
        // 3.
        byte[] body = json.toString().getBytes("utf-8");
        byte[] header = new byte[13];
        header[0] = -20;    // 0xEC
        header[1] = -3;     // 0xFD
        // A MAC that is null or not 12 characters long leaves the six address bytes at zero.
        // Twelve characters that are not hex make parseInt throw NumberFormatException.
        if (mac != null && mac.length() == 12) {
            for (int i = 0; i < 6; i++) {
                header[2 + i] = (byte) Integer.parseInt(mac.substring(i * 2, i * 2 + 2), 16);
            }
        }
        // Only the low 8 bits of cmdId are kept.
        header[8] = (byte) cmdId;
        // The body length is written most significant byte first into bytes 9-12, from its 8-digit
        // hex text. A 300-byte body, as 0000012C, becomes 00 00 01 2C.
        String lengthHex = HexUtils.intToPaddedHex(body.length, 8);
        for (int i = 0; i < 4; i++) {
            header[9 + i] = (byte) Integer.parseInt(lengthHex.substring(i * 2, i * 2 + 2), 16);
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(header);
        stream.write(body);
        // write(int) keeps the low 8 bits, so -22 emits 0xEA. The whole frame is 14 bytes plus the
        // body length.
        stream.write(-22);  // 0xEA
        return stream.toByteArray();
    }
}
