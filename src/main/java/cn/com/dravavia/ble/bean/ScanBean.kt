/*
 * Holds one scan result, built from a library scan result or a JSON object, and upper-cases the
 * device name on every assignment.
 */
package cn.com.dravavia.ble.bean

import com.dravavia.bluetooth.bean.GNBISScanResult
import java.util.Locale
import org.json.JSONObject

data class ScanBean(
    var rssi: Int,
    var mac: String,
    var pid: Int,
    var isSetNet: Int,
    var isReset: Int,

    //模组的Pid
    var productId: Int,
    var hasMeshBeacon: Int
) {
    /**
     * Zeroes every number and leaves mac empty.
     */
    constructor() : this(0, "", 0, 0, 0, 0, 0)

    var deviceName: String = ""
        set(value) {
            // Uses the root locale, so "abc1" becomes "ABC1" whatever the device language.
            field = value.uppercase(Locale.ROOT)
        }

    /**
     * 是否可以添加设备
     */
    val canAddDevice: Boolean
        get() = isReset == 1

    companion object {
        fun GNBISScanResult.toScanBean(): ScanBean {
            return ScanBean(rssi, mac, pid, isSetNet, isReset, productId, hasMeshBeacon)
        }

        /**
         * Missing keys become 0 or an empty string; deviceName goes through the upper-casing
         * setter because the constructor does not take it.
         */
        fun fromJson(json: JSONObject): ScanBean {
            val rssi = json.optInt("rssi")
            val mac = json.optString("mac")
            val pid = json.optInt("pid")
            val isSetNet = json.optInt("isSetNet")
            val isReset = json.optInt("isReset")
            val productId = json.optInt("productId")
            val hasMeshBeacon = json.optInt("hasMeshBeacon")
            val bean = ScanBean(rssi, mac, pid, isSetNet, isReset, productId, hasMeshBeacon)
            bean.deviceName = json.optString("deviceName")
            return bean
        }
    }
}
