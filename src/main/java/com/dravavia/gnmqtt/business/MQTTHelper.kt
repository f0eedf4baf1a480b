package com.dravavia.gnmqtt.business

import java.util.UUID
import org.json.JSONObject

/**
 * What the account bind request is made of: the client id and the bind message, whose id the
 * bind reply carries back.
 */
object MQTTHelper {
    private val install = UUID.randomUUID().toString().replace("-", "").substring(0, 8)

    /** The id of the last bind message sent; its reply carries the same "id". */
    var cur_messageId = ""
        private set

    /**
     * One client id per user on this app; empty when no user is logged in.
     */
    fun getClientId(userId: String): String {
        return if (userId.isEmpty()) "" else "app_${userId}_$install"
    }

    /**
     * The bind message {id, version, params: {userId, accessToken}}, with a new id.
     */
    fun getPublishJSON(token: String, userId: String): JSONObject {
        cur_messageId = System.currentTimeMillis().toString()
        return JSONObject()
            .put("id", cur_messageId)
            .put("version", "1.0")
            .put("params", JSONObject().put("userId", userId).put("accessToken", token))
    }
}
