package abbi.io.abbisdk;

import java.util.Map;

import org.json.JSONObject;

/**
 * Result callback. HttpRequestTask signals a failed request with onSuccess(null).
 */
public interface ResponseListener {
    void onSuccess(JSONObject res);
    void onSuccessWithHeaders(JSONObject res, Map headerFields);
}
