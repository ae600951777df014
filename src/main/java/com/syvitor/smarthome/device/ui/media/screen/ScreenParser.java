/*
 * Decodes a screen frame into the device's JSON status: 0 and 1 set state, 0x90 sets online, and
 * the frame type is always returned.
 */
package com.syvitor.smarthome.device.ui.media.screen;

import packet.encode.ProtocolHelper;
import parser.DeviceStatusParser;

public class ScreenParser extends DeviceStatusParser<ScreenDevice> {
    @Override
    public int parse(ScreenDevice device, byte[] content) {
        int dcmd = ProtocolHelper.getFrameType(content);
        switch (dcmd){
            case 0:
                try{
                    device.status.put("state", 0);
                }catch(Exception e){e.printStackTrace();}
                break;
            case 1:
                try{
                    device.status.put("state", 1);
                }catch(Exception e){e.printStackTrace();}
                break;
            case 0x90:
                try{
                    // The byte at index 12 is masked to 0–255; if the frame is too short the
                    // exception is printed and online is left as it was.
                    int newState = (int)(content[12] & 0x00ff);
                    device.status.put("online", newState);
                }catch(Exception e){e.printStackTrace();}
                break;
        }
        // Returned for any frame type, handled or not.
        return dcmd;
    }
}
