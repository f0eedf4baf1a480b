/*
 * Stand-in for the BLE library cn.com.heaton.blelibrary (not served by any registry): scan events.
 */
package cn.com.heaton.blelibrary.ble.callback;

import android.bluetooth.le.ScanResult;

public abstract class BleScanCallback<T> {

    public abstract void onLeScan(T device, ScanResult result);

    public void onStart() {
    }

    public void onStop() {
    }

    public void onScanFailed(int errorCode) {
    }
}
