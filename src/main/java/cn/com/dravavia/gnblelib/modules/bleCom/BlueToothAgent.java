/*
 * Exposes Bluetooth scanning and connection control to JavaScript as the BlueToothAgent native
 * module. The @ReactMethod calls go to a BlueComImpl built with the React context, whose events
 * return to JS asynchronously, except disconnectAll, which calls the LAN and lock clients
 * directly. As a lifecycle listener it creates the BlueReceiver on construction and on resume when
 * absent, and unregisters it on host destroy.
 */
package cn.com.dravavia.gnblelib.modules.bleCom;

import cn.com.dravavia.gnblelib.basic.bleLock.LockClient;
import cn.com.dravavia.gnblelib.basic.blelan.BleLanClient;
import cn.com.dravavia.gnblelib.receiver.BlueReceiver;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.dravavia.bluetooth.utils.BleLog;

/**
 * 蓝牙原生模块
 */
public class BlueToothAgent extends ReactContextBaseJavaModule implements LifecycleEventListener {

    private static final String TAG = "BlueToothAgent";
    private ReactApplicationContext mContext;
    private BlueComImpl blueComImpl;
    private BlueReceiver blueReceiver;

    public BlueToothAgent(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
        // BlueComImpl registers its connection listener when built, so connection-state events can
        // reach JS once this module exists.
        blueComImpl = new BlueComImpl(mContext);
        mContext.addLifecycleEventListener(this);
        startRegisterPhoneStateChange();
    }

    /**
     * 扫描gn设备
     */
    @ReactMethod
    public void startScanBullDevice() {
        BleLog.INSTANCE.log(TAG, "startScanBullDevice");
        // true limits the scan to GN devices and produces scanBullDevice events; startScan passes
        // false and produces scan events.
        blueComImpl.scanDevice(true);
    }

    /**
     * 扫描所有设备包括gn设备
     */
    @ReactMethod
    public void startScan() {
        BleLog.INSTANCE.log(TAG, "startScan");
        blueComImpl.scanDevice(false);
    }

    @ReactMethod
    public void stopScan() {
        BleLog.INSTANCE.log(TAG, "stopScan");
        blueComImpl.stopScan();
    }


    /**
     * 连接设备
     */
    @ReactMethod
    public void connectDevice(String mac) {
        BleLog.INSTANCE.log(TAG, "connectDevice");
        blueComImpl.connectDevice(mac);
    }


    /**
     * 断开连接
     */
    @ReactMethod
    public void disconnectDevice(String mac) {
        BleLog.INSTANCE.log(TAG, "disconnectDevice");
        blueComImpl.disconnectDevice(mac);
    }

    /**
     * 断开连接（所有连接）
     */
    @ReactMethod
    public void disconnectAll() {
        BleLog.INSTANCE.log(TAG, "disconnectAll");
        // An empty string is passed as the address to the LAN client, and the lock client drops
        // all of its connections.
        BleLanClient.getInstance(mContext).disconnected("");
        LockClient.getInstance().disconnecteAll();
    }

    /**
     * 蓝牙是否可用
     */
    @ReactMethod
    public void blueToothIsEnable(Promise promise) {
        // Resolves with the adapter state from the shared client; this method has no reject path.
        promise.resolve(blueComImpl.blueToothIsEnable());
    }


    private void startRegisterPhoneStateChange() {
        BleLog.INSTANCE.log(TAG, "设置蓝牙状态监听");
        // The null check keeps repeated resumes from creating a second receiver; after
        // onHostDestroy clears the field, the next resume creates a new one.
        if (blueReceiver == null) {
            blueReceiver = new BlueReceiver(mContext);
        }
    }


    /**
     * 应用回到前台 ：当此应用所属的一个Activity将要 resumed，该Activity将要接收到交互事件时调用。
     */
    @Override
    public void onHostResume() {
        BleLog.INSTANCE.log("onHostResume");
        startRegisterPhoneStateChange();
    }

    @Override
    public void onHostPause() {
        BleLog.INSTANCE.log("onHostPause");
    }

    /**
     * 应用设备销毁时:当拥有一个Activity的host销毁时调用
     */
    @Override
    public void onHostDestroy() {
        //注销广播接收器
        if (blueReceiver != null && mContext != null) {
            mContext.unregisterReceiver(blueReceiver);
            // Clearing the field lets a later resume build a fresh receiver instead of skipping
            // it.
            blueReceiver = null;
        }

    }

    @Override
    public String getName() {
        return "BlueToothAgent";
    }

}
