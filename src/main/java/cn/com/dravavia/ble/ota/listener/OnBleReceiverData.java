/*
 * Callback receiving raw bytes along with the UUID they came on.
 */
package cn.com.dravavia.ble.ota.listener;

import java.util.UUID;

public interface OnBleReceiverData {
    void onReceiverData(UUID uuid, byte[] value);
}
