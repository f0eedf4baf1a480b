// Stand-in for the Aliyun IoT API client's IoTResponseImpl (not served): a reply of the stand-in
// cloud, a JSON object {id, code, message, localizedMsg, data}, with the HTTP reply kept as the
// served API gateway's ApiResponse.
package com.aliyun.iot.aep.sdk.apiclient.callback;

import com.alibaba.cloudapi.sdk.model.ApiResponse;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import java.nio.charset.StandardCharsets;

public class IoTResponseImpl implements IoTResponse {
    private final JSONObject json;
    private final byte[] rawData;
    private final ApiResponse extraResponseData;

    /** Throws when the body is not a JSON object. */
    public IoTResponseImpl(byte[] rawData, ApiResponse http) {
        json = JSON.parseObject(new String(rawData, StandardCharsets.UTF_8));
        if (json == null) throw new IllegalArgumentException("empty reply, HTTP " + http.getCode());
        this.rawData = rawData;
        extraResponseData = http;
    }

    public String getId() {
        return json.getString("id");
    }

    public int getCode() {
        return json.getIntValue("code");
    }

    public String getMessage() {
        return json.getString("message");
    }

    public String getLocalizedMsg() {
        return json.getString("localizedMsg");
    }

    public Object getData() {
        return json.get("data");
    }

    public byte[] getRawData() {
        return rawData;
    }

    public Object getExtraResponseData() {
        return extraResponseData;
    }
}
