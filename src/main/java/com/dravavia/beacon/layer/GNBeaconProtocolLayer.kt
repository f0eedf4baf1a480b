/*
 * Turns business operations on beacon devices (discovery, identification, resource configuration
 * and stopping) into protocol objects. Each one goes to a single lazily created
 * GNBeaconTransmissionLayer, which sends it and reports back through a BeaconCallback. Most
 * methods only log and forward. configResource is the exception: it encrypts the resource with CCM
 * and sends it in two protocol frames 150 ms apart. It then decrypts the device's reply and
 * rewrites the callback code and payload. Stop calls reach the same transmission layer as the
 * sends, so they act on what this instance started.
 */
package com.dravavia.beacon.layer

import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.CipherHelper
import cn.com.dravavia.utils.NumberHelper
import cn.com.dravavia.utils.VersionUtils
import cn.com.dravavia.utils.launch

import com.dravavia.beacon.BeaconCallback
import com.dravavia.beacon.Log
import com.dravavia.beacon.bean.ConfigResourceBean
import com.dravavia.beacon.protocol.ConfigResources1
import com.dravavia.beacon.protocol.ConfigResources2
import com.dravavia.beacon.protocol.DiscoveryProtocolWithDevice
import com.dravavia.beacon.protocol.DiscoveryProtocolWithPID
import com.dravavia.beacon.protocol.GNBeaconCmd
import com.dravavia.beacon.protocol.GNBeaconProtocol
import com.dravavia.beacon.protocol.IdentifyDevicesProtocol
import com.dravavia.beacon.protocol.IdentifyGroupProtocol

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.json.JSONObject

/**
 * 协议层。
 * ```
 *    把具体的业务过程和传输过程分离，只关注具体业务功能（发现设备、配置等），
 *    组合beacon、扫描等相关操作交给[GNBeaconTransmissionLayer]。
 * ```
 *
 */
class GNBeaconProtocolLayer {
    internal val TAG = "GNBeaconProtocolLayer"

    private val nextLayer: GNBeaconTransmissionLayer by lazy { GNBeaconTransmissionLayer() }

    internal fun getNextLayer() = nextLayer


    fun discovery(pid: Int, duration: Int, degree: Int, callback: BeaconCallback?) {
        Log.d(TAG, "discovery:pid($pid)")
        getNextLayer().sendProtocol(DiscoveryProtocolWithPID(pid.toString(), pid, duration, degree), callback)
    }

    fun discovery(dn: String, duration: Int, degree: Int, callback: BeaconCallback?) {
        Log.d(TAG, "discovery:dn($dn)")
        getNextLayer().sendProtocol(DiscoveryProtocolWithDevice(dn, duration, degree), callback)
    }

    fun identifyGroup(
        duration: Int,
        degree: Int,
        limit: Int,
        runtime: Int,
        pid: Int, callback: BeaconCallback?
    ) {
        Log.d(TAG, "identifyGroup:limit($limit) runtime($runtime) pid($pid) ")
        val nfd = IdentifyGroupProtocol(pid.toString(), duration, degree, limit, runtime, pid)
        getNextLayer().sendProtocol(nfd, callback)
    }

    fun identifyDevice(deviceName: String, duration: Int, degree: Int, callback: BeaconCallback?) {
        Log.d(TAG, "identifyDevice:deviceName($deviceName)")
        getNextLayer().sendProtocol(IdentifyDevicesProtocol(deviceName, duration, degree), callback)
    }

