/*
 * Manages a single direct TCP link to a host at a configured address. connect opens the session,
 * sends an authentication control packet once the socket is open, and waits up to 8 seconds for a
 * command-132 reply. A reply flagged 0x41 starts a 60-second heartbeat and calls onAuthSuccess,
 * while 0x40 disconnects with error 2. Incoming packets pass a device filter by MAC, or by host ID
 * when the MAC is all zeros, and are then routed by command and status code to ConnectionListener
 * callbacks in the same way as on the cloud's second server. Timeout and heartbeat-ack checks run
 * on a main-thread Handler, and disconnect cancels them together with the heartbeat timer.
 */
package net.prinono;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.syvitor.smarthome.SmartHomeApplication;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import packet.encode.CommandPacker;
import packet.encode.HexUtils;
import packet.encode.ProtocolHelper;

/**
 * 直连管理类
 */
public class HostConnection {

    private String host;
    private int port;
    private TcpSession session;
    /**
     * Serves as both first delay and period, so the first heartbeat follows a successful
     * authentication by one minute.
     */
    private final int heartbeatInterval = 60 * 1000;// 1分钟, 毫秒为单位
    private Timer heartbeatTimer;
    private TimerTask heartbeatTask;
    /**
     * True from connect until the command-132 reply, a failed open, the 8-second check or
     * disconnect.
     */
    private boolean connecting = false;
    private int deviceId;
    private String mac;
    private int deviceType;
    private int channel;
    private boolean heartbeatAcked = false; // 心跳是否已确认
    /**
     * Passed to the TcpSession as its timeout; it is shorter than the cloud connection's 10000.
     */
    private int timeoutMs = 3000;
    private ConnectionListener listener;
    private static HostConnection instance;//使用单例模式的类
    private Handler mainHandler = new Handler(Looper.getMainLooper());// 将任务切回主线程

    private HostConnection() {

    }

    /**
     * Lazily creates the one shared instance; every caller shares its session, flags and listener.
     */
    public static HostConnection getInstance() {
        if (instance == null) {
            instance = new HostConnection();
        }
        return instance;
    }

    /**
     * 关闭连接
     */
    public void disconnect() {
        // Stops the heartbeat task and ends the timer thread.
        if (heartbeatTask != null) heartbeatTask.cancel();
        if (heartbeatTimer != null) heartbeatTimer.cancel();

        connecting = false;
        // Dropping the pending callbacks cancels the 8-second auth and heartbeat-ack checks, so
        // they cannot report after a deliberate close.
        mainHandler.removeCallbacksAndMessages(null); // 移除所有待执行的回调

        // The session reference is kept after close, so isConnected then depends on
        // session.isOpen, and sendPacket still calls session.send.
        if (session != null) {

            session.close();
            Log.e("Host", "连接已关闭");
        }
    }

