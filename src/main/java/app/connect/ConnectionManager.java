/*
 * Keeps one app-wide link to a host over two transports, a direct Host connection and a cloud
 * (Terminal) connection, and prefers the Host. A Host login drops the Terminal link, while Host
 * heartbeat loss or errors fall back to the Terminal. reconnect() starts a Host attempt plus a
 * 30-second timer that retries the Host whenever it is neither connected nor connecting. Both
 * transports share one routing: chat frames go to the CommandListener, system frames to the
 * DeviceListener, text to the MessageListener, and device, scene and timed replies fan out to the
 * registered packet listener lists. Outgoing data goes over whichever link is up, Host first.
 */
package app.connect;

import android.util.Log;

import app.chat.model.Message2;
import app.chat.model.TerminalUser;
import net.prinono.CloudConnection;
import net.prinono.ConnectionListener;
import net.prinono.HostConnection;
import net.prinono.PacketDecoder;
import net.prinono.PacketEncoder;
import net.prinono.PacketParser;
import packet.encode.HexUtils;
import packet.encode.ProtocolHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 连接管理器
 * 负责管理与主机的连接和心跳，以及消息的发送和接收
 * 根据连接状态，通知相应的监听器
 * 管理连接状态
 */
public class ConnectionManager {

    /**
     * Created lazily by getInstance() and set back to null by release(), so a later getInstance()
     * builds a fresh manager.
     */
    private static ConnectionManager instance; //单例
    private HostConnection hostConnection; //Host连接
    private CloudConnection terminalConnection; //Terminal连接
    private StateListener stateListener; //连接状态监听器
    private MessageListener messageListener; //消息监听器
    private CommandListener commandListener; //命令监听器
    private DeviceListener deviceListener; //设备监听器
    /**
     * Set to 1 after a Host login and 2 after a Terminal login. Only the onAuthSuccess handlers
     * write it and nothing resets it on disconnect, so getState() reports the last link that
     * logged in, not the live one.
     */
    private int state; //状态
    /**
     * Copy-on-write lists let connection callbacks iterate while add and remove calls run on other
     * threads, without ConcurrentModificationException.
     */
    private List<PacketEncoder> deviceListeners; //设备状态监听器列表
    private List<PacketDecoder> sceneListeners; //场景状态监听器列表
    private List<PacketParser> timedListeners; //定时控制状态监听器列表
    private Timer timer; //定时器
    /**
     * Used as both the first delay and the period, so the first retry comes 30 s after
     * startTimer() and then every 30 s.
     */
    private final int intervalMs = 30000; //定时器间隔
    private TimerTask timerTask; //定时任务

    private ConnectionManager() {
        this.hostConnection = HostConnection.getInstance();
        this.terminalConnection = CloudConnection.getInstance();
        this.deviceListeners = new CopyOnWriteArrayList<>(); //设备状态监听器列表
        this.sceneListeners = new CopyOnWriteArrayList<>(); //场景状态监听器列表
        this.timedListeners = new CopyOnWriteArrayList<>(); //定时控制状态监听器列表
    }

    //开始定时器
    private void startTimer() {
        // Repeated calls do nothing while a timer exists; reconnect() calls stopTimer() first so a
        // fresh timer and period always start.
        if (this.timer == null) {
            this.timer = new Timer(); //创建定时器
            //定时任务
            this.timerTask = new TimerTask() {
                @Override
                public void run() { //运行
                    // Runs on the Timer's background thread, so connectHost() and the listener it
                    // installs are set up off the caller's thread.
                    boolean hostConnected = hostConnection.isConnected(); //检查Host连接是否已连接
                    boolean hostConnecting = hostConnection.isConnecting(); //检查Host是否正在连接
                    // Skipping while connecting avoids starting a second Host attempt on top of
                    // one still in progress.
                    if (!hostConnected && !hostConnecting) { //既不是已连接也不是正在连接
                        connectHost(); //连接Host
                    }
                }
            };
            this.timer.schedule(this.timerTask, intervalMs, intervalMs); //安排定时任务
        }
    }

