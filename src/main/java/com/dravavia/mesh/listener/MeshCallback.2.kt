package com.dravavia.mesh.listener

import com.dravavia.mesh.bean.MeshBody

/**
 * Mesh网络回调值，根据 JSONObject 进行匹配获取数据
 */
interface MeshCallback<in T> {
    /**
     * Contravariant in T, so a MeshCallback<Any> can also receive JSONObject bodies.
     */
    fun call(isSuccess: Boolean, data: MeshBody<T>)
}
