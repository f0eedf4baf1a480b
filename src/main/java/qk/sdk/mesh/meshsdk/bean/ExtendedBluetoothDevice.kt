/*
 * Wraps a mesh scan result, taking the device, advertised name and signal strength from it by
 * default, plus an optional beacon, uuid and business data map. Devices are matched by Bluetooth
 * address. Equality checks scan result, beacon, device, name, rssi and address. The hash combines
 * the first five of those, so uuid and the business map never affect either.
 */
package qk.sdk.mesh.meshsdk.bean

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.mesh.MeshBeacon
import no.nordicsemi.android.support.v18.scanner.ScanResult

/**
 * Mesh信标广播包蓝牙设备对象类
 */
class ExtendedBluetoothDevice(
    var scanResult: ScanResult?,
    var beacon: MeshBeacon? = null,
    var device: BluetoothDevice? = scanResult?.device,
    var name: String? = scanResult?.scanRecord?.deviceName,
    var rssi: Int? = scanResult?.rssi,
    var uuid: String? = null,
    var businessDataMap: Map<String, Any>? = null
) {
    /**
     * Only the address is compared, so a new scan of the same device matches even when rssi or the
     * scan record differ.
     */
    fun matches(scanResult: ScanResult): Boolean {
        return device?.address == scanResult.device.address
    }

    /**
     * Empty string when no device is known.
     */
    val address: String
        get() = device?.address ?: ""

    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (javaClass != o?.javaClass) return false
        val that = o as ExtendedBluetoothDevice?
        if (if (scanResult != null) scanResult != that!!.scanResult else that!!.scanResult != null) return false
        if (if (beacon != null) beacon != that.beacon else that.beacon != null) return false
        if (if (device != null) device != that.device else that.device != null) return false
        if (if (name != null) name != that.name else that.name != null) return false
        if (if (rssi != null) rssi != that.rssi else that.rssi != null) return false
        return if (device?.address != null) device?.address == that.device?.address else that.device?.address == null
    }

    override fun hashCode(): Int {
        var result = scanResult?.hashCode() ?: 0
        result = 31 * result + (beacon?.hashCode() ?: 0)
        result = 31 * result + (device?.hashCode() ?: 0)
        result = 31 * result + (name?.hashCode() ?: 0)
        // rssi is added as its raw value, not hashed.
        result = 31 * result + (rssi ?: 0)
        return result
    }

}
