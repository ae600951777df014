/*
 * Callback receiving the camera device list once it is prepared.
 */
package callback;

import com.syvitor.smarthome.device.bean.CameraDevice;

import java.util.List;

/**
 * 摄像头列表准备好(已补上外网地址)后回调
 */
public interface DevicesCallback {
    void onDevicesReady(List<CameraDevice> devices);
}
