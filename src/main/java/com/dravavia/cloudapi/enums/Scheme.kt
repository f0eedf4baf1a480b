package com.dravavia.cloudapi.enums

/**
 * The prefix put in front of the gateway host.
 */
enum class Scheme(val value: String) {
    HTTP("http://"),
    HTTPS("https://"),
    WEBSOCKET("ws://")
}
