/*
 * Holds a key and a mutable data map, stamps its creation time, and posts itself through GnBus
 * under an event key, optionally first adding elapsed time or a message to the map.
 */
package cn.com.dravavia.utils.eventbus

data class GNUserEventMessage (
    var key:String,
    val data:MutableMap<String,Any>
){
    private val startTime = System.currentTimeMillis()

    constructor(key: String): this(key, mutableMapOf<String, Any>())
    constructor(key:String,message:String):this(key, mutableMapOf<String,Any>("message" to message))

    fun sendWithConsumeTime(time: Long = -1,eventKey: String = "GN_UMENG_EVENT_KEY"){
        // Zero or negative time means elapsed since construction: created at 1000 ms and sent at
        // 1250 ms stores 250.
        if(time <= 0){
            data["time"] = System.currentTimeMillis() - startTime
        }else{
            data["time"] = time
        }
        send(eventKey)
    }

    fun sendWithMessage(message: String,eventKey: String = "GN_UMENG_EVENT_KEY"){
        data["message"] = message
        send(eventKey)
    }

    fun send(eventKey:String = "GN_UMENG_EVENT_KEY"){
        // The bus key is eventKey, not the key property.
        GnBus.post(eventKey , this)
    }
}
