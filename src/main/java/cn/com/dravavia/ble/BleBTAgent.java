/*
 * Exposes a Bluetooth LE device SDK to React Native JavaScript. Results return in one of two ways.
 * Some methods post an event named LANBLE_MESSAGE through BridgerHelper.sendEvent. Others settle
 * the caller's Promise through PromiseMessage.toReact. A static block forwards objects published
 * on the GnEventBus "BleBtModel" channel to that same event. The two message-sending methods start
 * a timer through ThreadHelper.schedule that answers with "timeout". They cancel it by id when the
 * SDK callback arrives.
 */
package cn.com.dravavia.ble;

import android.text.TextUtils;

import cn.com.dravavia.ble.model.BleModel;
import cn.com.dravavia.ble.model.IBleBtModel;
import cn.com.dravavia.utils.BridgerHelper;
import cn.com.dravavia.utils.JsonConvert;
import cn.com.dravavia.utils.ThreadHelper;
import cn.com.dravavia.utils.eventbus.GnEventBus;
import cn.com.dravavia.utils.log.GNSmartLog;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.dravavia.bluetooth.GnBle;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class BleBTAgent extends ReactContextBaseJavaModule {

    /**
     * Also returned by getName, so JavaScript finds this module under the name "BleBTAgent".
     */
    private static final String TAG = "BleBTAgent";
    private static final String RN_EVENT_NAME = "LANBLE_MESSAGE";

    static {
        // Runs once when the class loads, before any instance exists. Only WritableMap and
        // PromiseMessage payloads are forwarded; anything else posted on the channel is ignored.
        GnEventBus.observeForever("BleBtModel", receiveObject -> {
            if (receiveObject instanceof WritableMap) {
                BridgerHelper.sendEvent(RN_EVENT_NAME, ((WritableMap) receiveObject));
            }
            if (receiveObject instanceof PromiseMessage) {
                BridgerHelper.sendEvent(RN_EVENT_NAME, ((PromiseMessage) receiveObject));
            }
        });
    }

    /**
     * Taken from IBleBtModel.getInstance() when the module is constructed, and used for every SDK
     * call except the bubbling send.
     */
    private final IBleBtModel sdk = IBleBtModel.getInstance();

    public BleBTAgent(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void initWithConfigInfo(ReadableMap baseConfig, boolean isChangeMqttClient) {
        GNSmartLog.d(TAG, "initWithConfigInfo");
    }

    @ReactMethod
    public void addBleDevice(String userKey, ReadableArray pid) {
        GNSmartLog.e(TAG, "addBleDevice-->");
        //处理react传递来的参数
        sdk.addBleDevice(userKey, pid, (code, data) -> {
            GNSmartLog.e(TAG, "addBleDevice-->code:" + code + ":data =" + data);
            JSONObject jsonObject;
            if (code == 200 || code == 0) {
                try {
                    jsonObject = new JSONObject(data);
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsonObject = new JSONObject();
                }
            } else {
                jsonObject = new JSONObject();
            }
            final WritableMap createMap = new WritableNativeMap();
            createMap.putInt("code", code);
            // The event is tagged "connect", the same type connectDeviceWithMac uses, so
            // JavaScript handles both results alike.
            createMap.putString("type", "connect");
            createMap.putString("mac", jsonObject.optString("mac"));
            createMap.putString("pid", jsonObject.optString("pid"));
            createMap.putMap("result", JsonConvert.jsonToReact(jsonObject));
            BridgerHelper.sendEvent(RN_EVENT_NAME, createMap);
        });
    }

    @ReactMethod
    public void stopAddBleDevice() {
        GNSmartLog.e(TAG, "stopAddBleDevice");
        // Scanning stops first. Then disconnect is called with an empty mac rather than a specific
        // device address.
        sdk.stopScan();
        sdk.disconnect("");
    }

    @ReactMethod
    public void deletetDevice() {
        GNSmartLog.e(TAG, "deleteDevice-->请不要使用该接口");
    }

    @ReactMethod
    public void connectDeviceWithPid(String pid, String mac) {
        GNSmartLog.e(TAG, "connectDeviceWithPid" + pid + "---" + mac);
        // The pid is only logged; the connection is made by mac alone.
        connectDeviceWithMac(mac);
    }


    @ReactMethod
    public void connectDeviceWithMac(String mac) {
        GNSmartLog.d(TAG, "connectDeviceWithMac==>" + mac);
        // The outcome goes out as a "connect" event instead of a Promise, tagged with the mac that
        // was requested.
        sdk.connectDeviceWithMac(mac, (code, data) -> BridgerHelper.sendEvent(RN_EVENT_NAME, PromiseMessage.create(code, data, mac).type("connect").toReact()));
    }

    @ReactMethod
    public void disconnectWithMac(String mac) {
        GNSmartLog.e(TAG, "disconnectWithMac-->:" + mac);
        sdk.disconnect(mac);
    }

    @ReactMethod
    public void notifyAddBleDeviceResult(String mac, int wifiConfigState) {
        GNSmartLog.e(TAG, "notifyAddBleDeviceResult-->");
        // Reported as a "device_notify" event carrying the SDK's code and data.
        sdk.notifyAddBleDeviceResult(mac, wifiConfigState, (code, data) -> BridgerHelper.sendEvent(RN_EVENT_NAME, PromiseMessage.create(code, data, mac).type("device_notify").build().toReact()));
    }

    /**
     * Blocking synchronous method: it runs on the JavaScript thread and hands the boolean back
     * directly, with no Promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isConnectedWithMac(String mac) {
        GNSmartLog.e(TAG, "connectDeviceWithMac-->请不要使用该接口");
        return sdk.isConnected(mac);
    }

    @ReactMethod
    public void sendBubblingMessageWith(final String mac, final ReadableMap map, final Promise readableMap) {
        GNSmartLog.e(TAG, "sendMessageWithMac:mac=" + mac + ";param" + map);
        // The opcode is the map's first key. Each keySetIterator() call returns a fresh iterator,
        // so nextKey reads that first key. For example, {"getStatus": {...}} gives "getStatus",
        // and an empty map gives "".
        final String opcode = map.keySetIterator().hasNextKey() ? map.keySetIterator().nextKey() : "";
        if (TextUtils.isEmpty(mac) || TextUtils.isEmpty(opcode)) {
            PromiseMessage.create(100, "", mac).type(opcode).message("参数为空").toReact(readableMap);
            return;
        }
        // This check goes through GnBle.INSTANCE, not sdk.
        final boolean connected = GnBle.INSTANCE.isConnected(mac);
        if (!connected) {
            PromiseMessage.create(100, "", mac).type(opcode).message("设备未连接").toReact(readableMap);
            return;
        }
        // If no reply arrives within 3000 ms, the Promise is answered with code 100 and the
        // message "timeout". The returned id lets the callback cancel this timer.
        final int id = ThreadHelper.schedule(() -> {
            GNSmartLog.d(TAG, "sendMessageWithMac:超时");
            PromiseMessage.create(100, "", mac).message("timeout").type(opcode).toReact(readableMap);
        }, 3000);
        // Sent through BleModel.INSTANCE, with the ReadableMap converted to a plain HashMap.
        BleModel.INSTANCE.sendBubblingMessageWith(mac, map.toHashMap(), (code, data) -> {
            ThreadHelper.cancel(id);
            GNSmartLog.d(TAG, "data:" + data);
            final String macVerify = TextUtils.isEmpty(mac) ? "" : mac;
            new PromiseMessage.Build()
                    .code(code)
                    .data(code == 200 ? data : "")
                    .mac(macVerify)
                    .type(opcode)
                    .build()
                    .toReact(readableMap);
        });
    }

    @ReactMethod
    public void sendMessageWithMac(final String mac, String pid, final ReadableMap map, final Promise readableMap) {
        GNSmartLog.e(TAG, "sendMessageWithMac:mac=" + mac + ";opcode=" + pid + ";param" + map);
        // The first key is upper-cased with Locale.ROOT, so "setMode" becomes "SETMODE". An empty
        // map is not rejected up front here, so the opcode is simply "".
        final String opcode = map.keySetIterator().hasNextKey() ? map.keySetIterator().nextKey().toUpperCase(Locale.ROOT) : "";
        final boolean connected = sdk.isConnected(mac);
        if (!connected) {
            PromiseMessage.create(100, "", mac).type(opcode).message("设备未连接").toReact(readableMap);
            return;
        }
        // This path uses a shorter 2000 ms timeout than the bubbling variant.
        final int id = ThreadHelper.schedule(() -> {
            GNSmartLog.d(TAG, "sendMessageWithMac:超时");
            PromiseMessage.create(100, "", mac).message("timeout").type(opcode).toReact(readableMap);
        }, 2000);
        // Unlike the bubbling send, pid and the original ReadableMap go to sdk unchanged.
        sdk.sendMessageWithMac(mac, pid, map, (code, data) -> {
            ThreadHelper.cancel(id);
            GNSmartLog.d(TAG, "data:" + data);
            final String macVerify = TextUtils.isEmpty(mac) ? "" : mac;
            new PromiseMessage.Build()
                    .code(code)
                    .data(code == 200 ? data : "")
                    .mac(macVerify)
                    .type(opcode)
                    .build()
                    .toReact(readableMap);
        });
    }

    @ReactMethod
    public void getDeviceFirmwareVersionWithMac(String mac, Promise promise) {
        GNSmartLog.e(TAG, "getDeviceFirmwareVersionWithMac-->" + mac);
        // An empty mac is answered at once with code 100 and an empty mac, without calling the
        // SDK.
        if (TextUtils.isEmpty(mac)) {
            PromiseMessage.create(100, "", "").message("参数为空").toReact(promise);
            return;
        }
        // The SDK's code and data go straight into the Promise, tagged with the mac.
        sdk.getDeviceFirmwareVersionWithMac(mac, (code, data) -> PromiseMessage.create(code, data, mac).toReact(promise));
    }

    @ReactMethod
    public void sendWifiWithMac(String mac, String wifiName, String wifiPsw, Promise promise) {
        GNSmartLog.e(TAG, "sendWifiWithMac-->请不要使用该接口");
        // The outcome settles the Promise directly rather than being posted as an event.
        sdk.sendWifiWithMac(mac, wifiName, wifiPsw, (code, data) -> PromiseMessage.create(code, data, mac).toReact(promise));
    }

    @Override
    public String getName() {
        return TAG;
    }
}
