/*
 * Serializable version info decoded from the response; forceUpgrade is true only when level equals
 * 1.
 */
package com.dravavia.mggo.upgrade

import java.io.Serializable

class AppVersionBean : Serializable {
    var level = 0 /* 更新类型,1强制更新*/
    val versionDesc = ""
    val latestVersion = ""
    val appUrl = ""
    val appSize = ""
    val appMd5 = ""

    fun forceUpgrade(): Boolean {
        return level == 1
    }
}
