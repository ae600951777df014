/*
 * Immutable pair of an API result code and message, built by ResultParser.
 */
package result;

/**
 * 接口应答的结果码与信息
 */
public class ApiResult {
    private final int code;
    private final String message;

    public ApiResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
