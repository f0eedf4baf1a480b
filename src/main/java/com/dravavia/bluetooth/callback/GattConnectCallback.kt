package com.dravavia.bluetooth.callback

import com.dravavia.bluetooth.data.ConnectStatus

import java.util.UUID

/**
 * 连接状态变化回调
 *
 * @property onConnected 当连接成功时调用
 * @property onDisconnect 当连接断开时调用
 * @property onConnectError 当连接错误时调用
 * @property onReceiverData 当收到蓝牙数据时调用
 *
 * @param mac 返回MAC
 */
abstract class GattConnectCallback : ConnectCallback {


	/**
	 * Inherited no-argument callbacks are final and empty; subclasses implement the mac-aware
	 * overloads below instead.
	 */
	final override fun onConnected() {

	}

	final override fun onDisconnect() {

	}

	final override fun onConnectError(status: ConnectStatus) {

	}

	final override fun onReceiverData(uuid: UUID, data: ByteArray?) {

	}

	abstract fun onConnected(mac: String)

	abstract fun onDisconnect(mac: String)

	abstract fun onConnectError(mac: String, status: ConnectStatus = ConnectStatus.GATT_ERROR)

	/**
	 * Unlike ConnectCallback, data here is non-null.
	 */
	abstract fun onReceiverData(mac: String, uuid: UUID, data: ByteArray?)
}
