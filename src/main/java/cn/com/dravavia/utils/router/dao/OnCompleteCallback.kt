/*
 * Callback receiving a result code, optional JSON data and a message.
 */
package cn.com.dravavia.utils.router.dao

import org.json.JSONObject

fun interface OnCompleteCallback {

    fun complete(code: Int, data: JSONObject?, message: String?)

}
