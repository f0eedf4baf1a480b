/*
 * Generic response wrapper; isSuccess checks only code 200, ignoring success.
 */
package com.dravavia.telnotra.bean

data class ApiResponse<T>(
    val code: Int,
    val success: Boolean,
    val message: String,
    var result: T? = null,
) {
    fun isSuccess(): Boolean {
        return code == 200
    }
}
