// Stand-in for the Aliyun device center's AddDeviceBiz (not served). The Wi-Fi device it
// provisions can't be had: startAddDevice checks the product key and asks for the Wi-Fi
// (prepare type 1); toggleProvision hands the network to the stand-in device, which joins it at
// once (an empty SSID never joins). The device's name comes from the product key and SSID, its
// token from the product key, name and password; it is then on the LAN for LocalDeviceMgr. In QR
// mode the network first goes out as the text of a QR code.
package com.aliyun.alink.business.devicecenter.api.add;

import android.content.Context;
import com.aliyun.alink.business.devicecenter.api.discovery.LocalDeviceMgr;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import org.json.JSONObject;

public class AddDeviceBiz {
    private static final AddDeviceBiz INSTANCE = new AddDeviceBiz();
    private DeviceInfo device;
    private IAddDeviceListener listener;

    public static AddDeviceBiz getInstance() {
        return INSTANCE;
    }

    public void setDevice(DeviceInfo device) {
        this.device = device;
    }

    public void startAddDevice(Context context, IAddDeviceListener listener) {
        if (device == null || device.productKey == null || device.productKey.isEmpty()) {
            listener.onPreCheck(false, new DCErrorCode("PRODUCT_KEY_EMPTY", 101));
            return;
        }
        listener.onPreCheck(true, null);
        this.listener = listener;
        listener.onProvisionPrepare(1);
    }

    public void toggleProvision(String ssid, String password, int timeout) {
        IAddDeviceListener l = listener;
        if (l == null) return;
        listener = null;
        l.onProvisioning();
        if ("ForceAliLinkTypeQR".equals(device.linkType)) {
            l.onProvisionStatus(new ProvisionStatus(ProvisionStatus.QR_PROVISION_READY.code(),
                    "{\"ssid\":" + JSONObject.quote(ssid) + ",\"password\":" + JSONObject.quote(password) + "}"));
        }
        if (ssid == null || ssid.isEmpty()) {
            l.onProvisionedResult(false, null, new DCErrorCode("PROVISION_TIMEOUT", 102));
            return;
        }
        DeviceInfo joined = new DeviceInfo();
        joined.productKey = device.productKey;
        joined.deviceName = hex(device.productKey + "/" + ssid).substring(0, 12);
        joined.token = hex(joined.productKey + "/" + joined.deviceName + "/" + password);
        LocalDeviceMgr.getInstance().onDeviceJoined(joined);
        l.onProvisionedResult(true, joined, null);
    }

    public void stopAddDevice() {
        listener = null;
    }

    private static String hex(String s) {
        return UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
