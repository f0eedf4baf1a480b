/*
 * Stand-in for the BLE library cn.com.heaton.blelibrary (not served by any registry): connection
 * events. onConnectionChanged comes when the device is ready (connected) and when it disconnects;
 * the others default to no-ops.
 */
package cn.com.heaton.blelibrary.ble.callback;

public abstract class BleConnectCallback<T> {

    public abstract void onConnectionChanged(T device);

    /** A pending connection was cancelled by cancelConnectting. */
    public void onConnectCancel(T device) {
    }

    /** Connected, and the configured service was discovered. */
    public void onReady(T device) {
    }

    /** The connection failed after the configured retries (errorCode: the GATT status). */
    public void onConnectException(T device, int errorCode) {
    }

    public void onConnectTimeOut(T device) {
    }
}
