/*
 * Decodes one incoming frame for a lock into its status JSON. Types 0 and 1 set state, type 144
 * sets online, and the frame type is returned in every case.
 */
package com.syvitor.smarthome.device.ui.security.lock;

import packet.encode.ProtocolHelper;
import parser.DeviceStatusParser;

public class LockStatusParser extends DeviceStatusParser<LockDevice> {
    @Override
    public int parse(LockDevice device, byte[] frame) {
        //解析帧
        int cmdCode = ProtocolHelper.getFrameType(frame);
        try {
            switch (cmdCode) {
                case 0:
                    device.status.put("state", 0);
                    break;
                case 1:
                    device.status.put("state", 1);
                    break;
                case 144:
                    // Read unsigned from byte 12, so the value runs from 0 to 255. A frame shorter
                    // than 13 bytes throws inside the try and is only logged.
                    int onlineStatus = frame[12] & 0xff;
                    device.status.put("online", onlineStatus);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cmdCode;
    }
}
