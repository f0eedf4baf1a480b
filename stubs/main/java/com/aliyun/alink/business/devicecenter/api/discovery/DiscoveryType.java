// Stand-in for the Aliyun device center's DiscoveryType (not served).
package com.aliyun.alink.business.devicecenter.api.discovery;

public enum DiscoveryType {
    BEACON_DEVICE
}
