package com.dravavia.bluetooth.callback

/**
 * Only status is passed, not the characteristic as in GattCallback.onCharacteristicWrite.
 */
interface GattWriteCallback {

	/**
	 * 写入成功回调
	 *
	 * @param status 写入状态
	 */
	fun onWrite(status: Int)
}
