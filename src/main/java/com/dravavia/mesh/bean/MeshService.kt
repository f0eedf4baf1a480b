/*
 * Describes one element attribute. Its value length is held as text, and rule and inputData may be
 * null.
 */
package com.dravavia.mesh.bean

data class MeshService(
    /**
     * 元素标识id
     */
    val elementId: String,
    /**
     * 属性类型
     */
    val attrType: String,
    /**
     * 单位size
     */
    val valueLength: String,
    /**
     * 校验规则
     */
    val rule: String?,
    val inputData: List<InputData>?
)
