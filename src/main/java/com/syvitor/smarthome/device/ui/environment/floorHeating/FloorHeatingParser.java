/*
 * Decodes one incoming frame into device.status and returns its frame type, the codes
 * FloorHeatingFragment.updateStatus switches on. Types 0 and 1 set state; 0x6a and 0x6b carry a
 * temperature in bytes 12–13, with byte 14 selecting room (0) or floor (any other value); 0x90
 * carries the online flag.
 */
package com.syvitor.smarthome.device.ui.environment.floorHeating;

import parser.DeviceStatusParser;
import packet.encode.ProtocolHelper;

public class FloorHeatingParser extends DeviceStatusParser<FloorHeatingDevice> {
    @Override
    public int parse(FloorHeatingDevice device, byte[] bytes) {
        int cmd = ProtocolHelper.getFrameType(bytes);
        switch (cmd) {
            case 0: {
                // Each case has its own try, so a too-short frame or failing put is printed,
                // leaves status unchanged, and the type is still returned.
                try {
                    device.status.put("state", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 1: {
                try {
                    device.status.put("state", 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 0x6a: {
                try {
                    // Byte 12 gives whole degrees and byte 13 tenths, both unsigned: 25 and 5 give
                    // 25.5.
                    float temperature = (bytes[12] & 0xFF) + (bytes[13] & 0xFF) * 0.1F;
                    int floorTY = bytes[14] & 0xFF;
                    if (floorTY == 0) {//室温
                        device.status.put("roomTemperatureSet", temperature);
                    } else {//地温
                        device.status.put("floorTemperatureSet", temperature);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 0x6b: {
                try {
                    float temperature = (bytes[12] & 0xFF) + (bytes[13] & 0xFF) * 0.1F;
                    // Sums of 128 or more become negative: bytes 130 and 5 give 130.5, then (130.5
                    // - 128) * -1 = -2.5.
                    if (temperature >= 128) {
                        temperature = (temperature - 128) * -1;
                    }
                    int floorTY = bytes[14] & 0xFF;
                    if (floorTY == 0) {//室温
                        device.status.put("roomTemperature", temperature);
                    } else {//地温
                        device.status.put("floorTemperature", temperature);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 0x90: {
                try {
                    int online = bytes[12] & 0xFF;
                    device.status.put("online", online);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return cmd;
    }
}