    //停止定时器
    private void stopTimer() {
        // Both objects are nulled because a cancelled java.util.Timer cannot schedule again;
        // startTimer() only builds a new one when the field is null.
        if (this.timerTask != null) { //定时任务不为空
            this.timerTask.cancel(); //取消定时任务
            this.timerTask = null; //置空定时任务
        }
        if (this.timer != null) { //定时器不为空
            this.timer.cancel(); //取消定时器
            this.timer = null; //置空定时器
        }
    }

    //断开所有连接
    private void disconnectAll() {
        // Each link reports onDisconnected only if it was actually connected, with 1 for Host and
        // 2 for Terminal, the same codes stored in state.
        if (this.hostConnection.isConnected()) { //Host是否已连接
            this.hostConnection.disconnect(); //断开Host连接
            if (this.stateListener != null) { //状态监听器不为空
                this.stateListener.onDisconnected(1); //调用监听器断开连接
            }
        }
        if (this.terminalConnection.isConnected()) { //Terminal是否已连接
            this.terminalConnection.disconnect(); //断开Terminal连接
            if (this.stateListener != null) { //状态监听器不为空
                this.stateListener.onDisconnected(2); //调用监听器断开连接
            }
        }
    }

    //连接Terminal
    private void connectTerminal() {
        //设置监听器
        this.terminalConnection.setListener(new ConnectionListener() {
            @Override
            public void onAuthSuccess() { //连接成功
                // The Host takes priority: if the Host logged in first, the Terminal link is
                // dropped at once and neither state nor the StateListener is touched.
                if (hostConnection.isConnected()) { //Host是否已连接
                    terminalConnection.disconnect(); //断开Terminal连接
                } else { //Host未连接
                    state = 2; //设置状态为Terminal已连接
                    if (stateListener != null) { //状态监听器不为空
                        stateListener.onConnected(state); //调用监听器连接成功
                    }
                }
            }
            @Override
            public void onHeartbeatLost() { //心跳丢失
                // While the Host carries traffic, a lost Terminal heartbeat is not reported.
                if (hostConnection.isConnected()) { //Host是否已连接
                    return;
                }
                if (stateListener != null) { //状态监听器不为空
                    stateListener.onDisconnected(2); //调用监听器断开连接
                }
            }
            @Override
            public void onRawData(byte[] frame) { //接收IM消息
                // Every frame callback hex-logs the frame before routing it, so both transports
                // feed the same handlers and listener lists.
                Log.e("ECloud","IM接收："+ProtocolHelper.toHexString(frame));
                handleImMessage(frame); //处理IM消息
            }


            @Override
            public void onMessage(int count, String text) { //接收消息
                Log.e("ECloud","消息接收："+text);
                if (messageListener != null) { //消息监听器不为空
                    messageListener.onMessage(count, text); //调用监听器接收消息
                }
            }

            @Override
            public void onEvent(byte[] frame) { //接收设备状态反馈
                Log.e("ECloud","设备状态反馈："+ProtocolHelper.toHexString(frame));
                for (PacketEncoder listener : deviceListeners) { //遍历设备监听器
                    listener.encode(frame); //调用监听器接收设备状态反馈
                }
            }

            @Override
            public void onTypeReply(byte[] frame) { //接收定时控制反馈
                Log.e("ECloud","定时控制反馈："+ProtocolHelper.toHexString(frame));
                // Each listener list gets encode() for read replies and decode() for control
                // replies. The Host listener uses the same mapping.
                for (PacketParser listener : timedListeners) { //遍历定时监听器
                    listener.decode(frame); //调用监听器接收定时控制反馈
                }
            }

            @Override
            public void onData(byte[] frame) { //接收场景状态反馈
                Log.e("ECloud","场景状态反馈："+ProtocolHelper.toHexString(frame));
                for (PacketDecoder listener : sceneListeners) { //遍历场景监听器
                    listener.encode(frame); //调用监听器接收场景状态反馈
                }
            }

            @Override
            public void onStatusReply(byte[] frame) { //接收定时状态反馈
                Log.e("ECloud","定时状态反馈："+ProtocolHelper.toHexString(frame));
                for (PacketParser listener : timedListeners) { //遍历定时监听器
                    listener.encode(frame); //调用监听器接收定时状态反馈
                }
            }

            @Override
            public void onAck(byte[] frame) { //接收场景反馈
                Log.e("ECloud","场景控制反馈："+ProtocolHelper.toHexString(frame));
                for (PacketDecoder listener : sceneListeners) { //遍历场景监听器
                    listener.decode(frame); //调用监听器接收场景控制反馈
                }
            }

            @Override
            public void onPush(byte[] frame) { //接收系统消息
                Log.e("ECloud","系统消息接收："+ProtocolHelper.toHexString(frame));
                handleSystemMessage(frame); //处理系统消息
            }

            @Override
            public void onUnknown(byte[] frame) { //接收设备反馈
                Log.e("ECloud","设备控制反馈："+ProtocolHelper.toHexString(frame));
                for (PacketEncoder listener : deviceListeners) { //遍历设备监听器
                    listener.decode(frame); //调用监听器接收设备控制反馈
                }
            }

            @Override
            public void onError(int error) { //连接错误
                // Terminal errors are reported as onStatus(2, error) only when the Host is not
                // connected; otherwise they are dropped.
                if (hostConnection.isConnected()) { //Host是否已连接
                    return;
                }
                if (stateListener != null) { //状态监听器不为空
                    stateListener.onStatus(2, error); //调用监听器报告状态
                }
            }

        });
        this.terminalConnection.connectHost(); //连接Terminal
    }

