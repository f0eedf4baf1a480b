package com.dravavia.mesh.protocol.scan

import com.dravavia.mesh.sdk.MeshScanHelper

import java.util.concurrent.ConcurrentHashMap

import qk.sdk.mesh.meshsdk.MeshHelper
import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice
import qk.sdk.mesh.meshsdk.callback.scan.ScanProvisioningListener

/**
 * Mesh scan for unprovisioned devices run beside the app's BLE scan under the same tag. What it
 * sees is kept for adding a device without scanning again.
 */
object MelsaRelProvisionScanProtocol {
    internal val listeners = ConcurrentHashMap<String, ScanProvisioningListener>()

    fun startScan(tag: String, callback: (ExtendedBluetoothDevice) -> Unit) {
        stopScan(tag)
        val listener = object : ScanProvisioningListener() {
            override fun onResult(extendedBluetoothDevice: ExtendedBluetoothDevice) {
                MeshScanHelper.remember(extendedBluetoothDevice)
                callback(extendedBluetoothDevice)
            }
        }
        listeners[tag] = listener
        MeshHelper.registerScanDataListener(listener)
        MeshHelper.startScan()
    }

    fun stopScan(tag: String) {
        val listener = listeners.remove(tag) ?: return
        MeshHelper.unRegisterScanDataListener(listener)
        if (listeners.isEmpty() && MeshScanHelper.listeners.isEmpty()) MeshHelper.stopScan()
    }
}
