package net.prinono;

/**
 * 回调接口
 */
public interface ConnectionListener {
    
    // 认证成功或云端连接主机成功
    void onAuthSuccess();
    // 每个数据包
    void onRawData(byte[] frame);
    // 错误
    void onError(int errorCode);
    // 文本消息（类型和内容）
    void onMessage(int type, String data);
    // 推送事件
    void onPush(byte[] frame);
    // 读取指令应答
    void onData(byte[] frame);
    // 读取指令的其他回复
    void onEvent(byte[] frame);
    // 控制指令的状态112回复
    void onTypeReply(byte[] frame);
    // 读取指令的状态112回复
    void onStatusReply(byte[] frame);
    // 控制指令应答
    void onAck(byte[] frame);
    // 控制指令的其他回复
    void onUnknown(byte[] frame);
    // 心跳未响应
    void onHeartbeatLost();

}
