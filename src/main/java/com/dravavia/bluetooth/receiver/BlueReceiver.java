/*
 * Receives Bluetooth adapter state changes and ACL connect and disconnect broadcasts, registering
 * itself as soon as it is constructed. A disconnect notifies the LAN client and lock client
 * singletons through the stored context, then posts the device address on the event bus. An
 * adapter state change posts the raw state integer on the event bus before the state is examined
 * further. Connect broadcasts are only logged.
 */
package com.dravavia.bluetooth.receiver;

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
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class BlueReceiver extends BroadcastReceiver {

  public static final String DISCONNECT_EVENT = "BLE_DEVICES_DISCONNECT_EVENT";
  public static final String STATE_CHANGE_EVENT = "BLUETOOTH_ACTION_STATE_CHANGED";
  private static final String TAG = "BlueReceiver==";
  private Context mContext;

  public BlueReceiver(Context context) {
    mContext = context;
    IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
    intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    intentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    // Registration uses the constructor's context, so broadcasts arrive from construction on.
    mContext.registerReceiver(this, intentFilter);
  }

  /**
   * Only changes the context later used to look up the LAN client; the receiver stays registered
   * with the original context.
   */
  public void setContext(ReactApplicationContext reactApplicationContext) {
    mContext = reactApplicationContext;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    String action = intent.getAction();
    if (action == null) {
      return;
    }
    GNSmartLog.e(TAG, "onReceive" + action);
    switch (action) {
      case BluetoothDevice.ACTION_ACL_DISCONNECTED: {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // A missing device returns before any client is notified or any event is posted.
        if (device == null) {
          return;
        }
        GNSmartLog.d(TAG, "已断开设备:" + device.getAddress());
        // When no context is held, the clients are skipped but the disconnect event below is still
        // posted.
        if (mContext != null) {
          // Only on API level 24 is the disconnect reported as an exception; every other level
          // reports a normal disconnect with an empty argument.
          if(Build.VERSION.SDK_INT == Build.VERSION_CODES.N){
            GNSmartLog.e(TAG+action+"---");
            BleLanClient.getInstance(mContext).disConnectException();
          } else {
            BleLanClient.getInstance(mContext).disconnected("");
          }
          LockClient.getInstance().ACLDisconnected();
        }
        GnEventBus.post(DISCONNECT_EVENT, device.getAddress());
        break;
      }
      case BluetoothAdapter.ACTION_STATE_CHANGED: {
        // A missing extra yields 0, which matches neither STATE_ON nor STATE_OFF, so only the
        // event is posted.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
        notifyBluetoothChanged(state);
        break;
      }
      case BluetoothDevice.ACTION_ACL_CONNECTED: {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (device == null) {
          return;
        }
        GNSmartLog.d(TAG, "已连接设备:" + device.getAddress());
        break;
      }
    }
  }

  public void notifyBluetoothChanged(int state) {
    // Posted for every state, including the transitional ones the switch below ignores.
    GnEventBus.post(STATE_CHANGE_EVENT,state);
    switch (state) {
      case BluetoothAdapter.STATE_ON:
        updateBlueInfo(true);
        break;
      case BluetoothAdapter.STATE_OFF:
        updateBlueInfo(false);
        break;
    }
  }

  private void updateBlueInfo(final boolean state) {
    // TODO: 监听蓝牙变化后更新信息
  }

  private void sendTransMisson(ReactApplicationContext reactApplicationContext, String event, WritableMap params) {
    reactApplicationContext
        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
        .emit(event, params);
  }
}
