/*
 * Manages a two-stage cloud link. It opens a TCP session to a configured main server and sends a
 * settings packet; on a command-130 reply it reads a second server address, closes the first
 * session and connects there. On the second server it sends an authentication packet, waits for
 * command 133 and then command 192, and on a bind status of 1 starts a 60-second heartbeat and
 * calls onAuthSuccess. Incoming packets are filtered by device MAC, or by host ID when the MAC is
 * all zeros, then routed by command and status code to ConnectionListener callbacks. Each waiting
 * step posts an 8-second check to a main-thread Handler, and disconnect cancels these checks along
 * with the heartbeat timer. setHost and setDeviceInfo must be called before connectHost, since the
 * sessions and packets read those fields.
 */
package net.prinono;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.syvitor.smarthome.SmartHomeApplication;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import packet.encode.CommandPacker;
import packet.encode.HexUtils;
import packet.encode.ProtocolHelper;

public class CloudConnection {
    private String host;
    private int port;
    private TcpSession client;
    /**
     * Used both as the first delay and as the period of the heartbeat schedule, so the first
     * heartbeat goes out a full minute after a bind success.
     */
    private final int heartbeatInterval = 60 * 1000;// 1分钟, 毫秒为单位
    private Timer heartbeatTimer;
    private TimerTask heartbeatTask;
    /**
     * True from the start of connectServer until a command-133 reply, a failed open, the 8-second
     * check or disconnect; isConnecting reports it together with hostConnecting.
     */
    private boolean serverConnecting = false;
    /**
     * True from connectHost until the command-130 redirect reply, a failed open, the 8-second
     * check or disconnect.
     */
    private boolean hostConnecting = false;
    private int deviceId;
    private int channel;
    private String mac;
    private int deviceType;
    private boolean heartbeatAcked = false; // 心跳是否已确认
    /**
     * Passed as the timeout to each TcpSession this class creates, for both the main and the
     * second server.
     */
    private int timeoutMs = 10000;
    private ConnectionListener listener;
    private static CloudConnection instance;//使用单例模式的类
    private Handler mainHandler = new Handler(Looper.getMainLooper());// 将任务切回主线程
    /**
     * Set only by setDeviceInfo and sent in the settings packet to the main server, so
     * setDeviceInfo must run before connectHost.
     */
    private String ipHex;

    private CloudConnection() {

    }

    /**
     * Lazily creates the single shared instance on first call; every caller then shares the same
     * session, flags and listener.
     */
    public static CloudConnection getInstance() {
        if (instance == null) {
            instance = new CloudConnection();
        }
        return instance;
    }

