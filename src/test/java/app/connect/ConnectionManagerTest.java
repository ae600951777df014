/*
 * Drives the connection manager and host scanner end to end under Robolectric, using
 * SceneFixture's loopback host and a RelayStub. Callbacks become short strings on the shared
 * events queue, and each test reads them back in order with a timeout, so a missing event shows up
 * as a null mismatch instead of a hang. The framing test plays the host itself: it accepts the
 * manager's socket, checks the first frame, then writes hand-built 19-byte frames in two chunks.
 */
package app.connect;

import static com.syvitor.smarthome.scene.SceneFixture.HOST_ID;
import static com.syvitor.smarthome.scene.SceneFixture.LAMP;
import static com.syvitor.smarthome.scene.SceneFixture.MAC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.syvitor.smarthome.R;
import com.syvitor.smarthome.device.bean.DeviceType;
import com.syvitor.smarthome.device.db.impl.DeviceImpl;
import com.syvitor.smarthome.scene.SceneFixture;

import net.prinono.PacketDecoder;
import net.prinono.PacketEncoder;
import net.prinono.PacketParser;

import org.junit.Rule;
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
import app.util.AppPreferences;
import packet.encode.MessagePacker;
import packet.encode.ProtocolHelper;
import stub.host.RelayStub;

/**
 * The host link against the host and relay stand-ins on loopback (SceneFixture's home, its link up
 * directly), and against a raw socket for the framing. Every callback the manager makes there is
 * written to one queue in the order it comes.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerTest {

    /**
     * Rule-managed fixture that supplies the host, the lamp id and the main-screen and wait
     * helpers used below.
     */
    @Rule
    public final SceneFixture fx = new SceneFixture();
    /**
     * Unbounded and thread-safe, so manager and scanner threads can add events while the test
     * thread polls.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** The scanner sends its search to the address the setting names (the fixture points it at the host stand-in). */
    @Test
    public void discoveryFindsTheHostAtTheAddressTheSettingNames() throws Exception {
        HostScanner scanner = HostScanner.getInstance(RuntimeEnvironment.getApplication());
        scanner.setListener((hostId, mac, ip, port) -> events.add(hostId + " " + mac + " " + ip + ":" + port));
        scanner.start();
        String found = null;
        // the scanner binds its socket on its own thread, so searches are repeated until it answers
        for (int i = 0; i < 50 && found == null; i++) {
            scanner.sendSearch(HOST_ID, MAC);
            // Fifty tries of up to 100 ms each bound the wait to about five seconds; if nothing
            // answers, found stays null and the assertion fails.
            found = events.poll(100, TimeUnit.MILLISECONDS);
        }
        scanner.stop();
        // The expected text is built in the listener's format: host id, MAC, then address:port.
        assertEquals(HOST_ID + " " + MAC + " " + fx.host.getAddress() + ":" + fx.host.getPort(), found);
    }

    /** The main screen, with the host out of reach on the LAN, links through the relay the preferences name; a switch goes that way. */
    @Test
    public void withTheDirectPortClosedTheMainScreenSwitchesThroughTheRelay() throws Exception {
        RelayStub relay = new RelayStub(fx.host);
        // the host is off this LAN: its direct port closed, no search reaches it
        fx.host.closeDirectPort();
        System.setProperty("smarthome.discovery", "127.0.0.1:9");
        // The key names are kept exactly as written, ecouldPort included, since the same key holds
        // the port that syncSession stores.
        AppPreferences.getPreferences(context()).edit().putString("ecloudAddress", relay.getAddress())
                .putInt("ecouldPort", relay.getPort()).commit();
        fx.main(R.mipmap.icon_conn_warning);
        // The switch command must be accepted while only the relay path is up, and the lamp must
        // then reach state 1 through it.
        assertTrue(DeviceRequestSender.controlDevice(HOST_ID, MAC, new int[]{1, 0, 0, 0}, new DeviceImpl(context()).getDevice(fx.lampId)));
        fx.awaitDevice(LAMP, 1);
        relay.stop();
    }

    /** Frames split across reads or run together, with a stray byte between, each reach the listener that handles them. */
    @Test
    public void framesSplitOrRunTogetherReachTheListenerThatHandlesThem() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the single
        // connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // The manager is a singleton, so any link left by an earlier test is released before
        // listeners are attached.
        ConnectionManager.getInstance().release();
        ConnectionManager mgr = listen();
        // The manager is pointed at the local server before reconnect opens the socket, so accept
        // returns that connection.
        mgr.sendToHost(server.getInetAddress().getHostAddress(), server.getLocalPort());
        mgr.sendToAll(HOST_ID, 21, MAC, 11, AppPreferences.getDeviceId(context()));
        mgr.reconnect();
        Socket socket = server.accept();
        // The manager's first frame is 19 bytes with command 0x84; readFully blocks until all 19
        // arrive.
        byte[] auth = new byte[19];
        new DataInputStream(socket.getInputStream()).readFully(auth);
        assertEquals(0x84, ProtocolHelper.getFrameCommand(auth));

        ContentMessage popup = new ContentMessage();
        popup.setType(3);
        popup.setData("{\"text\":\"门开了\"}");
        byte[] message = MessagePacker.encodeMessage(21, MAC, popup);
        // The popup frame is the packed message with its byte 8 replaced by the three bytes 5, 1,
        // 1, so an N-byte message gives an N + 2 byte frame.
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(message, 0, 8);
        record.write(new byte[]{5, 1, 1});
        record.write(message, 9, message.length - 9);
        byte[] popupFrame = record.toByteArray();
        // The body is 12 ASCII bytes, so it fits the single low byte of the four-byte length
        // written below; that form only carries lengths up to 255.
        byte[] body = "{\"result\":0}".getBytes("utf-8");
        ByteArrayOutputStream json = new ByteArrayOutputStream();
        // The JSON frame takes the first nine bytes of a regular packet with byte 1 set to 0xFD,
        // then the length, the body and a closing 0xEA: 9 + 4 + 12 + 1 = 26 bytes.
        byte[] head = packet(22, 0, 0, 0);
        head[1] = (byte) 0xFD;
        json.write(head, 0, 9);
        json.write(new byte[]{0, 0, 0, (byte) body.length});
        json.write(body);
        json.write(0xEA);

        // The first chunk holds three whole frames around one stray zero byte and ends with only
        // 20 bytes of the popup frame, so its tail comes in the second chunk.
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
        for (String event : Arrays.asList("connected 1", "device.encode 17/1", "timed.decode 9/1")) {
            assertEquals(event, next());
        }
        // The popup's tail comes first here, so its event must come before those of the frames
        // after it.
        ByteArrayOutputStream second = new ByteArrayOutputStream();
        second.write(popupFrame, 20, popupFrame.length - 20);
        second.write(packet(2, 1, 3, 0x62));
        second.write(packet(0xC5, 1, 0, 0));
        second.write(json.toByteArray());
        out.write(second.toByteArray());
        out.flush();

        // The frame with op 2 went to the device listener in the first chunk and to the scene
        // listener here, so routing depends on more than byte 8.
        for (String event : Arrays.asList("popup 1/1 门开了", "scene.encode 3", "upgrade true 0", "message 22 {\"result\":0}")) {
            assertEquals(event, next());
        }
        socket.close();
        server.close();
    }

    /**
     * Builds a 19-byte frame: bytes 0 and 1 fixed, 2 to 7 the fixture MAC, 8 the op, 10 the host
     * id, 11, 16 and 17 from the arguments, 18 fixed at 0xEA. Bytes 9 and 12 to 15 stay zero, and
     * each int keeps only its low byte.
     */
    private byte[] packet(int op, int b11, int id, int b17) {
        byte[] packet = new byte[19];
        packet[0] = (byte) 0xEC;
        packet[1] = (byte) 0xFF;
        for (int i = 0; i < 6; i++) {
            // MAC must be 12 hex digits; a pair such as A0 becomes the byte 0xA0.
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

    /**
     * Returns null after five seconds with nothing queued, so the caller's assertEquals fails
     * instead of waiting forever.
     */
    private String next() throws InterruptedException {
        return events.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Registers one Recorder for the four listener roles, then adds a recording listener for
     * device, scene and timed frames; the strings the tests expect follow these formats.
     */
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

    /**
     * Turns each manager callback into one event string; the tests compare exact strings, so a
     * format change here needs matching changes in the expected lists.
     */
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
            // Casts to ContentMessage, the type the popup record was built from.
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
