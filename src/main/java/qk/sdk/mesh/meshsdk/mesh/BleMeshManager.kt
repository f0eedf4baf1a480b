/*
 * During discovery, isRequiredServiceSupported picks the service and its two characteristics.
 * initialize then requests a larger MTU and subscribes to Data Out, and sendPdu writes to Data In
 * without response. onServicesInvalidated clears the characteristics, so later writes do nothing.
 * Received and sent PDUs reach a listener only if setGattCallbacks was given a
 * BleMeshManagerCallbacks, and each is reported with the packet size derived from the current MTU.
 */
package qk.sdk.mesh.meshsdk.mesh

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.content.Context

import java.util.UUID

import no.nordicsemi.android.ble.BleManager
import no.nordicsemi.android.ble.BleManagerCallbacks

/**
 * GATT link to a mesh node: it finds the Mesh Provisioning service (0x1827) or, on a provisioned
 * node, the Mesh Proxy service (0x1828), writes PDUs to the service's Data In characteristic and
 * hands what its Data Out characteristic notifies to [BleMeshManagerCallbacks]. The call* members
 * open the manager's GATT requests to the BLE layer that shares the link.
 */
class BleMeshManager(context: Context) : BleManager(context) {
    companion object {
        val MESH_PROVISIONING_UUID: UUID = UUID.fromString("00001827-0000-1000-8000-00805F9B34FB")
        val MESH_PROXY_UUID: UUID = UUID.fromString("00001828-0000-1000-8000-00805F9B34FB")
        private val MESH_PROVISIONING_DATA_IN: UUID = UUID.fromString("00002ADB-0000-1000-8000-00805F9B34FB")
        private val MESH_PROVISIONING_DATA_OUT: UUID = UUID.fromString("00002ADC-0000-1000-8000-00805F9B34FB")
        private val MESH_PROXY_DATA_IN: UUID = UUID.fromString("00002ADD-0000-1000-8000-00805F9B34FB")
        private val MESH_PROXY_DATA_OUT: UUID = UUID.fromString("00002ADE-0000-1000-8000-00805F9B34FB")
        /**
         * The ATT default MTU, which leaves 23 - 3 = 20 bytes per packet.
         */
        const val MTU_SIZE_DEFAULT = 23
        /**
         * The MTU requested at initialization; a peer that accepts it allows 517 - 3 = 514 bytes
         * per write.
         */
        private const val MTU_SIZE_MAX = 517
    }

    private var tag = ""
    private var gatt: BluetoothGatt? = null
    private var dataIn: BluetoothGattCharacteristic? = null
    private var dataOut: BluetoothGattCharacteristic? = null
    private var meshCallbacks: BleMeshManagerCallbacks? = null

    val bleTag: String
        get() = tag

    fun setBleTag(tag: String) {
        this.tag = tag
    }

    /** The largest PDU one write carries: the ATT MTU less its 3-byte header. */
    val maximumPacketSize: Int
        get() = getMtu() - 3

    val isDeviceReady: Boolean
        get() = isReady

    /**
     * Any other callbacks type leaves meshCallbacks null, so data events are dropped while
     * connection events still reach the base class.
     */
    override fun setGattCallbacks(callbacks: BleManagerCallbacks) {
        super.setGattCallbacks(callbacks)
        meshCallbacks = callbacks as? BleMeshManagerCallbacks
    }

    fun sendPdu(pdu: ByteArray) {
        // Does nothing until discovery sets dataIn, and again after the services are invalidated.
        val characteristic = dataIn ?: return
        writeCharacteristic(characteristic, pdu, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
            .with { device, data -> meshCallbacks?.onDataSent(device, maximumPacketSize, data.value ?: pdu) }
            .enqueue()
    }

    override fun getGattCallback(): BleManagerGattCallback = object : BleManagerGattCallback() {
        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            this@BleMeshManager.gatt = gatt
            val provisioning = gatt.getService(MESH_PROVISIONING_UUID)
            // Provisioning is preferred, so a node that exposes both services gets the
            // provisioning characteristics.
            val service = provisioning ?: gatt.getService(MESH_PROXY_UUID) ?: return false
            dataIn = service.getCharacteristic(if (provisioning != null) MESH_PROVISIONING_DATA_IN else MESH_PROXY_DATA_IN)
            dataOut = service.getCharacteristic(if (provisioning != null) MESH_PROVISIONING_DATA_OUT else MESH_PROXY_DATA_OUT)
            // Returning false makes the library treat the device as unsupported; both
            // characteristics must exist.
            return dataIn != null && dataOut != null
        }

        override fun initialize() {
            // The MTU request is queued before notifications are enabled, so it completes before
            // Data Out starts notifying.
            requestMtu(MTU_SIZE_MAX).enqueue()
            setNotificationCallback(dataOut).with { device, data ->
                data.value?.let { meshCallbacks?.onDataReceived(device, maximumPacketSize, it) }
            }
            enableNotifications(dataOut).enqueue()
        }

        // Clearing these makes sendPdu and getServices stop using stale handles.
        override fun onServicesInvalidated() {
            dataIn = null
            dataOut = null
            gatt = null
        }
    }

    /**
     * Null before the first discovery and after invalidation.
     */
    fun getServices(uuid: UUID): BluetoothGattService? = gatt?.getService(uuid)

    fun callClose() = close()

    fun callGetMtu(): Int = getMtu()

    /**
     * Returns the request unqueued; it runs only once the caller enqueues it.
     */
    fun callRequestMtu(value: Int) = requestMtu(value)

    fun callReadRssi() = readRssi()

    fun callWriteCharacteristic(characteristic: BluetoothGattCharacteristic?, data: ByteArray?, writeType: Int) =
        writeCharacteristic(characteristic, data, writeType)

    fun callSetNotificationCallback(characteristic: BluetoothGattCharacteristic?) = setNotificationCallback(characteristic)

    fun callSetIndicationCallback(characteristic: BluetoothGattCharacteristic?) = setIndicationCallback(characteristic)

    fun callEnableNotifications(characteristic: BluetoothGattCharacteristic?) = enableNotifications(characteristic)

    fun callEnableIndications(characteristic: BluetoothGattCharacteristic?) = enableIndications(characteristic)
}
