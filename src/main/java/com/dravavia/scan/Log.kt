/*
 * Module logger for CustomLog, with logging on and tag "Scan".
 */
package com.dravavia.scan

import cn.com.dravavia.utils.log.CustomLog

object Log : CustomLog() {
    override fun openLog(): Boolean {
        return true
    }

    override fun setTAG(): String {
        return "Scan"
    }

}
