package com.dravavia.mesh.listener

import com.dravavia.mesh.bean.MeshProvisionResult

import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice

/**
 * On failure only a string for the device is passed, not an ExtendedBluetoothDevice.
 */
interface MeshProvisionConnectListener {
    /**
     * 配网成功
     * @param device ExtendedBluetoothDevice
     * @param data MeshProvisionResult
     */
    fun provisionSuccess(device: ExtendedBluetoothDevice, data: MeshProvisionResult)

    /**
     * 配网失败
     * @param device String
     */
    fun provisionFail(device: String)
}
