/*
 * Each public method encodes one control payload with DeviceCommandEncoder and hands the resulting
 * bytes to the shared ConnectionManager instance, returning whatever its sendData reports. The
 * class keeps no state, so calls may come in any order. The same two steps repeat in every method,
 * and declared IOException and JSONException reach the caller unchanged. Methods that take an sn
 * pass it to the encoder as given. sendDeviceInfo, sendUserInfo and sendPassword take no sn and
 * encode only the host id and their single argument.
 */
package app.connect;

import com.syvitor.smarthome.device.bean.NotifyDevice;
import com.syvitor.smarthome.device.bean.ScheduleDevice;

import app.model.Room;
import app.model.Schedule;
import packet.encode.DeviceCommandEncoder;
import scene.Scene;

import org.json.JSONException;

import java.io.IOException;
import java.util.List;

/**
 * 设备控制指令发送请求
 */
public class DeviceCommandSender {

    /**
     * Encodes the whole scene and sends it. sendSceneItem uses a separate encoder method for the
     * same Scene type.
     */
    public static boolean sendScene(String hostId, int sn, Scene scene) throws IOException, JSONException {
        byte[] data = DeviceCommandEncoder.encodeScene(hostId, sn, scene);
        return ConnectionManager.getInstance().sendData(data);
    }

    /**
     * Encodes the whole schedule and sends it. sendTimerItem uses a separate encoder method for
     * the same Schedule type.
     */
    public static boolean sendTimer(String hostId, int sn, Schedule schedule) throws IOException, JSONException {
        byte[] data = DeviceCommandEncoder.encodeTimer(hostId, sn, schedule);
        return ConnectionManager.getInstance().sendData(data);
    }

    /**
     * Hands the whole room list to a single encoder call, so all groups go out in one send rather
     * than one send per room.
     */
    public static boolean sendTimerList(String hostId, int sn, List<Room> groups) throws IOException, JSONException {
        byte[] data = DeviceCommandEncoder.encodeTimerList(hostId, sn, groups);
        return ConnectionManager.getInstance().sendData(data);
    }

    /**
     * The device argument is a plain int, and it is passed to encodeSwitch unchanged.
     */
    public static boolean sendSwitch(String hostId, int sn, int device) throws IOException, JSONException {
        byte[] data = DeviceCommandEncoder.encodeSwitch(hostId, sn, device);
        return ConnectionManager.getInstance().sendData(data);
    }

    public static boolean sendLevel(String hostId, int sn, int device) throws IOException, JSONException {
        byte[] data = DeviceCommandEncoder.encodeLevel(hostId, sn, device);
        return ConnectionManager.getInstance().sendData(data);
    }

    public static boolean sendSceneItem(String hostId, int sn, Scene scene) throws IOException, JSONException {
        byte[] data = DeviceCommandEncoder.encodeSceneItem(hostId, sn, scene);
        return ConnectionManager.getInstance().sendData(data);
    }

    public static boolean sendTimerItem(String hostId, int sn, Schedule schedule) throws IOException, JSONException {
        byte[] data = DeviceCommandEncoder.encodeTimerItem(hostId, sn, schedule);
        return ConnectionManager.getInstance().sendData(data);
    }

    public static boolean sendDeviceInfo(String hostId, NotifyDevice notifyDevice) throws IOException, JSONException {
        byte[] data = DeviceCommandEncoder.encodeDeviceInfo(hostId, notifyDevice);
        return ConnectionManager.getInstance().sendData(data);
    }

    public static boolean sendUserInfo(String hostId, ScheduleDevice back) throws IOException, JSONException {
        byte[] data = DeviceCommandEncoder.encodeUserInfo(hostId, back);
        return ConnectionManager.getInstance().sendData(data);
    }

    public static boolean sendPassword(String hostId, String password) throws IOException, JSONException {
        byte[] data = DeviceCommandEncoder.encodePassword(hostId, password);
        return ConnectionManager.getInstance().sendData(data);
    }
}
