/*
 * Reads code and msg from a JSON response text into an ApiResult.
 */
package result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 读取应答 {"code":0,"msg":"...","data":{...}} 的结果码与信息; 没有 code 时视为成功。
 */
public class ResultParser {
    public ApiResult parse(String response) throws JSONException {
        JSONObject json = new JSONObject(response);
        // A missing code counts as SUCCESS and a missing msg as an empty string. Text that is not
        // a JSON object throws JSONException.
        return new ApiResult(json.optInt("code", ResultCode.SUCCESS), json.optString("msg"));
    }
}
