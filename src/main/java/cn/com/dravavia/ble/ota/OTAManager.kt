/*
 * Defines the OTA upgrade contract for a single instance. Its companion holds static entry points
 * that hand work to two separate models: batch upgrades and per-device batch cancels go to
 * BatchOTAModel, while single upgrades and their cancel go to SingleOTAModel. The instance methods
 * take an OnOTAListener, but the static startOTA takes an OTAListener, so the two APIs don't share
 * a listener type.
 */
package cn.com.dravavia.ble.ota

import cn.com.dravavia.ble.ota.bean.FirmwareInfo
import cn.com.dravavia.ble.ota.listener.OTAListener
import cn.com.dravavia.ble.ota.listener.OnOTAListener
import cn.com.dravavia.ble.ota.model.BatchOTAModel
import cn.com.dravavia.ble.ota.model.OTAManagerImpl
import cn.com.dravavia.ble.ota.model.SingleOTAModel

interface OTAManager {

    fun startOTA(info: FirmwareInfo, otaListener: OnOTAListener)

    fun cancelOTA()


    companion object {

        @JvmStatic
        fun getInstance(): OTAManager {
            // The instance is created on the first getInstance call, and the same object is
            // returned on every later call.
            if (instance == null) {
                instance = OTAManagerImpl()
            }
            return instance!!
        }

        private var instance: OTAManager? = null

        /**
         * 批量 OTA 方法
         * @param list         固件信息
         * @param otaListener  OTA 结果监听器
         */
        fun startBatchOTA(list: List<FirmwareInfo>, otaListener: OTAListener) {
            BatchOTAModel.putTaskInQueue(list, otaListener)
        }

        /**
         * 取消批量 OTA 的过程
         */
        fun cancelBatchOTA() {
            BatchOTAModel.cancelOTA()
        }

        /**
         * 取消批量 OTA 的过程（针对指定设备）
         */
        fun cancelBatchOTAWithMac(mac: String) {
            BatchOTAModel.cancelOTA(mac)
        }

        /**
         * 单个 OTA 方法
         * @param info      固件信息
         * @param listener  OTA 结果监听器
         */
        fun startOTA(info: FirmwareInfo, listener: OTAListener) {
            SingleOTAModel.startOTA(info, listener)
        }

        /**
         * 强制终止单个 OTA
         */
        fun cancelOTA() {
            SingleOTAModel.cancelOTA()
        }
    }
}
