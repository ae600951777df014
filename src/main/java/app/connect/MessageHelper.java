/*
 * Builds chat message objects for text, audio and image content, and sends IM frames and history
 * or popup queries to a host. Callers first obtain a message from one of the create methods, then
 * pass it to sendImMessage. sendImMessage serializes the message's content into a JSON string and
 * stores it on the message before MessagePacker encodes the frame. Every send path logs the frame
 * as hex at error level and then returns the result of ConnectionManager's sendData.
 */
package app.connect;

import android.util.Log;

import com.syvitor.smarthome.SmartHomeApplication;

import app.chat.model.AudioMessage;
import app.chat.model.ImageMessage;
import app.chat.model.Message2;
import app.chat.model.TextMessage;
import app.model.User;
import packet.encode.MessagePacker;
import packet.encode.ProtocolHelper;

import org.json.JSONObject;

/**
 * IM（查询和消息发送）请求发送者
 */
public class MessageHelper {

    // 类型：0 文本，1 语音，2 图片
    private static Message2 createMessage(User user, int type) {
        // The public factories pass fixed type codes and cast the result back to a subclass. The
        // code chosen here must therefore stay in step with each factory's cast and with the
        // switch in toJsonData.
        Message2 message = null;
        switch (type) {
            case 0:
                message = new TextMessage();
                break;
            case 1:
                message = new AudioMessage();
                break;
            case 2:
                message = new ImageMessage();
                break;
            default:
                break;
        }
        // The numeric type is stored on the message as well, because toJsonData later switches on
        // getType() rather than on the message's class.
        message.setType(type);
        message.setSendUserId(user.getUserId());
        // Time is in whole seconds, so 5,123 ms becomes 5, minus SmartHomeApplication.serverTimeOffset.
        message.setTime(System.currentTimeMillis() / 1000 - SmartHomeApplication.serverTimeOffset);
        // userType and status both start at 0 for every message created here.
        message.setUserType(0);
        message.setStatus(0);
        message.setUser(user);
        return message;
    }

    public static Message2 createTextMessage(User user, String content) {
        TextMessage item = (TextMessage) createMessage(user, 0);
        item.setContent(content);
        return item;
    }

    public static Message2 createAudioMessage(User user, int duration, String audioLocalUrl) {
        AudioMessage item = (AudioMessage) createMessage(user, 1);
        item.setDuration(duration);
        item.setLocalUrl(audioLocalUrl);
        return item;
    }

    public static Message2 createImageMessage(User user, int outWidth, int outHeight, String localUrl) {
        ImageMessage item = (ImageMessage) createMessage(user, 2);
        item.setWidth(outWidth);
        item.setHeight(outHeight);
        item.setLocalUrl(localUrl);
        return item;
    }

    /**
     * Puts the local id in every payload; content keys depend on the type. Image: "extras" is
     * width and height joined by a comma, so 640 and 480 give "640,480". Audio: "extras" holds the
     * duration as a number. Text: content goes under "text". Any other type yields only
     * localMessageId.
     */
    private static String toJsonData(Message2 message) {
        try {
            JSONObject msgObject = new JSONObject();
            msgObject.put("localMessageId", message.getId());
            switch (message.getType()) {
                case 2:
                    ImageMessage item = (ImageMessage) message;
                    msgObject.put("extras", item.getWidth() + "," + item.getHeight());
                    msgObject.put("file_url", item.getImageUri());
                    break;
                case 0:
                    TextMessage item2 = (TextMessage) message;
                    msgObject.put("text", item2.getContent());
                    break;
                case 1:
                    AudioMessage item3 = (AudioMessage) message;
                    msgObject.put("extras", item3.getDuration());
                    msgObject.put("file_url", item3.getAudioUri());
                    break;
            }
            return msgObject.toString();
        } catch (Throwable e) {
            // rethrow never returns normally. The leading throw only satisfies the compiler's
            // control-flow check, so any JSON error propagates as the original exception object.
            throw rethrow(e);
        }
    }

    /**
     * 查询在线用户
     */
    public static boolean queryOnlineUsers(int sn, int userId, String hostId) {
        byte[] data = MessagePacker.encodePairFrame(sn, userId, hostId);
        Log.e("\u67e5\u8be2\u5728\u7ebf\u7528\u6237", ProtocolHelper.toHexString(data));
        return ConnectionManager.getInstance().sendData(data);
    }

    /**
     * 发送IM
     */
    public static boolean sendImMessage(int sn, String hostId, Message2 message) {
        // The JSON payload must be stored on the message before encodeMessage is called.
        message.setData(toJsonData(message)); // 设定数据
        byte[] data = MessagePacker.encodeMessage(sn, hostId, message);
        Log.e("\u53d1\u9001IM\u6d88\u606f\uff1a", ProtocolHelper.toHexString(data));
        return ConnectionManager.getInstance().sendData(data);
    }

    /**
     * 查询历史消息
     */
    public static boolean queryHistoryMessages(int sn, String hostId, int maxId, int count) {
        // A negative maxId is raised to 0, and a count of 0 becomes 0xFFFF. For example, maxId -3
        // with count 0 is sent as maxId 0 with count 65535. A negative count is passed through
        // unchanged.
        if (maxId < 0) maxId = 0;
        if (count == 0) count = 0xFFFF;
        byte[] data = MessagePacker.encodeDoubleValue(sn, hostId, maxId, count);
        Log.e("\u67e5\u8be2\u5386\u53f2\u6d88\u606f", ProtocolHelper.toHexString(data));
        return ConnectionManager.getInstance().sendData(data);
    }

    public static boolean queryPopupMessages(int sn, String hostId, int minId) {
        // A negative minId is raised to 0 before encoding.
        if (minId < 0) minId = 0;
        byte[] data = MessagePacker.encodeTimedValue(sn, hostId, minId);
        Log.e("\u67e5\u8be2\u5f39\u7a97\u6d88\u606f", ProtocolHelper.toHexString(data));
        return ConnectionManager.getInstance().sendData(data);
    }

    public static boolean queryMaxHistoryId(int sn, String hostId) {
        byte[] data = MessagePacker.encodeIdFrame(sn, hostId);
        Log.e("\u67e5\u8be2\u5386\u53f2\u6d88\u606f\u6700\u5927ID", ProtocolHelper.toHexString(data));
        return ConnectionManager.getInstance().sendData(data);
    }

    // 原样抛出异常（包括受检异常），不做包装
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so this cast is never checked at runtime. At the call site T is inferred as
        // RuntimeException, which lets toJsonData compile without a throws clause.
        throw (T) thrown;
    }
}
