/*
 * Gives callers one static entry point to the MQTT account-binding client: every function forwards
 * to the shared GNBMQTTClient instance, so the listener set here receives the events of any
 * connection started here.
 */
package com.dravavia.gnmqtt

import cn.com.dravavia.utils.log.GNSmartLog
import com.dravavia.gnmqtt.business.GNBMQTTClient
import com.dravavia.gnmqtt.business.GNMqttEventListener

object GNMqttWrapper {
    val TAG = "[GNMQTT]" + javaClass.simpleName

    /**
     * 通过MQTT连接获取绑定和解绑事件消息
     */
    fun startConnect(
        broker: String = "tcp://203.0.113.10:1883",
        bindStr: String = "/sys/app/up/account/bind",
        bindReply: String = "/sys/app/down/account/bind_reply",
        unBindReply: String = "/sys/app/down/account/unbind_reply",
        userId: String = "",
        accessToken: String = ""
    ) {
        // The access token is passed on to the client but left out of this log line.
        GNSmartLog.d(
            TAG,
            "init mqtt with, broker: $broker \nbindStr: $bindStr\nbindReplyStr: $bindReply" +
                    "\nunbindReply: $unBindReply\nuserId: $userId"
        )

        GNBMQTTClient.instance
            .startConnect(broker, bindStr, bindReply, unBindReply, userId, accessToken)
    }

    fun disconnect() {
        GNBMQTTClient.instance.stopConnect()
    }

    fun isConnected(): Boolean {
        return GNBMQTTClient.instance.getConnectState()
    }

    /**
     * Passing null stops event delivery; the client keeps whichever listener was set last across
     * later connects.
     */
    fun setMqttListener(l: GNMqttEventListener?) {
        GNBMQTTClient.instance.setEventListener(l)
    }

}
