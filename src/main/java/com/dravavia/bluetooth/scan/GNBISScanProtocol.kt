/*
 * Turns a raw BLE scan result into a GNBISScanResult when its advertisement carries manufacturer
 * data under the id in cid. getResult first checks the platform-parsed record, then walks the raw
 * advertisement bytes itself and groups every manufacturer-specific block by company id. It then
 * hands the blocks for cid to ScanRecordParse to read the verification code, product id, network,
 * reset and mesh flags. A missing record or data, or any parse failure, yields null.
 */
package com.dravavia.bluetooth.scan

import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult

import cn.com.dravavia.utils.NumberHelper

import com.dravavia.bluetooth.bean.GNBISScanResult
import com.dravavia.bluetooth.utils.BleUtils.toDeviceName
import com.dravavia.bluetooth.utils.ScanRecordParse
import com.dravavia.gatt.Log
import com.dravavia.scan.bean.GNScanResult
import com.dravavia.scan.protocol.GNScanAdvertiseProtocol

/**
 *
 * @title 解析扫描结果
 */
class GNBISScanProtocol : GNScanAdvertiseProtocol {

    private val cid = 1810


    override fun getResult(scanResult: ScanResult): GNScanResult? {
        if (scanResult.scanRecord == null){
            return null
        }
        val scanRecord = scanResult.scanRecord

        val scanRecordBytes = scanRecord!!.bytes
        if (null == scanRecordBytes){
            return null
        }

        val manufacturerData = scanRecord.getManufacturerSpecificData(cid)?:return null


        if (manufacturerData.isEmpty()){
            return null
        }

        val dn = scanResult.device.address.toDeviceName()
        // Values are LinkedHashSet, which keeps advertisement order; ByteArray compares by
        // identity, so blocks with equal bytes are not merged.
        var manufacturerMap: MutableMap<Int, MutableSet<ByteArray>> = mutableMapOf()

        // A truncated structure pushes an index out of range; the catch logs the whole record in
        // hex and the method returns null.
        try {
            var index = 0
            while (index < scanRecordBytes.size) {
                // Each AD structure is a length byte followed by that many bytes (type plus data),
                // and after this read index points at the type byte, so index += length lands on
                // the next length byte. Example: 05 FF 12 07 AA BB gives length 5, id 0x0712, and
                // data AA BB (length minus the type byte and two id bytes); index then moves from
                // 1 to 6.
                val length: Int = scanRecordBytes[index++].toInt() and 0xFF
                //根据广播规范，当length为0时说明解析完成
                if (length == 0) break
                val type = scanRecordBytes[index].toInt() and 0xFF
                //SPECIFIC DATA
                if (type == 0xFF) {
                    // 厂商id为小端序
                    val id =
                        ((scanRecordBytes[index + 2].toInt() and 0xFF) shl 8) + (scanRecordBytes[index + 1].toInt() and 0xFF)

                    val data = ScanRecordParse.extractBytes(scanRecordBytes, index + 3, length - 3)

                    val datas = manufacturerMap[id]?: LinkedHashSet()

                     datas.add(data)
                    manufacturerMap[id] = datas

                }
                index += length
            }

            val data = manufacturerMap[cid] ?: return null

            if (data.isEmpty()) {
                return null
            }

            val dataIterator: Iterator<ByteArray> = data.iterator()
            var setNet = 0
            var reset = 0
            var pid = 0
            var ownPower = 0
            var vCode = ""
            // Blocks recognised as a verification code only set vCode; every other block
            // overwrites pid, setNet, reset and ownPower, so the last such block wins, and these
            // stay 0 if there is none.
            while (dataIterator.hasNext()) {
                val itemData = dataIterator.next()

                if (ScanRecordParse.isVCode(itemData)) {
                    vCode = ScanRecordParse.getVCode(itemData)
                    continue
                }

                pid = ScanRecordParse.getPid(itemData)
                ScanRecordParse.getDeviceName(itemData)
                if (data.size == 2) {
                    setNet = ScanRecordParse.getSetNet(itemData)
                    reset = ScanRecordParse.getReset(itemData)
                } else {
                    setNet = ScanRecordParse.getSetNet(itemData)
                    reset = ScanRecordParse.getReset(itemData)
                }
                ownPower = ScanRecordParse.supportMeshFlag(itemData)

            }
            // pid fills both pid and productId, and hasMeshBeacon is always 1.
            return GNBISScanResult(
                scanResult, address = scanResult.device.address, dn, vCode, pid = pid,
                isSetNet = setNet, isReset = reset, productId = pid, hasMeshBeacon = 1, supportMesh = ownPower
            )
        } catch (e: Exception) {
            Log.e("unable to parse scan record: " + NumberHelper.toHexString(scanRecordBytes))

        }
        return null
    }

    override fun getIntention(): String {
        return "BIS_SCAN_RESULT"
    }
}
