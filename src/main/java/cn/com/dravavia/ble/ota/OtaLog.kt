/*
 * Writes OTA log output under the tag "OTA", and only while GnBle.isOpenOTALog() returns true.
 */
package cn.com.dravavia.ble.ota

import cn.com.dravavia.utils.log.CustomLog

import com.dravavia.bluetooth.GnBle

object OtaLog : CustomLog() {
    override fun openLog(): Boolean = GnBle.isOpenOTALog()

    override fun setTAG(): String {
        return "OTA"
    }
}