    //连接Host
    private void connectHost() {
        //设置监听器
        this.hostConnection.setListener(new ConnectionListener() {
            @Override
            public void onAuthSuccess() { //连接成功
                // A Host login always takes over: any live Terminal link is dropped and state
                // becomes 1.
                if (terminalConnection.isConnected()) { //Terminal是否已连接
                    terminalConnection.disconnect(); //断开Terminal连接
                }
                state = 1; //设置状态为Host已连接
                if (stateListener != null) { //状态监听器不为空
                    stateListener.onConnected(state); //调用监听器连接成功
                }
            }
            @Override
            public void onHeartbeatLost() { //心跳丢失
                // If the Terminal already carries traffic, Host heartbeat loss is not reported.
                // Otherwise it is reported with code 1 and a Terminal connection is started,
                // unless one is already in progress.
                if (terminalConnection.isConnected()) { //Terminal是否已连接
                    return;
                }
                if (stateListener != null) { //状态监听器不为空
                    stateListener.onDisconnected(1); //调用监听器断开连接
                }
                if (!terminalConnection.isConnecting()) {
                    connectTerminal();
                }
            }
            @Override
            public void onRawData(byte[] frame) { //接收IM消息
                // The Host callbacks mirror the Terminal ones in routing and differ only in log
                // tag and fallback handling.
                Log.e("Host","IM接收："+ProtocolHelper.toHexString(frame));
                handleImMessage(frame); //处理IM消息
            }

            @Override
            public void onMessage(int count, String text) { //接收消息
                Log.e("Host","消息接收："+text);
                if (messageListener != null) { //消息监听器不为空
                    messageListener.onMessage(count, text); //调用监听器接收消息
                }
            }

            @Override
            public void onEvent(byte[] frame) { //接收设备状态反馈
                Log.e("Host","设备状态反馈："+ProtocolHelper.toHexString(frame));
                for (PacketEncoder listener : deviceListeners) { //遍历设备监听器
                    listener.encode(frame); //调用监听器接收设备状态反馈
                }
            }

            @Override
            public void onTypeReply(byte[] frame) { //接收定时控制反馈
                Log.e("Host","定时控制反馈："+ProtocolHelper.toHexString(frame));
                for (PacketParser listener : timedListeners) { //遍历定时监听器
                    listener.decode(frame); //调用监听器接收定时控制反馈
                }
            }

            @Override
            public void onData(byte[] frame) { //接收场景状态反馈
                Log.e("Host","场景状态反馈："+ProtocolHelper.toHexString(frame));
                for (PacketDecoder listener : sceneListeners) { //遍历场景监听器
                    listener.encode(frame); //调用监听器接收场景状态反馈
                }
            }

            @Override
            public void onStatusReply(byte[] frame) { //接收定时状态反馈
                Log.e("Host","定时状态反馈："+ProtocolHelper.toHexString(frame));
                for (PacketParser listener : timedListeners) { //遍历定时监听器
                    listener.encode(frame); //调用监听器接收定时状态反馈
                }
            }

            @Override
            public void onAck(byte[] frame) { //接收场景反馈
                Log.e("Host","场景控制反馈："+ProtocolHelper.toHexString(frame));
                for (PacketDecoder listener : sceneListeners) { //遍历场景监听器
                    listener.decode(frame); //调用监听器接收场景控制反馈
                }
            }

            @Override
            public void onPush(byte[] frame) { //接收系统消息
                Log.e("Host","系统消息接收："+ProtocolHelper.toHexString(frame));
                handleSystemMessage(frame); //处理系统消息
            }

            @Override
            public void onUnknown(byte[] frame) { //接收设备反馈
                Log.e("Host","设备控制反馈："+ProtocolHelper.toHexString(frame));
                for (PacketEncoder listener : deviceListeners) { //遍历设备监听器
                    listener.decode(frame); //调用监听器接收设备控制反馈
                }
            }

            @Override
            public void onError(int error) { //连接错误
                // Unlike the Terminal handler, a Host error is reported even when the other link
                // is up. It then triggers the Terminal fallback unless the Terminal is connected
                // or connecting.
                if (stateListener != null) { //状态监听器不为空
                    stateListener.onStatus(1, error); //调用监听器报告状态
                }
                if (terminalConnection.isConnected()) { //Terminal是否已连接
                    return;
                }
                if (!terminalConnection.isConnecting()) {
                    connectTerminal();
                }
            }

        });
        this.hostConnection.connect(); //连接Host
    }

