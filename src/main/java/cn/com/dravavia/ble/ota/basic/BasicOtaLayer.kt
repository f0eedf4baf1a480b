/*
 * Runs one firmware update over BLE as a forward-only state machine. run() arms two timeouts and
 * enters PREPARE_OTA; from then on each doNext stores the new status and calls doAction, which
 * dispatches that status's handler. The handlers download the image, connect, and then send
 * commands 0x20, 0x22, 0x2F data frames and 0x25. Device replies arrive in the connect callback's
 * onReceiverData, which advances the status in turn. The fields status, otaBin, otaIndex, maxFrame
 * and lastPg are shared by the scheduler thread, the BLE callback and IO coroutines, and release()
 * resets them when the session ends.
 */
package cn.com.dravavia.ble.ota.basic

import cn.com.dravavia.ble.ota.OtaLog
import cn.com.dravavia.ble.ota.bean.FirmwareInfo
import cn.com.dravavia.ble.ota.bean.OTACode
import cn.com.dravavia.ble.ota.http.DownloadManager
import cn.com.dravavia.ble.ota.http.OTAHttpApi
import cn.com.dravavia.ble.ota.listener.OTAListener
import cn.com.dravavia.ble.ota.utils.OTAHelper
import cn.com.dravavia.utils.ArrayTool
import cn.com.dravavia.utils.DigitalUtils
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

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

import org.json.JSONObject

/**
 * 基础的OTA层，负责OTA的基础功能，如连接、下载、升级等
 */
class BasicOtaLayer constructor(private val mFirmwareInfo: FirmwareInfo, private val listener: OTAListener?) : Runnable {

    /**
     * TAG is also the connection tag passed to ConnectDevice, clearConnectCallback and
     * delayStopScan, so it names this session's callback and scan as well as its log lines.
     */
    private val TAG: String = "BasicOtaLayer[${mFirmwareInfo.deviceName}]"
    private val mCm = GnBle

    /**
     * This is set at construction, not in run(), so the elapsed times in the logs and the rate in
     * doSuccess include any wait before the task is scheduled.
     */
    private val startTime: Long = System.currentTimeMillis();

    /**
     * otaBin holds the whole downloaded image in memory.
     */
    private var otaBin = byteArrayOf()
    /**
     * Byte offset of the next chunk to send. The device sets it through lastCount in its 0x23 and
     * 0x24 replies.
     */
    private var otaIndex = -1
    /**
     * Number of payload-sized frames sent per burst, taken from the 0x23 reply.
     */
    private var maxFrame = 0
    /**
     * The last 0x2F message that was built, kept so it can be resent when the device reports a
     * timeout or missing frames.
     */
    private var lastPg: ByteArray = ByteArray(0)

    /**
     * The order of these constants is part of the logic: doNext compares ordinals and turns any
     * backward move into OTA_ERROR, so a new step must be inserted at its place in the flow.
     */
    enum class Status {
        /** 空闲状态 */
        IDLE,

        PREPARE_OTA,
        START,

        DOWNLOAD_BIN_START,
        DOWNLOAD_BIN_FINISH,

        CONNECT_DEVICE_START,
        CONNECT_DEVICE_FINISH,

        /** 准备完成 */
        PREPARE_FINISH,

        START_OTA,

        /** 请求固件版本信息 */
        GET_DEVICE_OTA_VERSION_START,

        /** 获取固件信息完成 */
        GET_DEVICE_OTA_VERSION_FINISH,

        /** 请求ota */
        REQUEST_START_OTA,

        /** 请求差分升级的校验码 */
        REQUEST_ABUP_CODE,

        /** 设备ota允许 */
        START_OTA_UPDATE,

        /** 要求设备下一帧数据 */
        NEXT_FRAME,

        /** 固件下发完成 */
        FRAME_SEND_COMPLETE,

        /** ota成功 */
        OTA_SUCCESS,
        OTA_ERROR;

