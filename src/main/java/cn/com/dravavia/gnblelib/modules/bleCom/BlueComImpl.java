/*
 * Bridges the shared BleCommonClient to React Native JavaScript by turning scan results, scan
 * failures and connection-state changes into WritableMap events, all emitted under one event name.
 * The constructor registers a listener on the client, so connection changes flow to JS. Scans
 * report through a ScanListener created for each call. Commands from JS (scan, stop, connect,
 * disconnect, Bluetooth state) pass straight to the client.
 */
package cn.com.dravavia.gnblelib.modules.bleCom;

import android.text.TextUtils;

import cn.com.dravavia.gnblelib.basic.BasicBle;
import cn.com.dravavia.gnblelib.basic.blecommon.BleCommonClient;
import cn.com.dravavia.gnblelib.listener.ScanListener;
import cn.com.dravavia.utils.log.GNSmartLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

//实现类
public class BlueComImpl implements BlueComInterface {
    private final String TAG = "BlueComImpl";
    private BleCommonClient bleCommonClient;
    private ReactApplicationContext mContext;

    /**
     * Field initialisers run before this body, so mListener is already non-null when it is
     * registered.
     */
    public BlueComImpl(ReactApplicationContext context) {
        this.mContext = context;
        bleCommonClient = BleCommonClient.getInstance();
        bleCommonClient.registListener(mListener);
    }

    BasicBle.LanCallBackListener mListener = new BasicBle.LanCallBackListener() {

        @Override
        public <T> void onLanCallback(int type, String msg, T data) {
            // 774: 连接状态变化
            if (type == 774) {
                // Because msg is a String, the String overload of packRNEvent is chosen, so an
                // empty or null msg yields an event with no result key; the mac is the client's
                // current connection.
                packRNEvent("connectStatus", 200, msg, "BLE_NOTIFY_MESSAGE", bleCommonClient.getConnectedMac());
            }
        }

    };

    @Override
    public void scanDevice(boolean isGNDevice) {

        bleCommonClient.startScan(null, isGNDevice, new ScanListener() {
            @Override
            public void onLeScan(String scanResult) {
                // Empty or null results are dropped before parsing.
                if (TextUtils.isEmpty(scanResult))
                    return;
                JSONObject jsonObject = JSON.parseObject(scanResult);

                WritableMap map = new WritableNativeMap();//map主要用于原生传给js参数
                // The caller's flag picks the field mapping and the event type: GN devices emit
                // scanBullDevice, all others emit scan.
                if (isGNDevice) {
                    map.putString("devicename", jsonObject.getString("deviceName"));
                    // pid, isReset, rssi and hasMeshBeacon are unboxed into ints, so the scan JSON
                    // must carry them; isSetNet and code are added only when present.
                    map.putInt("pid", jsonObject.getInteger("pid"));
                    map.putString("mac", jsonObject.getString("mac"));
                    map.putInt("isReset", jsonObject.getInteger("isReset"));
                    if (jsonObject.containsKey("isSetNet")) {
                        map.putInt("isSetNet", jsonObject.getInteger("isSetNet"));
                    }
                    if (!TextUtils.isEmpty(jsonObject.getString("code"))) {
                        map.putInt("code", jsonObject.getInteger("code"));
                    }
                    map.putInt("rssi", jsonObject.getInteger("rssi"));
                    map.putInt("hasMeshBeacon", jsonObject.getInteger("hasMeshBeacon"));
                    scanRNEvent("scanBullDevice", 200, map, "BLE_NOTIFY_MESSAGE");
                } else {
                    // The parsed keys devicename and dataIdentify are renamed to name and data for
                    // JS.
                    map.putString("name", jsonObject.getString("devicename"));
                    map.putInt("rssi", jsonObject.getInteger("rssi"));
                    map.putString("data", jsonObject.getString("dataIdentify"));
                    map.putString("mac", jsonObject.getString("mac"));
                    scanRNEvent("scan", 200, map, "BLE_NOTIFY_MESSAGE");
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                GNSmartLog.d(TAG, "onScanFailed:errorCode=" + errorCode);
                WritableMap writableMapResult = new WritableNativeMap();
                // The failure code is offset by 100, so errorCode 2 reaches JS as 102, with an
                // empty result map.
                scanRNEvent("scan", 100 + errorCode, writableMapResult, "BLE_NOTIFY_MESSAGE");
            }
        });

    }

    @Override
    public void stopScan() {
        bleCommonClient.delayStopScan();
    }

    @Override
    public void connectDevice(String deviceBtAddress) {
        // Connects through the shared client with the fixed extra arguments 0 and an empty string.
        bleCommonClient.connect(deviceBtAddress, 0, "");
    }

    @Override
    public void disconnectDevice(String deviceBtAddress) {
        bleCommonClient.disconnected(deviceBtAddress);
    }

    @Override
    public void sendMsg(String msgType, String msgContent) {

    }

    @Override
    public void receiverMsg(String msgType, String sourceMsg) {

    }

    @Override
    public void btStateChange() {

    }

    @Override
    public boolean blueToothIsEnable() {
        return bleCommonClient.blueToothIsEnable();
    }


    /**
     * Wraps a scan result as type, code, result and key, with no mac, and emits it; result is
     * omitted when null.
     */
    private void scanRNEvent(String type, int code, WritableMap result, String key) {
        WritableMap map_event = new WritableNativeMap();
        map_event.putString("type", type);
        map_event.putInt("code", code);
        if (result != null) {
            map_event.putMap("result", result);
        }
        map_event.putString("key", key);
        GNSmartLog.e(TAG, "scanRNEvent==>" + map_event.toString());
        sendTransMisson(map_event);
    }

    private void packRNEvent(String type, int code, WritableMap result, String key, String mac) {
        WritableMap map_event = new WritableNativeMap();
        map_event.putString("type", type);
        map_event.putInt("code", code);
        if (result != null) {
            map_event.putMap("result", result);
        }
        map_event.putString("key", key);
        map_event.putString("mac", mac);
        GNSmartLog.e(TAG, "packRNEvent==>" + map_event.toString());
        sendTransMisson(map_event);
    }

    /**
     * Same envelope as the map overload, but result is a string and is left out when null or
     * empty.
     */
    private void packRNEvent(String type, int code, String result, String key, String mac) {
        WritableMap map_event = new WritableNativeMap();
        map_event.putString("type", type);
        map_event.putInt("code", code);
        if (result != null && result.length() > 0) {
            map_event.putString("result", result);
        }
        map_event.putString("key", key);
        map_event.putString("mac", mac);
        GNSmartLog.e(TAG, "packRNEvent==>" + map_event.toString());
        sendTransMisson(map_event);
    }

    /**
     * Every event from this class goes out under the single name JALBETRO_MESSAGE, so JS listeners
     * tell them apart by type and key.
     */
    private void sendTransMisson(Object o) {
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("JALBETRO_MESSAGE", o);
    }

}
