/*
 * Builds a list of locally known devices with current status values, taken from a plist XML
 * string. The root dict's "devices" array is walked in order. Each entry's "deviceID" is looked up
 * in `DeviceImpl`, and entries with no stored device are skipped. For a found device, keys chosen
 * by device type are copied into its `status` map, which is then saved as a string. The device is
 * added even when its type-specific reading failed partway. Finally the list is sorted by type and
 * then id, unless an outer failure cut the walk short.
 */
package app.device.status;

import android.content.Context;

import com.android.component.xml.plist.domain.PListArray;
import com.android.component.xml.plist.domain.PListDict;
import com.android.component.xml.plist.domain.PListInteger;
import com.android.component.xml.plist.domain.PListObject;
import com.android.component.xml.plist.domain.PListTrue;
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
     * Never returns null. A root that fails to parse yields an empty list, and a failure during
     * the walk yields the devices gathered before it, unsorted.
     */
    public static List<Device> parseDevices(Context context, String xmlString) {
        List<Device> ds = new ArrayList<>();
        try {
            PlistParser parser = new PlistParser();
            parser.setHandler(new PlistHandler());
            parser.parse(xmlString);
            PlistHandler handler = (PlistHandler) parser.getHandler();


            PListDict dictInfo;

            // The root must be a PListDict with a "devices" array; anything else throws into the outer
            // catch.
            dictInfo = (PListDict) handler.getPlist().getRoot();
            PListArray dd = dictInfo.getConfigurationArray("devices");
            DeviceImpl deviceImpl = new DeviceImpl(context);

            for (int j = 0; j < dd.size(); j++) {
                dictInfo = (PListDict) dd.get(j);


                Map<String, PListObject> map = dictInfo.getConfigMap();
                // A missing or non-integer "deviceID" throws outside the inner try. That ends the
                // whole walk through the outer catch, so later entries are dropped.
                PListInteger value = (PListInteger) map.get("deviceID");
                Device device = deviceImpl.getDevice(value.getValue());
                if (device == null) {
                    continue;
                }

                // A cast or null failure while reading type-specific keys is only logged. Values
                // put before the failure stay in `status`, and the device is still added.
                try {
                    // Types not listed fall to `default`: their status map is left as loaded, and
                    // the device is still added.
                    switch (device.getType()) {
                        case 17:
                        case 20:
                        case 23:
                        case 24:
                        case 48:
                            // Flag checks: state is 1 only when the key holds a PListTrue, and 0 when
                            // it is absent or any other type.
                            if (map.get("poweron") instanceof PListTrue) {
                                device.status.put("state", 1);
                            } else {
                                device.status.put("state", 0);
                            }
                            break;
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                            // When "isPoweron" is not `PListTrue`, only state 0 is written.
                            // Brightness, colour temperature and colour are read only while the
                            // device is on.
                            if (map.get("isPoweron") instanceof PListTrue) {
                                device.status.put("state", 1);
                                value = (PListInteger) map.get("brightness");
                                if (value != null) {
                                    device.status.put("level", value.getValue());
                                }

                                value = (PListInteger) map.get("colorTemperature");
                                if (value != null) {
                                    device.status.put("colorTemperature", value.getValue());
                                }

                                PListObject h = map.get("color");
                                if (h != null) {
                                    // "color" must be an array of at least three integers. For
                                    // example, [255, 128, 0] becomes "255,128,0". A shorter array
                                    // throws into the inner catch after state and level were
                                    // already set.
                                    h = ((PListArray) h).get(0);
                                    value = (PListInteger) h;

                                    PListInteger g = (PListInteger) ((PListArray) map.get("color")).get(1);
                                    PListInteger b = (PListInteger) ((PListArray) map.get("color")).get(2);

                                    String colorStr = value.getValue() + "," + g.getValue() + "," + b.getValue();
                                    device.status.put("color", colorStr);
                                }
                            } else {
                                device.status.put("state", 0);
                            }
                            break;
                        case 33:
                        case 66:
                            // "openvalue" is required here. If it is absent, `getValue` throws, no
                            // state is written, and the inner catch logs it.
                            value = (PListInteger) map.get("openvalue");
                            device.status.put("state", value.getValue());
                            break;
                        case 34:
                            value = (PListInteger) map.get("openvalue");
                            device.status.put("level", value.getValue());
                            break;
                        case 22:
                        case 41:
                            // State follows the "waiting" flag rather than a power flag.
                            if (map.get("waiting") instanceof PListTrue) {
                                device.status.put("state", 1);
                            } else {
                                device.status.put("state", 0);
                            }
                            break;
                        case 49:
                            if (map.get("poweron") instanceof PListTrue) {
                                device.status.put("state", 1);
                            } else {
                                device.status.put("state", 0);
                            }
                            // The "temperature" key is stored under the status name
                            // "temperatureSet".
                            value = (PListInteger) map.get("temperature");
                            if (value != null) {
                                device.status.put("temperatureSet", value.getValue());
                            }
                            break;
                        case 55:
                            if (map.get("poweron") instanceof PListTrue) {
                                device.status.put("state", 1);
                            } else {
                                device.status.put("state", 0);
                            }
                            // Room and floor temperatures are each optional and copied
                            // independently.
                            value = (PListInteger) map.get("roomTemperature");
                            if (value != null) {
                                device.status.put("roomTemperatureSet", value.getValue());
                            }
                            value = (PListInteger) map.get("floorTemperature");
                            if (value != null) {
                                device.status.put("floorTemperatureSet", value.getValue());
                            }
                            break;
                        case 64:
                            if (map.get("switchon") instanceof PListTrue) {
                                device.status.put("state", 1);
                            } else {
                                device.status.put("state", 0);
                            }
                            break;
                        case 50:
                            if (map.get("status") instanceof PListTrue) {
                                device.status.put("state", 1);
                            } else {
                                device.status.put("state", 0);
                            }
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The string snapshot is taken after all updates, including partial ones from a
                // failed read.
                device.setStatusStr(device.status.toString());
                ds.add(device);
            }

            // Order is ascending type, and ascending id within a type.
            if (ds.size() > 0) {
                Collections.sort(ds, new Comparator<Device>() {

                    @Override
                    public int compare(Device device1, Device device2) {
                        int result = 0;
                        if (device1.getType() == device2.getType()) {
                            // Example: ids 5 and 3 of the same type give 2, so id 3 sorts first.
                            // Types 1 and 17 give -16, so type 1 sorts first.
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
