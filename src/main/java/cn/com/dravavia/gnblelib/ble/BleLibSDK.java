/*
 * Stores the Application and an optional IHttp in static fields, and sets the library up in one
 * call: init copies settings from a BleSdkConfig into LanSDKConstant's static fields, then builds
 * the Ble options. Those options are fixed scan and connect settings plus the config's log flag.
 * Other code reads the stored Application and IHttp through the static getters, so init must run
 * first; until then both return null.
 */
package cn.com.dravavia.gnblelib.ble;

import android.app.Application;
import android.text.TextUtils;

import cn.com.dravavia.gnblelib.basic.LanSDKConstant;
import cn.com.dravavia.gnblelib.http.IHttp;
import cn.com.heaton.blelibrary.ble.Ble;

import java.util.UUID;

public class BleLibSDK {

    private static BleLibSDK bleLibSDK;

    /**
     * Creates the instance on the first call and returns the same one afterwards; the class keeps
     * all its state in static fields, so the instance itself carries none.
     */
    public static BleLibSDK getInstance() {
        if (bleLibSDK == null) {
            bleLibSDK = new BleLibSDK();
        }
        return bleLibSDK;
    }

    /**
     * Set by init only when it is given a non-null Application.
     */
    public static Application application;

    public static Application getApplication() {
        return application;
    }

    private static IHttp iHttp;

    /**
     * 外部传入的网络请求实现，未设置时为 null
     */
    public static IHttp getIHttp() {
        return iHttp;
    }


    /**
     * 初始化SDK，必须最先执行
     * @param application
     */
    public static void  init(Application application, BleSdkConfig config) {
        // A null application makes init do nothing: no field, constant or Ble option changes.
        if (application == null)
            return;
        BleLibSDK.application = application;
        // With a null config the Application is kept, but LanSDKConstant, iHttp and the Ble
        // options stay as they were.
        if (config == null)
            return;
        // env and baseUrl overwrite their constants only when non-null; the four URLs below are
        // copied even when null.
        if (config.getEnv() != null) {
            LanSDKConstant.ENV = config.getEnv();
        }
        if (config.getBaseUrl() != null) {
            LanSDKConstant.BASE_URL = config.getBaseUrl();
        }
        // Replaced every time, so a config without an IHttp sets the stored one to null.
        iHttp = config.getIHttp();
        LanSDKConstant.CONFIRM_RANDOM_URL = config.getConfirmRandomUrl();
        LanSDKConstant.CONFIRM_DEVICE_URL = config.getConfirmDeviceUrl();
        LanSDKConstant.BIND_DEVICE_URL = config.getBindDeviceUrl();
        LanSDKConstant.APP_CONFIG_URL = config.getAppConfigUrl();
        // TextUtils.isEmpty is true for both null and "", so either keeps the current OTA path.
        if (!TextUtils.isEmpty(config.getOtaDifferential())) {
            LanSDKConstant.OTA_DIFFERENTIAL = config.getOtaDifferential();
        }
        // Only the log flag comes from the config. Fixed values: a 30000 ms connect timeout, a
        // 15000 ms scan period, 5 reconnect attempts after a stack error, and the service, write
        // and notify UUIDs.
        Ble.options()
                .setLogBleEnable(config.getIsOpenLog())  //设置是否输出打印蓝牙日志
                .setThrowBleException(true) //设置是否抛出蓝牙异常
                .setLogTAG("GNSmart_BLE")   //设置全局蓝牙操作日志TAG
                .setAutoConnect(false)  //设置是否自动连接
                .setFilterScan(false)   //设置是否过滤扫描到的设备(已扫描到的不会再次扫描到)
                .setConnectFailedRetryCount(5)  //连接异常时（如蓝牙协议栈错误）,重新连接次数
                .setConnectTimeout(30 * 1000)   //设置连接超时时长
                .setScanPeriod(15 * 1000)    //设置扫描时长
                .setUuidService(UUID.fromString("0000feb3-0000-1000-8000-00805f9b34fb"))    //设置主服务的uuid
                .setUuidWriteCha(UUID.fromString("0000fed5-0000-1000-8000-00805f9b34fb"))   //设置可写特征的uuid
                .setUuidNotify(UUID.fromString("0000fed6-0000-1000-8000-00805f9b34fb"))
                .create(application);
    }
}
