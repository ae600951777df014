/*
 * Builds variable-length frames. buildHeader produces a 9-byte prefix of 0xEC 0xFE, six MAC bytes
 * and a protocol type byte. Each encoder then fills a fixed-size body with big-endian fields,
 * concatenates the parts in a ByteArrayOutputStream and closes the frame with a single 0xEA byte.
 * Only encodeMessage appends a variable payload, the UTF-8 bytes of the message text, after its
 * 22-byte body. Every encoder is static and builds fresh arrays, so calls share no state.
 */
package packet.encode;

import app.chat.model.Message2;
import java.io.ByteArrayOutputStream;
import lombok.SneakyThrows;

public class MessagePacker {
    public MessagePacker() {
    }

    @SneakyThrows
    public static byte[] encodeMessage(int receiveUserId, String mac, Message2 msg) {
        byte[] preFormatFrame = buildHeader(mac, 1);


        byte[] msgPacket = new byte[22];
        // The length counts encoded bytes rather than characters; "你好" is 6 bytes in UTF-8.
        byte[] msgBytes = msg.getData().getBytes("utf-8");
        // The length field stores payload bytes plus 21 in two bytes. For a 2-byte payload that is
        // 23 (0x0017), while the whole frame is 9 + 22 + 2 + 1 = 34 bytes.
        String lenDataHex = HexUtils.intToPaddedHex(msgBytes.length + 21, 4);
        msgPacket[0] = (byte) Integer.parseInt(lenDataHex.substring(0, 2), 16);
        msgPacket[1] = (byte) Integer.parseInt(lenDataHex.substring(2, 4), 16);
        msgPacket[2] = (byte) msg.getType();
        // Ten hex characters are read as five bytes and written big-endian into bytes 5–9.
        String timeHex = HexUtils.longToPaddedHex(msg.getTime(), 10);
        msgPacket[5] = (byte) Integer.parseInt(timeHex.substring(0, 2), 16);
        msgPacket[6] = (byte) Integer.parseInt(timeHex.substring(2, 4), 16);
        msgPacket[7] = (byte) Integer.parseInt(timeHex.substring(4, 6), 16);
        msgPacket[8] = (byte) Integer.parseInt(timeHex.substring(6, 8), 16);
        msgPacket[9] = (byte) Integer.parseInt(timeHex.substring(8, 10), 16);
        String sendHex = HexUtils.intToPaddedHex(msg.getSendUserId(), 8);
        msgPacket[10] = (byte) Integer.parseInt(sendHex.substring(0, 2), 16);
        msgPacket[11] = (byte) Integer.parseInt(sendHex.substring(2, 4), 16);
        msgPacket[12] = (byte) Integer.parseInt(sendHex.substring(4, 6), 16);
        msgPacket[13] = (byte) Integer.parseInt(sendHex.substring(6, 8), 16);
        String receiveHex = HexUtils.intToPaddedHex(receiveUserId, 8);
        msgPacket[14] = (byte) Integer.parseInt(receiveHex.substring(0, 2), 16);
        msgPacket[15] = (byte) Integer.parseInt(receiveHex.substring(2, 4), 16);
        msgPacket[16] = (byte) Integer.parseInt(receiveHex.substring(4, 6), 16);
        msgPacket[17] = (byte) Integer.parseInt(receiveHex.substring(6, 8), 16);
        byte[] aftFormatFrame = new byte[]{-22};
        ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream();
        // The write order fixes the layout: header first, then the body, then the payload, with
        // the 0xEA trailer last.
        byteArrOutStream.write(preFormatFrame);
        byteArrOutStream.write(msgPacket);
        byteArrOutStream.write(msgBytes);
        byteArrOutStream.write(aftFormatFrame);
        byteArrOutStream.flush();
        byte[] packet = byteArrOutStream.toByteArray();
        byteArrOutStream.close();

        return packet;
    }

    @SneakyThrows
    public static byte[] encodeTimedValue(int receiveUserId, String mac, int value) {
        byte[] preFormatFrame = buildHeader(mac, 9);

        byte[] msgPacket = new byte[8];

        String hex = HexUtils.intToPaddedHex(value, 4);
        msgPacket[0] = (byte) Integer.parseInt(hex.substring(0, 2), 16);
        msgPacket[1] = (byte) Integer.parseInt(hex.substring(2, 4), 16);
        String receiveHex = HexUtils.intToPaddedHex(receiveUserId, 8);
        msgPacket[4] = (byte) Integer.parseInt(receiveHex.substring(0, 2), 16);
        msgPacket[5] = (byte) Integer.parseInt(receiveHex.substring(2, 4), 16);
        msgPacket[6] = (byte) Integer.parseInt(receiveHex.substring(4, 6), 16);
        msgPacket[7] = (byte) Integer.parseInt(receiveHex.substring(6, 8), 16);
        byte[] aftFormatFrame = new byte[]{-22};
        ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream();
        byteArrOutStream.write(preFormatFrame);
        byteArrOutStream.write(msgPacket);
        byteArrOutStream.write(aftFormatFrame);
        byteArrOutStream.flush();
        byte[] packet = byteArrOutStream.toByteArray();
        byteArrOutStream.close();

        return packet;
    }

