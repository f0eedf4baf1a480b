/*
 * Collects what is known about one advertiser, keyed by mac, as scan results arrive. setNewAdv
 * sorts each result into unprovisioned mesh data, proxy mesh data, or a record accepted as Bull.
 * For an accepted Bull record it copies rssi, timing, pid, the raw bytes and the
 * extended-advertising fields. toScanResult later reads those fields back. Equality and hashing
 * use only mac, so a set holds one entry per device.
 */
package cn.com.dravavia.ble.bean

import android.bluetooth.le.ScanResult
import android.os.Build

import com.dravavia.bluetooth.utils.ScanRecordParse

data class BullScanResult(
    val mac: String
) {
    var rssi = -1
    var record: ByteArray? = null
    var timestampNanos: Long = 0
    var eventType: Int = 0
    var primaryPhy: Int = 0
    var secondaryPhy: Int = 0
    var advertisingSid : Int = 0
    var txPower: Int = 0
    var periodicAdvertisingInterval = 0

    var pid = 0

    var mProxyMeshBeaconData: ByteArray? = null
    var mUnprovisionedMeshBeaconData: ByteArray? = null

    /**
     * Synchronized on this instance so that concurrent calls do not interleave their writes. Only
     * the first matching branch runs, so a result carrying mesh data leaves rssi, pid and record
     * unchanged.
     */
    @Synchronized
    fun setNewAdv(scanResult: ScanResult): Boolean {
        val unprovisionedBeaconData = ScanRecordParse.getUnprovisionedMeshBeaconData(scanResult)
        val proxyBeaconData = ScanRecordParse.getProxyMeshBeaconData(scanResult)
        // 是Mesh广播也返回true
        return if (unprovisionedBeaconData != null) {
            mUnprovisionedMeshBeaconData = unprovisionedBeaconData
            true
        } else if (proxyBeaconData != null) {
            mProxyMeshBeaconData = proxyBeaconData
            true
        } else if (ScanRecordParse.isBull(scanResult.scanRecord)) {
            rssi = scanResult.rssi
            timestampNanos = scanResult.timestampNanos
            pid = ScanRecordParse.parsePid(scanResult.scanRecord)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Packs the status bits as dataStatus shifted left by 5, plus 16 if legacy, plus 1
                // if connectable. For example, status 0 with legacy and connectable gives 17.
                eventType = (scanResult.dataStatus shl 5) or (if (scanResult.isLegacy) 16 else 0) or (if (scanResult.isConnectable) 1 else 0)
                primaryPhy = scanResult.primaryPhy
                secondaryPhy = scanResult.secondaryPhy
                advertisingSid = scanResult.advertisingSid
                txPower = scanResult.txPower
                periodicAdvertisingInterval = scanResult.periodicAdvertisingInterval
            }
            record = scanResult.scanRecord?.bytes
            true
        } else {
            false
        }
    }

    /**
     * Returns 1 only when non-empty unprovisioned beacon data is stored; proxy data is not
     * counted.
     */
    fun hasMeshBeacon(): Int {
        return if (mUnprovisionedMeshBeaconData != null && mUnprovisionedMeshBeaconData?.isNotEmpty() == true)
            1
        else
            0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is BullScanResult) return false

        if (mac != other.mac) return false

        return true
    }

    override fun hashCode(): Int {
        return mac.hashCode()
    }
}
