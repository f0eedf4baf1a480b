package com.dravavia.scan.bean

/**
 * 用 Beacon 广播发现的设备信息
 */
data class GNBeaconDeviceInfo(
    val deviceName: String,
    val productId: Int,
    val elementNumber: Int,
    val auth: String,
    val random: String,
    val runtime: Int,
    val isBlink:Boolean = true,
    val timestamp: Long = System.currentTimeMillis()
)
