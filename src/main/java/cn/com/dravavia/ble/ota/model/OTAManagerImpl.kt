/*
 * Updates a Bluetooth LE device's firmware. startOTA checks its input, downloads the firmware
 * image on an IO coroutine, reads it into otaBin and then connects through GnBle. After that, the
 * connect callback runs the whole exchange. Byte 1 of each notification picks the step: firmware
 * info and version check, the upgrade request, an auth code fetched over HTTP, permission to
 * upgrade, chunked image transfer with acknowledgements and retransmission, and the final result.
 * otaBin, otaIndex, maxFrame, lastPg, otaListener and isOta are shared by these steps. release
 * resets them, and cancelOTA disconnects before calling release.
 */
package cn.com.dravavia.ble.ota.model

import cn.com.dravavia.ble.ota.OTAManager
import cn.com.dravavia.ble.ota.bean.FirmwareInfo
import cn.com.dravavia.ble.ota.bean.OTAConnectStatus
import cn.com.dravavia.ble.ota.bean.OTAEvent
import cn.com.dravavia.ble.ota.http.DownloadManager
import cn.com.dravavia.ble.ota.http.OTAHttpApi
import cn.com.dravavia.ble.ota.listener.OnOTAListener
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.DigitalUtils
import cn.com.dravavia.utils.FileHelper
import cn.com.dravavia.utils.HexUtil
import cn.com.dravavia.utils.ThreadHelper
import cn.com.dravavia.utils.VersionUtils

import com.blankj.utilcode.util.ArrayUtils
import com.dravavia.bluetooth.GnBle
import com.dravavia.bluetooth.callback.ConnectCallback
import com.dravavia.bluetooth.data.ConnectDevice
import com.dravavia.bluetooth.data.ConnectStatus
import com.dravavia.bluetooth.scan.ScanManager
import com.dravavia.bluetooth.utils.BleLog
import com.dravavia.bluetooth.utils.BleMessageFactory

import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

import org.json.JSONObject

/**
 * Only one upgrade can run on an instance at a time, because the progress fields and the listener
 * are single fields guarded by isOta.
 */
class OTAManagerImpl : OTAManager {
    
    /**
     * Set in startOTA before any connection is made. cancelOTA checks isInitialized because it may
     * run before any upgrade has started.
     */
    private lateinit var mFirmwareInfo: FirmwareInfo
    val TAG = "OTAManagerImpl"
    val connectManager = GnBle
    
    /**
     * startOTA sets this to true. It is cleared on every failure path and by release, and while it
     * is true a new startOTA gets NO_PARAM.
     */
    private val isOta = AtomicBoolean(false)
    /**
     * Holds the whole downloaded image in memory. Its size is sent in the upgrade request and is
     * the denominator for progress.
     */
    var otaBin: ByteArray =
        ByteArray(0) // byte[ota_size]
    /**
     * Byte offset the device reports it has received. It is taken from the lastCount field of
     * replies 35 and 36, and release resets it to 0.
     */
    private var otaIndex = -1 // int 已经传输的位置
    /**
     * Number of payload-size frames sent in one chunk, read as value[9] + 1. For example, value[9]
     * = 3 gives 4 frames.
     */
    private var maxFrame = 0 // 最大帧
    private var otaListener: OnOTAListener? = null
    /**
     * sendOTABin stops sending whenever this is not CONNECTED.
     */
    private var devicesConnect = OTAConnectStatus.DISCONNECT
    /**
     * The last chunk message that was built. It is kept so it can be sent again when the device
     * reports a timeout or missing frames.
     */
    var lastPg =
        ByteArray(0)
    
    /**
     * Returns all state to idle and drops the listener, so any later callback events become
     * no-ops. It does not disconnect; cancelOTA does that.
     */
    private fun release() {
        otaBin = byteArrayOf()
        otaIndex = 0
        maxFrame = 0
        devicesConnect = OTAConnectStatus.DISCONNECT
        lastPg = byteArrayOf()
        otaListener = null;
        isOta.set(false);
    }
    
