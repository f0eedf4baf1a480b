// The GATT side of the device stand-ins: a callback set between Robolectric's BluetoothGatt shadow
// and the app's callback that passes every callback on; a device overrides the ones it listens to.
package com.dravavia.stubs;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Only the eight callbacks overridden here reach the app's callback. Any other, such as
 * onReliableWriteCompleted or onPhyUpdate, falls to BluetoothGattCallback's empty body and is not
 * passed on.
 */
public class GattRelay extends BluetoothGattCallback {
    protected final BluetoothGattCallback to;

    public GattRelay(BluetoothGattCallback to) {
        this.to = to;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        to.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        to.onServicesDiscovered(g, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        to.onCharacteristicWrite(g, c, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        to.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        to.onMtuChanged(g, mtu, status);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        to.onCharacteristicRead(g, c, status);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
        to.onCharacteristicChanged(g, c);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
        to.onReadRemoteRssi(g, rssi, status);
    }
}
