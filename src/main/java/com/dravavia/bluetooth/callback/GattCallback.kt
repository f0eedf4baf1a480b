package com.dravavia.bluetooth.callback

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor

/**
 * BLE Gatt操作回调
 *
 */
interface GattCallback {

    /**
     * 通知的特征值
     *
     * @param characteristic 通知的特征值
     */
    fun onChanged(characteristic: BluetoothGattCharacteristic)

    /**
     * 读取到远程设备的 RSSI 后调用
     *
     * @param status 读取状态
     * @param rssi 远程设备的 RSSI
     */
    fun onReadRssiSuccess(status: Int, rssi: Int)

    /**
     * 对设备执行读取操作后调用
     *
     * @param characteristic 读取到数据的特征值
     * @param status 读取状态
     */
    fun onReadSuccess(characteristic: BluetoothGattCharacteristic, status: Int)

    /**
     * 向设备写入数据成功后调用
     *
     * @param characteristic 写入数据的特征值
     * @param status 写入状态
     */
    fun onCharacteristicWrite(characteristic: BluetoothGattCharacteristic, status: Int)

    /**
     * 向设备写入描述符后调用
     *
     * @param descriptor 写入的描述符
     * @param status 写入状态
     */
    fun onDescriptorWrite(descriptor: BluetoothGattDescriptor, status: Int)

    /**
     * Mtu 修改成功回调
     *
     * @param status 修改状态
     * @param mtu 修改后的 Mtu
     */
    fun onMtuChanged(status: Int, mtu: Int)

    /**
     * 当发现远程设备的服务列表时调用
     *
     * @param gatt BluetoothGatt
     * @param status 服务发现状态
     */
    fun onServicesDiscovered(gatt: BluetoothGatt, status: Int)

    /**
     * 设备的连接状态发生改变
     *
     * @param state 连接状态
     */
    fun setConnectionState(state: Int)
}