        operator fun next(): Status {
            // Calling this on OTA_ERROR, the last constant, throws ArrayIndexOutOfBoundsException.
            return values()[this.ordinal + 1]
        }
    }

    private var status: Status = Status.IDLE

    /**
     * Handlers run on the caller's stack and usually call doNext themselves. One event can
     * therefore chain through several statuses; for example, CONNECT_DEVICE_FINISH passes through
     * PREPARE_FINISH and START_OTA to checkVersion. Statuses with no branch here, such as IDLE,
     * DOWNLOAD_BIN_START and CONNECT_DEVICE_START, wait for a callback or a timeout.
     */
    private fun doAction() {
        OtaLog.d(TAG, "action $status;" + (System.currentTimeMillis() - startTime) / 1000.0 + "s")
        when (status) {
            //connect
            Status.PREPARE_OTA -> start()
            Status.START -> downloadFile()
            Status.DOWNLOAD_BIN_FINISH -> connectDevice()
            Status.CONNECT_DEVICE_FINISH -> doNext(Status.PREPARE_FINISH, "设备连接成功")
            Status.PREPARE_FINISH -> doNext(Status.START_OTA, "准备工作完成!")
            //ota step
            Status.START_OTA -> doNext(Status.GET_DEVICE_OTA_VERSION_START, "开始进行OTA主流程")
            Status.GET_DEVICE_OTA_VERSION_START -> checkVersion()
            Status.GET_DEVICE_OTA_VERSION_FINISH -> doNext(Status.REQUEST_START_OTA, "开始向设备申请OTA")
            Status.REQUEST_START_OTA -> requestStartOTA()
            Status.REQUEST_ABUP_CODE -> requestAbupCode()
            Status.START_OTA_UPDATE -> doNext(Status.NEXT_FRAME, "设备允许升级")
            Status.NEXT_FRAME -> nextFrame()
            Status.FRAME_SEND_COMPLETE -> sendBinFinish()

            //finished
            Status.OTA_SUCCESS -> doSuccess()
            Status.OTA_ERROR -> doError()
            else -> {}
        }
    }

    /**
     * 获取设备的abupcode，如果是差分包的话就会用到
     */
    private fun requestAbupCode() {
        // The device's auth byte is widened to Int for the request. The result is handled inside
        // the HTTP callback, not on the state machine's stack.
        OTAHttpApi.getInstance().abupAuthCode(mFirmwareInfo.iotId, mFirmwareInfo.authCode.toInt()) { result, exception ->
            run {
                if (result.isNullOrEmpty()) {
                    val msg = "获取校验码失败:${exception}"
                    BleLog.log(TAG, msg)
                    onEvent(mFirmwareInfo, OTACode.AUTHORIZE_CODE_FAIL, null)
                    doNext(Status.OTA_ERROR, "获取校验码失败")
                } else {
                    // The code is read from result.authcode. Bad JSON becomes null, and the
                    // literal string "null" is rejected as well.
                    val auth = runCatching { JSONObject(result).optJSONObject("result")?.optString("authcode") }.getOrNull()
                    if (auth.isNullOrEmpty() || auth == "null") {
                        val msg = "获取校验码失败:$exception"
                        BleLog.log(TAG, msg)
                        onEvent(mFirmwareInfo, OTACode.AUTHORIZE_CODE_FAIL, null)
                        doNext(Status.OTA_ERROR, "获取校验码失败")
                        return@abupAuthCode
                    }

                    // The payload is the device's auth byte, a one-byte length, then the decoded
                    // code. For example, hex "A1B2" gives [authCode, 0x02, 0xA1, 0xB2].
                    var data = HexUtil.hexStr2Bytes(auth)
                    var bytes = byteArrayOf()
                    bytes = ArrayTool.add(bytes, mFirmwareInfo.authCode)
                    bytes = ArrayTool.add(bytes, data.size.toByte())
                    bytes = ArrayTool.add(bytes, data)
                    // Command 0x2b does not change the status; the flow resumes only when the
                    // device sends its next reply.
                    val msg = BleMessageFactory().cmd(0x2b.toByte()).msgId(0).payload(bytes).build()
                    internalWrite(msg)
                }
            }
        }
    }

