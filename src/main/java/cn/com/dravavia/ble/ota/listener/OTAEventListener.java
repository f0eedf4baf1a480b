/*
 * Callback receiving an OTAEvent together with its firmware and response object.
 */
package cn.com.dravavia.ble.ota.listener;

import cn.com.dravavia.ble.ota.bean.FirmwareInfo;
import cn.com.dravavia.ble.ota.bean.OTAEvent;

public interface OTAEventListener {
    void onEvent(FirmwareInfo firmwareInfo, OTAEvent code, Object resp);
}
