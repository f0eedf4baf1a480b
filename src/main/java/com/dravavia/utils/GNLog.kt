package com.dravavia.utils

import cn.com.dravavia.utils.log.CustomLog

/**
 * @Description 自定义日志以配置开关
 */
object GNLog : CustomLog() {

    override fun setTAG(): String = "Network"

    /**
     * Output is switched by IxmeNixUtils.enableLog.
     */
    override fun openLog(): Boolean = IxmeNixUtils.enableLog
}
