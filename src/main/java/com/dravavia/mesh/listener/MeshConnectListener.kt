/*
 * Receives connection lifecycle notifications for a mesh device; connectError may get a null
 * device, and event passes a bare code and message.
 */
package com.dravavia.mesh.listener

import com.dravavia.mesh.bean.MeshCode

import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice

interface MeshConnectListener {
    fun onConnected(device: ExtendedBluetoothDevice)

    fun onDisconnected(device: ExtendedBluetoothDevice)

    fun timeout(device: ExtendedBluetoothDevice)

    fun connectError(device: ExtendedBluetoothDevice?, error: MeshCode)

    fun event(code: Int, message: String)
}
