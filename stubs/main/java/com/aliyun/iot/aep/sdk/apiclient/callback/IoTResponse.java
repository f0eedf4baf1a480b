// Stand-in for the Aliyun IoT API client's IoTResponse (not served): the cloud's reply.
package com.aliyun.iot.aep.sdk.apiclient.callback;

public interface IoTResponse {
    String getId();

    int getCode();

    String getMessage();

    String getLocalizedMsg();

    Object getData();

    byte[] getRawData();
}
