/*
 * Functional callback that reports the MTU negotiation status and the resulting MTU value.
 */
package com.dravavia.bluetooth.callback

fun interface GattMtuCallback {
	/**
	 * 协商结果回调
	 */
	fun onMtuChanged(status: Int, mtu: Int)
}