    @SneakyThrows
    public static byte[] encodeDoubleValue(int receiveUserId, String mac, int value1, int value2) {
        byte[] preFormatFrame = buildHeader(mac, 4);

        byte[] msgPacket = new byte[8];
        String hex = HexUtils.intToPaddedHex(value1, 4);
        msgPacket[0] = (byte) Integer.parseInt(hex.substring(0, 2), 16);
        msgPacket[1] = (byte) Integer.parseInt(hex.substring(2, 4), 16);
        hex = HexUtils.intToPaddedHex(value2, 4);
        msgPacket[2] = (byte) Integer.parseInt(hex.substring(0, 2), 16);
        msgPacket[3] = (byte) Integer.parseInt(hex.substring(2, 4), 16);
        String receiveHex = HexUtils.intToPaddedHex(receiveUserId, 8);
        msgPacket[4] = (byte) Integer.parseInt(receiveHex.substring(0, 2), 16);
        msgPacket[5] = (byte) Integer.parseInt(receiveHex.substring(2, 4), 16);
        msgPacket[6] = (byte) Integer.parseInt(receiveHex.substring(4, 6), 16);
        msgPacket[7] = (byte) Integer.parseInt(receiveHex.substring(6, 8), 16);
        byte[] aftFormatFrame = new byte[]{-22};
        ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream();
        byteArrOutStream.write(preFormatFrame);
        byteArrOutStream.write(msgPacket);
        byteArrOutStream.write(aftFormatFrame);
        byteArrOutStream.flush();
        byte[] packet = byteArrOutStream.toByteArray();
        byteArrOutStream.close();

        return packet;
    }

    @SneakyThrows
    public static byte[] encodeIdFrame(int receiveUserId, String mac) {
        byte[] preFormatFrame = buildHeader(mac, 2);

        byte[] msgPacket = new byte[6];
        String receiveHex = HexUtils.intToPaddedHex(receiveUserId, 8);
        msgPacket[2] = (byte) Integer.parseInt(receiveHex.substring(0, 2), 16);
        msgPacket[3] = (byte) Integer.parseInt(receiveHex.substring(2, 4), 16);
        msgPacket[4] = (byte) Integer.parseInt(receiveHex.substring(4, 6), 16);
        msgPacket[5] = (byte) Integer.parseInt(receiveHex.substring(6, 8), 16);
        byte[] aftFormatFrame = new byte[]{-22};
        ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream();
        byteArrOutStream.write(preFormatFrame);
        byteArrOutStream.write(msgPacket);
        byteArrOutStream.write(aftFormatFrame);
        byteArrOutStream.flush();
        byte[] packet = byteArrOutStream.toByteArray();
        byteArrOutStream.close();

        return packet;
    }

    @SneakyThrows
    public static byte[] encodePairFrame(int senderUserId, int receiveUserId, String mac) {
        byte[] preFormatFrame = buildHeader(mac, 6);

        byte[] msgPacket = new byte[8];

        String hex = HexUtils.intToPaddedHex(senderUserId, 8);
        msgPacket[0] = (byte) Integer.parseInt(hex.substring(0, 2), 16);
        msgPacket[1] = (byte) Integer.parseInt(hex.substring(2, 4), 16);
        msgPacket[2] = (byte) Integer.parseInt(hex.substring(4, 6), 16);
        msgPacket[3] = (byte) Integer.parseInt(hex.substring(6, 8), 16);
        String receiveHex = HexUtils.intToPaddedHex(receiveUserId, 8);
        msgPacket[4] = (byte) Integer.parseInt(receiveHex.substring(0, 2), 16);
        msgPacket[5] = (byte) Integer.parseInt(receiveHex.substring(2, 4), 16);
        msgPacket[6] = (byte) Integer.parseInt(receiveHex.substring(4, 6), 16);
        msgPacket[7] = (byte) Integer.parseInt(receiveHex.substring(6, 8), 16);
        byte[] aftFormatFrame = new byte[]{-22};
        ByteArrayOutputStream byteArrOutStream = new ByteArrayOutputStream();
        byteArrOutStream.write(preFormatFrame);
        byteArrOutStream.write(msgPacket);
        byteArrOutStream.write(aftFormatFrame);
        byteArrOutStream.flush();
        byte[] packet = byteArrOutStream.toByteArray();
        byteArrOutStream.close();

        return packet;
    }

    /**
     * The second start byte is 0xFE here, where CommandPacker frames use 0xFF. A null MAC, or one
     * that is not 12 characters, leaves bytes 2–7 at zero, and type is cast so only its low 8 bits
     * reach byte 8.
     */
    private static byte[] buildHeader(String mac, int type) {
        byte[] result = new byte[9];

        result[0] = -20;
        result[1] = -2;
        if (mac != null && mac.length() == 12) {
            String hex1 = mac.substring(0, 2);
            String hex2 = mac.substring(2, 4);
            String hex3 = mac.substring(4, 6);
            String hex4 = mac.substring(6, 8);
            String hex5 = mac.substring(8, 10);
            String hex6 = mac.substring(10, 12);
            result[2] = (byte) Integer.parseInt(hex1, 16);
            result[3] = (byte) Integer.parseInt(hex2, 16);
            result[4] = (byte) Integer.parseInt(hex3, 16);
            result[5] = (byte) Integer.parseInt(hex4, 16);
            result[6] = (byte) Integer.parseInt(hex5, 16);
            result[7] = (byte) Integer.parseInt(hex6, 16);
        }
        result[8] = (byte)type;    //协议类型
        return result;
    }
}