    /**
     * 开始OTA 工作
     *
     * 如果已经是OTA状态，则忽略该请求
     */
    fun startOTA() {
        // A session already between IDLE and a final status is not restarted.
        if (isRunning()) {
            OtaLog.d(TAG, "当前阶段为:$status,OTA 进行中")
            return
        }

        OtaLog.d(TAG, "start ota for ${mFirmwareInfo.deviceName}")
        // Resetting to IDLE first keeps the doNext ordering check from rejecting PREPARE_OTA after
        // an earlier session. Any pending run of this instance is cancelled so run() is scheduled
        // only once.
        status = Status.IDLE
        ThreadHelper.cancel(ThreadHelper.getId(this))
        ThreadHelper.schedule(this)
    }

    fun isRunning(): Boolean {
        // release() always leaves the status at OTA_ERROR, so after success or cancellation this
        // returns false and startOTA may begin again.
        return !(status == Status.IDLE || status == Status.OTA_SUCCESS || status == Status.OTA_ERROR)
    }

    private fun doNext(nextLevel: Status, msg: String) {
        OtaLog.d(TAG, "status:$status->$nextLevel by $msg")
        // An equal status is accepted, which lets NEXT_FRAME re-enter itself after each
        // acknowledged burst. Because OTA_ERROR is the last constant, a move to it is never
        // rejected.
        if (nextLevel < status) {
            OtaLog.d("状态不可倒置")
            doNext(Status.OTA_ERROR, "状态倒置了")
            return
        }
        status = nextLevel
        doAction()
    }

    private fun start() {
        onEvent(mFirmwareInfo, OTACode.OTA_START, null)
        // A missing URL or MAC fails before any download or connection starts, and it reports
        // NO_PARAM before OTA_FAIL.
        if (mFirmwareInfo.url.isEmpty() || mFirmwareInfo.mac.isEmpty()) {
            OtaLog.d(TAG, "参数为空:$mFirmwareInfo")
            onEvent(mFirmwareInfo, OTACode.NO_PARAM, null)
            doNext(Status.OTA_ERROR, "OTA失败,参数为空")
            return
        }
        doNext(Status.START, "开始OTA主流程")
    }

    /**
     * 下载bin包
     */
    private fun downloadFile() {
        doNext(Status.DOWNLOAD_BIN_START, "开始下载bin")
        val file = OTAHelper.getOTAFile(mFirmwareInfo.deviceName)
        onEvent(mFirmwareInfo, OTACode.DOWN_FILE_START, file.path)

        // The download's success is judged only by whether the returned file exists; its bytes
        // then replace otaBin.
        val fr = DownloadManager.downloadSmallFile(mFirmwareInfo.url, file.path)
        if (!fr.exists()) {
            onEvent(mFirmwareInfo, OTACode.DOWN_FILE_FAIL, null)
            doNext(Status.OTA_ERROR, "bin下载失败")
            return
        }

        otaBin = fr.readBytes()
        onEvent(mFirmwareInfo, OTACode.DOWN_FILE_FINISH, null)
        doNext(Status.DOWNLOAD_BIN_FINISH, "bin下载结束")
    }

    /**
     * 连接设备
     */
    private fun connectDevice() {
        doNext(Status.CONNECT_DEVICE_START, "开始连接设备")
        onEvent(mFirmwareInfo, OTACode.CONNECT_DEVICE_START, mFirmwareInfo.mac)

        val msg =
            "升级准备完成: mac ${mFirmwareInfo.mac}; package size " + otaBin.size
        BleLog.log(TAG, msg)
        // This returns with the status left at CONNECT_DEVICE_START. The result arrives later
        // through onConnected or onConnectError.
        startPhysicalConnect()
    }

