/*
 * Defines the mesh result callback and two helpers that report an outcome with an empty JSON
 * payload and the given mac.
 */
package com.dravavia.mesh.listener

import com.dravavia.mesh.bean.MeshBody

import org.json.JSONObject

/**
 * Mesh网络回调值，根据 JSONObject 进行匹配获取数据
 */
fun interface MeshCallback<in T> {
    fun call(isSuccess: Boolean, data: MeshBody<T>)
}

/**
 * Mesh网络回调值，根据 JSONObject 进行匹配获取数据
 */
typealias MeshCallBack = MeshCallback<JSONObject>

/**
 * Success is reported with code 200.
 */
fun MeshCallBack.callSuccess(mac: String = "") {
    val json = JSONObject()
    call(true, MeshBody(json, 200, mac = mac))
}

/**
 * Failure uses code 100 and attaches the message.
 */
fun MeshCallBack.callFail(message: String = "", mac: String = "") {
    val json = JSONObject()
    call(false, MeshBody(json, 100, mac = mac).apply { this.message = message })
}
