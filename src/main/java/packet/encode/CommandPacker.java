/*
 * Builds fixed 19-byte command frames. Each frame starts with 0xEC 0xFF, holds six MAC bytes at
 * 2–7 and an operation byte at 8, puts a receiver id from byte 9 and a payload in 11–17, and ends
 * with 0xEA at 18. Most public encoders call buildFrame to lay down that shell and then overwrite
 * payload bytes, while encodeControl, encodeHeartbeat and encodeStatusQuery fill their own array.
 * Multi-byte numbers are written big-endian by converting them to a padded hex string and parsing
 * it two characters at a time. The scene and schedule encoders go through shared helpers that fix
 * the operation byte.
 */
package packet.encode;

import scene.Scene;
import app.model.Schedule;
import com.syvitor.smarthome.device.bean.Device;

public class CommandPacker {
    public CommandPacker() {
    }

    /**
     * Unlike buildFrame, this puts receiveUserId in four bytes 9–12 and value in 13–16, both read
     * from eight hex characters, and sets byte 17 to 1. Method 1 selects operation 0x84 and any
     * other value selects 0x85. Example: value 300 gives "0000012c", which becomes bytes 00 00 01
     * 2C.
     */
    public static byte[] encodeControl(int method, String mac, int receiveUserId, int value) {
        byte[] packet = new byte[19];
        packet[0] = -20;
        packet[1] = -1;
        // A null MAC, or one that is not exactly 12 characters, leaves bytes 2–7 at zero. A
        // 12-character string with non-hex characters makes Integer.parseInt throw
        // NumberFormatException. Parsed pairs above 0x7F wrap on the byte cast, so "ff" becomes
        // -1.
        if (mac != null && mac.length() == 12) {
            String hex1 = mac.substring(0, 2);
            String hex2 = mac.substring(2, 4);
            String hex3 = mac.substring(4, 6);
            String str3 = mac.substring(6, 8);
            String str4 = mac.substring(8, 10);
            String str5 = mac.substring(10, 12);
            packet[2] = (byte) Integer.parseInt(hex1, 16);
            packet[3] = (byte) Integer.parseInt(hex2, 16);
            packet[4] = (byte) Integer.parseInt(hex3, 16);
            packet[5] = (byte) Integer.parseInt(str3, 16);
            packet[6] = (byte) Integer.parseInt(str4, 16);
            packet[7] = (byte) Integer.parseInt(str5, 16);
        }
        if (method == 1) {
            packet[8] = -124;
        } else {
            packet[8] = -123;
        }
        String receiveHex = HexUtils.intToPaddedHex(receiveUserId, 8);
        packet[9] = (byte) Integer.parseInt(receiveHex.substring(0, 2), 16);
        packet[10] = (byte) Integer.parseInt(receiveHex.substring(2, 4), 16);
        packet[11] = (byte) Integer.parseInt(receiveHex.substring(4, 6), 16);
        packet[12] = (byte) Integer.parseInt(receiveHex.substring(6, 8), 16);
        String valueHex = HexUtils.intToPaddedHex(value, 8);
        packet[13] = (byte) Integer.parseInt(valueHex.substring(0, 2), 16);
        packet[14] = (byte) Integer.parseInt(valueHex.substring(2, 4), 16);
        packet[15] = (byte) Integer.parseInt(valueHex.substring(4, 6), 16);
        packet[16] = (byte) Integer.parseInt(valueHex.substring(6, 8), 16);
        packet[17] = 1;
        packet[18] = -22;
        return packet;
    }

    /**
     * 查询设备状态(操作类型0xC4)
     */
    public static byte[] encodeQuery(int receiveUserId, String mac) {
        return buildFrame(receiveUserId, mac, 196);
    }

    /**
     * Operation 1 selects type 4 and anything else selects 3. values must hold at least four
     * entries or the index throws, and each entry is cast to a byte, which keeps only its low 8
     * bits. Bytes 15–16 take the device id as two big-endian bytes, and byte 17 takes the device
     * type.
     */
    public static byte[] encodeDeviceState(int operation, int receiveUserId, String mac, int[] values, Device device) {
        byte[] packet = buildFrame(receiveUserId, mac, operation == 1 ? 4 : 3);
        packet[11] = (byte) values[0];
        packet[12] = (byte) values[1];
        packet[13] = (byte) values[2];
        packet[14] = (byte) values[3];
        String deviceIdHex = HexUtils.intToPaddedHex(device.getDeviceId(), 4);
        packet[15] = (byte) Integer.parseInt(deviceIdHex.substring(0, 2), 16);
        packet[16] = (byte) Integer.parseInt(deviceIdHex.substring(2, 4), 16);
        packet[17] = (byte) device.getType();
        return packet;
    }

