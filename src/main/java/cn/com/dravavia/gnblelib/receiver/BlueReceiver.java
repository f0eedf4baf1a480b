/*
 * Listens for Bluetooth adapter state changes and for ACL link connect and disconnect broadcasts,
 * and registers itself on the React context as soon as it is built. A disconnect is passed to the
 * BleLanClient and LockClient singletons and then posted on GnEventBus with the device address. An
 * adapter state change is posted on GnEventBus and, for on and off only, also sent to JavaScript
 * as a BLEState message. Both paths read the ReactApplicationContext kept in mContext, which
 * setContext can replace.
 */
package cn.com.dravavia.gnblelib.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import cn.com.dravavia.gnblelib.basic.bleLock.LockClient;
import cn.com.dravavia.gnblelib.basic.blelan.BleLanClient;
import cn.com.dravavia.utils.eventbus.GnEventBus;
import cn.com.dravavia.utils.log.GNSmartLog;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class BlueReceiver extends BroadcastReceiver {
    //蓝牙状态改变
    public static final String STATE_CHANGE_EVENT = "BLUETOOTH_ACTION_STATE_CHANGED";
    /**
     * 连接断开
     */
    public static final String DISCONNECT_EVENT = "BLE_DEVICES_DISCONNECT_EVENT";
    private static final String TAG = "BlueReceiver==";
    private ReactApplicationContext mContext;
    /**
     * Registers for the adapter state change, ACL disconnect and ACL connect actions on the given
     * context; onReceive starts firing right after construction.
     */
    public BlueReceiver(ReactApplicationContext mReactContext) {
        mContext = mReactContext;
        IntentFilter filter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
        filter.addAction("android.bluetooth.device.action.ACL_DISCONNECTED");
        filter.addAction("android.bluetooth.device.action.ACL_CONNECTED");
        mContext.registerReceiver(this, filter);
    }
    /**
     * Only swaps the context used by later calls; the receiver registration made in the
     * constructor stays on the original context.
     */
    public void setContext(ReactApplicationContext context) {
        mContext = context;
    }
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts with a null action are ignored before anything is logged.
        String actionInfo = intent.getAction();
        if (actionInfo == null) {
            return;
        }
        GNSmartLog.e(TAG, "onReceive" + actionInfo);
        switch (actionInfo) {
            case "android.bluetooth.device.action.ACL_DISCONNECTED":
                // Broadcasts with no device extra are dropped here, so neither the clients nor the
                // event bus hear about them.
                BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                //判断蓝牙设备是否为空
                if (device == null) {
                    return;
                }
                GNSmartLog.d(TAG, "已断开设备:" + device.getAddress());
                if (mContext != null) {
                    // On API level 24 the LAN client is told through disConnectException; on every
                    // other level it is told through disconnected with an empty string.
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
                        GNSmartLog.e(TAG + actionInfo + "---");
                        BleLanClient.getInstance(mContext).disConnectException();
                    } else {
                        BleLanClient.getInstance(mContext).disconnected("");
                    }
                    // LockClient is notified after the LAN client, on every API level, but only
                    // while a context is set.
                    LockClient.getInstance().ACLDisconnected();
                }
                //发送事件消息
                GnEventBus.post(DISCONNECT_EVENT, device.getAddress());
                break;
            case BluetoothAdapter.ACTION_STATE_CHANGED:
                // Defaults to 0 when the extra is missing; 0 matches neither STATE_ON nor
                // STATE_OFF, so only the event bus sees it.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                //通知蓝牙状态的变化
                notifyBluetoothChanged(state);
                break;
            case "android.bluetooth.device.action.ACL_CONNECTED":
                BluetoothDevice device1 = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (device1 == null) {
                    return;
                }
                GNSmartLog.d(TAG, "已连接设备:" + device1.getAddress());
                break;
            default:
                break;
        }

    }
    //通知蓝牙状态的变化
    public void notifyBluetoothChanged(int state) {
        //发送蓝牙状态改变消息
        GnEventBus.post(STATE_CHANGE_EVENT, state);
        // Only STATE_ON and STATE_OFF reach JavaScript; turning-on and turning-off states go to
        // the event bus alone.
        switch (state) {
            case BluetoothAdapter.STATE_ON:
                updateBlueInfo(true);
                break;
            case BluetoothAdapter.STATE_OFF:
                updateBlueInfo(false);
                break;
        }
    }

    /**
     * Builds a map with type "BLEState", key "BLE_NOTIFY_MESSAGE" and a nested result whose enable
     * is the string "1" or "0", then emits it under the event name JALBETRO_MESSAGE. Nothing is
     * sent when no context is set.
     */
    private void updateBlueInfo(boolean enable) {
        WritableMap writableMap = new WritableNativeMap();
        //控制类型
        writableMap.putString("type", "BLEState");
        //指令关键字
        writableMap.putString("key", "BLE_NOTIFY_MESSAGE");
        WritableMap ledMap = new WritableNativeMap();
        String enabledState = "0";
        if (enable) {
            enabledState = "1";
        }
        ledMap.putString("enable", enabledState);
        writableMap.putMap("result", ledMap);
        if (mContext != null) {
            GNSmartLog.d(TAG, "发送蓝牙状态====" + writableMap.toString());
            sendTransMisson(mContext, "JALBETRO_MESSAGE", writableMap);
        }
    }

    /**
     * Emits through React Native's RCTDeviceEventEmitter, so JavaScript listeners subscribe by
     * event name.
     */
    private void sendTransMisson(ReactApplicationContext reactContext,
                                 String eventName,
                                 WritableMap params) {
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(eventName, params);
    }

}