    /**
     * 先后发送[ConfigResources1]、[ConfigResources2]下发CCM加密的资源，
     * 成功时回调码为设备解密结果首字节加199。
     */
    fun configResource(deviceName: String, resource: ConfigResourceBean, callback: BeaconCallback) {
        Log.d(TAG, "configResource:deviceName($deviceName) resource($resource) ")
        // The nonce is the device name decoded from hex, with its byte order reversed and 7
        // padding bytes added. A 12-hex-character name gives 6 + 7 = 13 bytes, the only length
        // accepted below.
        val nonce = ArrayTool.add(NumberHelper.hex2ByteArray(deviceName).reversedArray(), ByteArray(7))
        val plain = resource.getResource()
        // The key is the device secret decoded from hex plus 12 padding bytes, so only a 4-byte (8
        // hex character) secret reaches the required 16 bytes.
        val key = ArrayTool.add(NumberHelper.hexToByteArray(resource.deviceSecret), ByteArray(12))

        Log.d(TAG, "nonce=>" + NumberHelper.toHexString(nonce))
        Log.d(TAG, "plain=>" + NumberHelper.toHexString(plain))
        Log.d(TAG, "key=>(${key.size})")

        // Wrong lengths are reported as code -1 with no data, before any encryption or sending
        // happens.
        if (key.size != 16 || plain.size != 42 || nonce.size != 13) {
            Log.e(TAG, "configResource fail with param error key(${key.size}) plain(${plain.size}) nonce(${nonce.size}) ")
            callback.call(-1, null)
            return
        }
        // The last argument is the tag length. The output is the 42 ciphertext bytes followed by a
        // 4-byte MIC, which are split below and sent as separate fields.
        val encrypted = CipherHelper.CCM.encrypt(key, nonce, plain, 4)
        val value = ArrayTool.subArray(encrypted, 0, 42)
        val mic = ArrayTool.subArray(encrypted, 42, 46)

        Log.d(TAG, "configResource=>" + NumberHelper.toHexString(encrypted))
        // Any code other than 200 from the first frame ends the flow and is passed to the caller
        // unchanged, together with its result.
        getNextLayer().sendProtocol(ConfigResources1(deviceName, value, mic)) { code1, ret1 ->
            Log.d(TAG, "configResource1 --> $code1,${ret1.toString()}")
            if (code1 == 200) {
                // The second frame goes out in a coroutine 150 ms after the first frame succeeds.
                launch {
                    withContext(Dispatchers.IO) { delay(150) }
                    getNextLayer().sendProtocol(ConfigResources2(deviceName, value, mic)) { code2, ret2 ->
                        Log.d(TAG, "configResource2 --> $code2,${ret2.toString()}")
                        if (ret2 != null) {
                            // The reply is a hex string under "response", decrypted with the same
                            // key and nonce as the request.
                            val response = ret2.optString("response")
                            val responseBytes = NumberHelper.hex2ByteArray(response)
                            val resultResponse = CipherHelper.CCM.decrypt(key, nonce, responseBytes, 4)
                            Log.d(
                                TAG, "configResource2 --> result(${
                                    NumberHelper.toHexString(resultResponse)
                                })"
                            )
                            var code = resultResponse.getOrNull(0)?.toInt() ?: 0
                            val data = JSONObject()
                            // Byte 9 is reported as cache. Bytes 5 to 8, after a fixed 4-byte
                            // prefix, are parsed into module/version pairs. A reply shorter than
                            // 10 bytes yields an empty data object.
                            if (resultResponse.size >= 10) {
                                val cache = resultResponse[9]
                                data.put("cache", cache)
                                val version_key = byteArrayOf(0x26.toByte(), 0x0F.toByte(), 0x0F.toByte(), 0x00.toByte())
                                val bytes = ArrayTool.add(version_key, ArrayTool.subArray(resultResponse, 5, 9))
                                val version = JSONArray()
                                VersionUtils.parseVersion(bytes).forEach {
                                    version.put(JSONObject().put("module", it.key).put("version", it.value))
                                }
                                data.put("version", version)
                            }
                            // Shifts the signed first byte of the decrypted reply into the
                            // callback code space. First byte 1 gives 200, an empty reply counts
                            // as 0 and gives 199, and byte 0xFF (read as -1) gives 198.
                            code += 199
                            callback.call(code, data)
                        } else {
                            // With no result object, the second frame's own code is passed
                            // through.
                            callback.call(code2, null)
                        }
                    }
                }
            } else {
                callback.call(code1, ret1)
            }
        }
    }

    /**
     * Both stop calls are forwarded unchanged to the shared transmission layer.
     */
    fun stopDiscovery(cmd: GNBeaconCmd) {
        getNextLayer().stopDiscovery(cmd)
    }

    fun stopAdvertising(deviceName: String) {
        getNextLayer().stopAdvertising(deviceName)
    }
}
