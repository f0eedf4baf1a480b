/*
 * Wraps a list of MelsaRelNode entries as one immutable value.
 */
package com.dravavia.mesh.bean

data class MeshNodeSchema(val nodes: List<MelsaRelNode>)
