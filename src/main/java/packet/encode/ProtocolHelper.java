/*
 * Decodes fixed-offset fields from raw binary frames, translates device state between a Device's
 * status JSON and a compact per-type status JSON, builds Scene and Schedule objects from JSON, and
 * turns chat frames into typed Message2 objects. Multi-byte numbers are read big-endian: the bytes
 * are hex-encoded with HexUtils and the text is parsed in base 16. toStatusJson and
 * applyStatusJson mirror each other, keyed on the same device type numbers; for example, one reads
 * level and writes brightness, the other reads brightness and writes level. The JSON and device
 * helpers rethrow failures unchecked through sneakyThrow, while the three message parsers catch
 * exceptions and return null.
 */
package packet.encode;

import android.text.TextUtils;
import android.util.Log;

import app.chat.model.AudioMessage;
import app.chat.model.Message2;
import app.chat.model.ContentMessage;
import app.chat.model.ImageMessage;
import app.chat.model.TextMessage;
import scene.Scene;
import app.model.Schedule;
import com.syvitor.smarthome.device.bean.Device;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Protocol packet helper
 */
public class ProtocolHelper {

    /**
     * Read serial number
     */
    public static int readSequenceNo(byte[] packet) {
        // Offsets 15–16 are read big-endian, so bytes 0x01 0x2C become "012C" and then 300; the
        // result is always 0–65535, and a packet shorter than 17 bytes makes arraycopy throw.
        byte[] sequenceNo = new byte[2];
        System.arraycopy(packet, 15, sequenceNo, 0, 2);
        String sequenceNoHex = HexUtils.bytesToHex(sequenceNo);
        return Integer.parseInt(sequenceNoHex, 16);
    }

    public static int readSourceId(byte[] packet) {
        // Reads the two bytes at offsets 9–10 as one unsigned big-endian number.
        byte[] sourceId = new byte[2];
        System.arraycopy(packet, 9, sourceId, 0, 2);
        String sourceIdHex = HexUtils.bytesToHex(sourceId);
        return Integer.parseInt(sourceIdHex, 16);
    }

    public static int readHostId(byte[] packet) {
        // Takes the two bytes at offsets 9–10 and decodes them through hex text into 0–65535.
        byte[] hostId = new byte[2];
        System.arraycopy(packet, 9, hostId, 0, 2);
        String hostIdHex = HexUtils.bytesToHex(hostId);
        return Integer.parseInt(hostIdHex, 16);
    }

    /**
     * Read the number of packages
     */
    public static int readTotalCount(byte[] packet) {
        // Two bytes at offsets 15–16, decoded big-endian through hex text.
        byte[] totalCount = new byte[2];
        System.arraycopy(packet, 15, totalCount, 0, 2);
        String totalCountHex = HexUtils.bytesToHex(totalCount);
        return Integer.parseInt(totalCountHex, 16);
    }

    /**
     * Read frame index
     */
    public static int readFrameIndex(byte[] packet) {
        // Decodes offsets 15–16 as an unsigned 16-bit value; bytes 0x00 0x03 give 3.
        byte[] frameIndex = new byte[2];
        System.arraycopy(packet, 15, frameIndex, 0, 2);
        String frameIndexHex = HexUtils.bytesToHex(frameIndex);
        return Integer.parseInt(frameIndexHex, 16);
    }

    /**
     * Read the number of body bytes
     */
    public static int readPayloadLength(byte[] packet) {
        // Offsets 15–16 hold the value, read high byte first.
        byte[] length = new byte[2];
        System.arraycopy(packet, 15, length, 0, 2);
        String lengthHex = HexUtils.bytesToHex(length);
        return Integer.parseInt(lengthHex, 16);
    }

    public static int getFrameType(byte[] packet) {
        // Masking keeps the byte unsigned, so 0x80 at offset 11 gives 128 and not -128.
        return packet[11] & 0xff;
    }

    public static int getFrameCommand(byte[] packet) {
        // The command is the single unsigned byte at offset 8.
        return packet[8] & 0xff;
    }

    public static int getFrameStatus(byte[] packet) {
        // Offset 17 holds the status byte; a packet shorter than 18 bytes throws
        // ArrayIndexOutOfBoundsException.
        return packet[17] & 0xff;
    }

    public static int getFrameFlag(byte[] packet) {
        // Reads the unsigned byte at offset 11.
        return packet[11] & 0xff;
    }

