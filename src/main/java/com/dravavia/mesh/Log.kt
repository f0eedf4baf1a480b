package com.dravavia.mesh

import cn.com.dravavia.utils.log.CustomLog

/**
 * Mesh SDK log, under the Mesh tag.
 */
object Log : CustomLog() {
    override fun openLog(): Boolean {
        return true
    }

    override fun setTAG(): String {
        return "Mesh"
    }
}
