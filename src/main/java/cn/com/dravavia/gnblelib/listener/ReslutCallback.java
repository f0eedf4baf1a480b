/*
 * BLEClientModule turns onAction into promise resolve and onError into reject.
 */
package cn.com.dravavia.gnblelib.listener;

public interface ReslutCallback {
    void onAction(String params);

    void onError(String errorCode, String message);
}
