/*
 * Single-method callback that receives the finished response; as a fun interface it accepts a
 * lambda.
 */
package cn.com.dravavia.utils.router.bean

fun interface BullResult {
    fun result(response: BullResponse)
}
