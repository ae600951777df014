/*
 * Turns a received frame into entries of the air conditioner's status JSON. parse reads the frame
 * type from the buffer and picks a case by it. Where the case needs a payload, it reads byte 12
 * (and byte 13 for temperatures) and writes one status key. The frame type is returned in every
 * case, so the caller can refresh the matching part of the screen even when nothing was stored.
 * Unknown frame types and unlisted payload bytes leave the status untouched.
 */
package com.syvitor.smarthome.device.ui.environment.airConditioner;

import packet.encode.ProtocolHelper;
import parser.DeviceStatusParser;

public class AirConditionerStatusParser extends DeviceStatusParser<AirConditionerDevice> {

    @Override
    public int parse(AirConditionerDevice device, byte[] buffer) {
        int frameType = ProtocolHelper.getFrameType(buffer);
        switch (frameType) {

            //关闭
            case 0x00:
                // Each put sits in its own try, so a JSON error or a frame too short to reach byte
                // 12 is only printed. The status keeps its old value and the frame type is still
                // returned.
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

            //设置模式
            case 0x6d:
                try {
                    // Masking with 0xFF turns the signed Java byte into 0–255, so codes such as
                    // 0x40 compare as intended instead of as negative numbers.
                    int value = buffer[12] & 0xFF;
                    // Only the four listed codes set a mode; any other byte stores nothing and the
                    // previous mode stays.
                    switch (value) {
                        case 0x40:
                            device.status.put("mode", 1);
                            break;
                        case 0x41:
                            device.status.put("mode", 3);
                            break;
                        case 0x42:
                            device.status.put("mode", 4);
                            break;
                        case 0x39:
                            device.status.put("mode", 2);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            //设置风速 0x35~0x38
            case 0x6c:
                try {
                    int value = buffer[12] & 0xFF;
                    // Codes 0x35 to 0x38 map in order to speeds 1 to 4, for example 0x37 gives 3.
                    switch (value) {
                        case 0x35: //一档
                            device.status.put("windSpeed", 1);
                            break;
                        case 0x36: //二档
                            device.status.put("windSpeed", 2);
                            break;
                        case 0x37: //三档
                            device.status.put("windSpeed", 3);
                            break;
                        case 0x38: //四档
                            device.status.put("windSpeed", 4);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            //设置风向 0x43~0x45
            case 0x6e:
                try {
                    int value = buffer[12] & 0xFF;
                    // Codes 0x43 to 0x45 map in order to directions 1 to 3; other bytes are
                    // ignored.
                    switch (value) {
                        case 0x43:
                            device.status.put("direction", 1);
                            break;
                        case 0x44:
                            device.status.put("direction", 2);
                            break;
                        case 0x45:
                            device.status.put("direction", 3);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            //获取温度
            case 0x6b:
                try {
                    // Byte 12 holds the whole degrees and byte 13 the tenths, for example 25 and 3
                    // give 25.3.
                    float val = (buffer[12] & 0xFF) + ((buffer[13] & 0xFF) * 0.1f);
                    // A whole part of 128 or more is read as negative: bytes 129 and 5 give 129.5,
                    // then -(129.5 - 128) = -1.5.
                    if (val >= 128) {
                        val = -1.0f * (val - 128);
                    }
                    device.status.put("roomTemperature", val);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            //获取设置温度
            case 0x6a:
                try {
                    // Same whole-plus-tenths layout as the room temperature but without the sign
                    // step, so 129 and 5 stay 129.5.
                    float val = (buffer[12] & 0xFF) + ((buffer[13] & 0xFF) * 0.1f);
                    device.status.put("temperatureSet", val);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            //设备在离线
            case 0x90:
                try {
                    // The raw byte is stored without mapping.
                    int state = buffer[12] & 0xFF;
                    device.status.put("online", state);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        // Returned for every frame, whether or not a case handled it.
        return frameType;
    }
}
