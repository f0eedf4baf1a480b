package com.dravavia.mesh.sdk

import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.mesh.MelsaRel
import com.dravavia.mesh.protocol.scan.MelsaRelProvisionScanProtocol

import java.util.concurrent.ConcurrentHashMap

import kotlin.coroutines.resume

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

import qk.sdk.mesh.meshsdk.MeshHelper
import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice
import qk.sdk.mesh.meshsdk.callback.scan.AbsScanListener
import qk.sdk.mesh.meshsdk.callback.scan.ScanProvisioningListener
import qk.sdk.mesh.meshsdk.callback.scan.ScanProxyListener

/**
 * Finds one device with a mesh scan, waiting at most MelsaRel.scanTimeout. Unprovisioned devices
 * seen by any mesh scan are kept in [scannedDevices] by device name. The shared scan stops only
 * once neither a lookup here nor a tagged scan of MelsaRelProvisionScanProtocol is running.
 */
object MeshScanHelper {
    internal val scannedDevices = ConcurrentHashMap<String, ExtendedBluetoothDevice>()
    internal val listeners = ConcurrentHashMap.newKeySet<AbsScanListener>()

    internal fun remember(device: ExtendedBluetoothDevice) {
        scannedDevices[BleUtils.macToDn(device.address)] = device
    }

    /**
     * The unprovisioned device with this mac or device name, or null after the timeout.
     */
    suspend fun getProvisionDevices(mac: String): ExtendedBluetoothDevice? {
        val dn = BleUtils.macToDn(mac)
        return scan { found ->
            object : ScanProvisioningListener() {
                override fun onResult(extendedBluetoothDevice: ExtendedBluetoothDevice) {
                    remember(extendedBluetoothDevice)
                    if (BleUtils.macToDn(extendedBluetoothDevice.address) == dn) found(extendedBluetoothDevice)
                }
            }
        }
    }

    /**
     * A proxy node of this network with this device name; an empty name takes the first proxy.
     */
    suspend fun getScanProxyDevice(dn: String): ExtendedBluetoothDevice? {
        return scan { found ->
            object : ScanProxyListener() {
                override fun onResult(extendedBluetoothDevice: ExtendedBluetoothDevice) {
                    if (dn.isEmpty() || BleUtils.macToDn(extendedBluetoothDevice.address) == BleUtils.macToDn(dn)) {
                        found(extendedBluetoothDevice)
                    }
                }
            }
        }
    }

    private suspend fun scan(listenerOf: ((ExtendedBluetoothDevice) -> Unit) -> AbsScanListener): ExtendedBluetoothDevice? {
        var listener: AbsScanListener? = null
        try {
            return withTimeoutOrNull(MelsaRel.scanTimeout) {
                suspendCancellableCoroutine { continuation ->
                    listener = listenerOf {
                        if (continuation.isActive) continuation.resume(it)
                    }.also {
                        listeners.add(it)
                        MeshHelper.registerScanDataListener(it)
                        MeshHelper.startScan()
                    }
                }
            }
        } finally {
            listener?.let {
                listeners.remove(it)
                MeshHelper.unRegisterScanDataListener(it)
            }
            if (listeners.isEmpty() && MelsaRelProvisionScanProtocol.listeners.isEmpty()) MeshHelper.stopScan()
        }
    }

    fun stopScan() {
        listeners.forEach { MeshHelper.unRegisterScanDataListener(it) }
        listeners.clear()
        MeshHelper.stopScan()
    }
}
