/*
 * Beacon-module logger with logging always enabled and tag Beacon.
 */
package com.dravavia.beacon

import cn.com.dravavia.utils.log.CustomLog

/**
 *
 * 打印
 *
 */
object Log : CustomLog() {
    override fun openLog(): Boolean {
        return true;
    }

    override fun setTAG(): String {
        return "Beacon"
    }
}
