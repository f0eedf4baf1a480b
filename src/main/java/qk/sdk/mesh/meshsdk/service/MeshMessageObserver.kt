/*
 * Bridges an NrfMeshRepository to SDK callbacks: outgoing messages go straight to createMeshPdu,
 * and observeReceiverMsg installs one handler for incoming messages. Vendor statuses with opcode
 * 0x13 or 0x14 are decoded into a map of uuid, mac, element index, raw data and per-attribute
 * values. That map is delivered to a MapCallback stored in MeshHandler, or else to
 * MeshHelper.mDownStreamCallback. AppKey, composition data, proxy and node reset statuses are
 * matched to BooleanCallbacks by src and opcode. Responses only reach callbacks after
 * observeReceiverMsg has registered the handler.
 */
package qk.sdk.mesh.meshsdk.service

import java.util.Locale
import kotlin.experimental.and

import no.nordicsemi.android.mesh.transport.ConfigAppKeyStatus
import no.nordicsemi.android.mesh.transport.ConfigCompositionDataStatus
import no.nordicsemi.android.mesh.transport.ConfigNodeResetStatus
import no.nordicsemi.android.mesh.transport.ConfigProxyStatus
import no.nordicsemi.android.mesh.transport.MeshMessage
import no.nordicsemi.android.mesh.transport.VendorModelMessageStatus
import no.nordicsemi.android.mesh.utils.MeshParserUtils

import qk.sdk.mesh.meshsdk.MeshHandler
import qk.sdk.mesh.meshsdk.MeshHelper
import qk.sdk.mesh.meshsdk.bean.MeshState
import qk.sdk.mesh.meshsdk.callback.BooleanCallback
import qk.sdk.mesh.meshsdk.callback.MapCallback
import qk.sdk.mesh.meshsdk.callback.mesh.IMeshMessage
import qk.sdk.mesh.meshsdk.mesh.NrfMeshRepository
import qk.sdk.mesh.meshsdk.util.LogUtil
import qk.sdk.mesh.meshsdk.util.Utils

class MeshMessageObserver(private val mNrfMeshManager: NrfMeshRepository) : IMeshMessage {
    override fun sendMeshPdu(dst: Int, message: MeshMessage) {
        LogUtil.printMesh(TAG, "sendMeshPdu")
        mNrfMeshManager.createMeshPdu(dst, message)
    }

    override fun observeReceiverMsg() {
        // Each received message arrives as it; opcode is used both for logging and, in the config
        // branches, to build the callback key.
        mNrfMeshManager.setMeshMessageCallback {
            val opcode: String = java.lang.String.format("%02X", it.opCode)
            val src: String = java.lang.String.format("%04X", it.src)
            val dst: String = java.lang.String.format("%04X", it.dst)
            LogUtil.printMesh(TAG, "opcode=>$opcode,src=>$src,dst=>$dst")
            // "13" and "14" parse to 0x13 and 0x14; vendor statuses with any other opcode match no
            // branch and are dropped.
            if (it is VendorModelMessageStatus && (it.getOpCode() == "13".toInt(16) || it.getOpCode() == "14".toInt(
                    16
                ))
            ) {
                //这里判断消息类型是不是业务消息
                decodeMessageAndFeedBack(it)
            } else if (it is ConfigAppKeyStatus) {
                var callBackKey = opcode
                // The key mixes a decimal src with a hex opcode: src 2 with opcode "8003" gives
                // "2_8003manual".
                callBackKey = it.src.toString() + "_" + callBackKey + "manual"
                val callback = MeshHandler.getCallback(callBackKey)
                // Only a BooleanCallback is served; a callback of another type under the key is
                // left in place along with its runnable.
                if (callback is BooleanCallback) {
                    MeshHandler.removeRunnable(callBackKey)
                    // A failed AppKey status still arrives as onResult(false), not through
                    // onError.
                    callback.onResult(it.isSuccessful)
                }
            } else if (it is ConfigCompositionDataStatus) {
                var callBackKey = opcode
                callBackKey = it.src.toString() + "_" + callBackKey + "manual"
                val callBack = MeshHandler.getCallback(callBackKey)
                if (callBack is BooleanCallback) {
                    MeshHandler.removeRunnable(callBackKey)
                    callBack.onResult(true)
                }
            } else if (it is ConfigProxyStatus) {
                var callBack = opcode
                callBack = it.src.toString() + "_" + callBack + "manual"
                val callBackCallback = MeshHandler.getCallback(callBack)
                if (callBackCallback is BooleanCallback) {
                    MeshHandler.removeRunnable(callBack)
                    // Reports whether the proxy feature is enabled, not whether the request
                    // succeeded.
                    callBackCallback.onResult(it.isProxyFeatureEnabled)
                }
            } else if (it is ConfigNodeResetStatus) {
                var callBack = opcode
                callBack = it.src.toString() + "_" + callBack + "manual"
                val callBackCallback = MeshHandler.getCallback(callBack)
                if (callBackCallback is BooleanCallback) {
                    MeshHandler.removeRunnable(callBack)
                    callBackCallback.onResult(true)
                }
            }
        }
    }

