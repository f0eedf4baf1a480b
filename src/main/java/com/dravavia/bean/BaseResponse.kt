/*
 * Generic server reply wrapper; isValid needs both success and code 200.
 */
package com.dravavia.bean

data class BaseResponse<T>(
    var code: Int,
    var message: String? = "",
    var result: T? = null,
    var success: Boolean = false
) {
    fun isValid(): Boolean {
        return success && code == 200
    }
}
