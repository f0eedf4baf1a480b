/*
 * Starts a single device upgrade and keeps its listener and firmware info so that cancelling can
 * disconnect that device.
 */
package cn.com.dravavia.ble.ota.model

import cn.com.dravavia.ble.ota.OtaLog
import cn.com.dravavia.ble.ota.basic.BasicOtaLayer
import cn.com.dravavia.ble.ota.bean.FirmwareInfo
import cn.com.dravavia.ble.ota.listener.OTAListener

import com.dravavia.bluetooth.GnBle

object SingleOTAModel {

    private var listener: OTAListener? = null

    private var mFirmwareInfo: FirmwareInfo? = null

    /**
     * The BasicOtaLayer is not stored, so release() can only disconnect the device by its
     * deviceName.
     */
    fun startOTA(info: FirmwareInfo, listener: OTAListener) {
        this.listener = listener
        mFirmwareInfo = info
        OtaLog.d(TAG, info.toString())
        val basicOtaLayer = BasicOtaLayer(info, listener)
        basicOtaLayer.startOTA()
    }

    fun cancelOTA() {
        release()
    }

    private fun release() {
        listener = null
        mFirmwareInfo?.apply { GnBle.disconnected(deviceName) }
        mFirmwareInfo = null
    }
    private const val TAG = "SingleOTAModel"
}
