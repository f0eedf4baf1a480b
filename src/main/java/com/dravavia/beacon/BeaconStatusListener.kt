/*
 * Listener told when a pulse send finishes, succeeds, or fails with a code.
 */
package com.dravavia.beacon

interface BeaconStatusListener {

    /**
     * 脉冲发送完毕
     */
    fun onSendFinish()
    /**
     * 脉冲发送成功
     */
    fun onSendSuccess()

    /**
     * 脉冲发送失败
     */
    fun onSendFail(error: Int)
}
