/*
 * Callback receiving an OTACode together with its firmware and response object.
 */
package cn.com.dravavia.ble.ota.listener;

import cn.com.dravavia.ble.ota.bean.FirmwareInfo;
import cn.com.dravavia.ble.ota.bean.OTACode;

public interface OTAListener {
    void onEvent(FirmwareInfo firmwareInfo, OTACode code, Object resp);
}
