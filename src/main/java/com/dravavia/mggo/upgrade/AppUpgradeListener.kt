/*
 * Delivers the version check's raw response or its failure code and message.
 */
package com.dravavia.mggo.upgrade

interface AppUpgradeListener {
    fun onSuccess(str: String)
    fun onFailed(code: Int, errMsg: String?)
}
