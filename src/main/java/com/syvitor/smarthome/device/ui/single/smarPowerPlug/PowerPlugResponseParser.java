/*
 * Decodes a power plug frame by its frame type and writes state or online into the device's
 * status. It returns that type whether or not it was handled, and unhandled types leave status
 * unchanged.
 */
package com.syvitor.smarthome.device.ui.single.smarPowerPlug;

import packet.encode.ProtocolHelper;

import parser.DeviceStatusParser;

public class PowerPlugResponseParser extends DeviceStatusParser<PowerPlugDevice> {
    @Override
    public int parse(PowerPlugDevice device, byte[] data) {
        int cmdId = ProtocolHelper.getFrameType(data);
        switch (cmdId) {
            case 0://关
                try {
                    device.status.put("state", 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 1://开
                try {
                    device.status.put("state", 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case 144:
                try {
                    // The online flag is the byte at index 12, masked to 0..255; a shorter frame
                    // throws here, the exception is caught, and online stays unchanged.
                    int onlineState = data[12] & 0xff; //0离线,1在线
                    device.status.put("online", onlineState);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }

        return cmdId;
    }
}
