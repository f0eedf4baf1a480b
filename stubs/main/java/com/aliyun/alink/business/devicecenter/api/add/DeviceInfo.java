// Stand-in for the Aliyun device center's DeviceInfo (not served): the device to add, and the one
// that was provisioned.
package com.aliyun.alink.business.devicecenter.api.add;

public class DeviceInfo {
    public String productKey;
    public String productEncryptKey;
    public String linkType;
    public String deviceName;
    public String token;

    @Override
    public String toString() {
        return productKey + "/" + deviceName;
    }
}
