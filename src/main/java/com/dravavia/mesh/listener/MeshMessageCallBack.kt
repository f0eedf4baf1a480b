/*
 * Single-method callback that hands over a parsed MeshResult.
 */
package com.dravavia.mesh.listener

fun interface MeshMessageCallBack {
    fun onResult(meshResult: MeshResult)
}