    /**
     * 设置主机地址
     */
    public void setHost(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * 设置监听器
     */
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    /**
     * 关闭连接
     */
    public void disconnect() {
        // Cancelling both task and timer stops further heartbeats and ends the timer thread.
        if (heartbeatTask != null) heartbeatTask.cancel();
        if (heartbeatTimer != null) heartbeatTimer.cancel();

        hostConnecting = false;
        serverConnecting = false;
        // Dropping the pending callbacks removes the 8-second timeout and heartbeat-ack checks, so
        // a deliberate close does not later report an error or a lost heartbeat.
        mainHandler.removeCallbacksAndMessages(null); // 移除所有待执行的回调

        if (client != null) {
            client.close();
            Log.e("ECloud", "连接已关闭");
        }
        // With the reference cleared, sendPacket and isConnected return false until a new session
        // is created.
        client = null;
    }

    /**
     * 连接主服务器
     */
    public void connectHost() {
        // Each call builds a new session on host and port; this method replaces the previous
        // client reference without closing it.
        client = new TcpSession(host, port, timeoutMs) {
            @Override
            public void onFrame(byte[] packet) {
            }

            @Override
            public void onOpened() {
                Log.e("ECloud", "连接主服务器成功");
                // Settings are sent only once the socket is open, because sendPacket writes
                // through client.
                sendHostAuth();
            }

            @Override
            public void onFailed() {
                Log.e("ECloud", "连接主服务器失败");
                hostConnecting = false;
                if (listener != null) {
                    listener.onError(1);
                }
            }


            @Override
            public void onBytes(byte[] bytes) {
            }

            @Override
            public void onPacket(byte[] packet) {
                //输出原始指令
                Log.d("ECloud", "主服务器接收到指令：" + ProtocolHelper.toHexString(packet));
                //先判断设备id和MAC，不相等则不处理
                int hostId = ProtocolHelper.readHostId(packet);
                // A packet for another device returns here before any state changes.
                String deviceMac = ProtocolHelper.getDeviceMac(packet);
                if ("000000000000".equals(deviceMac)) {
                    if (deviceId != hostId) return;
                } else {
                    if (!mac.equals(deviceMac)) return;
                }
                int cmd = ProtocolHelper.getFrameCommand(packet);
                switch (cmd) {
                    // 返回从服务器地址
                    case 130:
                        // Cleared first so the main-server phase counts as finished; only command
                        // 130 is handled on this session and every other command is ignored.
                        hostConnecting = false;
                        handleServerRedirect(packet);
                        break;
                }
            }
        };
        hostConnecting = true;
        Log.e("ECloud", "开始连接主服务器{ " + host + ":" + port + " }");
        client.open();
    }

    /*
     * 向主服务器发送从服务器指令
     */
    private void sendHostAuth() {

        // The settings packet carries the device ID, MAC, type and the ipHex value built by
        // setDeviceInfo.
        byte[] authBytes = CommandPacker.encodeSetting(deviceId, mac, deviceType, ipHex);
        Log.e("ECloud", "发送从服务器指令{ " + ProtocolHelper.toHexString(authBytes) + " }");
        boolean ret = sendPacket(authBytes);
        Log.e("ECloud", "从服务器指令发送" + ((ret) ? "成功" : "失败"));
        if (ret == false) {
            // On a failed write the session is torn down and error 1 is reported at once, with no
            // timeout posted.
            disconnect();
            hostConnecting = false;
            if (listener != null) {
                listener.onError(1); //发送失败
            }
        } else {
            // If no command-130 reply has cleared hostConnecting within 8 seconds, the session is
            // closed and error 1 is reported on the main thread; the reply path and disconnect
            // both prevent this.
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (hostConnecting) {
                        hostConnecting = false;
                        client.close();
                        if (listener != null) {
                            listener.onError(1);
                        }
                    }
                }
            }, 8 * 1000);
        }
    }

    /*
     * 发送认证消息包
     */
    private void sendAuth() {
        byte[] packet;
        // With no usable MAC, the device is identified by ID through the packet from
        // encodeHeartbeat; otherwise a control packet with code 0x02, the MAC, type and channel is
        // sent.
        if (TextUtils.isEmpty(mac) || "000000000000".equals(mac)) {
            packet = CommandPacker.encodeHeartbeat(deviceId, deviceType);
        } else {
            packet = CommandPacker.encodeControl(0x02, mac, deviceType, channel);
        }

        Log.e("ECloud", "发送认证指令: " + ProtocolHelper.toHexString(packet));
        boolean ret = sendPacket(packet);
        Log.e("ECloud", "认证指令发送" + ((ret) ? "成功" : "失败"));
        if (ret == false) {
            disconnect();
            serverConnecting = false;
            if (listener != null) {
                listener.onError(1); //发送失败
            }
        } else {
            // Same 8-second guard as for the main server, disarmed by the command-133 reply or by
            // disconnect.
            mainHandler.postDelayed(new Runnable() {
                public void run() {
                    if (serverConnecting) {
                        serverConnecting = false;
                        client.close();
                        if (listener != null) {
                            listener.onError(1);
                        }
                    }
                }
            }, 8 * 1000);
        }
    }

    private void handleServerRedirect(byte[] packet) {

        // The port comes from the field that ProtocolHelper.readTotalCount returns for this
        // packet.
        String serverIp = ProtocolHelper.getIpAddress(packet);
        int serverPort = ProtocolHelper.readTotalCount(packet);
        // Disconnecting first closes the main-server session and removes its pending timeout
        // before client is replaced by the new session.
        disconnect();
        Log.e("ECloud", "从服务器{ " + serverIp + ":" + serverPort + " }");
        connectServer(serverIp, serverPort);
    }

    // 连接从服务器
    private void connectServer(String serverIp, int serverPort) {
        // Unlike the main-server session, this one forwards text frames, raw bytes and routed
        // packets to the listener.
        client = new TcpSession(serverIp, serverPort, timeoutMs) {
            @Override
            public void onFrame(byte[] packet) {

                Log.d("ECloud", "从服务器接收到指令：" + ProtocolHelper.toHexString(packet));

                // Frames under 14 bytes are ignored; otherwise byte 8 is the message type and the
                // bytes from 13 up to, but not including, the last byte are decoded as UTF-8, so a
                // 20-byte frame yields 6 bytes of text.
                if (packet.length < 14) {
                    return;
                }
                byte type = packet[8];
                String content;
                try {
                    byte[] bytes = Arrays.copyOfRange(packet, 13, packet.length - 1);
                    content = new String(bytes, "utf-8");
                    if (listener != null)
                        listener.onMessage(type, content);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void onPacket(byte[] packet) {
                //输出原始指令
                Log.d("ECloud", "从服务器接收到指令：" + ProtocolHelper.toHexString(packet));
                //先判断设备id和MAC，不相等立即不处理.

                int hostId = ProtocolHelper.readHostId(packet);
                // Same device filter as on the main server: an all-zero MAC is matched by host ID,
                // and any other MAC must equal the configured one.
                String deviceMac = ProtocolHelper.getDeviceMac(packet);
                if ("000000000000".equals(deviceMac)) {
                    if (deviceId != hostId) return;
                } else {
                    if (!mac.equals(deviceMac)) return;
                }

                int cmd = ProtocolHelper.getFrameCommand(packet);

                switch (cmd) {

                    //心跳包
                    case 50:
                        // Any command-50 reply marks the heartbeat acknowledged, even a short one,
                        // which keeps the 8-second heartbeat check from disconnecting.
                        heartbeatAcked = true;
                        // Byte 17 is read only when the packet is longer than 17 bytes; a value of
                        // 1 there means bytes 9 to 13 carry the server time.
                        if (packet.length <= 17) {
                            break;
                        }
                        String flag = HexUtils.toHex(packet[17]);
                        if (Integer.parseInt(flag, 16) == 1) {
                            byte[] serverTimeBytes = new byte[5];
                            System.arraycopy(packet, 9, serverTimeBytes, 0, 5);
                            // The five bytes are turned into a hex string and parsed as seconds;
                            // if the device clock reads 1000 seconds and the server 990, the
                            // stored offset is 10.
                            String serverTimeHex = HexUtils.bytesToHex(serverTimeBytes);
                            long serverTime = Long.parseLong(serverTimeHex, 16);
                            long offset = (System.currentTimeMillis() / 1000L) - serverTime;
                            SmartHomeApplication.serverTimeOffset = offset;
                        }
                        break;
                    // 推送事件
                    case 197:
                    // Both push command codes pass the whole packet to onPush.
                    case 201:
                        if (listener != null)
                            listener.onPush(packet);
                        break;
                    // 控制指令回复
                    case 1:
                        // Control replies are split by status: 96 or 98 go to onAck, 112 to
                        // onTypeReply and any other value to onUnknown.
                        int status = ProtocolHelper.getFrameStatus(packet);
                        switch (status) {
                            case 96:
                            case 98:
                                if (listener != null)
                                    listener.onAck(packet);
                                break;
                            case 112:
                                if (listener != null)
                                    listener.onTypeReply(packet);
                                break;
                            default:
                                if (listener != null)
                                    listener.onUnknown(packet);
                                break;
                        }
                        break;
                    // 读取指令回复
                    case 2:
                        // Read replies use the same status split: 96 or 98 go to onData, 112 to
                        // onStatusReply and anything else to onEvent.
                        int status2 = ProtocolHelper.getFrameStatus(packet);
                        switch (status2) {
                            case 96:
                            case 98:
                                if (listener != null)
                                    listener.onData(packet);
                                break;
                            case 112:
                                if (listener != null)
                                    listener.onStatusReply(packet);
                                break;
                            default:
                                if (listener != null)
                                    listener.onEvent(packet);
                                break;
                        }
                        break;
                    // 认证回复
                    case 133:
                        // Clearing the flag first stops the 8-second auth timeout from firing,
                        // whatever the result.
                        serverConnecting = false;
                        handleAuthResult(packet);
                        break;
                    // 连接主机
                    case 192:
                        // Command 192 reports whether the cloud reached the host; only this step
                        // starts the heartbeat.
                        handleConnectResult(packet);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onOpened() {
                Log.e("ECloud", "连接从服务器成功");
                sendAuth();//发送认证消息
            }

            @Override
            public void onFailed() {
                Log.e("ECloud", "连接从服务器失败");
                serverConnecting = false;
                if (listener != null) {
                    listener.onError(1);
                }
            }

            @Override
            public void onBytes(byte[] bytes) {
                if (listener != null) {
                    // Raw chunks go to the listener without the device filter applied in onPacket.
                    listener.onRawData(bytes);
                }
            }
        };
        // Set before open, so isConnecting is already true while the socket is opening.
        serverConnecting = true;
        Log.e("ECloud", "开始连接从服务器{ " + serverIp + ":" + serverPort + " }");
        client.open();
    }

    /*
     * 处理认证回调数据
     */
    private void handleAuthResult(byte[] packet) {
        // Only flag 0x40 counts as failure, leading to disconnect and error 2; any other flag just
        // logs success, and the link then waits for command 192.
        int flag = ProtocolHelper.getFrameFlag(packet);
        //判断是否成功
        if (flag == 0x40) {
            Log.e("ECloud", "认证失败");
            disconnect(); //断开连接
            if (listener != null) {
                listener.onError(2);
            }
        } else {
            Log.e("ECloud", "认证成功");
        }
    }

    /**
     * 处理连接主机结果
     */
    private void handleConnectResult(byte[] packet) {
        //判断是否成功
        int bindStatus = ProtocolHelper.getFrameFlag(packet);
        // Status 1 starts the heartbeat and reports onAuthSuccess, status 0 disconnects with error
        // 3, and any other value changes nothing.
        if (bindStatus == 1) {
            Log.e("ECloud", "云端连接主机成功");
            startHeartbeat();// Start heartbeat
            if (listener != null) {
                listener.onAuthSuccess();
            }
        } else if (bindStatus == 0) {
            Log.e("ECloud", "云端连接主机失败");
            disconnect(); //断开连接
            if (listener != null) {
                listener.onError(3);
            }
        }
    }

    /*
     * 定时发送心跳包
     */
    private void startHeartbeat() {
        //显式停止旧的定时器和Task
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
            heartbeatTimer = null;
        }
        //取消旧任务，创建新的定时器任务
        heartbeatTimer = new Timer();
        // A fresh Timer is needed because a cancelled Timer cannot schedule again; the task runs
        // on the timer's own thread, first after 60 seconds and then every 60 seconds at fixed
        // delay.
        heartbeatTask = new TimerTask() {
            @Override
            public void run() {
                // heartbeatAcked is cleared before each send, so only a command-50 reply arriving
                // after this send counts; the packet itself is built by CommandPacker.encodeAuth
                // from the device ID and MAC.
                byte[] packet = CommandPacker.encodeAuth(deviceId, mac);            //设置未确认
                heartbeatAcked = false;
                boolean ret = sendPacket(packet);            //发送心跳包
                Log.e("ECloud", "发送心跳指令: " + ProtocolHelper.toHexString(packet) + ": " + ret);
                // A failed write calls disconnect and onHeartbeatLost directly on the timer
                // thread, not the main thread.
                if (ret == false) { //发送失败
                    disconnect();
                    if (listener != null) {
                        listener.onHeartbeatLost();
                    }
                } else {
                    // The ack check is posted to the main thread; if no command-50 reply has
                    // arrived within 8 seconds, it disconnects and reports onHeartbeatLost.
                    mainHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (!heartbeatAcked) {  //未收到心跳应答
                                disconnect();
                                if (listener != null) {
                                    listener.onHeartbeatLost();
                                }
                            }
                        }
                    }, 8 * 1000);
                }
            }
        };
        //开启定时器, 延迟1分钟，每1分钟执行一次
        heartbeatTimer.schedule(heartbeatTask, heartbeatInterval, heartbeatInterval);
    }

    /*
     * 发送数据包
     */
    public boolean sendPacket(byte[] packet) {
        // Returns false when no session exists, as after disconnect; otherwise returns the result
        // of TcpSession.send.
        if (client != null) {
            return client.send(packet);
        }
        return false;
    }

    /**
     * 设置主机和网关的参数
     */

    public void setDeviceInfo(int deviceId, int channel, String mac, int deviceType, String ip) {
        this.deviceId = deviceId;
        this.channel = channel;
        this.deviceType = deviceType;
        this.mac = mac;
        // Each dot-separated part is appended after a leading 2 as at least two decimal digits,
        // not hex. A two-part address gets 00 padding, so "10.5" becomes 2100500, which
        // intToPaddedHex renders at width 6. A non-numeric part, or a digit string beyond the int
        // range, makes Integer.parseInt throw NumberFormatException.
        String[] arr = ip.split("[.]");
        String str = "2";
        for (int i = 0; i < arr.length; i++) {
            int num = Integer.parseInt(arr[i]);
            String hex = String.format("%02d", num);
            str += hex;
        }
        if (arr.length == 2) {
            str += "00";
        }
        int num = Integer.parseInt(str);
        ipHex = HexUtils.intToPaddedHex(num, 6);
        System.out.print(ipHex);
    }

    /**
     * Reports the session's own open state, and false when no session exists.
     */
    public boolean isConnected() {
        if (client != null) {
            return client.isOpen();
        }
        return false;
    }

    /**
     * True during either phase, whether the main server or the second server is being connected.
     */
    public boolean isConnecting() {
        return hostConnecting || serverConnecting;
    }

}
