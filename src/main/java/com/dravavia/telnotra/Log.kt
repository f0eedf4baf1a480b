/*
 * Configures the package logger with logging always enabled and tag "FySDK".
 */
package com.dravavia.telnotra

import cn.com.dravavia.utils.log.CustomLog

object Log:CustomLog() {
    override fun openLog(): Boolean {
        return true
    }

    override fun setTAG(): String {
        return "FySDK"
    }
}
