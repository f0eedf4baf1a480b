package com.dravavia.bluetooth.callback

/**
 * data is non-null here, unlike ConnectCallback.onReceiverData.
 */
interface GattReadCallback {

	/**
	 * 读取成功时调用
	 * @param status 蓝牙通道状态
	 * @param data 返回数据
	 */
	fun onRead(status: Int, data: ByteArray)
}
