/*
 * Writes one packet into a CurtainDevice's status JSON according to the packet's frame type, and
 * returns that type for callers to branch on. Types 0 and 1 set state, 42 and 50 set level and
 * degree, and 144 sets online; other types leave status unchanged.
 */
package com.syvitor.smarthome.device.ui.curtain;

import parser.DeviceStatusParser;
import packet.encode.ProtocolHelper;

public class CurtainStatusParser extends DeviceStatusParser<CurtainDevice> {
    @Override
    public int parse(CurtainDevice device, byte[] packet) {
        int packetType = ProtocolHelper.getFrameType(packet);
        try {
            switch (packetType) {
                case 0:
                    device.status.put("state",0);
                    break;
                case 1:
                    device.status.put("state",1);
                    break;
                case 42:
                case 50:
                    // Masking gives unsigned 0–255, so byte -56 becomes 200. A packet that is too
                    // short throws, is caught below, and its type is still returned.
                    int level = packet[12] & 0xFF;
                    int degree = packet[13] & 0xFF;
                    device.status.put("level",level);
                    device.status.put("degree",degree);
                    break;
                case 144:
                    int online = packet[12] & 0xFF;
                    device.status.put("online",online);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return packetType;
    }
}
