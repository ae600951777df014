/*
 * Reads the fan's frames into its status JSON. The frame type selects power state, wind speed or
 * online value, and byte 12 holds the payload where one is needed. The frame type is returned so
 * FanFragment.updateStatus can refresh the screen. Unknown types change nothing.
 */
package com.syvitor.smarthome.device.ui.environment.fan;

import packet.encode.ProtocolHelper;
import parser.DeviceStatusParser;

public class FanStatusParser extends DeviceStatusParser<FanDevice> {

    @Override
    public int parse(FanDevice device, byte[] buffer) {
        int frameType = ProtocolHelper.getFrameType(buffer);
        switch (frameType) {

            //关闭
            case 0x00:
                try {
                    device.status.put("state", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            //开启
            case 0x01:
                try {
                    device.status.put("state", 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            //获取风扇风速
            case 0x41:
                try {
                    // The speed byte is stored as 0–255 with no check against the windSpeed_gears
                    // capability.
                    int windSpeed = buffer[12] & 0xFF;
                    device.status.put("windSpeed", windSpeed);
                } catch (Exception e) {
                    // A frame too short for byte 12 only prints the error; the old speed stays.
                    e.printStackTrace();
                }
                break;

            //设备在离线
            case 0x90:
                try {
                    int state = buffer[12] & 0xFF;
                    device.status.put("online", state);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        return frameType;
    }
}
