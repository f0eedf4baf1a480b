/*
 * Callback receiving an OTAEvent and its accompanying data object.
 */
package cn.com.dravavia.ble.ota.listener;

import cn.com.dravavia.ble.ota.bean.OTAEvent;

public interface OnOTAListener {
    void onEvent(OTAEvent code, Object data);
}
