/*
 * Decodes one incoming lamp frame into the device's status JSON. ProtocolHelper gives the frame
 * type, which picks the status field, and payload bytes are read from index 12 onward. The frame
 * type is returned whether or not it matched a case, so the caller can react to it.
 */
package com.syvitor.smarthome.device.ui.light;

import parser.DeviceStatusParser;
import packet.encode.ProtocolHelper;

public class LampStatusParser extends DeviceStatusParser<LampDevice> {
    @Override
    public int parse(LampDevice device, byte[] message) {
        int frameType = ProtocolHelper.getFrameType(message);
        try {
            switch (frameType) {
                case 0:
                    //关
                    device.status.put("state", 0);
                    break;
                case 1:
                    //开
                    device.status.put("state", 1);
                    break;
                case 26:
                    //设置亮度
                    int level = message[12] & 0xFF;
                    device.status.put("level", level);
                    break;
                case 29:
                    //设置色温
                    int colorTemperature = message[12] & 0xFF;
                    device.status.put("colorTemperature", colorTemperature);
                    // Color temperature and color are kept mutually exclusive: this case clears
                    // color, and the color case sets colorTemperature back to -1.
                    device.status.put("color", "");
                    break;
                case 27:
                    //设置色彩
                    int c1 = message[12] & 0xFF;
                    int c2 = message[13] & 0xFF;
                    int c3 = message[14] & 0xFF;
                    String colorType = device.capabilities.optString("color_type");
                    if (colorType.equals(LampDevice.COLOR_TYPE_HSL) || colorType.equals(LampDevice.COLOR_TYPE_HSV)) {
                        // Scales the bytes to hue 0..360 and saturation and lightness or value
                        // 0..100 using integer division, e.g. bytes 128,128,128 become
                        // "180,50,50".
                        c1 = c1 * 360 / 255;
                        c2 = c2 * 100 / 255;
                        c3 = c3 * 100 / 255;
                    }
                    device.status.put("color", c1 + "," + c2 + "," + c3);
                    device.status.put("colorTemperature", -1);
                    break;
                case 144:
                    int online = message[12] & 0xFF;
                    device.status.put("online", online);
                    break;
            }
        } catch (Exception e) {
            // A message too short for the indexed bytes throws and lands here. Status keeps
            // whatever was already written, and the frame type is still returned.
            e.printStackTrace();
        }
        return frameType;
    }
}