    /**
     * Uses the same device id and type layout at 15–17 as encodeDeviceState, under operation 0x9A,
     * and leaves bytes 11–14 at zero.
     */
    public static byte[] encodeDeviceInfo(int receiveUserId, String mac, Device device) {
        byte[] packet = buildFrame(receiveUserId, mac, 154);
        String deviceIdHex = HexUtils.intToPaddedHex(device.getDeviceId(), 4);
        packet[15] = (byte) Integer.parseInt(deviceIdHex.substring(0, 2), 16);
        packet[16] = (byte) Integer.parseInt(deviceIdHex.substring(2, 4), 16);
        packet[17] = (byte) device.getType();
        return packet;
    }

    /**
     * Bytes 11–14 take value big-endian, and bytes 15–17 are parsed straight from the first six
     * characters of extraHex. extraHex therefore needs at least six hex characters, or substring
     * or parseInt throws.
     */
    public static byte[] encodeSetting(int receiveUserId, String mac, int value, String extraHex) {
        byte[] packet = buildFrame(receiveUserId, mac, 130);
        String valueHex = HexUtils.intToPaddedHex(value, 8);
        packet[11] = (byte) Integer.parseInt(valueHex.substring(0, 2), 16);
        packet[12] = (byte) Integer.parseInt(valueHex.substring(2, 4), 16);
        packet[13] = (byte) Integer.parseInt(valueHex.substring(4, 6), 16);
        packet[14] = (byte) Integer.parseInt(valueHex.substring(6, 8), 16);
        packet[15] = (byte) Integer.parseInt(extraHex.substring(0, 2), 16);
        packet[16] = (byte) Integer.parseInt(extraHex.substring(2, 4), 16);
        packet[17] = (byte) Integer.parseInt(extraHex.substring(4, 6), 16);
        return packet;
    }

    /**
     * Fills the array directly without buildFrame. MAC bytes 2–7 stay zero, and the operation is
     * 0x85 as in encodeControl. The receiver occupies only bytes 9–10 and value sits in 15–16,
     * leaving 11–14 and 17 at zero.
     */
    public static byte[] encodeHeartbeat(int receiveUserId, int value) {
        byte[] packet = new byte[19];
        packet[0] = -20;
        packet[1] = -1;
        packet[8] = -123;
        String receiveHex = HexUtils.intToPaddedHex(receiveUserId, 4);
        packet[9] = (byte) Integer.parseInt(receiveHex.substring(0, 2), 16);
        packet[10] = (byte) Integer.parseInt(receiveHex.substring(2, 4), 16);
        String valueHex = HexUtils.intToPaddedHex(value, 4);
        packet[15] = (byte) Integer.parseInt(valueHex.substring(0, 2), 16);
        packet[16] = (byte) Integer.parseInt(valueHex.substring(2, 4), 16);
        packet[18] = -22;
        return packet;
    }

    public static byte[] encodeAuth(int receiveUserId, String mac) {
        return buildFrame(receiveUserId, mac, 49);
    }

    /**
     * Yields the same bytes as buildFrame with type 134 (0x86). Only the order of writes differs,
     * and writing byte 8 after the receiver does not change the result.
     */
    public static byte[] encodeStatusQuery(int receiveUserId, String mac) {
        byte[] packet = new byte[19];
        packet[0] = -20;
        packet[1] = -1;
        if (mac != null && mac.length() == 12) {
            String hex1 = mac.substring(0, 2);
            String hex2 = mac.substring(2, 4);
            String hex3 = mac.substring(4, 6);
            String hex4 = mac.substring(6, 8);
            String hex5 = mac.substring(8, 10);
            String hex6 = mac.substring(10, 12);
            packet[2] = (byte) Integer.parseInt(hex1, 16);
            packet[3] = (byte) Integer.parseInt(hex2, 16);
            packet[4] = (byte) Integer.parseInt(hex3, 16);
            packet[5] = (byte) Integer.parseInt(hex4, 16);
            packet[6] = (byte) Integer.parseInt(hex5, 16);
            packet[7] = (byte) Integer.parseInt(hex6, 16);
        }

        String receiveHex = HexUtils.intToPaddedHex(receiveUserId, 4);
        packet[9] = (byte) Integer.parseInt(receiveHex.substring(0, 2), 16);
        packet[10] = (byte) Integer.parseInt(receiveHex.substring(2, 4), 16);
        packet[8] = -122;
        packet[18] = -22;
        return packet;
    }