    /**
     * 开始连接设备
     */
    private fun startPhysicalConnect() {
        val msg = "默认模式"
        BleLog.log(TAG, msg)
        // retryTimes is 0 and the scan timeout is 60000 ms. The connectTimeout task from run() can
        // fail the session earlier.
        mCm.connect(
            ConnectDevice(
                mFirmwareInfo.mac,
                TAG,
                mFirmwareInfo.pid,
                retryTimes = 0,
                checkCache = true,
                connectScanTimeOut = 60000L
            ), getConnectCallback()
        )
    }

    /**
     * 获取设备版本号
     */
    private fun checkVersion() {
        // Command 0x20 carries the model type as its only byte; the device answers with 0x21,
        // which is handled in onReceiverData.
        onEvent(mFirmwareInfo, OTACode.START_REQUEST_OTA, null)
        // 首先获取固件信息相关的内容。
        val msg = BleMessageFactory()
            .msgId(0)
            .cmd(0x20.toByte())
            .payload(byteArrayOf(mFirmwareInfo.modelType.toByte()))
            .build()
        BleLog.log(TAG, "ConnectListener 获取设备固件信息" + HexUtil.bytes2HexStr(msg))
        internalWrite(msg)
    }

    /**
     * 请求ota升级
     */
    private fun requestStartOTA() {
        // The 0x22 payload is 12 bytes: model type (1), updateVersion (4), image size (4), sign or
        // 0xFFFF when null (2), and upgradeMode (1). The device answers with 0x23, or with 0x2a if
        // it first needs an auth code.
        var arr: ByteArray = byteArrayOf()
        arr = ArrayTool.add(arr, mFirmwareInfo.modelType.toByte())
        arr = ArrayTool.add(arr, DigitalUtils.toByteArray(mFirmwareInfo.updateVersion, 4))
        arr = ArrayTool.add(arr, DigitalUtils.toByteArray(otaBin.size, 4))
        arr = ArrayTool.add(arr, DigitalUtils.toByteArray(mFirmwareInfo.sign ?: 0xFFFF, 2))
        arr = ArrayTool.add(arr, mFirmwareInfo.upgradeMode.toByte())
        internalWrite(BleMessageFactory().cmd(0x22.toByte()).msgId(0).payload(arr).build())
    }

    /**
     * 通知发送下一帧
     */
    private fun nextFrame() {
        // otaIndex is the offset the device last confirmed, so reaching the image size means every
        // byte is acknowledged.
        if (otaIndex >= otaBin.size) {
            doNext(Status.FRAME_SEND_COMPLETE, "nextFrame,固件下发完成")
            return
        }

        // For example, 51200 of 204800 bytes gives 0.25.
        val percent = otaIndex.toDouble() / otaBin.size
        updateProgress(percent) //更新进度

        // While disconnected nothing is sent, and the status stays at NEXT_FRAME until a callback
        // or a timeout moves it.
        if (mCm.isConnected(mFirmwareInfo.mac)) {
            sendOTABin(otaIndex)
        }
    }

    /**
     * 发送bin包结束
     */
    private fun sendBinFinish() {
        val msg = "下发数据 传输完毕了"
        BleLog.log(TAG, msg)
        onEvent(mFirmwareInfo, OTACode.FINISH_SEND_BIN, null)
        // Command 0x25 with byte 0x01 ends the transfer; the device's check result comes back as
        // 0x26.
        internalWrite(
            BleMessageFactory().msgId(0).cmd(0x25.toByte()).payload(byteArrayOf(0x01.toByte()))
                .build()
        )
    }

    /**
     * 升级完成
     */
    private fun doSuccess() {
        OtaLog.d(TAG, "OTA完成了-------------------------------------")
        val customTime = (System.currentTimeMillis() - startTime) / 1000.0
        // The rate is bytes per second divided by 1024; for example, 204800 bytes in 40 s gives
        // 5.0 kb/s.
        OtaLog.d(TAG, "OTA总耗时 $customTime s,固件大小" + otaBin.size + ",平均速率:" + with(OTAHelper) { (otaBin.size / customTime / 1024).format() } + " kb/s")
        onEvent(mFirmwareInfo, OTACode.OTA_COMPLETE, null)
        release()
    }