    /**
     * The device status of the JSON assembly
     */
    public static JSONObject toStatusJson(Device device) {
        // A null device, or a type not matched below, gives back an empty object.
        JSONObject result = new JSONObject();
        try {
            if (device != null) {
                // Type numbers are grouped by which status keys they carry; each group writes
                // "status" from state, and some groups add extra keys.
                switch (device.getType()) {
                    case 64:
                    case 17:
                    case 20:
                    case 41: {
                        // Any state other than 1, including a missing one that optInt reads as 0,
                        // is reported as 0.
                        if (device.status.optInt("state") == 1) {
                            result.put("status", 1);
                        } else {
                            result.put("status", 0);
                        }
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        if (device.status.optInt("state") == 1) {
                            result.put("status", 1);
                            // Brightness is sent only when the device can set a level and the
                            // level is above 0, so a level of 0 leaves the key out.
                            if (device.capabilities.optBoolean("set_level") && device.status.optInt("level") > 0) {
                                result.put("brightness", device.status.optInt("level"));
                            }
                            // -1 is taken as unset, while 0 is still sent.
                            if (device.capabilities.optBoolean("set_color_temperature") && device.status.optInt("colorTemperature") > -1) {
                                result.put("colorTemperature", device.status.optInt("colorTemperature"));
                            }
                            // A colour stored as "255,128,0" becomes the array [255,128,0]; text
                            // that splits into other than three parts is skipped and leaves
                            // colorTemperature in place.
                            if (device.capabilities.optBoolean("set_color") && !TextUtils.isEmpty(device.status.optString("color"))) {
                                String rgbString = device.status.optString("color");
                                String[] rgb = rgbString.split(",");
                                if (rgb.length == 3) {
                                    JSONArray jsonArray = new JSONArray();
                                    // A part that is not an integer throws NumberFormatException,
                                    // which the catch below rethrows.
                                    jsonArray.put(Integer.parseInt(rgb[0]));
                                    jsonArray.put(Integer.parseInt(rgb[1]));
                                    jsonArray.put(Integer.parseInt(rgb[2]));
                                    result.put("color", jsonArray);
                                    // When a colour is sent, colorTemperature is removed, so the
                                    // two are never reported together.
                                    result.remove("colorTemperature");
                                }
                            }
                        } else {
                            result.put("status", 0);
                        }
                        break;
                    }
                    case 66:
                    case 33:
                    case 34: {
                        // A device that can set a level reports only "position" and no "status"; a
                        // level of 0 or below is sent as position 0.
                        if (device.capabilities.optBoolean("set_level")) {
                            if (device.status.optInt("level") > 0) {
                                result.put("position", device.status.optInt("level"));
                            } else {
                                result.put("position", 0);
                            }
                        } else {
                            // Without set_level the device is treated as plain on/off.
                            if (device.status.optInt("state") == 1) {
                                result.put("status", 1);
                            } else {
                                result.put("status", 0);
                            }
                        }
                        break;
                    }
                    case 48:
                    case 50: {
                        if (device.status.optInt("state") == 1) {
                            result.put("status", 1);
                        } else {
                            result.put("status", 0);
                        }
                        break;
                    }
                    // The set temperature is sent whether the device is on or off.
                    case 49: {
                        if (device.status.optInt("state") == 1) {
                            result.put("status", 1);
                            result.put("temperature", device.status.optInt("temperatureSet"));
                        } else {
                            result.put("status", 0);
                            result.put("temperature", device.status.optInt("temperatureSet"));
                        }
                        break;
                    }
                    case 22:
                    case 23:
                    case 24: {
                        if (device.status.optInt("state") == 1) {
                            result.put("status", 1);
                        } else {
                            result.put("status", 0);
                        }
                        break;
                    }
                    // Room and floor temperatures are reported only while the device is on.
                    case 55: {
                        if (device.status.optInt("state") == 1) {
                            result.put("status", 1);
                            result.put("roomTemperature", device.status.optInt("roomTemperatureSet"));
                            result.put("floorTemperature", device.status.optInt("floorTemperatureSet"));
                        } else {
                            result.put("status", 0);
                        }
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // JSONObject.put declares the checked JSONException; sneakyThrow lets it, or anything
            // else, leave without a throws clause.
            throw sneakyThrow(t);
        }
        return result;
    }

    /**
     * Resolve device state, overwrite device data through device state
     */
    public static void applyStatusJson(Device device, String rawData) {
        try {
            // Parsing comes before the null check, so malformed rawData throws even when device is
            // null.
            JSONObject jsonObject = new JSONObject(rawData);
            if (device != null) {
                int type = device.getType();
                switch (type) {
                    case 64:
                    case 17:
                    case 20:
                    case 41: {
                        // optInt gives 0 when "status" is absent, so a missing key sets state to
                        // 0.
                        device.status.put("state", jsonObject.optInt("status"));
                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 4: {
                        device.status.put("state", jsonObject.optInt("status"));

                        // The level changes only when the key is present; its absence keeps the
                        // stored level.
                        if (jsonObject.opt("brightness") != null) {
                            device.status.put("level", jsonObject.optInt("brightness"));
                        }
                        // Only an array of exactly three entries is used, and [255,0,0] is stored
                        // as "255,0,0", the form toStatusJson splits; colorTemperature is read
                        // only when no such array is present.
                        JSONArray rgbArray = jsonObject.optJSONArray("color");
                        if (rgbArray != null && rgbArray.length() == 3) {
                            // getInt throws when an entry is not a number, and the catch below
                            // rethrows it.
                            int red = rgbArray.getInt(0);
                            int green = rgbArray.getInt(1);
                            int blue = rgbArray.getInt(2);
                            device.status.put("color", red + "," + green + "," + blue);
                        } else if (jsonObject.opt("colorTemperature") != null) {
                            device.status.put("colorTemperature", jsonObject.optInt("colorTemperature"));
                        }
                        break;
                    }
                    case 66:
                    case 33:
                    case 34: {
                        // When "position" is present only level changes and state is left as it
                        // was; otherwise state is taken from "status".
                        if (jsonObject.opt("position") != null) {
                            device.status.put("level", jsonObject.optInt("position"));
                        } else {
                            device.status.put("state", jsonObject.optInt("status"));
                        }
                        break;
                    }
                    case 48:
                    case 50: {
                        device.status.put("state", jsonObject.optInt("status"));
                        break;
                    }
                    case 49: {
                        device.status.put("state", jsonObject.optInt("status"));
                        // The set temperature is updated only when the key is present, and state
                        // is always written.
                        if (jsonObject.opt("temperature") != null) {
                            device.status.put("temperatureSet", jsonObject.optInt("temperature"));
                        }
                        break;
                    }
                    case 22:
                    case 23:
                    case 24: {
                        device.status.put("state", jsonObject.optInt("status"));
                        break;
                    }
                    case 55: {
                        device.status.put("state", jsonObject.optInt("status"));
                        // Room and floor set temperatures are each updated only when their own key
                        // is present.
                        if (jsonObject.opt("roomTemperature") != null) {
                            device.status.put("roomTemperatureSet", jsonObject.optInt("roomTemperature"));
                        }
                        if (jsonObject.opt("floorTemperature") != null) {
                            device.status.put("floorTemperatureSet", jsonObject.optInt("floorTemperature"));
                        }
                        break;
                    }
                }

            }
        } catch (Throwable t) {
            // A JSONException from parsing or put leaves unchecked, like in toStatusJson.
            throw sneakyThrow(t);
        }
    }

    /**
     * Obtain the device Mac
     */
    public static String getDeviceMac(byte[] packet) {
        // The six bytes at offsets 2–7 become twelve uppercase hex digits with no separators.
        byte[] macBytes = new byte[6];
        System.arraycopy(packet, 2, macBytes, 0, 6);
        String mac = HexUtils.bytesToHex(macBytes);
        return mac;
    }

    public static String getIpAddress(byte[] packet) {
        // The four bytes at offsets 11–14 become dotted decimal; masking makes 0xFF print as 255
        // and not -1.
        byte[] ipBytes = new byte[4];
        System.arraycopy(packet, 11, ipBytes, 0, 4);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            builder.append(ipBytes[i] & 0xff);
            if (i != 3) {
                builder.append(".");
            }
        }
        return builder.toString();
    }

    public static String toHexString(byte[] array) {
        StringBuilder builder = new StringBuilder();
        // Each byte becomes two uppercase digits followed by a space, so {0x01, 0xAB} gives "01 AB
        // " with a trailing space; an empty array gives "".
        for (int i = 0; i < array.length; i++) {
            builder.append(HexUtils.toHex(array[i])).append(" ");
        }
        return builder.toString();
    }

    public static Scene parseScene(JSONObject jsonObject) {
        Scene scene = new Scene();
        int id = jsonObject.optInt("sceneId");
        // sceneNumber is hex text, so "1A" gives 26; a missing key gives "" and a
        // NumberFormatException, which happens before the try and so reaches the caller unwrapped.
        int number = Integer.parseInt(jsonObject.optString("sceneNumber"), 16);
        scene.setSceneId(id);
        scene.setHostSceneId(number);
        scene.setName(jsonObject.optString("name"));
        scene.setImageUrl(jsonObject.optString("imageUrl"));
        scene.setPlistUrl(jsonObject.optString("plistUrl"));
        scene.setRoomId(jsonObject.optInt("roomId"));
        // Scenes built here always get type 0.
        scene.setType(0);
        try {
            // getInt throws when hasSchedule is missing or not a number, so the whole parse fails
            // instead of defaulting to no schedule.
            int hasSchedule = jsonObject.getInt("hasSchedule");
            if (hasSchedule == 1) {
                // Inside the schedule, the object and scheduleId are required, while
                // scheduleNumber is again hex text.
                JSONObject scheduleObject = jsonObject.getJSONObject("schedule");
                int sid = scheduleObject.getInt("scheduleId");
                scene.setScheduleId(sid);

                Schedule schedule = new Schedule();
                schedule.setScheduleId(sid);
                schedule.setHostScheduleId(Integer.parseInt(scheduleObject.optString("scheduleNumber"), 16));
                // The schedule's object ids are copied from the scene, so they depend on the
                // setSceneId and setHostSceneId calls above having run first.
                schedule.setObjectId(scene.getSceneId());
                schedule.setHostObjectId(scene.getHostSceneId());

                schedule.setType(scheduleObject.optInt("type"));
                schedule.setName(scheduleObject.optString("name"));
                schedule.setTime(scheduleObject.optString("time"));
                schedule.setWeekDays(scheduleObject.optString("weekDays"));
                schedule.setOpen(scheduleObject.optInt("isOpen") == 1);

                scene.setSchedule(schedule);
            }

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }

        return scene;
    }

    public static Schedule parseSchedule(JSONObject scheduleObject) {
        int sid = scheduleObject.optInt("scheduleId");
        // scheduleNumber is parsed as hex, so "0F" gives 15; a missing or non-hex value throws
        // NumberFormatException to the caller.
        int number = Integer.parseInt(scheduleObject.optString("scheduleNumber"), 16);
        int objId = scheduleObject.optInt("objectId");
        // Unlike scheduleNumber, hostObjectId is read as a plain JSON integer, not hex text.
        int hostObjId = scheduleObject.optInt("hostObjectId");

        Schedule schedule = new Schedule();
        schedule.setScheduleId(sid);
        schedule.setHostScheduleId(number);
        schedule.setName(scheduleObject.optString("name"));
        schedule.setType(scheduleObject.optInt("type"));
        schedule.setObjectId(objId);
        schedule.setHostObjectId(hostObjId);
        schedule.setTime(scheduleObject.optString("time"));
        schedule.setWeekDays(scheduleObject.optString("weekDays"));
        schedule.setOpen(scheduleObject.optInt("isOpen") == 1);
        schedule.setOperation(scheduleObject.optString("operation"));
        return schedule;
    }

    public static Schedule parseScheduleSummary(JSONObject scheduleObject) {
        // With no hex parsing this never throws on missing keys; type and the host and object ids
        // are not set, so they keep whatever a new Schedule holds.
        Schedule schedule = new Schedule();
        schedule.setScheduleId(scheduleObject.optInt("scheduleId"));
        schedule.setName(scheduleObject.optString("name"));
        schedule.setTime(scheduleObject.optString("time"));
        schedule.setWeekDays(scheduleObject.optString("weekDays"));
        schedule.setOpen(scheduleObject.optInt("isOpen") == 1);
        schedule.setOperation(scheduleObject.optString("operation"));
        return schedule;
    }

    public static Message2 parseFrameMessage(byte[] packet) {
        try {
            Message2 message = null;
            // The type byte at offset 11 chooses the subclass: 0 text, 1 audio, 2 image, 3
            // content.
            int type = packet[11] & 0xff;
            // The JSON body runs from offset 31 to length-2, so the last byte is left out; a
            // packet under 32 bytes gives a negative size, which is caught and returns null.
            byte[] msgBytes = new byte[packet.length - 32];
            System.arraycopy(packet, 31, msgBytes, 0, msgBytes.length);
            String msgString = new String(msgBytes, "utf-8");
            Log.e("IM消息", msgString);
            // A body that is not valid JSON throws, and the method returns null.
            JSONObject jsonObject = new JSONObject(msgString);
            switch (type) {
                case 3:
                    ContentMessage contentMessage = new ContentMessage();
                    message = contentMessage;

                    contentMessage.setContent(jsonObject.getString("text"));
                    break;
                case 1:
                    AudioMessage audioMessage = new AudioMessage();
                    message = audioMessage;

                    // extras must be an integer here, while image messages read it as text.
                    audioMessage.setDuration(jsonObject.getInt("extras"));
                    audioMessage.setAudioUri(jsonObject.getString("file_url"));
                    break;
                case 2:
                    ImageMessage imageMessage = new ImageMessage();
                    message = imageMessage;

                    String extras = jsonObject.getString("extras");
                    String[] wh = extras.split(",");
                    // extras holds "width,height". Parsing as double accepts decimals, and the
                    // fraction is truncated. Fewer than two parts make this throw, and null is returned.
                    int w = (int) Double.parseDouble(wh[0]);
                    int h = (int) Double.parseDouble(wh[1]);
                    imageMessage.setWidth(w);
                    imageMessage.setHeight(h);
                    imageMessage.setImageUri(jsonObject.getString("file_url"));
                    break;
                case 0:
                    TextMessage textMessage = new TextMessage();
                    message = textMessage;

                    textMessage.setContent(jsonObject.getString("text"));
                    break;
            }

            // A type outside 0–3 leaves message null, so this call throws a NullPointerException
            // that the catch turns into a null result.
            message.setType(type);

            // localMessageId is optional; when it is missing or not an int, the id is left unset.
            try {
                message.setId(jsonObject.getInt("localMessageId"));
            } catch (Exception e) {
            }
            message.setData(msgString);

            byte[] sequenceNumberBytes = new byte[2];
            // The header fields follow the type byte: sequence at 12–13, time at 14–18, sender at
            // 19–22, terminal at 23–26.
            System.arraycopy(packet, 12, sequenceNumberBytes, 0, 2);
            String sequenceNumberHex = HexUtils.bytesToHex(sequenceNumberBytes);
            message.setMessageId(Integer.parseInt(sequenceNumberHex, 16));


            byte[] packetDateBytes = new byte[5];
            System.arraycopy(packet, 14, packetDateBytes, 0, 5);
            String packetDateHex = HexUtils.bytesToHex(packetDateBytes);
            // Five bytes are 40 bits, which fit a long without overflow, up to 0xFFFFFFFFFF.
            long packetTime = Long.parseLong(packetDateHex, 16);
            message.setTime(packetTime);


            byte[] sendUserId = new byte[4];
            System.arraycopy(packet, 19, sendUserId, 0, 4);
            String sendUserIdHex = HexUtils.bytesToHex(sendUserId);
            // Integer.parseInt accepts at most 7FFFFFFF, so a four-byte id of 0x80000000 or higher
            // throws and the whole message comes back null.
            message.setSendUserId(Integer.parseInt(sendUserIdHex, 16));

            byte[] terminalId = new byte[4];
            System.arraycopy(packet, 23, terminalId, 0, 4);
            String terminalIdHex = HexUtils.bytesToHex(terminalId);
            message.setTerminalId(Integer.parseInt(terminalIdHex, 16));
            return message;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Message2 parseHistoryMessage(byte[] packet) {
        try {
            Message2 message = null;
            // Uses the same layout as parseFrameMessage shifted two bytes later: type at 13, body
            // from 33 to length-2, so packets under 34 bytes return null.
            int type = packet[13] & 0xff;
            byte[] msgBytes = new byte[packet.length - 34];
            System.arraycopy(packet, 33, msgBytes, 0, msgBytes.length);
            String msgString = new String(msgBytes, "utf-8");
            JSONObject jsonObject = new JSONObject(msgString);
            Log.e("IM历史消息", msgString);
            switch (type) {
                case 3:
                    ContentMessage contentMessage = new ContentMessage();
                    message = contentMessage;

                    contentMessage.setContent(jsonObject.getString("text"));
                    break;
                case 1:
                    AudioMessage audioMessage = new AudioMessage();
                    message = audioMessage;

                    audioMessage.setDuration(jsonObject.getInt("extras"));
                    audioMessage.setAudioUri(jsonObject.getString("file_url"));
                    break;
                case 2:
                    ImageMessage imageMessage = new ImageMessage();
                    message = imageMessage;

                    String extras = jsonObject.getString("extras");
                    String[] wh = extras.split(",");
                    // A width or height with a fraction, such as "640.5", is cut to 640.
                    int w = (int) Double.parseDouble(wh[0]);
                    int h = (int) Double.parseDouble(wh[1]);
                    imageMessage.setWidth(w);
                    imageMessage.setHeight(h);
                    imageMessage.setImageUri(jsonObject.getString("file_url"));
                    break;
                case 0:
                    TextMessage textMessage = new TextMessage();
                    message = textMessage;

                    textMessage.setContent(jsonObject.getString("text"));
                    break;
            }

            // As in parseFrameMessage, a type outside 0–3 ends in a caught NullPointerException
            // and a null result.
            message.setType(type);

            // optInt gives 0 when localMessageId is missing, so history messages always get an id.
            message.setId(jsonObject.optInt("localMessageId"));
            message.setData(msgString);

            byte[] sequenceNumberBytes = new byte[2];
            // Sequence at 14–15, time at 16–20, sender at 21–24, terminal at 25–28, all
            // big-endian.
            System.arraycopy(packet, 14, sequenceNumberBytes, 0, 2);
            String sequenceNumberHex = HexUtils.bytesToHex(sequenceNumberBytes);
            message.setMessageId(Integer.parseInt(sequenceNumberHex, 16));


            byte[] packetDateBytes = new byte[5];
            System.arraycopy(packet, 16, packetDateBytes, 0, 5);
            String packetDateHex = HexUtils.bytesToHex(packetDateBytes);
            long packetTime = Long.parseLong(packetDateHex, 16);
            message.setTime(packetTime);

            byte[] sendUserId = new byte[4];
            System.arraycopy(packet, 21, sendUserId, 0, 4);
            String sendUserIdHex = HexUtils.bytesToHex(sendUserId);
            // A sender id of 0x80000000 or more overflows parseInt and makes the result null.
            message.setSendUserId(Integer.parseInt(sendUserIdHex, 16));

            byte[] terminalId = new byte[4];
            System.arraycopy(packet, 25, terminalId, 0, 4);
            String terminalIdHex = HexUtils.bytesToHex(terminalId);
            message.setTerminalId(Integer.parseInt(terminalIdHex, 16));
            return message;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Message2 parseAlertMessage(byte[] packet) {
        try {
            // Every alert becomes a ContentMessage; the type byte is only stored and never selects
            // a subclass.
            ContentMessage message = new ContentMessage();
            int type = packet[13] & 0xff;

            byte[] msgBytes = new byte[packet.length - 34];
            // The body runs from offset 33 to length-2, and the offsets below are the same as in
            // parseHistoryMessage.
            System.arraycopy(packet, 33, msgBytes, 0, msgBytes.length);
            String msgString = new String(msgBytes, "utf-8");
            JSONObject jsonObject = new JSONObject(msgString);
            Log.e("IM历史告警消息", msgString);
            // "text" is required, so an alert body without it gives null.
            message.setContent(jsonObject.getString("text"));
            message.setType(type);
            message.setId(jsonObject.optInt("localMessageId"));
            message.setData(msgString);


            byte[] sequenceNumberBytes = new byte[2];
            System.arraycopy(packet, 14, sequenceNumberBytes, 0, 2);
            String sequenceNumberHex = HexUtils.bytesToHex(sequenceNumberBytes);
            message.setMessageId(Integer.parseInt(sequenceNumberHex, 16));


            byte[] packetDateBytes = new byte[5];
            System.arraycopy(packet, 16, packetDateBytes, 0, 5);
            String packetDateHex = HexUtils.bytesToHex(packetDateBytes);
            long packetTime = Long.parseLong(packetDateHex, 16);
            message.setTime(packetTime);

            byte[] sendUserId = new byte[4];
            System.arraycopy(packet, 21, sendUserId, 0, 4);
            String sendUserIdHex = HexUtils.bytesToHex(sendUserId);
            message.setSendUserId(Integer.parseInt(sendUserIdHex, 16));

            byte[] terminalId = new byte[4];
            System.arraycopy(packet, 25, terminalId, 0, 4);
            String terminalIdHex = HexUtils.bytesToHex(terminalId);
            message.setTerminalId(Integer.parseInt(terminalIdHex, 16));

            return message;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Rethrows any throwable, checked ones included, without declaring it
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast does nothing at run time, so the original throwable is thrown as it
        // is; callers write throw sneakyThrow(t) so the compiler sees their method end there,
        // although this call never returns.
        throw (T) thrown;
    }

}