    //实例化
    public static ConnectionManager getInstance() {
        // Lazy creation. Because release() nulls instance, the next call constructs a new manager
        // and re-fetches both connection singletons.
        if (instance == null) { //单例
            instance = new ConnectionManager(); //创建实例
        }
        return instance;
    }

    //处理IM消息
    private void handleImMessage(byte[] data) {
        // The command code selects the IM frame type. Codes other than 1, 3, 5, 8 and 0xA are
        // ignored, and so is every frame while no CommandListener is set.
        int command = ProtocolHelper.getFrameCommand(data); //获取消息命令
        switch (command) {
            case 1: //消息
                if (commandListener != null) { //命令监听器不为空
                    //解析消息
                    Message2 message = ProtocolHelper.parseFrameMessage(data);
                    if (message != null) { //消息不为空
                        //调用监听器接收消息
                        commandListener.onPayload(message);
                    }
                }
                break;

            case 3: //消息计数
                if (commandListener != null) { //命令监听器不为空
                    int number = ProtocolHelper.readSourceId(data); //从数据中读取消息数量
                    //调用监听器接收消息计数
                    commandListener.onCountChanged(number);
                }
                break;

            case 5: //提醒
                // Bytes 9 and 10 hold total and index, read unsigned (0 to 255) through & 0xFF,
                // and the length check guarantees byte 10 exists. With total 0 the listener is
                // still called, but with a null message.
                if (commandListener != null && data.length > 10) { //命令监听器不为空且数据包含总数和索引
                    int total = data[9] & 0xFF; //从数据中读取总数
                    int index = data[10] & 0xFF; //从数据中读取索引
                    Message2 message = null; //消息
                    if (total > 0) { //总数大于0
                        message = ProtocolHelper.parseAlertMessage(data); //解析提醒消息
                    }
                    //调用监听器
                    commandListener.onRecord(total, index, message);
                }
                break;

            case 8: //在线用户列表
                // Byte 17 is the user count, followed by 8-byte records from offset 18, each a
                // 4-byte user id then a 4-byte terminal id. For total = 2 the frame needs at least
                // 34 bytes: user 0 is read from 18–21 and 22–25, user 1 from 26–29 and 30–33. A
                // short frame is dropped without any callback.
                if (commandListener != null && data.length > 17) { //命令监听器不为空且数据包含总数
                    int total = data[17] & 0xFF; //从数据中读取总数
                    if (data.length < 18 + total * 8) { //数据长度不足以容纳全部用户
                        break;
                    }
                    List<TerminalUser> users = new ArrayList<>(); //用户列表
                    for (int i = 0; i < total; i++) { //遍历总数
                        byte[] userIdBytes = new byte[4]; //用户ID字节
                        //从数据中读取用户ID字节
                        System.arraycopy(data, i * 8 + 18, userIdBytes, 0, 4);
                        //将用户ID字节转换为整数
                        int userId = (int) Long.parseLong(HexUtils.bytesToHex(userIdBytes), 16);

                        byte[] terminalIdBytes = new byte[4]; //终端ID字节
                        //从数据中读取终端ID字节
                        System.arraycopy(data, i * 8 + 22, terminalIdBytes, 0, 4);
                        //将终端ID字节转换为整数
                        int terminalId = (int) Long.parseLong(HexUtils.bytesToHex(terminalIdBytes), 16);
                        //用户对象
                        TerminalUser user = new TerminalUser();
                        user.setUserId(userId); //设置用户ID
                        user.setTerminalId(terminalId); //设置终端ID
                        users.add(user); //添加用户到列表
                    }
                    //调用监听器接收在线用户列表
                    commandListener.onUserList(total, users);
                }
                break;

            case 0xA: //历史消息
                if (commandListener != null && data.length > 10) { //命令监听器不为空且数据包含总数和索引
                    // Same byte layout and total-zero rule as the alert case, but the result goes
                    // to onRecordUpdate.
                    int total = data[9] & 0xFF; //从数据中读取总数
                    int index = data[10] & 0xFF; //从数据中读取索引
                    Message2 message = null; //消息
                    if (total > 0) { //总数大于0
                        //通过协议助手解析历史消息
                        message = ProtocolHelper.parseHistoryMessage(data);
                    }
                    //调用监听器接收历史消息
                    commandListener.onRecordUpdate(total, index, message);
                }
                break;
        }
    }

