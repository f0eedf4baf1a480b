/*
 * Describes a beacon device whose fields are mapped by Gson.
 */
package com.dravavia.beacon.bean

import com.google.gson.annotations.SerializedName

/**
 * Gson fills productId from either "productId" or "pid"; timestamp defaults to the construction
 * time in milliseconds.
 */
data class GNBeaconDeviceInfo(
        val deviceName: String,
        @SerializedName(value = "productId", alternate = ["pid"])
        val productId: Int,
        val elementNumber: Int,
        val auth: String,
        val random: String,
        val runtime: Int,
        val isBlink: Boolean = true,
        val timestamp: Long = System.currentTimeMillis(),
)
