package app.device.status;

import android.content.Context;

import com.android.component.xml.plist.domain.a_2;
import com.android.component.xml.plist.domain.f_2;
import com.android.component.xml.plist.domain.h_2;
import com.android.component.xml.plist.domain.l_2;
import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import plist.PlistHandler;
import plist.PlistParser;

public class DeviceStatusParser {
    /**
     * Returns the known devices listed in the plist with status filled in, sorted by type and then
     * id. On a parse failure it returns whatever was collected so far, possibly empty and
     * unsorted.
     */
    public static List<Device> parseDevices(Context context, String xmlString) {
        List<Device> ds = new ArrayList<>();
        try {
            PlistParser parser = new PlistParser();
            parser.setHandler(new PlistHandler());
            parser.parse(xmlString);
            PlistHandler handler = (PlistHandler) parser.getHandler();


            com.android.component.xml.plist.domain.d_2 dictInfo;

            // The root must be a d_2 with a "devices" array; anything else throws into the outer
            // catch.
            dictInfo = (com.android.component.xml.plist.domain.d_2) handler.getPlist().getRoot();
            a_2 dd = dictInfo.getConfigurationArray("devices");
            DeviceImpl deviceImpl = new DeviceImpl(context);

            for (int j = 0; j < dd.size(); j++) {
                dictInfo = (com.android.component.xml.plist.domain.d_2) dd.get(j);


                Map<String, h_2> map = dictInfo.getConfigMap();
                f_2 value = (f_2) map.get("deviceID");
                // A missing "deviceID" throws here, outside the inner try, ending the whole loop.
                Device device = deviceImpl.getDevice(value.getValue_2());
                // Devices not found in the local store are left out of the result.
                if (device == null) {
                    continue;
                }

                try {
                    // Any failure inside a case is logged, and the device is still added with
                    // whatever status was written before it.
                    switch (device.getType()) {
                        case 17:
                        case 20:
                        case 23:
                        case 24:
                        case 48:
                            // Flag checks: state is 1 only when the key holds an l_2, and 0 when
                            // it is absent or any other type.
                            if (map.get("poweron") instanceof l_2) {
                                device.status.put("state", 1);
                            } else {
                                device.status.put("state", 0);
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // Level, color temperature and color are written only while the light
                            // is on; off writes state 0 alone.
                            if (map.get("isPoweron") instanceof l_2) {
                                device.status.put("state", 1);
                                value = (f_2) map.get("brightness");
                                if (value != null) {
                                    device.status.put("level", value.getValue_2());
                                }

                                value = (f_2) map.get("colorTemperature");
                                if (value != null) {
                                    device.status.put("colorTemperature", value.getValue_2());
                                }

                                h_2 h = map.get("color");
                                if (h != null) {
                                    // Color is a three-entry array joined in order, so entries
                                    // 255, 128 and 0 give "255,128,0".
                                    h = ((a_2) h).get(0);
                                    value = (f_2) h;

                                    f_2 g = (f_2) ((a_2) map.get("color")).get(1);
                                    f_2 b = (f_2) ((a_2) map.get("color")).get(2);

                                    String colorStr = value.getValue_2() + "," + g.getValue_2() + "," + b.getValue_2();
                                    device.status.put("color", colorStr);
                                }
                            } else {
                                device.status.put("state", 0);
                            }
                            break;
                        case 33:
                        case 66:
                            // Here openvalue becomes state; a missing openvalue throws, leaving
                            // the device without state.
                            value = (f_2) map.get("openvalue");
                            device.status.put("state", value.getValue_2());
                            break;
                        case 34:
                            // For this type openvalue is stored as level rather than state.
                            value = (f_2) map.get("openvalue");
                            device.status.put("level", value.getValue_2());
                            break;
                        case 22:
                        case 41:
                            if (map.get("waiting") instanceof l_2) {
                                device.status.put("state", 1);
                            } else {
                                device.status.put("state", 0);
                            }
                            break;
                        case 49:
                            if (map.get("poweron") instanceof l_2) {
                                device.status.put("state", 1);
                            } else {
                                device.status.put("state", 0);
                            }
                            value = (f_2) map.get("temperature");
                            if (value != null) {
                                device.status.put("temperatureSet", value.getValue_2());
                            }
                            break;
                        case 55:
                            if (map.get("poweron") instanceof l_2) {
                                device.status.put("state", 1);
                            } else {
                                device.status.put("state", 0);
                            }
                            value = (f_2) map.get("roomTemperature");
                            if (value != null) {
                                device.status.put("roomTemperatureSet", value.getValue_2());
                            }
                            value = (f_2) map.get("floorTemperature");
                            if (value != null) {
                                device.status.put("floorTemperatureSet", value.getValue_2());
                            }
                            break;
                        case 64:
                            if (map.get("switchon") instanceof l_2) {
                                device.status.put("state", 1);
                            } else {
                                device.status.put("state", 0);
                            }
                            break;
                        case 50:
                            if (map.get("status") instanceof l_2) {
                                device.status.put("state", 1);
                            } else {
                                device.status.put("state", 0);
                            }
                            break;
                        default:
                            // Unlisted types are added with their status unchanged.
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Written after the switch, so it also captures status left partial by a caught
                // failure.
                device.setStatusStr(device.status.toString());
                ds.add(device);
            }

            if (ds.size() > 0) {
                Collections.sort(ds, new Comparator<Device>() {

                    @Override
                    public int compare(Device device1, Device device2) {
                        int result = 0;
                        // Ascending by type, with ties broken by ascending id.
                        if (device1.getType() == device2.getType()) {
                            result = device1.getId() - device2.getId();
                        } else {
                            result = device1.getType() - device2.getType();
                        }
                        return result;
                    }

                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ds;
    }
}
