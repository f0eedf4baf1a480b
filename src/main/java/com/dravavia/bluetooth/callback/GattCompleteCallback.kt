/*
 * Functional callback that receives one integer status when a notify operation completes.
 */
package com.dravavia.bluetooth.callback

fun interface GattCompleteCallback {

	/**
	 * 通知成功回调
	 */
	fun onNotify(status: Int)
}
