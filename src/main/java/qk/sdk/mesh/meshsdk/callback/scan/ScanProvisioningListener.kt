/*
 * Accepts scan records whose bytes 1 and 2 combine to MeshHelper.COMPANY_IDENTIFIER, and reads a
 * four-byte little-endian product id from bytes 4 to 7; records that are too short are rejected or
 * yield null.
 */
package qk.sdk.mesh.meshsdk.callback.scan

import java.nio.ByteBuffer
import java.nio.ByteOrder

import no.nordicsemi.android.mesh.utils.MeshParserUtils

import qk.sdk.mesh.meshsdk.MeshHelper

abstract class ScanProvisioningListener : AbsScanListener(ScanListenerType.PROVISIONING) {

    override fun shouldResult(scanRecordBytes: ByteArray): Boolean {
        if (scanRecordBytes.size < 3) return false
        val adMfData = MeshParserUtils.unsignedBytesToInt(scanRecordBytes[1], scanRecordBytes[2])
        return adMfData == MeshHelper.COMPANY_IDENTIFIER
    }

    override fun parseBusinessData(scanRecordBytes: ByteArray): Map<String, Any>? {
        if (scanRecordBytes.size < 8) return null
        val bytes = ByteArray(4)
        val byteBuffer = ByteBuffer.wrap(scanRecordBytes)
        // Example: bytes 4 to 7 of 01 00 00 00 give productId 1.
        byteBuffer.position(4)
        byteBuffer[bytes, 0, 4]
        return mapOf(
            "productId" to MeshParserUtils.bytesToInt(bytes, ByteOrder.LITTLE_ENDIAN)
        )

    }
}