    override fun startOTA(
        info: FirmwareInfo,
        otaListener: OnOTAListener
    ) {
        // Empty mac or url, or an upgrade already running, is rejected and leaves the current
        // state untouched.
        if (info.mac.isEmpty() || info.url.isEmpty() || isOta.get()) {
            //非法参数，避免操作
            otaListener.onEvent(OTAEvent.NO_PARAM, null)
            return
        }
        // A listener can survive a path that cleared isOta without calling release, such as an
        // auth code failure. That leftover state is torn down here first.
        if (this.otaListener != null) {
            //如果已经在ota队列，需要清除重来
            cancelOTA();
        }
        BleLog.log(TAG, "startOTA ENTER!!! $info")
        isOta.set(true)
        
        this.otaListener = otaListener
        mFirmwareInfo = info.copy()
        
        // Download and file read run on the IO dispatcher, so listener events from here arrive on
        // that thread.
        ThreadHelper.launch(Dispatchers.IO) {
            otaListener.onEvent(OTAEvent.OTA_START, null)
            // The OTA folder is wiped on each start, so only the newest image is kept on disk.
            // Each file is named with a timestamp.
            val tempDir = File(FileHelper.getFileDir(), "OTA")
            if (tempDir.exists()) {
                tempDir.deleteRecursively()
            }
            tempDir.mkdirs()
            val dst = File(tempDir.path, "ota-${System.currentTimeMillis()}.bin")
            otaListener.onEvent(OTAEvent.DOWN_FILE_START,dst.path)
            val file = DownloadManager.downloadSmallFile(mFirmwareInfo.url, dst.path)
            
            // A failed download shows up as a missing file. release then allows a new startOTA.
            if (!file.exists()) {
                otaListener.onEvent(OTAEvent.DOWN_FILE_FAIL, null)
                release()
            } else {
                otaListener.onEvent(OTAEvent.DOWN_FILE_FINISH, null)
                otaBin = file.readBytes()
                otaListener.onEvent(
                    OTAEvent.CONNECT_DEVICE_START,
                    mFirmwareInfo.mac
                )
                BleLog.log(TAG, "升级准备完成: mac ${mFirmwareInfo.mac}; package size ${otaBin.size}")
                startPhysicalConnect()
            }
        }
        
    }
    
    
    /**
     * Needs mFirmwareInfo and otaBin to be set already. startOTA calls it only after the image has
     * been read.
     */
    internal fun startPhysicalConnect() {
        devicesConnect = OTAConnectStatus.CONNECTING_CHANGE
        BleLog.log(TAG, "默认模式")
        connectManager.connect(
            ConnectDevice(
                mFirmwareInfo.mac,
                TAG,
                mFirmwareInfo.pid,
                false,
                0,
                true,
                60000L,
                0,
                false
            ), getConnectCallback()
        )
    }
    
