/*
 * Requests a device's secret over HTTP: one lazily created agent builds the URL with BleClientApi
 * and hands the GET, with that API object's header map, to HttpProxy, which reports the result
 * through the supplied ICallBack.
 */
package cn.com.dravavia.gnblelib.modules.BleClient;

import cn.com.dravavia.gnblelib.http.HttpProxy;
import cn.com.dravavia.gnblelib.http.ICallBack;

/***
 * blueClient代理
 */
public class BleClientAgent {

    private final String TAG = "BleClientAgent";

    private BleClientApi bleClientApi;

    private static BleClientAgent DEVICE_DELEGATE;

    private BleClientAgent() {
        bleClientApi = new BleClientApi();
    }

    public static BleClientAgent getAgent() {
        // Created on the first call and returned unchanged on every later call.
        if (DEVICE_DELEGATE == null)
            DEVICE_DELEGATE = new BleClientAgent();
        return DEVICE_DELEGATE;
    }

    /***
     * 获取设备加密密钥
     * @param deviceName
     * @param globalProductId
     * @param agentCallback
     */

    public void getDeviceSecret(String deviceName,int globalProductId, ICallBack agentCallback) {
        HttpProxy.getInstance().get(bleClientApi.GET_DEVICE_SECRET(deviceName,globalProductId), null, bleClientApi.getHead(), agentCallback);
    }


}
