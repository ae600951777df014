/*
 * Holds result code constants; 0 means success.
 */
package result;

/**
 * 接口结果码
 */
public class ResultCode {
    public static final int SUCCESS = 0;
}
