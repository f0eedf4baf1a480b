/*
 * Builds the door-lock cloud URLs by formatting path pieces and query values onto
 * LanSDKConstant.BASE_URL, and holds the header map the agent sends with them.
 */
package cn.com.dravavia.gnblelib.modules.lock;

import cn.com.dravavia.gnblelib.basic.LanSDKConstant;
import java.util.HashMap;

/**
 * lock api
 */
public class LockApi {
    private HashMap<String, Object> head;

    public HashMap<String, Object> getHead() {
        return head;
    }

    public String SYNC_NTP(String iotID,String encryptStr) {
        // For example iotID d1 and encryptStr abc give BASE_URL plus
        // v1/doorlocks/d1/ntp?encryptStr=abc; values are inserted as given.
        return String.format("%sv1/doorlocks/%s/ntp?encryptStr=%s", LanSDKConstant.BASE_URL,iotID,encryptStr);
    }
    public String SYNC_LOCK_DATA(String iotID) {
        return String.format("%sv1/doorlocks/%s/dataSync", LanSDKConstant.BASE_URL,iotID);
    }

    public String VERIFY_SHARE_USER(String token) {
        // The share token sits in the path where the other lock URLs carry the device id.
        return String.format("%sv1/doorlocks/%s/verifyShareUser", LanSDKConstant.BASE_URL,token);
    }
    public String GET_LOCK_LAST_INDEX(String iotID,int actionType) {
        return String.format("%sv1/doorlocks/%s/dataSync/index?actionType=%d", LanSDKConstant.BASE_URL,iotID,actionType);
    }
    //添加门锁
    public String AUTH_DEVICE() {
        // This path has no v1/ prefix, unlike the other lock URLs.
        return String.format("%sauth/device", LanSDKConstant.BASE_URL);
    }

    //获取加密密钥
    public String APPLY_ENCRYPT_SK(String iotId,String encryptStr) {
        return String.format("%sv1/doorlocks/%s/applyEncryptSk?encryptStr=%s", LanSDKConstant.BASE_URL,iotId,encryptStr);
    }

    //门锁关联
    public String BIND_LOCK() {
        return String.format("%sv1/devices", LanSDKConstant.BASE_URL);
    }


    //门锁下载固件
    public String DOWNLOAD(String downUrl) {

        return downUrl;
    }
}
