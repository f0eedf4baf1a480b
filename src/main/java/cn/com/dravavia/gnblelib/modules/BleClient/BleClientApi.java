/*
 * Builds request URLs under LanSDKConstant.BASE_URL and exposes a header map for the agent's HTTP
 * calls.
 */
package cn.com.dravavia.gnblelib.modules.BleClient;

import cn.com.dravavia.gnblelib.basic.LanSDKConstant;
import java.util.HashMap;

/**
 * bleClient api
 */
public class BleClientApi {
    private HashMap<String, Object> head;

    public HashMap<String, Object> getHead() {
        return head;
    }



    public String GET_DEVICE_SECRET(String deviceName,int globalProductId) {
        // For example deviceName lock01 and globalProductId 7 give BASE_URL followed by
        // v1/devices/lock01/cipher?globalProductId=7.
        return String.format("%sv1/devices/%s/cipher?globalProductId=%d", LanSDKConstant.BASE_URL,deviceName,globalProductId);
    }

}
