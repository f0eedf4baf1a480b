/*
 * Attribute codes for beacon commands and replies, where NO_CALLBACK marks commands that expect no
 * reply.
 */
package com.dravavia.beacon.protocol

enum class GNBeaconCmd(val cmd: Int) {
    NO_CALLBACK(0xff),
    UNSUPPORTED_ATTRIBUTE(0x00),
    DISCOVERY_WITH_PID(0x01),
    DISCOVERY_WITH_DEVICE_NAME(0x02),
    IDENTIFY_GROUP(0x03),
    IDENTIFY_DEVICES(0x04),
    INDICATE_RESOURCES_1(0x05),
    INDICATE_RESOURCES_2(0x06),
    DEVICES_INFO(0x0a),
    CONFIG_RESPONSE(0x0b);

    companion object {
        /**
         * Null or unknown codes fall back to UNSUPPORTED_ATTRIBUTE: findCmd(0x07) gives
         * UNSUPPORTED_ATTRIBUTE and findCmd(0x0a) gives DEVICES_INFO.
         */
        fun findCmd(attr: Int?): GNBeaconCmd = attr?.let { values().firstOrNull { it.cmd == attr }?: UNSUPPORTED_ATTRIBUTE } ?: UNSUPPORTED_ATTRIBUTE
    }
}
