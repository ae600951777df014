/*
 * Finds hosts on the local network over UDP. start() closes any old socket and runs run() on a new
 * thread, which binds port 9000 and spawns a receive loop. sendSearch() sends a status query from
 * that same socket, so replies arrive in the loop, which passes each reply with command 0x80 to
 * the HostFoundListener. stop() sets the stopped flag and closes the socket, which ends the loop,
 * and clears the singleton.
 */
package app.connect;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import packet.encode.CommandPacker;
import packet.encode.ProtocolHelper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

//Host扫描
public class HostScanner implements Runnable {

    /**
     * Discovery runs over UDP port 9000. Queries are broadcast, and replies are read on a
     * background thread started by start().
     */
    private static HostScanner instance; //单例
    private DatagramSocket socket = null; //UDP套接字
    /**
     * Held around each receive so the Wi-Fi stack passes broadcast packets to the app. The lock is
     * reference-counted by default, so every acquire is matched by exactly one release on both
     * exit paths.
     */
    private WifiManager.MulticastLock multicastLock; //多点广播锁
    private HostFoundListener listener; //设备发现监听器
    /**
     * Checked at the top of each loop pass and again before the callback, so no host is reported
     * after stop() even if its reply was already received.
     */
    private boolean stopped = false;

    //实例化
    public static HostScanner getInstance(Context context) {
        if (instance == null) {
            instance = new HostScanner(context); //创建实例
        }
        return instance;
    }

    private HostScanner(Context context) {
        WifiManager manager = (WifiManager) context.getSystemService("wifi"); //获取WiFi管理器
        this.multicastLock = manager.createMulticastLock("localWifi");
    }

    private void startReceiving() {
        // Captured so the loop can detect when start() or stop() has closed or replaced its
        // socket.
        final DatagramSocket own = socket; //本线程使用的套接字
        new Thread() { //启动接收的线程
            @Override
            public void run() {
                while (true){
                    if (stopped) {
                        break;
                    }
                    multicastLock.acquire(); //获取锁
                    // stop() and start() null or replace the socket, which ends this loop.
                    if (socket != own) { //套接字为空或已更换
                        multicastLock.release(); //释放锁
                        return;
                    }
                    try {
                        byte[] buffer = new byte[19]; //字节缓冲区
                        //数据包
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        // Blocks until a datagram arrives. Closing the socket from stop() or
                        // start() makes it throw; the exception is caught below, and the next pass
                        // re-checks and exits.
                        own.receive(packet); //接收
                        // A datagram longer than 19 bytes is cut to the buffer size and still
                        // passes, while shorter ones and other commands are ignored.
                        if (packet.getLength() == buffer.length && ProtocolHelper.getFrameCommand(buffer) == 0x80) { //数据长度=字节缓冲区长度且指令=0x80
                            int hostId = ProtocolHelper.readHostId(buffer); //从字节缓冲区读取主机ID
                            String deviceMac = ProtocolHelper.getDeviceMac(buffer); //从字节缓冲区读取设备MAC
                            String deviceIp = ProtocolHelper.getIpAddress(buffer); //从字节缓冲区读取IP地址
                            int doorCount = ProtocolHelper.readTotalCount(buffer); //从字节缓冲区读取门锁数量
                            Log.e("Host Result", deviceIp + ":" + doorCount + "  " + deviceMac);
                            if (listener != null && !stopped) { //监听器不为空且未停止
                                //调用监听器接收设备
                                listener.onHostFound(hostId, deviceMac, deviceIp, doorCount);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        multicastLock.release(); //释放锁
                    }
                }

            }
        }.start(); //启动线程
    }

    //开始扫描
    public void start() {
        if (this.socket != null) { //套接字不为空
            this.socket.close(); //关闭套接字
            this.socket = null; //置空套接字
        }
        // The socket is bound on the new thread, so it is still null right after start() returns.
        stopped = false;
        new Thread(this).start();
    }

    //发送搜索
    public void sendSearch(int hostId, String hostMac) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // With no bound socket the query is silently skipped, so a search only goes
                    // out after run() has bound port 9000.
                    if (socket != null) { //套接字不为空
                        //地址: 默认局域网广播, 设置smarthome.discovery(主机:端口)可指向别处
                        String[] target = System.getProperty("smarthome.discovery", "255.255.255.255:9000").split(":");
                        InetAddress address = InetAddress.getByName(target[0]);
                        //发送的字节
                        byte[] data = CommandPacker.encodeStatusQuery(hostId, hostMac);
                        //数据包
                        DatagramPacket packet = new DatagramPacket(data, data.length, address, Integer.parseInt(target[1]));
                        socket.send(packet); //发送数据包
                        Log.e("Search Host",ProtocolHelper.toHexString(data));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    //设置设备发现监听器
    public void setListener(HostFoundListener listener) {
        this.listener = listener;
    }
    //停止发现设备
    public void stop() {
        stopped = true;
        if (this.socket != null) { //套接字存在
            this.socket.close(); //关闭套接字
            this.socket = null; //置空套接字
        }
        // Clearing the singleton means a later getInstance() builds a new scanner with its own
        // multicast lock.
        instance = null;
    }
    //运行
    @Override
    public void run() {
        try {
            this.socket = new DatagramSocket(9000);
            startReceiving();
        } catch (Exception e) {
            e.printStackTrace();
            // A bind failure, such as port 9000 already in use, ends the scan as if stop() were
            // called, including dropping the singleton.
            stop();
        }
    }

    //设备发现监听器接口
    public interface HostFoundListener {
        //主机发现处理方法
        void onHostFound(int hostId, String deviceMac, String deviceIp, int doorCount);
    }
}
