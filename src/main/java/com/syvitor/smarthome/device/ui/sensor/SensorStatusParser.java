/*
 * Decodes one frame body into SensorDevice fields and returns its frame type so that the views can
 * be refreshed. State, value, enable, online and battery frames each overwrite one status key, and
 * 0x94 frames append an event. Errors, such as a body too short for an index, are logged, and the
 * code is still returned.
 */
package com.syvitor.smarthome.device.ui.sensor;

import java.util.ArrayList;
import java.util.List;

import parser.DeviceStatusParser;
import packet.encode.ProtocolHelper;

public class SensorStatusParser extends DeviceStatusParser<SensorDevice> {

	@Override
	public int parse(SensorDevice device, byte[] body) {
		int code = ProtocolHelper.getFrameType(body);
		switch (code) {
		case 0x94: {
			try {
				int state = body[9] & 0xff;
				// Big-endian seconds from bytes 10, 12, 13 and 14, scaled to milliseconds below;
				// for example 00,01,00,00 gives 65536 s, or 65536000 ms.
				long time = (body[10] & 0xff) * 256 * 256 * 256
						+ (body[12] & 0xff) * 256 * 256
						+ (body[13] & 0xff) * 256
						+ (body[14] & 0xff);

				SensorEvent event = new SensorEvent();
				event.setState(state);
				event.setTime(time * 1000l);

				List<SensorEvent> events = device.getEvents();
				if (events == null) {
					events = new ArrayList<SensorEvent>();
				}
				events.add(event);
				device.setEvents(events);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		case 0x7B:
		case 0x7D:
		case 0x8B:
		case 0x8C:
		case 0x8E:
		case 0x8F: {
			try {
				int state = body[12] & 0xff;
				device.status.put("state", state);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		case 0x7C:
		case 0x7E:
		case 0x7F:
		case 0x8A:
		case 0x8D: {
			try {
				// Bytes 12 and 13 form the integer part, byte 14's low seven bits add hundredths,
				// and its top bit flips the sign. For example 0x01,0x2C,0x05 gives "300.05", and
				// with 0x85 the result is about -300.05. The value is stored as a string.
				int value = (body[12] & 0xff) * 256 + (body[13] & 0xff);
				float deciValue = body[14] & 0xff;
				if (deciValue == 0) {
					device.status.put("value", value + "");
				} else {
					float r = 0;
					if (deciValue >= 128) {
						r = value + (deciValue - 128) * 0.01f;
						r = -1 * r;
					} else {
						r = value + deciValue * 0.01f;
					}
					device.status.put("value", r + "");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		case 0x7A: {
			try {
				int state = body[12] & 0xff;
				device.status.put("enable", state);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		case 0x90: {
			try {
				int state = body[12] & 0xff;
				device.status.put("online", state);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		case 0x91: {
			try {
				int state = body[12] & 0xff;
				device.status.put("batteryVoltage", state);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		}
		}
		return code;
	}
}
