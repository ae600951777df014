/*
 * Decodes a music device frame into its status JSON: frame types 0 and 1 set "state", and type 144
 * copies the byte at index 12 into "online". Other types change nothing, but every frame type is
 * still returned.
 */
package com.syvitor.smarthome.device.ui.media.music;

import parser.DeviceStatusParser;
import packet.encode.ProtocolHelper;

public class MusicStatusParser extends DeviceStatusParser<MusicDevice> {
    @Override
    public int parse(MusicDevice device, byte[] message) {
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
                case 144:
                    int online = message[12] & 0xFF;
                    device.status.put("online", online);
                    break;
            }
        } catch (Exception e) {
            // A 144 frame shorter than 13 bytes throws and is only printed here.
            e.printStackTrace();
        }
        return frameType;
    }
}
