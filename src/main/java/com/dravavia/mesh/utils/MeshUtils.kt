package com.dravavia.mesh.utils

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.DigitalUtils
import cn.com.dravavia.utils.toJson

import com.dravavia.bluetooth.utils.BleUtils
import com.dravavia.mesh.Log
import com.dravavia.mesh.MelsaRel
import com.dravavia.mesh.bean.MeshBody
import com.dravavia.mesh.sdk.MeshScanHelper
import com.jeremyliao.liveeventbus.LiveEventBus

import org.json.JSONObject

import qk.sdk.mesh.meshsdk.bean.CallbackMsg
import qk.sdk.mesh.meshsdk.bean.ExtendedBluetoothDevice
import qk.sdk.mesh.meshsdk.bean.MeshState

/**
 * Schema values to bytes and back (numbers low byte first, as DigitalUtils writes them), and mesh
 * events out to the app.
 */
object MeshUtils {
    private const val TAG = "MeshUtils"

    /**
     * Posts the body as {type, event, message} on the MelsaRel.meshEventKey bus, event being the
     * mesh event name JS listens for.
     */
    fun sendEvent(body: MeshBody<*>, method: String) {
        val json = JSONObject().apply {
            put("type", body.type)
            put("event", MelsaRel.getMeshEventName())
            put("message", body.toJson())
        }
        Log.d(TAG, "sendEvent($method):$json")
        LiveEventBus.get(MelsaRel.meshEventKey, JSONObject::class.java).post(json)
    }

    /**
     * The MeshState with the message's code; an unknown code is COMMON_FAIL.
     */
    fun toMeshStatus(callbackMsg: CallbackMsg): MeshState {
        return MeshState.values().firstOrNull { it.code == callbackMsg.code } ?: MeshState.COMMON_FAIL
    }

    /**
     * An unprovisioned device seen by a mesh scan under this device name, if any.
     */
    fun findDevices(dn: String): ExtendedBluetoothDevice? {
        return MeshScanHelper.scannedDevices[BleUtils.macToDn(dn)]
    }

    /**
     * Text types give their UTF-8 bytes, "float" four bytes, anything else an integer of
     * [length] bytes ("true"/"false" count as 1/0). An empty value gives no bytes.
     */
    fun valueToByte(valueType: String, length: Int, value: String?): ByteArray {
        if (value.isNullOrEmpty()) return ByteArray(0)
        return when (valueType) {
            "text", "string" -> value.toByteArray()
            "float" -> DigitalUtils.toByteArray(value.toFloatOrNull() ?: 0f)
            else -> {
                val number = value.toDoubleOrNull()?.toInt() ?: if (value.toBoolean()) 1 else 0
                DigitalUtils.toByteArray(number, length)
            }
        }
    }

    /**
     * The 2-byte command a frame starts with.
     */
    fun parseCmd(data: ByteArray): Int {
        return DigitalUtils.byteArrayToInt(ArrayTool.subArray(data, 0, 2))
    }

    /**
     * [type] "text"/"string" reads text; otherwise [valueType] decides.
     */
    fun byteToValue(data: ByteArray, type: String, valueType: String): Any {
        return byteToValue(data, if (type == "text" || type == "string") type else valueType)
    }

    fun byteToValue(data: ByteArray, valueType: String): Any {
        return when (valueType) {
            "text", "string" -> String(data)
            "float" -> DigitalUtils.toFloat(data)
            else -> DigitalUtils.byteArrayToInt(data)
        }
    }
}
