/*
 * Contract for the BLE client module used from React Native: discovery, connecting, disconnecting,
 * device-secret lookup, TSL cache setup, raw sends answered through a Promise, and property set or
 * get.
 */
package cn.com.dravavia.gnblelib.modules.BleClient;

import cn.com.dravavia.gnblelib.listener.ReslutCallback;

import com.facebook.react.bridge.Promise;

import java.util.List;

/**
 * Most calls report asynchronously through callbacks, the Promise or emitted events;
 * getConnectedMac is the only method that returns data directly.
 */
public interface BleCInterface {
    /**
     * 发现网关并连接
     */
    void addGateway(List<Integer> pidList, final ReslutCallback callback);

    /**
     * 发现蓝牙设备
     */
    void addBTDevice(List<Integer> pidList, boolean isFilter, final ReslutCallback callback);

    /**
     * 发现后连接设备
     */
    void connectDevice(String addressDevice, int pNodeId, String deviceName );



    /**
     * 停止扫描
     */
    void stopScan();


    /**
     * 断开
     */
    void disconnected(String mac);

    /**
     * 根据模型ID获取DS
     * @param deviceName 模型id
     * @param reslutCallback 回调结果
     */
    void getDeviceSecret(String deviceName, int pid, final ReslutCallback reslutCallback);

    /**
     * 初始化缓存
     */
    void initTslCache(String pKeys);

    /**
     * 发送指令
     */
    void sendMessage(String value, String mac, Promise promise);

    /**
     * 获取已连接设备的mac地址
     * @return
     */
    String  getConnectedMac();

    /**
     *
     * 属性赋值 set & get
     * @param contro 设备调控方式
     */
    void setProperties(int contro,String mac,String properties,String rwType, boolean reportDefault);


}
