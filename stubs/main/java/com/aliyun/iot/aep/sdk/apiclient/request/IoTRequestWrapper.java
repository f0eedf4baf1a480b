// Stand-in for the Aliyun IoT API client's IoTRequestWrapper (not served): a request with the
// payload that goes to the stand-in cloud as the JSON body.
package com.aliyun.iot.aep.sdk.apiclient.request;

import java.util.Map;

public class IoTRequestWrapper {
    public static class Payload {
        public String id;
        public String apiVer;
        public String iotToken;
        public Map<String, ?> params;
    }

    private final IoTRequest request;
    private final Payload payload = new Payload();

    public IoTRequestWrapper(IoTRequest request, String iotToken) {
        this.request = request;
        payload.id = request.id;
        payload.apiVer = request.apiVersion;
        payload.iotToken = iotToken;
        payload.params = request.params;
    }

    public IoTRequest getRequest() {
        return request;
    }

    public Payload getPayload() {
        return payload;
    }
}
