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
 */
@Deprecated("请使用新版本SDK")
interface ConnectCallback {

	/**
	 * 当连接成功时调用
	 *
	 */
	fun onConnected()

	/**
	 * 当连接断开时调用
	 */
	fun onDisconnect()

	/**
	 * 当连接错误时调用
	 */
	fun onConnectError(status: ConnectStatus = ConnectStatus.GATT_ERROR)

	/**
	 * 当收到蓝牙数据时调用
	 */
	fun onReceiverData(uuid: UUID, data: ByteArray?)
}
