// Stand-in for the Aliyun device center's AddDeviceBiz (not served). The Wi-Fi device it
// provisions can't be had: startAddDevice checks the product key and asks for the Wi-Fi
// (prepare type 1); toggleProvision hands the network to the stand-in device, which joins it at
// once (an empty SSID never joins). The device's name comes from the product key and SSID, its
// token from the product key, name and password; it is then on the LAN for LocalDeviceMgr, and it
// reports itself and its token to the cloud ("/device/activate" at the API client's host), which
// is what the cloud's token check and bind look for. In QR mode the network first goes out as the
// text of a QR code.
package com.aliyun.alink.business.devicecenter.api.add;

import android.content.Context;
import android.util.Log;
import com.aliyun.alink.business.devicecenter.api.discovery.LocalDeviceMgr;
import com.aliyun.alink.business.devicecenter.base.DCErrorCode;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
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
        activate(joined);
        l.onProvisionedResult(true, joined, null);
    }

    public void stopAddDevice() {
        listener = null;
    }

    private static void activate(DeviceInfo device) {
        Map<String, Object> params = new HashMap<>();
        params.put("productKey", device.productKey);
        params.put("deviceName", device.deviceName);
        params.put("token", device.token);
        IoTAPIClientImpl.getInstance().send(new IoTRequestBuilder().setPath("/device/activate")
                .setApiVersion("1.0.0").setParams(params).build(), new IoTCallback() {
                    @Override
                    public void onFailure(IoTRequest request, Exception e) {
                        Log.w("AddDeviceBiz", "activation failed: " + e);
                    }

                    @Override
                    public void onResponse(IoTRequest request, IoTResponse response) {
                        Log.d("AddDeviceBiz", "activation: " + response.getCode());
                    }
                });
    }

    private static String hex(String s) {
        return UUID.nameUUIDFromBytes(s.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
    }
}
