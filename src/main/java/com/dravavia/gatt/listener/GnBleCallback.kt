/*
 * Single-method callback that receives one GnBleResult and can be written as a lambda.
 */
package com.dravavia.gatt.listener

fun interface GnBleCallback<T> {
    fun call(data: GnBleResult<T>)
}
