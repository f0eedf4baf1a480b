/*
 * Declares the door-lock operations LockModule forwards from JavaScript to its LockImpl:
 * enrolment, connection, data sync, unlock, status, key and validity management, volume, dual
 * authentication, firmware update and lock authorisation.
 */
package cn.com.dravavia.gnblelib.modules.lock;

import com.facebook.react.bridge.ReadableMap;

import java.util.List;

/**
 * 门锁接口
 * 内容包括：蓝牙连接、设置有效期、注册成员 、开锁闭锁 、同步记录 ....
 */
public interface LockInterface {
    //启动注册
    void addLock(String userId,List<ReadableMap> keys);

    //停止注册
    void stopAddLock();

    //连接蓝牙
    void connect(String mac, String keys);

    //断开蓝牙连接
    void disConnect(String mac);

    //同步
    void asyncData(String iotId, int type);

    //开门
    void unLock(String mac);

    //门锁状态
    void getLockStatus(String mac);

    //门锁信息
    void getDeviceInfo(String mac);

    //删除按键
    void delKeys(String mac,List<Integer> keys);

    //有效期
    void setValidity(ReadableMap data);

    //设置音量
    void setVolume(String mac, int volume);






    void setDualAuth(String mac, int authentication, int annualOpen);

    void startOTA(String mac, String url);

    /**
     * LockModule.connectLock calls this with fields read from the JS map before it calls connect.
     */
    void authLock(String mac, String productKey,String deviceName, String tempK, String appToken, String iotId);
}
