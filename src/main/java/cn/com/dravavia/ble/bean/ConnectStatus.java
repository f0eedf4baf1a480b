/*
 * Connection states for a BLE device. isConnect is true only for CONNECTED. isError covers
 * DISCONNECTED and both error states, and CONNECTING counts as neither.
 */
package cn.com.dravavia.ble.bean;

public enum ConnectStatus {
    /**
     * 已连接
     */
    CONNECTED,
    CONNECT_ERROR,
    /**
     * 已断开
     */
    DISCONNECTED,
    ERROR_133,
    /**
     * 正在连接
     */
    CONNECTING;

    public boolean isConnect() {
        return this == CONNECTED;
    }

    public boolean isError() {
        return this == DISCONNECTED || this == CONNECT_ERROR || this == ERROR_133;
    }
}
