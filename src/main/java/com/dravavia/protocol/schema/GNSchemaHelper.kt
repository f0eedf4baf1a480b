/*
 * Holds the one shared GNSchemaHelper instance and the schema contract: parse turns bytes into
 * JSON and encode turns a map into bytes.
 */
package com.dravavia.protocol.schema

import org.json.JSONObject

class GNSchemaHelper private constructor () {

    companion object {
        @JvmField
        val instance: GNSchemaHelper = GNSchemaHelper()
    }

    enum class Type {
        NONE, MESH, GATT, GATT_PROXY
    }

    interface GNSchema {
        fun parse(bytes: ByteArray): JSONObject?

        fun encode(map: Map<*, *>): ByteArray?
    }

}
