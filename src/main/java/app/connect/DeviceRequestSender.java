/*
 * Builds request frames with CommandPacker, logs each frame as a hex string at error level under a
 * fixed tag, then sends it through the shared ConnectionManager instance. Each method returns the
 * boolean from sendData. Encoding finishes before anything is logged or sent, so the logged hex is
 * exactly the frame that is written. The class holds no state of its own.
 */
package app.connect;

import android.util.Log;

import com.syvitor.smarthome.device.bean.Device;

import app.model.Schedule;
import packet.encode.CommandPacker;
import packet.encode.ProtocolHelper;
import scene.Scene;

/**
 * 设备状态请求发送者
 */
public class DeviceRequestSender {

    public static boolean queryDeviceStatus(int sn, String hostId, Device device) {
        byte[] data = CommandPacker.encodeDeviceInfo(sn, hostId, device);
        Log.e("\u67e5\u8be2\u8bbe\u5907\u72b6\u6001", ProtocolHelper.toHexString(data));
        return ConnectionManager.getInstance().sendData(data);
    }

    public static boolean queryTimerStatus(int sn, String hostId, Schedule schedule) {
        byte[] data = CommandPacker.encodeScheduleQuery(sn, hostId, schedule);
        Log.e("\u67e5\u8be2\u5b9a\u65f6\u72b6\u6001", ProtocolHelper.toHexString(data));
        return ConnectionManager.getInstance().sendData(data);
    }

    /**
     * 升级
     */
    public static boolean checkHostUpgrade(int sn, String hostId) {
        // Only the sequence number and host id go into this frame.
        byte[] data = CommandPacker.encodeQuery(sn, hostId);
        Log.e("\u68c0\u67e5\u4e3b\u673a\u5347\u7ea7", ProtocolHelper.toHexString(data));
        return ConnectionManager.getInstance().sendData(data);
    }

    /**
     * The bytes produced can change from call to call for the same arguments.
     */
    public static boolean controlDevice(int sn, String hostId, int[] deviceIds, Device param) {
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        // The connection manager's current getState() value is read at encode time and becomes
        // part of the frame. The frame therefore reflects the state at the moment of the call, not
        // the state when the bytes are actually sent.
        byte[] data = CommandPacker.encodeDeviceState(connectionManager.getState(), sn, hostId, deviceIds, param);
        Log.e("\u8bbe\u5907\u63a7\u5236", ProtocolHelper.toHexString(data));
        return connectionManager.sendData(data);
    }

    /**
     * The scene id and the Scene object are both handed to encodeSceneRun.
     */
    public static boolean controlScene(int sn, String hostId, int id,
                                       Scene actionList) {
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        byte[] data = CommandPacker.encodeSceneRun(sn, hostId, id,
                actionList);
        Log.e("\u573a\u666f\u63a7\u5236", ProtocolHelper.toHexString(data));
        return connectionManager.sendData(data);
    }

    /**
     * The schedule id and the Schedule object are both handed to encodeScheduleRun.
     */
    public static boolean controlTimer(int sn, String hostId, int id, Schedule param) {
        ConnectionManager connectionManager = ConnectionManager.getInstance();
        byte[] data = CommandPacker.encodeScheduleRun(sn, hostId, id, param);
        Log.e("\u5b9a\u65f6\u63a7\u5236", ProtocolHelper.toHexString(data));
        return connectionManager.sendData(data);
    }
}
