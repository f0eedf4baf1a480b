/*
 * Callback given a BullContext, answering with a Boolean result.
 */
package cn.com.dravavia.utils.router.dao

import cn.com.dravavia.utils.router.bean.BullContext

fun interface BullHandler {

    fun action(context: BullContext): Boolean

}
