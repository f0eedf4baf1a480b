/*
 * Exposes door-lock control to JavaScript as the native module named LANLockAgent, passing each
 * call to one LockImpl built with the React context. Arguments are adapted on the way:
 * ReadableArray values become Java lists, each sync method maps to a fixed sync type, and
 * connectLock splits a map into credentials before connecting. Enrolment also starts and stops
 * location updates around the LockImpl calls.
 */
package cn.com.dravavia.gnblelib.modules.lock;

import cn.com.dravavia.gnblelib.utils.LocationUtils;
import cn.com.dravavia.utils.log.GNSmartLog;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙门锁相关原生代理模块
 */
public class LockModule extends ReactContextBaseJavaModule {

    private final String TAG = "LockModule";
    private LockImpl mLockImpl;

    public LockModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // All lock operations below share this single LockImpl for the module's lifetime.
        mLockImpl = new LockImpl(reactContext); //门锁实现类
    }

    @ReactMethod
    public void unlock(String mac) {
        mLockImpl.unLock(mac);
    }

    @ReactMethod
    public void getState(String mac) {
        mLockImpl.getLockStatus(mac);
    }

    @ReactMethod
    public void getDeviceInfo(String mac) {
        mLockImpl.getDeviceInfo(mac);
    }

    @ReactMethod
    public void setVolume(String mac, int volume) {
        mLockImpl.setVolume(mac, volume);
    }

    @ReactMethod
    public void setHandDirection(String mac, int direction){

    }

    @ReactMethod
    public void setLockedDelay(String mac, int seconds) {

    }

    @ReactMethod
    public void setOpenTorque(String mac, int torque) {

    }

    @ReactMethod
    public void setDualAuthentication(String mac, int model, int outDays) {
        GNSmartLog.e(TAG, "authentication=" + model + "  annualOpen==" + outDays);
        // model and outDays become LockImpl's authentication and annualOpen arguments.
        mLockImpl.setDualAuth(mac, model, outDays);
    }

    // 同步类型: 3 授权用户
    @ReactMethod
    public void syncShareUser(String mac,String iotId) {
        // Only iotId is forwarded; the mac argument is not passed on.
        mLockImpl.asyncData(iotId, 3);
    }

    // 同步类型: 2 日志记录
    @ReactMethod
    public void syncLog(String mac,String iotId) {
        mLockImpl.asyncData(iotId, 2);
    }

    // 同步类型: 1 用户管理
    @ReactMethod
    public void syncUserManagement(String mac,String iotId) {
        mLockImpl.asyncData(iotId, 1);
    }

    /**
     * 启动固件升级
     */
    @ReactMethod
    public void startOTA(String mac, String data) {
        mLockImpl.startOTA(mac, data);
    }

    @ReactMethod
    public void delKeys(String mac, ReadableArray readableArray) {
        List<Integer> list = new ArrayList<>();
        // Each element is read with getInt, so the JS array must hold numbers.
        for (int i = 0; i < readableArray.size(); i++) {
            int tempId = readableArray.getInt(i);
            GNSmartLog.e(TAG, "delKeys-->" +tempId);
            list.add(tempId);
        }
        mLockImpl.delKeys(mac,list);
    }

    @ReactMethod
    public void delPassword(String cid){
    }

    @ReactMethod
    public void delFingerprintr(){

    }

    @ReactMethod
    public void delCard(String cid){

    }

    @ReactMethod
    public void setValidity(ReadableMap data) {
        mLockImpl.setValidity(data);
    }

    @ReactMethod
    public void delDevice(String mac){

    }

    @ReactMethod
    public void delUser(String uid, String dsEncryData){

    }

    @ReactMethod
    public void connectLock(ReadableMap authMap) {
        GNSmartLog.e(TAG, "authLock-->" + authMap.getString("mac"));
        String mac = authMap.getString("mac");
        String productKey = authMap.getString("productKey");
        String deviceName = authMap.getString("deviceName");
        String tempK = authMap.getString("tempK");
        String appToken = authMap.getString("appToken");
        String iotId = authMap.getString("iotId");
        // The user id is set first, then the credentials, then the connection is started; connect
        // receives the fixed option lan_connect_opt rather than key data.
        mLockImpl.setUserId(authMap.getString("userId"));


        mLockImpl.authLock(mac,productKey,deviceName,tempK,appToken,iotId);

        mLockImpl.connect(mac, "lan_connect_opt");
    }

    @ReactMethod
    public void disConnectLock(String mac) {
        mLockImpl.disConnect(mac);
    }


    //启动注册
    @ReactMethod
    public void addLock(String userId, ReadableArray readableArray) {

        // Location updates start before enrolment and are unregistered in stopAddLock.
        LocationUtils.updateLocation();
        List<ReadableMap> list = new ArrayList<>();
        for (int i = 0; i < readableArray.size(); i++) {
            ReadableMap structM = readableArray.getMap(i);
            // Each entry must be a map; its productKey is only logged, and the map itself is
            // passed through.
            GNSmartLog.e(TAG, "addLok-->" + structM.getString("productKey"));
            list.add(structM);
        }
        mLockImpl.addLock(userId,list);
    }

    //停止注册
    @ReactMethod
    public void stopAddLock() {
        mLockImpl.stopAddLock();
        LocationUtils.unregister();
    }




    @Override
    public String getName() {
        // JavaScript reaches this module as LANLockAgent, not under the class name.
        return "LANLockAgent";
    }
}
