package qk.sdk.mesh.meshsdk.callback.scan

import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice

/**
 * Subclasses fix scanListenerType; shouldResult gates each raw scan record, and parseBusinessData
 * may return null when a record yields nothing.
 */
abstract class AbsScanListener(val scanListenerType: ScanListenerType) {

    /**
     * Notify the current scan results
     */
    abstract fun onResult(extendedBluetoothDevice: ExtendedBluetoothDevice)

    /**
     * Used to determine whether the device is the type of result you expect
     */
    abstract fun shouldResult(scanRecordBytes: ByteArray): Boolean

    /**
     * parse ad data
     * @return Map<String,Any> {productId->Int}
     */
    abstract fun parseBusinessData(scanRecordBytes: ByteArray): Map<String, Any>?

}
