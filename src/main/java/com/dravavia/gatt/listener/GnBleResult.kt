/*
 * Result envelope holding a payload and device fields, with code 200 and message success by
 * default.
 */
package com.dravavia.gatt.listener

data class GnBleResult<T>(
    var type: String,
    var mac: String,
    var result: T,
    var pid: Int = 0,
    val code: Int = 200,
    val message: String = "success"
)
