// Stand-in for the Aliyun device center's LocalDeviceMgr (not served). The LAN holds only the
// stand-in devices that AddDeviceBiz provisioned: getDeviceToken asks the one with that product
// key and name for its token (none answers for another), and discovery finds no device waiting
// to be provisioned.
package com.aliyun.alink.business.devicecenter.api.discovery;

import android.content.Context;
import com.aliyun.alink.business.devicecenter.api.add.DeviceInfo;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalDeviceMgr {
    private static final LocalDeviceMgr INSTANCE = new LocalDeviceMgr();
    private final List<DeviceInfo> lan = new CopyOnWriteArrayList<>();

    public static LocalDeviceMgr getInstance() {
        return INSTANCE;
    }

    public void startDiscovery(Context context, EnumSet<DiscoveryType> types, Map<String, Object> params,
            IDeviceDiscoveryListener listener) {
        for (DiscoveryType type : types) listener.onDeviceFound(type, Collections.emptyList());
    }

    /** Discovery reports at once, so nothing is left running. */
    public void stopDiscovery() {
    }

    public void getDeviceToken(Context context, GetTokenParams params, IOnTokenGetListerner listener) {
        for (DeviceInfo d : lan) {
            if (d.productKey.equals(params.productKey) && d.deviceName.equals(params.deviceName)) {
                listener.onSuccess(new GetTokenResult(d.token));
                return;
            }
        }
        listener.onFail(new DCErrorCode("GET_TOKEN_TIMEOUT", 103));
    }

    /** A device that AddDeviceBiz provisioned has joined the Wi-Fi. */
    public void onDeviceJoined(DeviceInfo device) {
        lan.removeIf(d -> d.productKey.equals(device.productKey) && d.deviceName.equals(device.deviceName));
        lan.add(device);
    }
}
