package app.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvitor.smarthome.device.bean.Device;
import com.syvitor.smarthome.device.bean.DeviceType;

import net.prinono.PacketDecoder;
import net.prinono.PacketEncoder;
import net.prinono.PacketParser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.chat.model.ContentMessage;
import app.chat.model.Message2;
import app.chat.model.TerminalUser;
import app.chat.model.TextMessage;
import app.model.Schedule;
import app.model.User;
import app.util.AppPreferences;
import packet.encode.MessagePacker;
import packet.encode.ProtocolHelper;
import scene.Scene;
import stub.host.HostStub;
import stub.host.RelayStub;

/**
 * The host link as MainActivity sets it up, against the host and relay stand-ins on loopback. Every
 * callback the manager makes is written to one queue in the order it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    private static final String MAC = "A1B2C3D4E5F6";
    private static final int HOST_ID = 7;
    private static final int LAMP = 5;

    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private HostStub host;
    private RelayStub relay;

    @Before
    public void startStandIns() throws Exception {
        host = new HostStub(MAC, HOST_ID);
        host.addDevice(LAMP, DeviceType.SWITCH_LIGHT);
        relay = new RelayStub(host);
    }

    @After
    public void stopAll() throws Exception {
        ConnectionManager.getInstance().release();
        relay.stop();
        host.stop();
    }

    @Test
    public void discoveryFindsTheHostAtTheAddressTheSettingNames() throws Exception {
        System.setProperty("smarthome.discovery", host.getDiscoveryAddress());
        HostScanner scanner = HostScanner.getInstance(RuntimeEnvironment.getApplication());
        scanner.setListener((hostId, mac, ip, port) -> events.add(hostId + " " + mac + " " + ip + ":" + port));
        scanner.start2();
        String found = null;
        // the scanner binds its socket on its own thread, so searches are repeated until it answers
        for (int i = 0; i < 50 && found == null; i++) {
            scanner.sendSearch(HOST_ID, MAC);
            found = events.poll(100, TimeUnit.MILLISECONDS);
        }
        scanner.stop();
        System.clearProperty("smarthome.discovery");
        assertEquals(HOST_ID + " " + MAC + " " + host.getAddress() + ":" + host.getPort(), found);
    }

    @Test
    public void directLinkAuthenticatesAndASwitchComesBackAsTheLampsStatus() throws Exception {
        connect(11, 21);
        assertEquals("connected 1", next());
        assertTrue(DeviceRequestSender.controlDevice(HOST_ID, MAC, new int[]{1, 0, 0, 0}, lamp()));
        assertEquals("device.decode 5/1", next());
        // a status query reads the state the command left
        assertTrue(DeviceRequestSender.queryDeviceStatus(HOST_ID, MAC, lamp()));
        assertEquals("device.encode 5/1", next());
        assertTrue(next().startsWith("message 19 "));
    }

    @Test
    public void withTheDirectPortClosedTheSameSwitchGoesThroughTheRelay() throws Exception {
        host.closeDirectPort();
        connect(11, 21);
        assertEquals("status 1/1", next());
        assertEquals("connected 2", next());
        assertTrue(DeviceRequestSender.controlDevice(HOST_ID, MAC, new int[]{0, 0, 0, 0}, lamp()));
        assertEquals("device.decode 5/0", next());
    }

    @Test
    public void aCreatedSceneRunsAndACreatedScheduleTogglesBackToTheirListeners() throws Exception {
        connect(11, 21);
        assertEquals("connected 1", next());
        Device on = lamp();
        on.status.put("state", 1);
        Scene scene = new Scene();
        scene.setSceneId(301);
        scene.setName("回家");
        scene.setDevices(Arrays.asList(on));
        assertTrue(DeviceCommandSender.sendScene(MAC, 21, scene));
        Scene created = ProtocolHelper.parseScene(data(next(), 1));
        assertEquals(301, created.getSceneId());
        assertTrue(DeviceRequestSender.controlScene(HOST_ID, MAC, 1, created));
        assertEquals("device.encode 5/1", next());
        assertEquals("scene.decode " + created.getHostSceneId(), next());

        Schedule schedule = new Schedule();
        schedule.setScheduleId(401);
        schedule.setHostObjectId(LAMP);
        schedule.setTime("07:30");
        schedule.setWeekDays("1,2,3");
        schedule.setOpen(true);
        assertTrue(DeviceCommandSender.sendTimer(MAC, 21, schedule));
        Schedule added = ProtocolHelper.parseSchedule(data(next(), 4));
        assertEquals(401, added.getScheduleId());
        assertTrue(DeviceRequestSender.controlTimer(HOST_ID, MAC, 0, added));
        assertEquals("timed.decode " + added.getHostScheduleId() + "/0", next());
    }

    @Test
    public void aMessageSentByOneTerminalIsInTheHistoryAnotherReads() throws Exception {
        connect(11, 21);
        assertEquals("connected 1", next());
        User sender = new User();
        sender.setUserId(11);
        assertTrue(MessageHelper.sendImMessage(21, MAC, MessageHelper.createTextMessage(sender, "晚饭好了")));
        assertEquals("payload 11/21 晚饭好了", next());
        ConnectionManager.getInstance().release();

        connect(12, 22);
        assertEquals("connected 1", next());
        assertTrue(MessageHelper.queryHistoryMessages(22, MAC, 1, 0));
        assertEquals("history 1/1 11/21 晚饭好了", next());
    }

    /** Frames split across reads or run together, with a stray byte between, each reach the listener that handles them. */
    @Test
    public void framesSplitOrRunTogetherReachTheListenerThatHandlesThem() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        ConnectionManager mgr = listen();
        mgr.sendToHost(server.getInetAddress().getHostAddress(), server.getLocalPort());
        mgr.sendToAll(HOST_ID, 21, MAC, 11, AppPreferences.getDeviceId(context()));
        mgr.reconnect();
        Socket socket = server.accept();
        byte[] auth = new byte[19];
        new DataInputStream(socket.getInputStream()).readFully(auth);
        assertEquals(0x84, ProtocolHelper.getFrameCommand(auth));

        ContentMessage popup = new ContentMessage();
        popup.setType(3);
        popup.setData("{\"text\":\"门开了\"}");
        byte[] message = MessagePacker.encodeMessage(21, MAC, popup);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(message, 0, 8);
        record.write(new byte[]{5, 1, 1});
        record.write(message, 9, message.length - 9);
        byte[] popupFrame = record.toByteArray();
        byte[] body = "{\"result\":0}".getBytes("utf-8");
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        byte[] head = packet(22, 0, 0, 0);
        head[1] = (byte) 0xFD;
        json.write(head, 0, 9);
        json.write(new byte[]{0, 0, 0, (byte) body.length});
        json.write(body);
        json.write(0xEA);

        ByteArrayOutputStream first = new ByteArrayOutputStream();
        first.write(packet(0x84, 0x41, 0, 0));
        first.write(0x00);
        first.write(packet(2, 1, LAMP, DeviceType.SWITCH_LIGHT));
        first.write(packet(1, 1, 9, 0x70));
        first.write(popupFrame, 0, 20);
        OutputStream out = socket.getOutputStream();
        out.write(first.toByteArray());
        out.flush();
        // the whole frames are handled while the popup's first part waits for the rest
        for (String event : Arrays.asList("connected 1", "device.encode 5/1", "timed.decode 9/1")) {
            assertEquals(event, next());
        }
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        second.write(popupFrame, 20, popupFrame.length - 20);
        second.write(packet(2, 1, 3, 0x62));
        second.write(packet(0xC5, 1, 0, 0));
        second.write(json.toByteArray());
        out.write(second.toByteArray());
        out.flush();

        for (String event : Arrays.asList("popup 1/1 门开了", "scene.encode 3", "upgrade true 0", "message 22 {\"result\":0}")) {
            assertEquals(event, next());
        }
        socket.close();
        server.close();
    }

    private byte[] packet(int op, int b11, int id, int b17) {
        byte[] packet = new byte[19];
        packet[0] = (byte) 0xEC;
        packet[1] = (byte) 0xFF;
        for (int i = 0; i < 6; i++) {
            packet[2 + i] = (byte) Integer.parseInt(MAC.substring(i * 2, i * 2 + 2), 16);
        }
        packet[8] = (byte) op;
        packet[10] = HOST_ID;
        packet[11] = (byte) b11;
        packet[16] = (byte) id;
        packet[17] = (byte) b17;
        packet[18] = (byte) 0xEA;
        return packet;
    }

    private static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    private static Device lamp() {
        Device lamp = Device.getObject(DeviceType.SWITCH_LIGHT);
        lamp.setDeviceId(LAMP);
        lamp.setType(DeviceType.SWITCH_LIGHT);
        return lamp;
    }

    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    private static JSONObject data(String event, int cmdId) throws Exception {
        assertTrue(event, event.startsWith("message " + cmdId + " "));
        return new JSONObject(event.substring(event.indexOf('{'))).getJSONObject("data");
    }

    /** The set-up of MainActivity.connectHost, with the stand-ins' addresses in the preferences' place. */
    private void connect(int userId, int terminalId) {
        ConnectionManager mgr = listen();
        mgr.sendToHost(host.getAddress(), host.getPort());
        mgr.sendToTerminal(relay.getAddress(), relay.getPort());
        mgr.sendToAll(HOST_ID, terminalId, MAC, userId, AppPreferences.getDeviceId(context()));
        mgr.reconnect();
    }

    private ConnectionManager listen() {
        ConnectionManager mgr = ConnectionManager.getInstance();
        Recorder recorder = new Recorder();
        mgr.setStateListener(recorder);
        mgr.setDeviceListener(recorder);
        mgr.setCommandListener(recorder);
        mgr.setMessageListener(recorder);
        mgr.addDeviceListener(new PacketEncoder() {
            public void encode(byte[] f) {
                events.add("device.encode " + ProtocolHelper.readSequenceNo(f) + "/" + ProtocolHelper.getFrameType(f));
            }

            public void decode(byte[] f) {
                events.add("device.decode " + ProtocolHelper.readSequenceNo(f) + "/" + ProtocolHelper.getFrameType(f));
            }
        });
        mgr.addSceneListener(new PacketDecoder() {
            public void encode(byte[] f) {
                events.add("scene.encode " + ProtocolHelper.readPayloadLength(f));
            }

            public void decode(byte[] f) {
                events.add("scene.decode " + ProtocolHelper.readPayloadLength(f));
            }
        });
        mgr.addTimedListener(new PacketParser() {
            public void encode(byte[] f) {
                events.add("timed.encode " + ProtocolHelper.readFrameIndex(f) + "/" + ProtocolHelper.getFrameType(f));
            }

            public void decode(byte[] f) {
                events.add("timed.decode " + ProtocolHelper.readFrameIndex(f) + "/" + ProtocolHelper.getFrameType(f));
            }
        });
        return mgr;
    }

    private class Recorder implements ConnectionManager.StateListener, ConnectionManager.MessageListener,
            ConnectionManager.DeviceListener, ConnectionManager.CommandListener {
        public void onStatus(int state, int errorCode) {
            events.add("status " + state + "/" + errorCode);
        }

        public void onDisconnected(int state) {
            events.add("disconnected " + state);
        }

        public void onConnected(int state) {
            events.add("connected " + state);
        }

        public void onMessage(int cmdId, String text) {
            events.add("message " + cmdId + " " + text);
        }

        public void onAck(boolean success, int drivers) {
            events.add("upgrade " + success + " " + drivers);
        }

        public void onAlert() {
            events.add("alert");
        }

        public void onCountChanged(int maxId) {
            events.add("count " + maxId);
        }

        public void onUserList(int total, List<TerminalUser> users) {
            events.add("users " + total);
        }

        public void onRecord(int total, int index, Message2 message) {
            events.add("popup " + total + "/" + index + " " + ((ContentMessage) message).getContent());
        }

        public void onPayload(Message2 message) {
            events.add("payload " + message.getSendUserId() + "/" + message.getTerminalId() + " "
                    + ((TextMessage) message).getContent());
        }

        public void onRecordUpdate(int total, int index, Message2 message) {
            events.add("history " + total + "/" + index + " " + message.getSendUserId() + "/"
                    + message.getTerminalId() + " " + ((TextMessage) message).getContent());
        }
    }
}
