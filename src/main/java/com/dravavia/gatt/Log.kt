/*
 * Routes logging through CustomLog with output switched on under tag ble.
 */
package com.dravavia.gatt

import cn.com.dravavia.utils.log.CustomLog

object Log : CustomLog() {

    override fun openLog(): Boolean {
        return true
    }

    override fun setTAG(): String {
        return "ble"
    }

}
