package com.dravavia.protocol

import com.dravavia.protocol.schema.GNSchemaHelper

/**
 * Each type carries the schema family that resetSchema loads. NONE marks types that need no
 * schema.
 */
enum class ProtocolType(internal val schemaType: GNSchemaHelper.Type) {
    GATT(GNSchemaHelper.Type.GATT),
    GATT_PROXY(GNSchemaHelper.Type.GATT_PROXY),
    MESH(GNSchemaHelper.Type.MESH),
    //其他的特殊协议
    GATT_CONFIG(GNSchemaHelper.Type.NONE),
    GATT_FILE(GNSchemaHelper.Type.NONE)
}