    /**
     * 终止
     */
    private fun doError() {
        OtaLog.d(TAG, "OTA停止了-------------------------------------")
        onEvent(mFirmwareInfo, OTACode.OTA_FAIL, null)
        release()
    }

    /**
     * release() cancels only the overall timeout. The connect-timeout task still runs, but it does
     * nothing because the status set below is not before START_OTA_UPDATE. The callback registered
     * under TAG is cleared before disconnecting.
     */
    private fun release() {
        ThreadHelper.cancel(timeoutId)
        ScanManager.delayStopScan(TAG)
        mCm.clearConnectCallback(TAG,mFirmwareInfo.mac)
        mCm.disconnected(mFirmwareInfo.mac)
        // Even a successful run ends at OTA_ERROR, so isRunning() is false and a later overall
        // timeout takes no action.
        status = Status.OTA_ERROR
        otaBin = byteArrayOf()
        otaIndex = 0
        maxFrame = 0
        lastPg = byteArrayOf()
        ThreadHelper.cancel(ThreadHelper.getId(this))
    }

    /**
     * 获取OTA连接回调
     */
    private fun getConnectCallback(): ConnectCallback {
        return object : ConnectCallback {
            override fun onConnected() {
                onEvent(mFirmwareInfo, OTACode.CONNECT_DEVICE_SUCCESS, mFirmwareInfo.mac)
                doNext(Status.CONNECT_DEVICE_FINISH, "设备连接成功")
            }

            override fun onConnectError(status: ConnectStatus) {
                BleLog.log(TAG, "ConnectListener onConnect 连接失败")
                onEvent(mFirmwareInfo, OTACode.CONNECT_DEVICE_FAIL, mFirmwareInfo.mac)
                doNext(Status.OTA_ERROR, "设备连接失败!$status")
            }

            override fun onDisconnect() {
                onEvent(mFirmwareInfo, OTACode.DISCONNECT_DEVICE, mFirmwareInfo.mac)
                doNext(Status.OTA_ERROR, "设备断开连接")
            }

            override fun onReceiverData(uuid: UUID, data: ByteArray?) {
                // A frame's command byte is data[1], and its payload starts at offset 4. Frames
                // shorter than 2 bytes are ignored.
                if (data == null || data.size < 2) {
                    return
                }

                val payload = ArrayUtils.subArray(data, 4, data.size) ?: byteArrayOf()
                when (data[1]) {
                    0x21.toByte() -> { //响应版本查询[0x20]的回复
                        // Payload: model type, then a 4-byte version. If the version equals the
                        // target version, the session succeeds at once and the update is skipped.
                        if (payload.size < 5) return
                        val modelType: Byte = payload[0]
                        val version: ByteArray = ArrayUtils.subArray(payload, 1, 5) ?: return
                        val v = DigitalUtils.byteArrayToInt(version)
                        val newVersion = VersionUtils.strVersionToIntVersion(mFirmwareInfo.version)
                        var msg =
                            "获取OTA固件版本信息成功:modelType->$modelType  version->${VersionUtils.intVersionToStrVersion(v)} updateVersion ->${mFirmwareInfo.version}; "
                        BleLog.log(TAG, msg)
                        if (v == newVersion) {
                            msg =
                                "当前版本与待升级版本一致，无须升级version:$v==updateVersion$newVersion"
                            BleLog.log(TAG, msg)
                            doNext(Status.OTA_SUCCESS, "OTA完成,无需升级")
                            return
                        }
                        doNext(Status.GET_DEVICE_OTA_VERSION_FINISH, "获取设备版本号成功!")
                    }

                    0x23.toByte() -> { //请求ota[0x22]的回复
                        // Bit 0 of the first byte grants the update. Bytes 1 to 4 give the offset
                        // to resume from, and byte 5 plus 1 gives the frames per burst; for
                        // example, payload[5] = 3 gives maxFrame 4.
                        if (payload.size < 6) return
                        val answer = payload[0]
                        val canUpdate = (answer.toInt() and 0x01) > 0
                        val lastCount =
                            DigitalUtils.byteArrayToInt(ArrayUtils.subArray(payload, 1, 5))
                        if (!canUpdate) {
                            onEvent(mFirmwareInfo, OTACode.DEVICE_NOT_ALLOWED_OTA, null)
                            doNext(Status.OTA_ERROR, "设备拒绝了本次升级")
                            return
                        }

                        onEvent(mFirmwareInfo, OTACode.DEVICE_READY_OTA, null)
                        maxFrame = payload[5] + 1
                        otaIndex = lastCount

                        BleLog.log(
                            TAG,
                            "ALLOW_UPDATE:canUpdate->$canUpdate,lastCount->$lastCount,maxFrame->$maxFrame"
                        )

                        onEvent(mFirmwareInfo, OTACode.START_SEND_BIN, null)
                        doNext(Status.START_OTA_UPDATE, "设备同意本次升级")
                    }

                    // Any 0x0f frame ends the session, whatever its payload.
                    0x0f.toByte() -> { //设备报错了
                        doNext(Status.OTA_ERROR, "OTA失败了,设备报错了")
                    }

                    0x26.toByte() -> { //固件校验结果
                        if (payload.isEmpty()) return
                        // The byte is signed, so only values 0x01 to 0x7F count as a pass.
                        if (payload[0] > 0) {
                            doNext(Status.OTA_SUCCESS, "OTA成功")
                        } else {
                            doNext(Status.OTA_ERROR, "OTA失败,固件校验失败")
                            onEvent(mFirmwareInfo, OTACode.BIN_CHECK_FAIL, null)
                        }
                    }

                    0x24.toByte() -> { //固件传输状态
                        // The high nibble of ctrl is totalFrame and the low nibble is frameSeq;
                        // for example, 0x32 gives 3 and 2. lastCount is the next offset the device
                        // expects.
                        if (payload.size < 5) return
                        val ctrl = payload[0]
                        val totalFrame = (ctrl.toInt() and 0xF0) shr 4 //最大帧号
                        val frameSeq = ctrl.toInt() and 0x0F //帧序号
                        val lastCount =
                            DigitalUtils.byteArrayToInt(ArrayUtils.subArray(payload, 1, 5))

                        BleLog.log(
                            TAG,
                            "下发数据 设备收到数据 totalFrame:$totalFrame frameSeq:$frameSeq lastCount:$lastCount otaIndex:$otaIndex  binSize:${otaBin.size}"
                        )

                        // An unchanged offset means the device has not advanced. The queue is
                        // cleared and the last burst is resent as it stands.
                        if (otaIndex == lastCount) { //超时没收到下一包
                            BleLog.log(
                                TAG,
                                "下发数据 超时 lastCount:$lastCount otaIndex:$otaIndex binSize:${otaBin.size}"
                            )
                            mCm.clearMessageQueue(mFirmwareInfo.mac)
                            mCm.writeNoResp(mFirmwareInfo.mac, lastPg)
                            return
                        }

                        // The device received fewer frames than expected. After a 1 s delay,
                        // lastPg is written again with frameSeq + 1 passed to write; for example,
                        // ctrl 0x31 passes 2.
                        if (totalFrame > frameSeq) { //补帧
                            val msg = "下发数据 需要补帧:${totalFrame - frameSeq}"
                            BleLog.log(TAG, msg)
                            mCm.clearMessageQueue(mFirmwareInfo.mac)
                            ThreadHelper.launch(Dispatchers.IO) {
                                delay(1000)
                                mCm.write(mFirmwareInfo.mac, lastPg, false, frameSeq + 1)
                            }
                        } else { //继续下个包
                            // The burst is accepted. The offset moves to lastCount and NEXT_FRAME
                            // runs again, which doNext allows because the status is equal.
                            otaIndex = lastCount
                            doNext(Status.NEXT_FRAME, "上一包已收到")
                        }
                    }

                    0x2a.toByte() -> { //授权请求
                        // The first payload byte, or 0 if there is none, is stored in
                        // mFirmwareInfo so requestAbupCode sends it back.
                        val authCode: Byte = ArrayUtils.subArray(data, 4, data.size)?.getOrNull(0) ?: 0
                        OtaLog.d(TAG, "需要获取abupAuthCode:${authCode}")
                        mFirmwareInfo.authCode = authCode
                        doNext(Status.REQUEST_ABUP_CODE, "设备请求差分升级")
                    }

                    else -> {}
                }
            }
        }
    }

