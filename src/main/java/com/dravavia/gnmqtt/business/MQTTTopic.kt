package com.dravavia.gnmqtt.business

/**
 * Messages that are handled here, before GNBMQTTClient hands the rest to its event listener. The
 * client subscribes only to the account reply topics, which all go to the listener, so no topic
 * is taken here.
 */
object MQTTTopic {
    fun exec(topic: String, payload: String): Boolean {
        return false
    }
}