    //处理系统消息
    private void handleSystemMessage(byte[] data) {
        // Only 0xC5 and 0xC9 are handled. Other system commands, and any frame that arrives while
        // no DeviceListener is set, are dropped.
        int command = ProtocolHelper.getFrameCommand(data); //获取指令
        switch (command) {
            case 0xC5: //应答
                // Byte 11 is the status, where only 1 counts as success, and byte 12 is the port
                // count. The length check guarantees byte 12 exists.
                if (deviceListener != null && data.length > 12) { //设备监听器不为空且数据包含状态和端口数量
                    int status = data[11] & 0xFF; //状态
                    boolean success = status == 1; //是否成功
                    int portCount = data[12] & 0xFF; //端口数量
                    //调用监听器接收设备反馈
                    deviceListener.onAck(success, portCount);
                }
                break;

            case 0xC9: //提醒
                if (deviceListener != null) { //设备监听器不为空
                    deviceListener.onAlert();
                }
                break;
        }
    }

    //是否忙
    public boolean isBusy() {
        // True while either link is mid-connect, even if the other is already connected.
        return this.hostConnection.isConnecting() || this.terminalConnection.isConnecting();
    }
    //移除设备状态监听器
    public void removeDeviceListener(PacketEncoder listener) {
        this.deviceListeners.remove(listener);
    }
    //移除场景状态监听器
    public void removeSceneListener(PacketDecoder listener) {
        this.sceneListeners.remove(listener);
    }
    //移除定时控制状态监听器
    public void removeTimedListener(PacketParser listener) {
        this.timedListeners.remove(listener);
    }
    //发送数据
    public boolean sendData(byte[] data) {
        boolean result = false; //结果

        // The Host is tried first, and the Terminal is used only when the Host is down. With
        // neither connected, result stays false. A failed send or a missing link is therefore
        // reported as onDisconnected(-1), a code distinct from 1 and 2.
        if (this.hostConnection.isConnected()) { //Host是否已连接
            result = this.hostConnection.sendPacket(data); //发送数据包
        } else if (this.terminalConnection.isConnected()) { //Terminal是否已连接
            result = this.terminalConnection.sendPacket(data); //发送数据包
        }
        if (!result && this.stateListener != null) { //结果为false且状态监听器不为空
            this.stateListener.onDisconnected(-1); //调用监听器断开连接
        }
        return result;
    }

