/*
 * Callback reporting connection results, received data and connection status changes.
 */
package cn.com.dravavia.gnblelib.basic;

import java.util.UUID;

public interface BleConnectListener {
    void onConnect(int code, int subCode);

    void onReceiverData(UUID uuid, byte[] value);

    void onConnectStatusChange(int status);
}
