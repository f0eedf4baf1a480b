package qk.sdk.mesh.meshsdk.mesh

import android.bluetooth.BluetoothDevice

import no.nordicsemi.android.ble.BleManagerCallbacks

/**
 * Connection events plus the mesh PDUs a BleMeshManager receives and writes; mtu is the largest
 * PDU the link carries.
 */
interface BleMeshManagerCallbacks : BleManagerCallbacks {
    fun onDataReceived(bluetoothDevice: BluetoothDevice, mtu: Int, pdu: ByteArray)

    fun onDataSent(device: BluetoothDevice, mtu: Int, pdu: ByteArray)
}
