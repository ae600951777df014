package parser;

import com.syvitor.smarthome.device.bean.Device;

/**
 * 设备状态解析: 把主机返回的状态帧写入设备的 status
 */
public abstract class DeviceStatusParser<M extends Device> {

    /**
     * @return 解析结果
     */
    public abstract int parse(M device, byte[] message);
}
