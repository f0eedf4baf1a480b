/*
 * Builds the byte payloads for scene and group mesh commands. Each one is a two-byte opcode from
 * DigitalUtils.toByteArray followed by its fields, joined in order with ArrayTool.add. Scene
 * commands carry a two-byte scene id, and the group command carries a count and one record per
 * group.
 */
package com.dravavia.mesh.sdk

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.DigitalUtils
import com.dravavia.mesh.bean.SchemaBean
import java.util.ArrayList
import org.json.JSONArray
import org.json.JSONObject

object MeshMessageHelper {
    private const val DELETE_SCENE = 0x0f2e
    private const val ADD_SCENE = 0x0f2d
    private const val SEND_SCENE = 0x0f2f
    //添加组别
    private const val ADD_GROUPS = 0x0f32
    /**
     * @param sceneId 场景ID
     * @param param 发送给设备的场景参数
     */
    fun setSceneToDevice(
        sceneId: Int,
        param: ArrayList<SchemaBean>
    ): ByteArray {
        // The opcode is placed ahead of the scene id, then each SchemaBean's bytes follow in list
        // order; an empty list gives only the opcode and id.
        var data = DigitalUtils.toByteArray(sceneId, 2)
        data = ArrayTool.add(DigitalUtils.toByteArray(ADD_SCENE, 2), data)
        for (item in param)
            data = ArrayTool.add(data, item.toByteArray())
        return data
    }

    fun deleteScene(
        sceneId: Int
    ): ByteArray {
        val data = DigitalUtils.toByteArray(sceneId, 2)
        return ArrayTool.add(DigitalUtils.toByteArray(DELETE_SCENE, 2), data)
    }

    fun sendScene(
        sceneId: Int
    ): ByteArray {
        val data = DigitalUtils.toByteArray(sceneId, 2)
        return ArrayTool.add(DigitalUtils.toByteArray(SEND_SCENE, 2), data)
    }

    /**
     * The layout is the opcode, a count byte, then per group a flag byte, an address count and two
     * bytes per address; for example, type 1 and role 2 give a flag of (1 shl 2) + 2 = 6.
     */
    fun setGroupsToDevice(group: JSONArray): ByteArray {
        var result = ArrayTool.add(
            DigitalUtils.toByteArray(
                ADD_GROUPS,
                2
            ), group.length().toByte()
        )
        var temp: JSONObject
        var written = 0
        for (i in 0 until group.length()) {
            temp = group.optJSONObject(i)
            val role = temp.optInt("role")
            val type = temp.optInt("type")
            // Groups without an address array are skipped and not counted.
            val address = temp.optJSONArray("address") ?: continue
            written++
            result = ArrayTool.add(
                ArrayTool.add(
                    result,
                    ((type shl 2) + (role and 3)).toByte()
                ), address.length().toByte()
            )
            for (j in 0 until address.length()) {
                result = ArrayTool.add(
                    result,
                    DigitalUtils.toByteArray(address.getInt(j), 2)
                )
            }
        }
        // Index 2 is the count byte after the two opcode bytes. It is rewritten with the number of
        // groups actually encoded, replacing group.length().
        result[2] = written.toByte()
        return result
    }
}
