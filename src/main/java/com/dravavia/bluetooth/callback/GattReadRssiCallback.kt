package com.dravavia.bluetooth.callback

/**
 * Same status and rssi pair as GattCallback.onReadRssiSuccess.
 */
interface GattReadRssiCallback {
	/**
	 * 信号强度回调
	 * @param rssi 信号强度
	 */
	fun onRead(status: Int, rssi: Int)
}
