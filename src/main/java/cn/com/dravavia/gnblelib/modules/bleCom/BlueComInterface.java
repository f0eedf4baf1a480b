/*
 * Declares the Bluetooth operations the React module calls: scanning, connecting, messaging hooks
 * and an adapter-enabled check, implemented by BlueComImpl.
 */
package cn.com.dravavia.gnblelib.modules.bleCom;

//蓝牙通讯接口
public interface BlueComInterface {
    void scanDevice(boolean isGNDevice);

    void stopScan();

    void connectDevice(String deviceBtAddress);

    void disconnectDevice(String deviceBtAddress);

    void sendMsg(String msgType, String msgContent);

    void receiverMsg(String msgType, String sourceMsg);

    void btStateChange();

    boolean blueToothIsEnable();

}
