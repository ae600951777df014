/*
 * Decodes a device frame into FreshAirConfig's status object, branching on the frame type read
 * through ProtocolHelper, and returns that type to the caller. Type 1 or 0 sets the power state,
 * 144 the online flag, 107 the room temperature, 108 the wind speed and 110 the direction. Any
 * other type changes no status. Each payload starts at byte 12 and is read as unsigned.
 */
package com.syvitor.smarthome.device.ui.environment.freshAir;

import packet.encode.ProtocolHelper;
import parser.DeviceStatusParser;

public class FreshAirParser extends DeviceStatusParser<FreshAirConfig> {

    @Override
    public int parse(FreshAirConfig device, byte[] data) {
        int ameId = ProtocolHelper.getFrameType(data);
        // Any exception, such as a frame too short to hold byte 12 or 13, is printed and
        // swallowed. The frame type is still returned, and status keeps its earlier values.
        try {
            switch (ameId) {
                case 1:
                    device.status.put("state", 1);
                    break;

                case 0:
                    device.status.put("state", 0);
                    break;

                case 144:
                    // Masking with 0xFF turns the signed byte into 0 to 255, so codes above 127
                    // are not read as negative.
                    int v = data[12] & 0xFF;
                    device.status.put("online", v);
                    break;

                case 107:
                    v = data[12] & 0xFF;
                    int v1 = data[13] & 0xFF;

                    // values of 128 and above encode negative temperatures
                    float value = v + v1 * 0.1f;
                    if (value >= 128) {
                        value = (value - 128) * -1f;
                    }
                    device.status.put("roomTemperature", value);
                    break;

                case 108:
                    v = data[12] & 0xFF;

                    int windSpeed = 0;
                    // 53 to 56 are the same codes the fragment sends for high, medium, low and
                    // auto, here mapped back to the status values 1 to 4.
                    switch (v) {
                        case 53:
                            windSpeed = FreshAirConfig.WIND_SPEED_HIGH;
                            break;

                        case 54:
                            windSpeed = FreshAirConfig.WIND_SPEED_MEDIUM;
                            break;

                        case 55:
                            windSpeed = FreshAirConfig.WIND_SPEED_LOW;
                            break;

                        case 56:
                            windSpeed = FreshAirConfig.WIND_SPEED_AUTO;
                            break;
                    }
                    // unknown codes leave the stored wind speed unchanged
                    if (windSpeed != 0) {
                        device.status.put("windSpeed", windSpeed);
                    }

                    break;

                case 110:
                    v = data[12] & 0xFF;

                    int direction = 0;
                    // 67 to 69 map back to vertical, horizontal and swings, matching the codes the
                    // fragment's direction popup sends.
                    switch (v) {
                        case 67:
                            direction = FreshAirConfig.DIRECTION_VERTICAL;
                            break;

                        case 68:
                            direction = FreshAirConfig.DIRECTION_HORIZONTAL;
                            break;

                        case 69:
                            direction = FreshAirConfig.DIRECTION_SWINGS;
                            break;
                    }
                    // unknown codes leave the stored direction unchanged
                    if (direction != 0) {
                        device.status.put("direction", direction);
                    }

                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ameId;
    }
}