    override fun run() {
        // The id of the overall timeout is kept so release() can cancel it. The second task's id
        // is not kept; it fails the session only if the device has not yet granted the update when
        // connectTimeout expires.
        timeoutId = ThreadHelper.schedule({
            OtaLog.d(TAG, "超时了 == ${isRunning()}")
            if (isRunning()) {
                doNext(Status.OTA_ERROR, "OTA超时了")
            }
        }, mFirmwareInfo.timeout)

        ThreadHelper.schedule({
            if (status < Status.START_OTA_UPDATE) {
                doNext(Status.OTA_ERROR, "请求OTA超时")
            }
        }, mFirmwareInfo.connectTimeout)

        OtaLog.d(TAG, "开始OTA-->$mFirmwareInfo")
        doNext(Status.PREPARE_OTA, "开始OTA准备工作")
    }

    /**
     * 发送OTA升级数据
     *
     * @param startIndex 数据要截取的起始位
     */
    private fun sendOTABin(startIndex: Int) {
        // The !! throws if the device is not known as connected. The end offset is otaIndex +
        // payloadSize × maxFrame; for example, 1000 + 244 × 4 = 1976.
        val payloadSize = mCm.getConnectDevice(mFirmwareInfo.mac)!!.payloadSize
        val endIndex = otaIndex + payloadSize * maxFrame
        val msg = "下发数据 开始下发数据到设备" + startIndex + "," + endIndex
        BleLog.log(TAG, msg)
        lastPg = byteArrayOf()

        if (startIndex < 0 || startIndex > otaBin.size) {
            return
        }

        ThreadHelper.launch(Dispatchers.IO) {
            // lastPg is built on an IO coroutine and assigned before it is written, so later 0x24
            // handling resends exactly this message.
            lastPg = BleMessageFactory().msgId(0).cmd(0x2F)
                .payload(ArrayTool.subArray(otaBin, startIndex, endIndex)).build()
            internalWrite(lastPg)
        }
    }

