/*
 * Logger for the tracking code, always enabled, with the tag "Track".
 */
package cn.com.dravavia.utils.track

import cn.com.dravavia.utils.log.CustomLog

object Log : CustomLog() {
    override fun openLog(): Boolean {
        return true
    }

    override fun setTAG(): String {
        return "Track"
    }
}
