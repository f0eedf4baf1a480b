package com.dravavia.webview

import cn.com.dravavia.utils.log.CustomLog

/**
 * @Description 自定义日志以配置开关
 */
object Log : CustomLog() {

    override fun setTAG(): String = "WebView"

    /**
     * Always on, unlike GNLog, which follows IxmeNixUtils.enableLog.
     */
    override fun openLog(): Boolean = true
}
