// Stand-in for the Aliyun IoT app SDK's IoTTokenInvalidListener (not served): told when the cloud
// rejects the iotToken.
package com.aliyun.iot.aep.sdk.credential.listener;

public interface IoTTokenInvalidListener {
    void onIoTTokenInvalid();
}
