// Stand-in for the Aliyun device center's GetTokenParams (not served); timeout in milliseconds.
package com.aliyun.alink.business.devicecenter.api.discovery;

public class GetTokenParams {
    public String productKey;
    public String deviceName;
    public int timeout;
}
