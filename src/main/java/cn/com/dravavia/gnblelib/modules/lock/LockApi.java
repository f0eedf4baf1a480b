package cn.com.dravavia.gnblelib.modules.lock;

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
        return String.format("%sv1/doorlocks/%s/ntp?encryptStr=%s", "",iotID,encryptStr);
    }
    public String SYNC_LOCK_DATA(String iotID) {
        return String.format("%sv1/doorlocks/%s/dataSync", "",iotID);
    }

    public String VERIFY_SHARE_USER(String token) {
        return String.format("%sv1/doorlocks/%s/verifyShareUser", "",token);
    }
    public String GET_LOCK_LAST_INDEX(String iotID,int actionType) {
        return String.format("%sv1/doorlocks/%s/dataSync/index?actionType=%d", "",iotID,actionType);
    }
    //添加门锁
    public String AUTH_DEVICE() {
        return String.format("%sauth/device", "");
    }

    //获取加密密钥
    public String APPLY_ENCRYPT_SK(String iotId,String encryptStr) {
        return String.format("%sv1/doorlocks/%s/applyEncryptSk?encryptStr=%s", "",iotId,encryptStr);
    }

    //门锁关联
    public String BIND_LOCK() {
        return String.format("%sv1/devices", "");
    }


    //门锁下载固件
    public String DOWNLOAD(String downUrl) {

        return downUrl;
    }
}
