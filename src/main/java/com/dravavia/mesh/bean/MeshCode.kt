package com.dravavia.mesh.bean

/**
 * Why connecting to the mesh network failed.
 */
enum class MeshCode(val code: Int, val message: String) {
    CONNECT_ERROR(1, "连接失败"),
    DEVICE_BUSY(2, "连接中,请勿重复操作"),
    NO_MESH_NODE(3, "节点设备为空,无法连接代理"),
    FIND_DEVICE_FAIL(4, "未找到设备")
}
