/*
 * Mutable result record: code defaults to 200, body to null and message to empty.
 */
package cn.com.dravavia.utils.router.bean

import org.json.JSONObject

data class BullResponse(var code:Int = 200 ,var body: JSONObject? = null, var message:String = "")
