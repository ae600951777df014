/*
 * Renders bytes, ints and longs as uppercase hex text, zero-padding on the left; ProtocolHelper
 * reads multi-byte packet fields through this text form.
 */
package packet.encode;

/**
 * Hex utility class
 */
public class HexUtils {
    /**
     * Masking with 0xff turns a negative byte into 0–255, so -1 gives "FF" and not "ffffffff"; a
     * single digit is padded, as 10 gives "a" and then "0A".
     */
    public static String toHex(byte data) {
        String hex = Integer.toHexString(data & 0xff);
        if (hex.length() == 1) {
            hex = '0' + hex;
        }
        return hex.toUpperCase();
    }

    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte data : bytes) {
            String hex = Integer.toHexString(data & 0xff);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            sb.append(hex.toUpperCase());
        }
        return sb.toString();
    }

    /**
     * Padding only widens the string and never cuts it, so a negative number keeps all eight
     * digits, as -1 gives "FFFFFFFF" even with length 4.
     */
    public static String intToPaddedHex(int number, int length) {
        String hex = Integer.toHexString(number);
        while (hex.length() < length) {
            hex = '0' + hex;
        }
        return hex.toUpperCase();
    }

    public static String longToPaddedHex(long number, int length) {
        String hex = Long.toHexString(number);
        while (hex.length() < length) {
            hex = '0' + hex;
        }
        return hex.toUpperCase();
    }

}
