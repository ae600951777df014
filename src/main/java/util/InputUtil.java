package util;

/**
 * 输入检查
 */
public class InputUtil {

    /** 11 位手机号, 以 1 开头 */
    public static boolean isPhone(String mobile) {
        return mobile != null && mobile.matches("1\\d{10}");
    }
}