    /**
     * A new callback object is made for each connect. Every device reply is handled in its
     * onReceiverData.
     */
    private fun getConnectCallback(): ConnectCallback {
        return object : ConnectCallback {
            override fun onConnected() {
                devicesConnect = OTAConnectStatus.CONNECTED
                otaListener?.onEvent(
                    OTAEvent.CONNECT_DEVICE_SUCCESS,
                    mFirmwareInfo.mac
                )
                //cancel scan
                ScanManager.stopScan()
                // Command 32 carries the model type. The device answers with command 33, which
                // onReceiverData handles.
                val firmware =
                    BleMessageFactory()
                        .msgId(0)
                        .cmd(32) // 获取设备固件信息
                        .payload(byteArrayOf(mFirmwareInfo.modelType.toByte()))
                        .build()
                BleLog.log(TAG, "ConnectListener 获取设备固件信息${HexUtil.bytes2HexStr(firmware)}")
                internalWrite(firmware)
            }
            
            /**
             * The event is sent before release, because release nulls otaListener.
             */
            override fun onConnectError(status: ConnectStatus) {
                BleLog.log(TAG, "ConnectListener onConnect 连接失败")
                isOta.set(false);
                otaListener?.onEvent(OTAEvent.CONNECT_DEVICE_FAIL, mFirmwareInfo.mac)
                release()
            }
            
            /**
             * Any disconnect, including one during the transfer, ends the run and resets all
             * state.
             */
            override fun onDisconnect() {
                devicesConnect = OTAConnectStatus.DISCONNECT
                isOta.set(false);
                otaListener?.onEvent(OTAEvent.DISCONNECT_DEVICE, mFirmwareInfo.mac)
                release()
            }
            
            override fun onReceiverData(uuid: UUID, value: ByteArray?) {
                if (value != null && value.isNotEmpty()) {
                    // Frames are read with the command in byte 1 and the payload starting at byte
                    // 4.
                    val payload = ArrayUtils.subArray(value, 4, value.size) ?: byteArrayOf()
                    if (value[1] == 33.toByte()) { //获取设备固件信息
                        val modelType = payload[0]
                        // The device version is the four bytes payload[1..4]. If they are missing,
                        // the reply is ignored.
                        val deviceversion = ArrayUtils.subArray(payload, 1, 5) ?: return
                        val version = DigitalUtils.byteArrayToInt(deviceversion)
                        val updateVersion =
                            VersionUtils.strVersionToIntVersion(mFirmwareInfo.version)
                        BleLog.log(
                            TAG,
                            "获取OTA固件版本信息成功:updateVersion ->$updateVersion; modelType->${modelType.toInt()}  version->$version"
                        )
                        // When the versions match, OTA_COMPLETE is reported and the run is
                        // cancelled without sending the image.
                        if (version == updateVersion) {
                            BleLog.log(
                                TAG,
                                "当前版本与待升级版本一致，无须升级version:$version==updateVersion$updateVersion"
                            )
                            isOta.set(false);
                            otaListener?.onEvent(OTAEvent.OTA_COMPLETE, null)
                            cancelOTA()
                            return
                        }
                        // Request payload layout: model type (1 byte), updateVersion (4 bytes),
                        // image size (4 bytes), sign (2 bytes, 0xFFFF when null) and upgrade mode
                        // (1 byte), for 12 bytes in total.
                        var requestPayload = byteArrayOf(mFirmwareInfo.modelType.toByte())
                        requestPayload = ArrayTool.add(
                            requestPayload,
                            DigitalUtils.toByteArray(mFirmwareInfo.updateVersion, 4)
                        )
                        requestPayload = ArrayTool.add(requestPayload, DigitalUtils.toByteArray(otaBin.size, 4))
                        requestPayload = ArrayTool.add(
                            requestPayload,
                            DigitalUtils.toByteArray(mFirmwareInfo.sign ?: 0XFFFF, 2)
                        )
                        requestPayload = ArrayTool.add(requestPayload, mFirmwareInfo.upgradeMode.toByte())
                        val request =
                            BleMessageFactory()
                                .cmd(34) // 请求允许升级
                                .msgId(0)
                                .payload(requestPayload)
                                .build()
                        internalWrite(request)
                    } else if (value[1] == 42.toByte()) { //手机APP发出获取身份验证码+模组类型
                        // The device asks for an auth code. The model type is the first payload
                        // byte, or 0 if there is none.
                        val modelType = ArrayUtils.subArray(value, 4, value.size)?.get(0) ?: 0.toByte()
                        OTAHttpApi.getInstance()
                            .abupAuthCode(mFirmwareInfo.iotId, modelType.toInt()) { jsondata, exp ->
                                if (jsondata.isNullOrEmpty()) {
                                    BleLog.log(TAG, "获取校验码失败:$exp")
                                    otaListener?.onEvent(OTAEvent.AUTHORIZE_CODE_FAIL, null)
                                    isOta.set(false);
                                    return@abupAuthCode
                                } else {
                                    // A body that is not valid JSON gives a null result. An
                                    // authcode given as the literal text null is treated as
                                    // missing too.
                                    val result = runCatching { JSONObject(jsondata).optJSONObject("result") }.getOrNull();
                                    val authcode = result?.optString("authcode");
                                    if (authcode.isNullOrEmpty() || authcode == "null") {
                                        BleLog.log(TAG, "获取校验码失败:$exp")
                                        otaListener?.onEvent(OTAEvent.AUTHORIZE_CODE_FAIL, null)
                                        cancelOTA()
                                    } else {
                                        // Reply payload: model type, then the code length as one
                                        // byte, then the code bytes. For example, the hex string
                                        // A1B2 gives [modelType, 2, A1, B2].
                                        var data = HexUtil.hexStr2Bytes(authcode)
                                        var payload = byteArrayOf()
                                        payload = ArrayTool.add(payload, modelType)
                                        payload = ArrayTool.add(payload, data.size.toByte())
                                        payload = ArrayTool.add(payload, data)
                                        // 通过手机APP获取固件模组校验码 reply内容
                                        val abupAuthcode =
                                            BleMessageFactory().cmd(43)
                                                .msgId(0)
                                                .payload(payload)
                                                .build()
                                        internalWrite(abupAuthcode)
                                    }
                                }
                                
                            }
                    } else if (value[1] == 35.toByte()) { //允许OTA升级
                        // Reply 35 layout: bit 0 of value[4] is the support flag, value[5..8] is
                        // the resume offset, and value[9] is the frame count minus one.
                        var canUpdate = (value[4].toInt() and 0x01) > 0 //1:支持ota; 0:不支持ota
                        
                        val lastCount = ArrayUtils.subArray(
                            value,
                            5,
                            9
                        )
                        
                        val lastCountIndex = DigitalUtils.byteArrayToInt(lastCount)
                        if (!canUpdate) { //不支持ota 断开蓝牙
                            connectManager.disconnected(mFirmwareInfo.mac);
                            otaListener?.onEvent(OTAEvent.DEVICE_CANT_OTA, null)
                            return
                        }
                        otaListener?.onEvent(OTAEvent.DEVICE_READY_OTA, null)
                        maxFrame = value[9].toInt() + 1
                        // Resuming from the offset the device reports lets an interrupted transfer
                        // continue instead of starting from byte 0.
                        otaIndex = lastCountIndex
                        BleLog.log(
                            TAG,
                            "ALLOW_UPDATE:canUpdate->$canUpdate,lastCount->$lastCountIndex,maxFrame->$maxFrame"
                        )
                        sendOTABin(otaIndex)
                    } else if (value[1] == 36.toByte()) { //下发数据 设备收到数据
                        // The high nibble is the total frame count and the low nibble is the
                        // sequence number of the frames received. For example, 0x42 gives total 4
                        // and sequence 2, so 2 frames are missing.
                        val totalAndX = payload[0].toInt()
                        val totalFrame = (totalAndX and 0xF0) shr 4
                        val frameSeq = totalAndX and 0x0F
                        val lastCount = ArrayUtils.subArray(
                            payload,
                            1,
                            5
                        )
                        val lastCountIndex = DigitalUtils.byteArrayToInt(lastCount)
                        BleLog.log(
                            TAG,
                            "下发数据 设备收到数据 totalFrame:$totalFrame frameSeq:$frameSeq lastCount:$lastCountIndex otaIndex:$otaIndex"
                        )
                        // An unchanged offset means the device got nothing new. The queue is
                        // cleared and the whole last chunk is sent again without waiting for a
                        // response.
                        if (otaIndex == lastCountIndex) {
                            BleLog.log(TAG, "下发数据 超时 lastCount:$lastCountIndex otaIndex:$otaIndex")
                            connectManager.clearMessageQueue(mFirmwareInfo.mac);
                            connectManager.writeNoResp(mFirmwareInfo.mac, lastPg);
                            return
                        }
                        // When frames are missing, the last chunk is written again after one
                        // second, passing frameSeq + 1. With 0x42 that passes 3.
                        if (totalFrame > frameSeq) {
                            BleLog.log(TAG, "下发数据 需要补帧:${totalFrame - frameSeq}")
                            connectManager.clearMessageQueue(mFirmwareInfo.mac);
                            ThreadHelper.launch(Dispatchers.IO) {
                                delay(1000)
                                connectManager.write(
                                    mFirmwareInfo.mac,
                                    lastPg, true, frameSeq + 1
                                );
                            }
                            
                        } else {
                            // Progress is the acknowledged offset over the image size. For
                            // example, 2048 of 8192 bytes gives 0.25.
                            var rate = (lastCountIndex.toDouble() / otaBin.size)
                            updateProgress(rate)// 更新百分比
                            otaIndex = lastCountIndex
                            // Once the offset reaches the image size, command 37 with payload 1
                            // ends the transfer. The device's verdict then arrives as command 38.
                            if (otaIndex >= otaBin.size) {
                                BleLog.log(TAG, "下发数据 传输完毕了")
                                // 传输完毕
                                val finish = BleMessageFactory()
                                    .msgId(0)
                                    .cmd(37)
                                    .payload(byteArrayOf(1)).build()
                                internalWrite(finish)
                                otaListener?.onEvent(OTAEvent.BIN_SEND_COMPLETE, null)
                                return
                            }
                            sendOTABin(otaIndex)
                        }
                    } else if (value[1] == 38.toByte()) { //是否升级成功
                        // The result is a signed byte, so only 1..127 counts as success; 0 and
                        // 0x80..0xFF report OTA_FAIL.
                        val result = payload[0];
                        if (result > 0) {
                            otaListener?.onEvent(OTAEvent.OTA_COMPLETE, null)
                        } else {
                            otaListener?.onEvent(OTAEvent.OTA_FAIL, null)
                        }
                        cancelOTA()
                    } else if (value[1] == 0x0F.toByte()) {
                        otaListener?.onEvent(OTAEvent.OTA_FAIL, null)
                        cancelOTA()
                    }
                }
            }
        }
    }
    
