/*
 * Functional callback that receives one integer status for a notify operation, shaped like
 * GattCompleteCallback.
 */
package com.dravavia.bluetooth.callback

fun interface GattNotifyCallback {

	/**
	 * 通知成功回调
	 */
	fun onNotify(status: Int)
}