    //为两种连接设置设备信息
    public void sendToAll(int i, int j, String str, int i2, String str2) {
        // Both connections get the same four values, and only the Terminal also gets the final
        // string.
        this.hostConnection.setDeviceInfo(i, j, str, i2);
        this.terminalConnection.setDeviceInfo(i, j, str, i2, str2);
    }
    //设置终端地址
    public void sendToTerminal(String str, int i) {
        this.terminalConnection.setHost(str, i);
    }
    //设置主机地址
    public void sendToHost(String str, int i) {
        this.hostConnection.setHost(str, i);
    }
    //设置连接状态监听器
    public void setStateListener(StateListener l) {
        this.stateListener = l;
    }
    //设置消息监听器
    public void setMessageListener(MessageListener l) {
        this.messageListener = l;
    }
    //设置命令监听器
    public void setCommandListener(CommandListener l) {
        this.commandListener = l;
    }

    //设置设备监听器
    public void setDeviceListener(DeviceListener l) {
        this.deviceListener = l;
    }
    //添加设备监听器
    public void addDeviceListener(PacketEncoder l) {
        this.deviceListeners.add(l);
    }
    //添加场景监听器
    public void addSceneListener(PacketDecoder l) {
        this.sceneListeners.add(l);
    }
    //添加定时监听器
    public void addTimedListener(PacketParser l) {
        this.timedListeners.add(l);
    }
    //释放资源
    public void release() {
        // Disconnects both links unconditionally and, unlike disconnectAll(), without notifying
        // the StateListener.
        this.hostConnection.disconnect();
        this.terminalConnection.disconnect();
        this.stopTimer();
        // After this the object is detached: the next getInstance() creates a new manager, and the
        // listener lists registered here do not carry over.
        instance = null;
    }

    //重连
    public void reconnect() {
        // Order matters: stopTimer() before startTimer() cancels the old schedule so the retry
        // period restarts from this call. connectHost() makes an immediate attempt rather than
        // waiting for the first timer tick.
        this.disconnectAll(); //断开所有连接
        this.stopTimer(); //停止定时器
        this.connectHost(); //连接主机
        this.startTimer(); //开始定时器
    }

    //获取状态
    public int getState() {
        return this.state;
    }
    //是否已连接
    public boolean isConnected() {
        // Unlike getState(), this reflects the live links.
        return this.hostConnection.isConnected() || this.terminalConnection.isConnected();
    }

    //连接状态监听器接口
    public interface StateListener {
        //状态处理方法
        void onStatus(int state, int errorCode);
        //断开连接处理方法
        void onDisconnected(int state);
        //连接成功处理方法
        void onConnected(int state);
    }

    //消息监听器接口
    public interface MessageListener {
        //消息处理方法
        void onMessage(int type, String msg);
    }

    //设备监听器接口
    public interface DeviceListener {
        //应答处理方法
        void onAck(boolean isSuccess, int deviceNum);
        //提醒处理方法
        void onAlert();
    }

    //命令监听器接口
    public interface CommandListener {
        //计数改变处理方法
        void onCountChanged(int totalCount);

        //用户列表接收方法
        void onUserList(int total, List<TerminalUser> users);

        //弹窗消息接收处理方法
        void onRecord(int total, int index, Message2 message);

        //实时消息接收方法
        void onPayload(Message2 message);

        //历史消息接收处理方法
        void onRecordUpdate(int total, int index, Message2 message);
    }
}
