// Stand-in for the Aliyun IoT app SDK's IoTCredentialData (not served): the cloud session a login
// or a refresh gives; times in milliseconds.
package com.aliyun.iot.aep.sdk.credential.data;

public class IoTCredentialData {
    public String iotToken;
    public String refreshToken;
    public long iotTokenCreateTime;
    public long iotTokenExpireTime;
    public long refreshTokenExpireTime;
}
