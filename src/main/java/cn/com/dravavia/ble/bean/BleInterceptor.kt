/*
 * Declares a hook that gets bytes with their UUID and returns a Boolean.
 */
package cn.com.dravavia.ble.bean

import java.util.UUID

interface BleInterceptor {

    fun intercept(uuid: UUID, data: ByteArray): Boolean
}