    /**
     * 为场景设置相关准备基础数据
     *
     * @param receiveUserId 设备编号
     * @param type          场景操作类型
     * @param state         要设置状态
     * @param scene         场景信息
     */
    public static byte[] encodeSceneCommand(int receiveUserId, String mac, int type, int state, Scene scene) {
        // type becomes the operation byte unchanged, state is cast into byte 11, and the host
        // scene id fills bytes 15–16 big-endian.
        byte[] packet = buildFrame(receiveUserId, mac, type);
        packet[11] = (byte) state;
        String sceneIdHex = HexUtils.intToPaddedHex(scene.getHostSceneId(), 4);
        packet[15] = (byte) Integer.parseInt(sceneIdHex.substring(0, 2), 16);
        packet[16] = (byte) Integer.parseInt(sceneIdHex.substring(2, 4), 16);
        // Scene type 0 marks byte 17 with 98 and type 1 marks it with 96. Any other type leaves
        // byte 17 at zero.
        if (scene.getType() == 0) {
            packet[17] = 98;
        } else if (scene.getType() == 1) {
            packet[17] = 96;
        }
        return packet;
    }

    /**
     * 场景设置
     * @param receiveUserId 设备receiveId
     * @param mac 设备mac
     * @param state 要设置状态
     * @param scene 场景对象
     */
    public static byte[] encodeSceneRun(int receiveUserId, String mac, int state, Scene scene) {
        // Fixed operation 137 (0x89).
        return encodeSceneCommand(receiveUserId, mac, 137, state, scene);
    }

    public static byte[] encodeScheduleCommand(int receiveUserId, String mac, int type, int state, Schedule schedule) {
        // Bytes 12–14 are zeroed explicitly, though a new array already holds zeros. Byte 17 is
        // always 112 whatever the schedule, and the host schedule id fills 15–16.
        byte[] packet = buildFrame(receiveUserId, mac, type);
        packet[11] = (byte) state;
        packet[12] = 0;
        packet[13] = 0;
        packet[14] = 0;
        String scheduleIdHex = HexUtils.intToPaddedHex(schedule.getHostScheduleId(), 4);
        packet[15] = (byte) Integer.parseInt(scheduleIdHex.substring(0, 2), 16);
        packet[16] = (byte) Integer.parseInt(scheduleIdHex.substring(2, 4), 16);
        packet[17] = 112;
        return packet;
    }

    public static byte[] encodeScheduleRun(int receiveUserId, String mac, int state, Schedule schedule) {
        // Fixed operation 138 (0x8A).
        return encodeScheduleCommand(receiveUserId, mac, 138, state, schedule);
    }

    public static byte[] encodeScheduleQuery(int receiveUserId, String mac, Schedule schedule) {
        // Uses operation 154 (0x9A), the same byte encodeDeviceInfo uses, with state fixed at 0.
        return encodeScheduleCommand(receiveUserId, mac, 154, 0, schedule);
    }

    /**
     * 创建设备通讯数据帧,每个字节用作什么已注释在代码中
     *
     * @param receiveUserId 设备编号
     */
    private static byte[] buildFrame(int receiveUserId, String mac, int type) {
        byte[] packet = new byte[19];
        packet[0] = -20;    //2字节固定开始帧(0xec,0xff)
        packet[1] = -1;
        // A MAC that is null or not 12 characters is skipped silently, which leaves bytes 2–7 at
        // zero.
        if (mac != null && mac.length() == 12) {    //2-7字节 mac地址
            String hex1 = mac.substring(0, 2);
            String hex2 = mac.substring(2, 4);
            String hex3 = mac.substring(4, 6);
            String hex4 = mac.substring(6, 8);
            String hex5 = mac.substring(8, 10);
            String hex6 = mac.substring(10, 12);
            packet[2] = (byte) Integer.parseInt(hex1, 16);
            packet[3] = (byte) Integer.parseInt(hex2, 16);
            packet[4] = (byte) Integer.parseInt(hex3, 16);
            packet[5] = (byte) Integer.parseInt(hex4, 16);
            packet[6] = (byte) Integer.parseInt(hex5, 16);
            packet[7] = (byte) Integer.parseInt(hex6, 16);
        }
        packet[8] = (byte) type;	//设备操作类型
        // Only four hex characters are read, so the receiver takes two bytes; for example, 258
        // becomes "0102", which gives bytes 01 02.
        String receiveHex = HexUtils.intToPaddedHex(receiveUserId, 4);
        packet[9] = (byte) Integer.parseInt(receiveHex.substring(0, 2), 16);
        packet[10] = (byte) Integer.parseInt(receiveHex.substring(2, 4), 16);
        packet[18] = -22;   //最后结尾(0xea)
        return packet;
    }
}