    // 取消升级动作
    override fun cancelOTA() {
        // Can be called before any startOTA. In that case only the scan stop and release run.
        BleLog.log(TAG, "cancelOTA")
        ScanManager.delayStopScan(TAG)
        if (this::mFirmwareInfo.isInitialized) {
            connectManager.clearConnectCallback(TAG, mFirmwareInfo.mac)
            connectManager.disconnected(mFirmwareInfo.mac);
        }
        release()
    }
    
    /**
     * The chunk end is computed from otaIndex, which equals index at every call site. For example,
     * payloadSize 20 and maxFrame 4 give an 80-byte chunk. The `!!` throws if the device is not in
     * the connection list.
     */
    private fun sendOTABin(index: Int) {
        val device = connectManager.getConnectDevice(mFirmwareInfo.mac)!!
        val lastIndex = otaIndex + device.payloadSize * maxFrame
        BleLog.log(TAG, "下发数据 开始下发数据到设备${index},${lastIndex}")
        // lastPg is cleared first, so an early return below leaves nothing for a later resend.
        lastPg = byteArrayOf()
        //ota断开连接，那就不再下发了
        if (devicesConnect != OTAConnectStatus.CONNECTED) {
            return
        }
        if (index > otaBin.size) {
            return
        }
        // The message is built and written on an IO coroutine. lastPg is assigned there, so
        // retransmissions reuse exactly this chunk.
        ThreadHelper.launch(Dispatchers.IO) {
            lastPg = BleMessageFactory()
                .msgId(0)
                .cmd(47) // 下发固件数据
                .payload(
                    ArrayTool.subArray(
                        otaBin,
                        index,
                        lastIndex
                    )
                )
                .build()
            internalWrite(lastPg)
        }
    }
    
    /**
     * Command messages go out through this helper, while the retransmissions in onReceiverData
     * call connectManager directly.
     */
    private fun internalWrite(data: ByteArray) {
        connectManager.write(mFirmwareInfo.mac, data)
    }
    
    private fun updateProgress(rate: Double) {
        // Progress is clamped to the range 0.05 to 1.0. For example, a rate of 0.01 is reported as
        // 0.05.
        val realRate = rate.coerceAtLeast(0.05).coerceAtMost(1.0)
        otaListener?.onEvent(OTAEvent.UPDATE_PROGRESS, realRate)
    }
}
