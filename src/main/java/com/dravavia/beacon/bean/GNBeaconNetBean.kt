/*
 * Generic response wrapper that pairs a code, message and success flag with a typed result.
 */
package com.dravavia.beacon.bean

data class GNBeaconNetBean<T>(
        val code: Int,
        val message: String,
        val success: Boolean,
        val result: T,
)
