/*
 * Logging for the Bluetooth code, switched on and tagged "ble"; log and toLog only forward to
 * CustomLog's d.
 */
package com.dravavia.bluetooth.utils

import cn.com.dravavia.utils.log.CustomLog

/**
 * 蓝牙模块日志，TAG 为 "ble"
 */
object BleLog : CustomLog() {

    override fun openLog(): Boolean {
        return true
    }

    override fun setTAG(): String {
        return "ble"
    }

    fun log(tag: String, msg: String?) {
        d(tag, msg)
    }

    fun log(msg: String?) {
        d(msg)
    }

    fun toLog(tag: String, msg: String?) {
        d(tag, msg)
    }
}
