/*
 * Scan results arrive as a string; a failure arrives as an integer code.
 */
package cn.com.dravavia.gnblelib.listener;

public interface ScanListener {
    void onLeScan(String params);

    void onScanFailed(int errorCode);
}
