package qk.sdk.mesh.meshsdk.util

import android.os.ParcelUuid

import java.util.Locale
import java.util.UUID

import no.nordicsemi.android.support.v18.scanner.ScanResult

internal object Utils {
    /**
     * The device's mac without colons, from its unprovisioned UUID: "1207B1", the product id (4
     * bytes), the mac with its bytes reversed, "020200". Empty for another shape.
     */
    fun getAddressIdByUUID(uuid: String?): String {
        val hex = uuid?.replace("-", "") ?: return ""
        if (hex.length != 32) return ""
        return hex.substring(14, 26).chunked(2).reversed().joinToString("").uppercase(Locale.ROOT)
    }

    fun getServiceData(result: ScanResult, serviceUuid: UUID): ByteArray? {
        return result.scanRecord?.getServiceData(ParcelUuid(serviceUuid))
    }
}
