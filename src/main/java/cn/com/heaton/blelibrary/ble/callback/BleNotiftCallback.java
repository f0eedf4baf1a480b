package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.BluetoothGattCharacteristic;

/**
 * Only onChanged must be implemented. The success and cancel hooks default to no-ops, so override
 * them only when needed.
 */
public abstract class BleNotiftCallback<T> {

    /**
     * 通知回调接口
     *
     * @param device 蓝牙设备
     * @param characteristic 通知特征值
     */
    public abstract void onChanged(T device, BluetoothGattCharacteristic characteristic);

    /**
     * 打开通知操作成功
     *
     * @param device 蓝牙设备
     */
    public void onNotifySuccess(T device){

    }

    /**
     * 通知已取消
     * @param device 蓝牙设备
     */
    public void onNotifyCanceled(T device) {

    }

}
