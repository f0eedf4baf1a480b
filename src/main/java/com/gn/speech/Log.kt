package com.gn.speech

import cn.com.dravavia.utils.log.CustomLog

object Log : CustomLog() {
    override fun openLog(): Boolean {
        return true
    }

    /**
     * Prefix for all log output of the voice module.
     */
    override fun setTAG(): String {
        return "QuataTra"
    }
}
