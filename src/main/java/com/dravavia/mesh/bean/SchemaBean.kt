/*
 * Holds one attribute and turns it into bytes: first its type as two bytes, then the value encoded
 * from valueType.
 */
package com.dravavia.mesh.bean

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.DigitalUtils
import com.dravavia.mesh.utils.MeshUtils

data class SchemaBean(
    /**
     * 属性类型
     */
    val attrType: Int,
    /**
     * 数据值
     */
    val attrValue: String?,
    /**
     * 数据类型
     */
    val valueType: String,
    /**
     * value长度
     */
    val attrLength: Int = 0,
) {
    fun toByteArray(): ByteArray {
        val attrTypeBytes = DigitalUtils.toByteArray(attrType, 2)
        // attrLength defaults to 0. The nullable attrValue is passed unchanged, and encoding is
        // left to MeshUtils.valueToByte.
        val attrValueBytes = MeshUtils.valueToByte(valueType, attrLength, attrValue)
        // The order matters: the type bytes always come before the value bytes.
        return ArrayTool.add(attrTypeBytes, attrValueBytes)
    }
}
