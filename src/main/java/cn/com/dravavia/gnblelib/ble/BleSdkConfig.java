/*
 * Holds defaults for every setting so a caller overrides only what differs; nothing here checks or
 * combines values, and each getter returns the field as stored. Setters return this for chaining,
 * except setAppConfigUrl, which returns void and so ends a chain.
 */
package cn.com.dravavia.gnblelib.ble;

import cn.com.dravavia.gnblelib.http.IHttp;

/**
 * Fluent settings for BleLibSDK.init, which reads the four URLs, the OTA path and the log
 * flag, and hands env, baseUrl and iHttp on.
 */
public class BleSdkConfig {
    /**
     * init copies this over LanSDKConstant.ENV only when non-null, so setEnv(null) keeps the
     * constant's current value.
     */
    private String env = "dev";
    private String confirmRandomUrl = "v1/ble/confirmRandom";
    private String confirmDeviceUrl = "v1/ble/confirmDevice";
    private String bindDeviceUrl = "v2/devices";
    /**
     * Holds one %s placeholder; init skips this value when it is null or empty.
     */
    private String otaDifferential = "v1/ota/devices/%s/abupAuthcode";
    /**
     * Unlike the three paths above, this default starts with a slash.
     */
    private String appConfigUrl = "/v1/app-configs";
    /**
     * No default: if it is left unset, init stores null as the SDK's IHttp.
     */
    private IHttp iHttp;
    /**
     * No default; a null baseUrl leaves LanSDKConstant.BASE_URL unchanged.
     */
    private String baseUrl;
    /**
     * False by default, so Bluetooth logging stays off unless enabled.
     */
    private boolean isOpenLog;

    public boolean getIsOpenLog() {
        return isOpenLog;
    }

    public BleSdkConfig setIsOpenLog(boolean isOpenLog) {
        this.isOpenLog = isOpenLog;
        return this;
    }

    public IHttp getIHttp() {
        return iHttp;
    }

    public BleSdkConfig setIHttp(IHttp iHttp) {
        this.iHttp = iHttp;
        return this;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public BleSdkConfig setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public String getConfirmRandomUrl() {
        return confirmRandomUrl;
    }

    public BleSdkConfig setConfirmRandomUrl(String confirmRandomUrl) {
        this.confirmRandomUrl = confirmRandomUrl;
        return this;
    }

    public String getConfirmDeviceUrl() {
        return confirmDeviceUrl;
    }

    public BleSdkConfig setConfirmDeviceUrl(String confirmDeviceUrl) {
        this.confirmDeviceUrl = confirmDeviceUrl;
        return this;
    }

    public String getBindDeviceUrl() {
        return bindDeviceUrl;
    }


    public String getEnv() {
        return env;
    }

    public BleSdkConfig setEnv(String env) {
        this.env = env;
        return this;
    }

    public String getOtaDifferential() {
        return otaDifferential;
    }

    public BleSdkConfig setOtaDifferential(String otaDifferential) {
        this.otaDifferential = otaDifferential;
        return this;
    }

    public BleSdkConfig setBindDeviceUrl(String bindDeviceUrl) {
        this.bindDeviceUrl = bindDeviceUrl;
        return this;
    }

    public String getAppConfigUrl() {
        return appConfigUrl;
    }

    public void setAppConfigUrl(String appConfigUrl) {
        this.appConfigUrl = appConfigUrl;
    }
}