    /**
     * 发送蓝牙消息
     */
    private fun internalWrite(data: ByteArray) {
        mCm.writeNoResp(mFirmwareInfo.mac, data)
    }

    /**
     * 更新OTA进度
     *
     * @param percent OTA进度
     */
    private fun updateProgress(percent: Double) {
        OtaLog.d(TAG, "OTA进度:$otaIndex/${otaBin.size}=${percent}%")
        // The reported value is clamped to 0.05–1.0, so a transfer starting at offset 0 reports
        // 0.05.
        onEvent(mFirmwareInfo, OTACode.UPDATE_PROGRESS, percent.coerceAtLeast(0.05).coerceAtMost(1.0))
    }

    /**
     * This stays 0 until run() stores the overall timeout's id.
     */
    private var timeoutId = 0

    fun info(): String {
        return "dn:${mFirmwareInfo.deviceName};status:$status"
    }

    /**
     * 取消OTA
     */
    fun cancelOTA() {
        // Cancelling goes straight to release(), so no OTA_FAIL event is sent, and the status ends
        // at OTA_ERROR.
        BleLog.log(TAG, "cancelOTA")
        release()
    }

    /**
     * 事件回调
     */
    private fun onEvent(info: FirmwareInfo, event: OTACode, data: Any?) {
        // The listener is nullable, and each event is handed to ThreadHelper.runIO, so it runs off
        // the calling thread.
        ThreadHelper.runIO { listener?.onEvent(info, event, data) }
    }
}
