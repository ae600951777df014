package com.syvitor.smarthome.device.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.syvitor.smarthome.device.ui.light.LampDevice;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    /** A device handed to a screen in an Intent keeps its kind and its stored JSON. */
    @Test
    public void serializableCopySurvivesAnIntentAndRestoresItsJson() throws Exception {
        Device lamp = Device.getSerializable(DeviceType.BRIGHTNESS_LIGHT);
        lamp.setId(7);
        lamp.setType(DeviceType.BRIGHTNESS_LIGHT);
        lamp.setName("吊灯");
        lamp.setCapabilitiesStr("{\"set_level\":true,\"level_max_value\":255}");
        lamp.toObject();

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(lamp.getSerializable());
        Device copy = (Device) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        copy.toObject();

        assertTrue(copy instanceof LampDevice);
        assertEquals(lamp, copy);
        assertEquals("吊灯", copy.getName());
        assertEquals(255, copy.capabilities.getInt("level_max_value"));
        assertEquals(LampDevice.LIGHT_TYPE_LAMP, copy.properties.getInt("type"));
        assertEquals(-1, copy.status.getInt("state"));
    }
}
