// Stand-in for the Aliyun IoT API client's IoTAPIClientFactory (not served).
package com.aliyun.iot.aep.sdk.apiclient;

public class IoTAPIClientFactory {
    public IoTAPIClientImpl getClient() {
        return IoTAPIClientImpl.getInstance();
    }
}
