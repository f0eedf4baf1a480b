/*
 * Sends the cloud requests that OTA and binding need: authorizing a device with a random value and
 * cipher, fetching that random value, binding a device, and getting an abup auth code. Each method
 * builds its parameters and prefixes LanSDKConstant.BASE_URL to a path. It then calls HttpProxy
 * with getHead() and an ICallBack built by transform, so callers receive a single NetCallBack
 * result.
 */
package cn.com.dravavia.ble.ota.http;

import android.text.TextUtils;

import cn.com.dravavia.ble.ota.listener.NetCallBack;
import cn.com.dravavia.gnblelib.basic.LanSDKConstant;
import cn.com.dravavia.gnblelib.http.HttpProxy;
import cn.com.dravavia.gnblelib.http.ICallBack;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;

public class OTAHttpApi {


    private static final String TAG = "OTAHttpApi";

    private HashMap<String, Object> head;

    private static OTAHttpApi MESH_DELEGATE;
    /**
     * The instance is created on the first call and reused after that.
     */
    public static OTAHttpApi getInstance(){
        if(MESH_DELEGATE==null){
            MESH_DELEGATE=new OTAHttpApi();
        }
        return MESH_DELEGATE;
    }
    //private constructor.  
    private OTAHttpApi(){
        // todo init head
    }
    /**
     * 设备授权,获取云端激活判断条件
     * @param pid
     * @param dn
     * @param callBack callBack
     */
    public void confirmDevice(String random, String pid, String dn, String cipher, NetCallBack callBack){
        HashMap<String, Object> map = new HashMap<>();
        map.put("random",random);
        map.put("pid",pid);
        map.put("dn",dn);
        map.put("cipher",cipher);
        HttpProxy.getInstance().post(LanSDKConstant.BASE_URL+LanSDKConstant.CONFIRM_DEVICE_URL,map,getHead(),transform(callBack));
    }
    /**
     * 设备授权,获取random
     * @param pid
     * @param dn
     * @param callBack callBack
     */
    public void getRandom(String pid, String dn,NetCallBack callBack){
        JSONObject map = new JSONObject();
        map.put("pid",pid);
        map.put("dn",dn);
        HttpProxy.getInstance().post(LanSDKConstant.BASE_URL + LanSDKConstant.CONFIRM_RANDOM_URL, map, getHead(),transform(callBack));
    }


    /**
     * 添加bind
     * @param deviceName
     * @param globalProductId
     * @param bindData
     * @param callBack callBack
     */
    public void addDevice(String deviceName, int globalProductId, JSONObject bindData, NetCallBack callBack) {
        // The body is shaped as {"devices":[{"devicename","globalProductId","bindData"}]}, an
        // array holding exactly one entry.
        JSONObject data = new JSONObject();
        data.put("devicename",deviceName);
        data.put("globalProductId",globalProductId);
        data.put("bindData",bindData);
        JSONArray bindDataList = new JSONArray();
        bindDataList.add(data);
        JSONObject body = new JSONObject();
        body.put("devices",bindDataList);
        HttpProxy.getInstance().post(LanSDKConstant.BASE_URL + LanSDKConstant.BIND_DEVICE_URL, body, getHead(), transform(callBack));
    }

    /**
     * 获取abup授权码
     * @param iotId
     * @param currentVersion 0 等于全量升级，非0值 等于差分升级，值为老固件版本
     * @param callBack callBack
     */
    public void abupAuthCode(String iotId, int currentVersion, NetCallBack callBack) {
        // TextUtils.isEmpty is true for both null and "". In that case the callback fires at once
        // with no data and an error message, and no request is made.
        if(TextUtils.isEmpty(iotId)){
            callBack.result(null,"iotId is null");
        }else {
            JSONObject params = new JSONObject();
            // currentVersion goes out under the key "type".
            params.put("type", currentVersion);
            // The %s in OTA_DIFFERENTIAL is replaced by iotId, so iotId "abc" gives
            // "v1/ota/devices/abc/abupAuthcode" after BASE_URL.
            HttpProxy.getInstance().get(LanSDKConstant.BASE_URL + String.format(LanSDKConstant.OTA_DIFFERENTIAL, iotId), params, getHead(), transform(callBack));
        }
    }


    private HashMap<String, Object> getHead() {
        //todo 增加 head
        return head;
    }

    /**
     * 包装一下
     * @param callBack
     * @return
     */
    private ICallBack transform(NetCallBack callBack){
        // This adapts the success/failure pair into NetCallBack's single method. Success passes
        // the JSON as data with a null error, and failure passes null data with the message.
        return new ICallBack() {
            @Override
            public void onSuccess(String jsonStr) {
                callBack.result(jsonStr,null);
            }

            @Override
            public void onFailure(String errorMsg) {
                callBack.result(null,errorMsg);
            }

        };
    }


}
