// Stand-in for the Aliyun IoT API client's IoTRequest (not served): what IoTRequestBuilder built.
package com.aliyun.iot.aep.sdk.apiclient.request;

import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import java.util.Map;
import java.util.UUID;

public class IoTRequest {
    final String id = UUID.randomUUID().toString();
    Scheme scheme;
    String path;
    String apiVersion;
    String authType;
    Map<String, ?> params;

    public String getId() {
        return id;
    }

    public Scheme getScheme() {
        return scheme;
    }

    /** Requests carry no host of their own: they go to the client's default host. */
    public String getHost() {
        return null;
    }

    public String getPath() {
        return path;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public String getAuthType() {
        return authType;
    }

    public Map<String, ?> getParams() {
        return params;
    }
}
