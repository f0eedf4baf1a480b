/*
 * Logger for the player module that is always enabled and tags its output "LivePlayer".
 */
package com.welvizo

import cn.com.dravavia.utils.log.CustomLog

object Log : CustomLog() {
    override fun openLog(): Boolean = true
    override fun setTAG(): String = "LivePlayer"
}