    /**
     * 连接
     */
    public void connect() {
        // Each call replaces session with a new one on host and port; this method does not close
        // an existing session.
        session = new TcpSession(host, port, timeoutMs) {
            @Override
            public void onFrame(byte[] packet) {
                Log.d("Host", "接收到指令：" + ProtocolHelper.toHexString(packet));
                // Text frames are decoded only when a listener is set: frames under 14 bytes are
                // ignored, byte 8 is the type, and the bytes from 13 up to but not including the
                // final byte are read as UTF-8.
                if (listener != null) {
                    if (packet.length < 14) {
                        return;
                    }
                    byte type = packet[8];
                    String content;
                    try {
                        byte[] bytes = Arrays.copyOfRange(packet, 13, packet.length - 1);
                        content = new String(bytes, "utf-8");
                        listener.onMessage(type, content);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onPacket(byte[] packet) {
                //先输出原始数据包
                Log.d("Host", "接收到指令：" + ProtocolHelper.toHexString(packet));
                //先判断设备id和MAC，不相等立即不处理.
                int hostId = ProtocolHelper.readHostId(packet);
                // An all-zero MAC is matched by host ID, and any other MAC must equal the
                // configured one; unmatched packets return without effect.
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
                        // Any command-50 reply counts as the heartbeat ack. When the packet is
                        // longer than 17 bytes and byte 17 is 1, bytes 9 to 13 give server seconds
                        // and the local-minus-server offset is stored; for example, 1000 local and
                        // 990 server gives 10.
                        heartbeatAcked = true;
                        if (packet.length <= 17) {
                            break;
                        }
                        String flag = HexUtils.toHex(packet[17]);
                        if (Integer.parseInt(flag, 16) == 1) {
                            byte[] serverTimeBytes = new byte[5];
                            System.arraycopy(packet, 9, serverTimeBytes, 0, 5);
                            String serverTimeHex = HexUtils.bytesToHex(serverTimeBytes);
                            long serverTime = Long.parseLong(serverTimeHex, 16);
                            long offset = (System.currentTimeMillis() / 1000L) - serverTime;
                            SmartHomeApplication.serverTimeOffset = offset;
                        }
                        break;
                    // 推送事件
                    case 197:
                    case 201:
                        // Both push command codes pass the whole packet to onPush.
                        if (listener != null) listener.onPush(packet);
                        break;
                    // 控制指令回复
                    case 1:
                        // Control replies: status 96 or 98 goes to onAck, 112 to onTypeReply and
                        // others to onUnknown.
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
                        // Read replies: status 96 or 98 goes to onData, 112 to onStatusReply and
                        // others to onEvent.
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
                    case 132:
                        // Clearing the flag first disarms the 8-second auth check for any reply
                        // flag.
                        connecting = false;
                        handleAuthResult(packet);
                        break;
                    default:
                        break;
                }

            }

            @Override
            public void onOpened() {
                Log.e("Host", "连接成功");
                sendAuth();//发送认证消息
            }

            @Override
            public void onFailed() {
                Log.e("Host", "连接失败");
                // Error 1 means the socket could not be opened; error 2 covers authentication.
                connecting = false;

                if (listener != null) {
                    listener.onError(1); //第一个错误连接主机失败
                }
            }

            @Override
            public void onBytes(byte[] packet) {
                if (listener != null) {
                    // Raw chunks go to the listener without the device filter applied in onPacket.
                    listener.onRawData(packet);
                }
            }
        };
        // Set before open, so isConnecting is true while the socket opens.
        connecting = true;
        Log.e("Host", "开始连接{ " + host + ":" + port + " }");
        session.open();
    }

    /*
     * 处理认证回调数据
     */
    private void handleAuthResult(byte[] packet) {
        // Flag 0x41 starts the heartbeat and reports onAuthSuccess, and 0x40 disconnects with
        // error 2; any other flag does nothing more, which leaves the link open without a
        // heartbeat.
        int flag = ProtocolHelper.getFrameFlag(packet);
        //判断是否成功
        if (flag == 0x41) {
            Log.e("Host", "认证成功");
            //认证成功之后，启动心跳定时器
            startHeartbeat();
            if (listener != null) {
                listener.onAuthSuccess();
            }
        } else if (flag == 0x40) {
            Log.e("Host", "认证失败");
            disconnect(); //断开连接
            if (listener != null) {
                listener.onError(2);//第二个错误认证失败
            }
        }
    }

    /*
     * 发送认证包
     */
    private void sendAuth() {
        // The auth control packet uses code 0x01 with the MAC, type and channel, whereas the
        // cloud's second server is sent 0x02.
        byte[] authBytes = CommandPacker.encodeControl(0x01, mac, deviceType, channel);
        Log.e("Host", "发送认证指令: " + ProtocolHelper.toHexString(authBytes));
        boolean ret = sendPacket(authBytes);
        Log.e("Host", "认证指令发送" + ((ret) ? "成功" : "失败"));
        // A failed write disconnects and reports error 2 at once, without posting a timeout.
        if (ret == false) {
            disconnect();       // 主动断开
            connecting = false;
            if (listener != null) {
                listener.onError(2); //发送失败
            }
        } else {
            // 8秒后检查是否回调，未回调则超时
            mainHandler.postDelayed(new Runnable() {
                // Runs on the main thread 8 seconds later; if no command-132 reply has cleared
                // connecting, the session is closed and error 2 is reported.
                public void run() {
                    if (connecting) {
                        connecting = false;
                        session.close();
                        if (listener != null) {
                            listener.onError(2);
                        }
                    }
                }
            }, 8 * 1000);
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
        // A new Timer replaces the cancelled one, which cannot schedule again; the task runs on
        // the timer thread after 60 seconds and then every 60 seconds.
        heartbeatTask = new TimerTask() {
            @Override
            public void run() {
                // The ack flag is cleared before each send, so only a reply to this heartbeat
                // counts.
                byte[] packet = CommandPacker.encodeAuth(deviceId, mac);//设置未确认
                heartbeatAcked = false;
                boolean ret = sendPacket(packet);//发送心跳包
                // A failed write disconnects and reports onHeartbeatLost from the timer thread.
                if (!ret) {            //发送失败
                    disconnect();
                    if (listener != null) {
                        listener.onHeartbeatLost();
                    }
                } else {
                    // After 8 seconds on the main thread, a missing command-50 ack disconnects and
                    // reports onHeartbeatLost.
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
        // 开启定时器, 延迟1分钟，每1分钟执行一次
        heartbeatTimer.schedule(heartbeatTask, heartbeatInterval, heartbeatInterval);
    }

    /**
     * Uses the session's open state; it returns false without calling isOpen only when no session
     * was ever created.
     */
    public boolean isConnected() {
        if (session != null) {
            return session.isOpen();
        }
        return false;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /*
     * 发送数据包
     */
    public boolean sendPacket(byte[] packet) {
        // False with no session; otherwise the result of TcpSession.send.
        if (session != null) {
            return session.send(packet);
        }
        return false;
    }

    /**
     * 设置主机参数
     */
    public void setDeviceInfo(int deviceId, int channel, String mac, int deviceType) {
        // Must be set before connect: mac, type and channel go into the auth packet, and deviceId
        // and mac into the filter and heartbeat.
        this.deviceId = deviceId;
        this.channel = channel;
        this.mac = mac;
        this.deviceType = deviceType;
    }

    /**
     * 设置host和port
     */
    public void setHost(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /**
     * 设置监听
     */
    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }
}
