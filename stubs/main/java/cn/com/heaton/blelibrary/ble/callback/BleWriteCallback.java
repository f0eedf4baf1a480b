/*
 * Stand-in for the BLE library cn.com.heaton.blelibrary (not served by any registry): the result
 * of a write to the configured write characteristic.
 */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleWriteCallback<T> {

    public abstract void onWriteSuccess(T device, BluetoothGattCharacteristic characteristic);

    public void onWiteFailed(T device, String failInfo) {
    }
}
