package com.dravavia.mesh.bean

/**
 * One mesh result or event: [data] is the payload and [code] 200 marks success, 100 failure. The
 * fields are the keys of the JSON that reaches JS (callbacks resolve it, events carry it).
 */
data class MeshBody<out T>(
    val data: T,
    val code: Int = 200,
    var mac: String = "",
    var type: String = "",
    var meshActionName: String = "",
    var message: String = ""
)
