package com.dravavia.mesh.bean

/**
 * One input parameter of a schema service, encoded in list order.
 */
data class InputData(
    val identifier: String,
    val valueType: String,
    val valueLength: Int
)
