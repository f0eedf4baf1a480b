/*
 * Holds a parsed device schema of properties, services and events, each optionally carrying
 * transcoding codes. After construction, init must be called to fill two lookup maps. These maps
 * resolve a numeric code or an identifier back to its schema element. Until init runs, both maps
 * are empty.
 */
package cn.com.dravavia.ble.bean

import org.json.JSONObject
import org.json.JSONTokener

data class BleProxySchema(
    val schema: String,
    val profile: JSONObject,
    val properties: List<Properties>,
    val services: List<Services>,
    val events: List<Event>
) {
    /**
     * Values are Properties, Services or Event instances, so readers must check the type of what
     * they get back.
     */
    var attrTypeMap: MutableMap<Int, Any> = mutableMapOf()
    var identifierMap: MutableMap<String, Any> = mutableMapOf()

    // Indexes elements that carry transcoding info: properties and services by attrType, events by eventId.
    fun init() {
        if (attrTypeMap == null) {
            attrTypeMap = mutableMapOf()
            identifierMap = mutableMapOf()
        }
        properties.forEach {
            if (it.transcoding != null) {
                // A repeated attrType replaces the earlier entry, and services are indexed after
                // properties, so a service wins a clash. Calling init again rewrites the same keys
                // without adding duplicates.
                attrTypeMap.put(it.transcoding.attrType, it)
                identifierMap.put(it.identifier, it)
            }
        }
        services.forEach {
            if (it.transcoding != null) {
                attrTypeMap.put(it.transcoding.attrType, it)
                identifierMap.put(it.identifier, it)
            }
        }
        events.forEach {
            if (it.transcoding != null) {
                // Events share attrTypeMap with properties and services, keyed by eventId, and are
                // never put in identifierMap.
                attrTypeMap.put(it.transcoding.eventId, it)
            }
        }
    }

    data class Properties(
        val identifier: String,
        val name: String,
        val accessMode: String,
        val required: Boolean,
        val transcoding: Transcoding?
    )

    data class Services(
        val identifier: String,
        val name: String,
        val required: Boolean,
        val transcoding: Transcoding?,
        val inputData: List<Param>,
        val outputData: List<Param>
    )

    data class Event(
        val identifier: String,
        val name: String,
        val accessMode: String,
        val required: Boolean,
        val transcoding: Transcoding?,
        val outputData: List<Param>,
    )

    data class Transcoding(
        val elementId: Int,
        val attrType: Int,
        val valueLength: Int = 0,
        val valueType: String = "uint8",
        val eventId: Int = 0
    )

    data class Param(val identifier: String, val name: String, private val valueLength: String?, val dataType: DataType) {
        val type: String
        val length: Int

        init {
            this.type = dataType.type
            // "variable" marks a variable-length value; unparsable or missing lengths become 0
            this.length = if("variable" == valueLength) -1 else valueLength?.toIntOrNull() ?:  0
        }
    }

    data class DataType(val type: String, private val specs: String?) {
        fun getSpecs(): JSONTokener? {
            // Each call builds a new tokener over the stored text, so one caller's reads do not
            // move another's position.
            if (specs != null) return JSONTokener(specs)
            return null
        }
    }

}