    private fun decodeMessageAndFeedBack(message: VendorModelMessageStatus) {
        val src = message.src
        // Messages from a src that matches no node in the network are ignored, as are nodes
        // without a uuid and messages with empty parameters.
        val node = mNrfMeshManager.mMeshNetwork?.getNode(src)
        node?.apply {
            val uuid = node.uuid?.uppercase(Locale.getDefault()) ?: return
            if (message.parameters.isEmpty()) return
            val dataMap: MutableMap<String, Any> = HashMap()
            val mac = Utils.getAddressIdByUUID(uuid)
            dataMap["code"] = MeshState.COMMON_SUCCESS.code
            dataMap["uuid"] = uuid
            dataMap["mac"] = mac
            dataMap["element_index"] = node.getElementIndexByAddress(src)
            // Byte 0 of the parameters is the tid and the rest is attribute data; with only a tid
            // the map has no "data" entry but the callbacks still run.
            val attributeLen = message.parameters.size - 1
            if (attributeLen > 0) {
                val attributeData = ByteArray(attributeLen)
                System.arraycopy(
                    message.parameters,
                    1,
                    attributeData,
                    0,
                    message.parameters.size - 1
                )
                dataMap["data"] = attributeData
                var attrType: String
                // Without a length config only the raw "data" bytes are delivered.
                val lengthConfigMap = MeshHelper.meshMessageConfigMap
                if (lengthConfigMap != null) {
                    var index = 0
                    // Each attribute is a two-byte type followed by as many value bytes as the
                    // config maps that type to. Example: data 01 00 05 with "0100" mapped to 1
                    // stores [05] under "0100" and moves index to 3, which ends the loop.
                    while (index + 1 < attributeLen) {
                        // The flag only chooses which of the two bytes is treated as the high byte
                        // of the type.
                        attrType = if (MeshHelper.attrTypeLittleEndian) {
                            attrTypeDecode(attributeData[index + 1], attributeData[index])
                        } else {
                            attrTypeDecode(attributeData[index], attributeData[index + 1])
                        }
                        val valueLen = lengthConfigMap[attrType]
                        // An unknown type or a zero length stops parsing; the remaining bytes stay
                        // only in "data".
                        if (valueLen != null && valueLen != 0) {
                            // A negative length or one that overruns the data stops parsing,
                            // keeping the attributes already decoded.
                            if (valueLen < 0 || index + 2 + valueLen > attributeLen) {
                                LogUtil.printMesh(
                                    TAG,
                                    "attr type->$attrType,value length exceeds remaining data",
                                    LogUtil.Type.W
                                )
                                break
                            }
                            val attrValue = ByteArray(valueLen)
                            System.arraycopy(attributeData, index + 2, attrValue, 0, valueLen)
                            dataMap[attrType] = attrValue
                            index = index + 2 + valueLen
                        } else {
                            LogUtil.printMesh(
                                TAG,
                                "attr type->$attrType,value length not config",
                                LogUtil.Type.W
                            )
                            break
                        }
                    }
                }
            }
            // Masking with 0xFF leaves the byte unchanged, and %02X prints it as two unsigned hex
            // digits: 0x8A gives "8A".
            val tid = String.format("%02X", message.parameters[0] and 0.inv().toByte())
            LogUtil.printMesh(
                TAG,
                "tid=>$tid,dataMap=>$dataMap"
            )
            // Lookup order is the uuid key, its "manual" form, then the same two
            // forms built from mac.
            var key = MeshHelper.generateCallbackKey(tid, uuid!!)
            var callbackBase = MeshHandler.getCallback(key)
            if (callbackBase == null) {
                callbackBase = MeshHandler.getCallback(key + MeshHelper.callbackTag)
                if (callbackBase == null) {
                    key = MeshHelper.generateCallbackKey(tid, mac!!)
                    callbackBase = MeshHandler.getCallback(key)
                    if (callbackBase == null) {
                        callbackBase = MeshHandler.getCallback(key + MeshHelper.callbackTag)
                    }
                }
            }
            // If no MapCallback matched, the map goes to the downstream callback; when that is
            // null too, the message is dropped.
            if (callbackBase is MapCallback) {
                callbackBase.onResult(dataMap)
            } else {
                val downStreamCallback = MeshHelper.mDownStreamCallback
                downStreamCallback?.onCommand(dataMap)
            }
            // Runs even when nothing matched, using the last base key tried: the uuid form if the
            // lookup stopped there, otherwise the mac form.
            MeshHandler.removeRunnable(key)
        }
    }

    /**
     * The top bit of the high byte is cleared before hex encoding, so 0x81 0x02 becomes "0102".
     */
    private fun attrTypeDecode(byte1: Byte, byte2: Byte): String {
        val buf = byteArrayOf((byte1 and 0x7F), byte2)
        return MeshParserUtils.bytesToHex(buf, false)
    }

    companion object {
        private const val TAG = "MeshMessageObserver"
    }
}
