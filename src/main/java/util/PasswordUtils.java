/*
 * Holds the password length rule and the MD5 hex digest used by login, registration and password
 * change.
 */
package util;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 密码规则与摘要: 登录、注册、修改密码共用。
 */
public class PasswordUtils {

    /** 6-16 位 */
    public static boolean isValid(String password) {
        // Length counts UTF-16 chars, so both 6 and 16 pass; null is rejected instead of throwing.
        return password != null && password.length() >= 6 && password.length() <= 16;
    }

    /** MD5, 32 位小写十六进制 */
    public static String encrypt(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            // Signum 1 reads the 16 digest bytes as unsigned, and %032x pads with zeros, so a
            // digest starting with a zero byte still gives 32 characters.
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must supply MD5, so this path is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
