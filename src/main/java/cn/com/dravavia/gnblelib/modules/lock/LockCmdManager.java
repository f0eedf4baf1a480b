/*
 * Handles response packets from a lock by command type, runs the cloud steps those packets
 * trigger, and reports each outcome twice: to a caller-supplied listener and as React Native
 * events. The path is execute switching on the command, then a helper making an asynchronous
 * LockAgent call, whose callback either hands the listener a follow-up command code with the cloud
 * "result" object or builds an event through packRNEvent and emits it through sendTransMisson. The
 * single shared instance also carries connect state between packets: mConnectJson and mNeedNtp
 * link a 0x08 packet to a later 0x1A packet. setmContext and setmLockListener must be called
 * before execute, or events are dropped and listener calls fail.
 */
package cn.com.dravavia.gnblelib.modules.lock;

import android.location.Location;

import cn.com.dravavia.gnblelib.basic.bleLock.model.LockKeyModel;
import cn.com.dravavia.gnblelib.http.ICallBack;
import cn.com.dravavia.gnblelib.utils.DataUtils;
import cn.com.dravavia.gnblelib.utils.LocationUtils;
import cn.com.dravavia.utils.log.GNSmartLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * One instance, obtained through getManager, holds the React context, the listener and the
 * connect-handshake state, so every caller shares them.
 */
public class LockCmdManager {

    private final String TAG = "LockCmdManager";
    // 公共指令
    public static final int REQUEST_SURE_USERID = 11;//0x0b

    /**
     * execute's case labels are written as hex literals equal to the RESPONSE_*, START_NTP and
     * RESPONSE_NTP values, so changing a constant here does not change the switch. The listener
     * receives the REQUEST_* codes after a cloud success. It receives RECEVE_CONNECT_RAND,
     * RESPONSE_CONNECT, RESPONSE_STATUS and RESPONSE_DEV_VERSION as completion signals.
     */
    public static final int RESPONSE_CONNECT_RAND = 8;//0x08
    public static final int RECEVE_CONNECT_RAND = 9;//0x09
    public static final int START_NTP = 24;//0x18
    public static final int REQUEST_NTP = 25;  //0x19
    public static final int RESPONSE_NTP = 26;  //0x1A
    public static final int REQUEST_LOGS = 61; //0x3D
    public static final int RESPONSE_ACK=64;   // 0x40
    public static final int RESPONSE_DEV_VERSION = 57; // 0x39

    public static final int REQUEST_COMM = 1; // 0x01
    public static final int RESPONSE_COMM = 2; // 0x02

    public static final int REQUEST_BIND = 3;  // 0x03
    public static final int RESPONSE_BIND = 4;// 0x04

    public static final int REQUEST_AUTH = 5; // 0x05
    public static final int RESPONSE_AUTH = 6; // 0x06

    public static final int REQUEST_CONNECT = 7; // 0x07
    public static final int RESPONSE_CONNECT = 10; // 0x0A

    public static final int  REQUEST_BTDEL=27; //0x1B
    public static final int  RESPONSE_BTDEL=28; //0x1C

    public static final int REQUEST_SET_VALIDITY = 32; //0x20
    public static final int RESPONSE_SET_VALIDITY = 33;//0x21
    //云端下发数据
    public static final int REQUEST_SYNC_CANCEL_SHARED = 22;  // 0x16;
    public static final int RESPONSE_SYNC_CANCEL_SHARED = 23; // 0x17;

    public static final int REQUEST_UDATA=38;//0x26
    public static final int RESPONSE_UDATA=39;//0x27
    public static final int RESPONSE_UDATA_DNOE = 40; // 0x28

    public static final int REQUEST_SET_VOLUME = 48;//0x30

    public static final int REQUEST_SET_DUAL = 52;//0x34

    public static final int REQUEST_UNLOCK = 53;//0x35
    //状态数据上报
    public static final int REQUEST_STATUS = 54;    // 0x36
    public static final int RESPONSE_STATUS = 55;   // 0x37

    public static final int REQUEST_DEV_VERSION = 56; // 0x38
    public static final int RESPONSE_LOGS = 62;       // 0x3E

    /**
     * Created lazily on the first getManager call and then reused for the life of the process.
     */
    static private LockCmdManager ourManager;

    /**
     * Rebuilt on every 0x08 packet with "rand" and "ntp". It reaches the listener either at once
     * or, when the packet set the NTP flag, only when a 0x1A packet arrives.
     */
    private JSONObject mConnectJson;   // 连续请求 7之后--》 9

    /**
     * Lazy creation with no locking; every later call returns the same instance.
     */
    public static LockCmdManager getManager() {
        if (ourManager == null) {
            ourManager = new LockCmdManager();
        }
        return ourManager;
    }


    /**
     * Target for sendTransMisson. While it is null every event built by packRNEvent is silently
     * discarded.
     */
    private ReactContext mContext;

    /**
     * Replaces the context used for all later events, including those from cloud callbacks still
     * in flight.
     */
    public void setmContext(ReactContext mContext) {
        this.mContext = mContext;
    }


    /**
     * Receives the next command code plus the cloud "result" object. For RESPONSE_CONNECT,
     * RESPONSE_STATUS and RESPONSE_DEV_VERSION the data argument is null.
     */
    public interface LockManagerListener{
        void onCmdHandle(int type, JSONObject data);
    }

    /**
     * Must be set before execute handles 0x08, 0x0A, 0x1A, 0x37 or 0x39, and before any cloud
     * success callback runs, because those paths call it directly.
     */
    private LockManagerListener mLockListener;

    public void setmLockListener(LockManagerListener mLockListener) {
        this.mLockListener = mLockListener;
    }


    /**
     * Decodes one payload whose command byte the caller has already split off. pkTotal is only
     * logged. mLockKeyCache supplies the mac stamped on every event and the ids sent to the cloud.
     * The returned JSON is filled only for 0x02 and 0x04; every other command returns an empty
     * object and reports through events or the listener instead.
     */
    public JSONObject execute(int pkTotal, int cmdType, byte[] data,final LockKeyModel mLockKeyCache) {

        // Logs the whole payload as uppercase hex before any length check.
        GNSmartLog.e(TAG, "handle response data=" + DataUtils.bytes2HexUp(data));
        JSONObject json = new JSONObject();
        switch (cmdType) {
            // Payload layout: bytes 0–7 are the device name and bytes 8–23 are ds_encry_dn. A
            // 24-byte payload therefore gives a 16-character and a 32-character hex string. Both
            // are returned and also passed to the cloud through connDevice.
            case 0x02:
                GNSmartLog.e(TAG, "RESPONSE_COMM");
                // A shorter or null payload is logged by hasLength. The empty json is returned and
                // no cloud call is made.
                if (!hasLength(data, 24)) {
                    break;
                }
                byte[] deviceName = new byte[8];
                System.arraycopy(data, 0, deviceName, 0, deviceName.length);
                json.put("device_name",DataUtils.bytes2HexUp(deviceName));
                byte[] eDN = new byte[16];
                System.arraycopy(data, 8, eDN, 0, eDN.length);
                json.put("ds_encry_dn", DataUtils.bytes2HexUp(eDN));
                // Starts the cloud authDevice step. A 200 reply leads the listener to send
                // REQUEST_BIND.
                connDevice(DataUtils.bytes2HexUp(deviceName),DataUtils.bytes2HexUp(eDN),mLockKeyCache);
                break;
            // Payload layout: byte 1 is the success flag, byte 2 the command number being
            // acknowledged, byte 3 the result code; byte 0 is not read. The resultCode tests run
            // before the cmdNum tests. For example, bytes {_, 1, 0x35, 5} hit the resultCode 5
            // branch and emit type "53", not the "unlock" branch.
            case 0x40:
                GNSmartLog.e(TAG, "RESPONSE_ACK");
                if (!hasLength(data, 4)) {
                    break;
                }
                // Casting a byte to int sign-extends, so a byte of 0xFF becomes -1. Any value
                // above 0x7F arrives negative in the event and in the comparisons below.
                int success=(int)data[1];
                int cmdNum=(int)(data[2]);
                int resultCode = (int)(data[3]);
                // Result codes 6 and 8 are reported as a connectStatus error whatever command was
                // acknowledged.
                if (resultCode == 6 || resultCode == 8) {
                    WritableMap mMap = new WritableNativeMap();

                    mMap.putString("type", "connectStatus");
                    mMap.putInt("success",success);
                    mMap.putInt("code",resultCode);
                    packRNEvent("error", 200, mMap, "LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                } else if (resultCode == 5) {
                    // Result codes 5 and 10 put the acknowledged command number, as a decimal
                    // string, into "type". For example, cmdNum 0x30 gives "48".
                    WritableMap writableMap = new WritableNativeMap();
                    writableMap.putString("type",String.valueOf(cmdNum));
                    writableMap.putInt("success",success);
                    writableMap.putInt("code",resultCode);
                    packRNEvent("error", 200, writableMap, "LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());

                } else if (resultCode == 10) {
                    WritableMap writableMap = new WritableNativeMap();
                    writableMap.putString("type",String.valueOf(cmdNum));
                    writableMap.putInt("success",success);
                    writableMap.putInt("code",resultCode);
                    packRNEvent("error", 200, writableMap, "LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());

                } else if(cmdNum ==  22 || cmdNum == 23){
                    // 23-------取消分享用户
                    if (success != 0) {

                        // Only a nonzero success flag reports anything here. It sends an error
                        // event, then a sync event with code 100 for syncShareUser; a zero flag
                        // sends neither.
                        WritableMap mMap = new WritableNativeMap();
                        mMap.putString("type", "syncShareUser");
                        mMap.putInt("success", success);
                        mMap.putInt("code", resultCode);
                        packRNEvent("error", 200, mMap, "LANLOCK_NOTIFY_MESSAGE", mLockKeyCache.getMac());

                        WritableMap mMap1 = new WritableNativeMap();
                        mMap1.putString("type", "syncShareUser");
                        packRNEvent("sync", 100, mMap1, "LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                    }
                } else if (cmdNum == 39 || cmdNum == 40) {
                    // Both outcomes are reported: success 0 gives code 200 and any other value
                    // gives 100.
                    WritableMap mMap = new WritableNativeMap();
                    mMap.putString("type", "syncUserManagement");
                    packRNEvent("sync", (success == 0 ? 200 : 100), mMap, "LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                } else if(cmdNum ==  52){
                    // For command numbers 52, 53 and 56 only a failure (success not 0) produces an
                    // error event; an acknowledged success stays silent here.
                    if(success !=0) {
                        WritableMap mMap = new WritableNativeMap();
                        mMap.putString("type", "authentication");
                        mMap.putInt("success", success);
                        mMap.putInt("code", resultCode);
                        packRNEvent("error", 200, mMap, "LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                    }
                } else if(cmdNum == 53 ){
                    if(success !=0) {
                        WritableMap mMap = new WritableNativeMap();
                        mMap.putString("type", "unlock");
                        mMap.putInt("success", success);
                        mMap.putInt("code", resultCode);
                        packRNEvent("error", 200, mMap, "LANLOCK_NOTIFY_MESSAGE", mLockKeyCache.getMac());
                    }
                } else if(cmdNum == 56){
                    if(success !=0) {
                        WritableMap writableMap = new WritableNativeMap();
                        writableMap.putString("type", "firmwareVersion");
                        writableMap.putInt("success",success);
                        writableMap.putInt("code",resultCode);
                        packRNEvent("error", 200, writableMap, "LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                    }
                } else if(cmdNum ==  62){
                    // Uses the same 0 → 200, otherwise 100 mapping as the 39/40 branch.
                    WritableMap mMap = new WritableNativeMap();
                    mMap.putString("type", "syncLog");
                    packRNEvent("sync", (success == 0 ? 200 : 100), mMap, "LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                }
                GNSmartLog.e(TAG, "cmdNum==>" + cmdNum + "---resultCode--" + success);
                break;

            // Payload layout: bytes 0–7 are the device name and bytes 8–71 are 64 bytes of
            // ds_encry_data. Only the 128-character hex form of the latter goes to applyEncryptSk.
            case 0x04:
                GNSmartLog.e(TAG, "RESPONSE_BIND");
                if (!hasLength(data, 72)) {
                    break;
                }
                byte[] mDeviceName = new byte[8];
                System.arraycopy(data, 0, mDeviceName, 0, mDeviceName.length);
                json.put("device_name",DataUtils.bytes2HexUp(mDeviceName));
                byte[] ds_encry_data = new byte[64];
                System.arraycopy(data, 8, ds_encry_data, 0, ds_encry_data.length);
                json.put("ds_encry_data",DataUtils.bytes2HexUp(ds_encry_data));
                applyEncryptSk(DataUtils.bytes2HexUp(ds_encry_data),mLockKeyCache);
                break;
            // No length check: the whole payload, as uppercase hex, becomes the "sign" value that
            // bindLock sends to the cloud.
            case 0x06:
                GNSmartLog.e(TAG, "RESPONSE_AUTH");
                bindLock( DataUtils.bytes2HexUp(data),mLockKeyCache);
                break;
            // Payload layout: bytes 0–3 are rand and byte 4 is the ntp flag.
            case 0x08:
                GNSmartLog.e(TAG, "RESPONSE_CONNECT_RAND");
                if (!hasLength(data, 5)) {
                    break;
                }
                byte[] rank = new byte[4];
                System.arraycopy(data, 0, rank, 0, rank.length);
                int ntp =(int)(data[4]);
                // A new object replaces any earlier one, so only the most recent 0x08 packet can
                // later be released by 0x1A.
                mConnectJson = new JSONObject();
                mConnectJson.put("rand",DataUtils.bytes2HexUp(rank));
                mConnectJson.put("ntp",ntp);
                // With ntp 1 the listener call is deferred until a 0x1A packet arrives. Any other
                // value, for example 0, hands RECEVE_CONNECT_RAND to the listener at once.
                if(ntp == 1){
                    mNeedNtp = true;
                }else{
                    mLockListener.onCmdHandle(LockCmdManager.RECEVE_CONNECT_RAND,mConnectJson);
                }
                break;
            // Ends the connect exchange. Either a cloud check of the shared user runs first, or
            // the channel is reported as connected.
            case 0x0A:
                GNSmartLog.e(TAG, "RESPONSE_CONNECT value ==" + DataUtils.bytes2HexUp(data));
                // Only a payload longer than 4 bytes whose byte 4 equals 1 goes to
                // verifyShareUser. A payload of 4 bytes or fewer is treated like byte 4 being 0.
                if (data.length > 4) {
                    if (data[4] ==(byte) 0x01) {
                        GNSmartLog.e(TAG, "新添加用户需要云端认证一次");
                        verifyShareUser(mLockKeyCache);
                    }else {
                        GNSmartLog.e(TAG, "安全通道建立成功");
                        packRNEvent("connectStatus",200,"connected","LANLOCK_STATE_MESSAGE",mLockKeyCache.getMac());
                        mLockListener.onCmdHandle(RESPONSE_CONNECT, null);
                    }

                }else{
                    GNSmartLog.e(TAG, "安全通道建立成功");
                    packRNEvent("connectStatus",200,"connected","LANLOCK_STATE_MESSAGE",mLockKeyCache.getMac());
                    mLockListener.onCmdHandle(RESPONSE_CONNECT, null);
                }
                break;
            // Any exception in this block is only printed, so neither the firmwareVersion event
            // nor the listener call happens.
            case 0x39:
                // 固件版本信息
                try {
                    // data[0] is passed to subByte as the length, starting at offset 1. The
                    // resulting bytes are decoded as UTF-8 text.
                    byte[] version = DataUtils.subByte(data,1,data[0]);
                    packRNEvent("firmwareVersion", 200, new String(version, "utf-8"), "LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                    mLockListener.onCmdHandle(LockCmdManager.RESPONSE_DEV_VERSION,null);
                }catch (Exception e){
                    e.printStackTrace();
                }
                break;
            // The whole payload, as uppercase hex, is sent to the cloud NTP call as encTime.
            case 0x18:
                GNSmartLog.e(TAG, "START_NTP");
                startNTP(DataUtils.bytes2HexUp(data),mLockKeyCache);
                break;
            // Acts only while a deferred connect is pending. It releases the stored mConnectJson,
            // then clears the flag. A 0x1A packet without an earlier ntp=1 packet does nothing.
            case 0x1A:
                GNSmartLog.e(TAG, "NTP VOER");
                if(mNeedNtp){
                    mLockListener.onCmdHandle(LockCmdManager.RECEVE_CONNECT_RAND,mConnectJson);
                    mNeedNtp = false;
                }
                break;
            // Byte 1 of 0 maps to code 200 and anything else to 100. The empty string passed as
            // the message means the event carries no "result" field.
            case 0x1C:
                GNSmartLog.e(TAG, "RESPONSE_BTDEL");
                if (!hasLength(data, 2)) {
                    break;
                }
                packRNEvent("delKeys", data[1]==0x00?200: 100, "", "LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                break;
            // Commands 0x17, 0x27 and 0x3E send their raw payload to the cloud with syncType 3, 1
            // and 2 respectively. syncLogs uses that number to pick the follow-up.
            case 0x17:
                GNSmartLog.e(TAG, "RESPONSE_SYNC_CANCEL_SHARED");
                syncLogs(3, data,mLockKeyCache);
                break;
            case 0x27:
                GNSmartLog.e(TAG, "RESPONSE_UDATA");
                syncLogs(1, data,mLockKeyCache);
                break;
            case 0x3E:
                GNSmartLog.e(TAG, "RESPONSE_LOGS");
                syncLogs(2, data,mLockKeyCache);
                break;
            // Only logged; nothing is sent to the cloud, the listener or JS.
            case 0x28:
                GNSmartLog.e(TAG, "RESPONSE_UDATA_DNOE");
                break;
            // Uses the same byte 1 mapping as the 0x1C case: 0 gives 200, otherwise 100.
            case 0x21:
                GNSmartLog.e(TAG, "RESPONSE_SET_VALIDITY");
                if (!hasLength(data, 2)) {
                    break;
                }
                packRNEvent("setValidity", data[1] == 0x00 ? 200 : 100, "", "LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                break;
            // Payload layout: bytes 1–11 hold the lock properties; byte 0 is not read. Each value
            // is a signed byte, so for example a battery byte of 0x64 is reported as 100.
            case 0x37:
                GNSmartLog.e(TAG, "RESPONSE_STATUS pknum="+pkTotal);
                if (!hasLength(data, 12)) {
                    break;
                }
                byte status = data[1];
                byte battery = data[2];
                byte sTongueStatus = data[3];
                byte nTongueStatus = data[4];
                byte volume = data[5];
                byte handDirection = data[6];
                byte openTorque = data[7];
                byte autoLock = data[8];
                byte dualok = data[9];
                //年假模式
                byte doorOpenMode = data[10];
                byte sycInfo = data[11];

                // Several event keys differ from the local names: autoLock becomes "lockDelay",
                // dualok becomes "dualAuth", doorOpenMode becomes "doorAnnualOpen" and sycInfo
                // becomes "sycInfomation".
                WritableMap wm = new WritableNativeMap();
                wm.putInt("status", status);
                wm.putInt("battery", battery);
                wm.putInt("volumeLevel", volume);
                wm.putInt("dualAuth", dualok);
                wm.putInt("doorAnnualOpen", doorOpenMode);
                wm.putInt("sTongueStatus", sTongueStatus);
                wm.putInt("nTongueStatus", nTongueStatus);
                wm.putInt("handDirection", handDirection);
                wm.putInt("openTorque", openTorque);
                wm.putInt("lockDelay", autoLock);
                wm.putInt("sycInfomation", sycInfo);

                // The listener is told before the properties event is emitted.
                mLockListener.onCmdHandle(LockCmdManager.RESPONSE_STATUS,null);

                packRNEvent("properties", 200, wm, "LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                break;
            default:
                break;
        }
        // Non-empty only for the 0x02 and 0x04 cases.
        return json;
    }
    /**
     * Set by a 0x08 response with ntp=1 and cleared by 0x1A. If the cloud NTP call fails it is
     * cleared and a failed connectStatus is reported to JS.
     */
    private boolean mNeedNtp=false;

    /**
     * Returns false for a null array or one shorter than minLength, logging the expected size. An
     * array of exactly minLength bytes passes.
     */
    private boolean hasLength(byte[] data, int minLength) {
        if (data == null || data.length < minLength) {
            GNSmartLog.e(TAG, "response data too short, expected " + minLength);
            return false;
        }
        return true;
    }

    /**
     * Sends the product key, the packet's device name, the current time in milliseconds, the eDN
     * hex, the fixed "AES-128 CBC" string and the reset value. A reply code of 200 gives the
     * listener REQUEST_BIND. 100700006 is passed on unchanged as the addFlow code. Any other code,
     * a parse error or a transport failure gives addFlow 100.
     */
    private void connDevice(String deviceName, String dN, final LockKeyModel mLockKeyCache){
        if(mLockKeyCache == null){
            return;
        }
        GNSmartLog.e(TAG, "connDevice==" + mLockKeyCache.toString());
        // The events in this callback use the cached device name from mLockKeyCache, not the name
        // read from the packet.
        LockAgent.getAgent().authDevice(mLockKeyCache.getProductKey(), deviceName, System.currentTimeMillis(),
                dN, "AES-128 CBC", mLockKeyCache.getReset(),
                new ICallBack() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject json = JSON.parseObject(response);
                            // A reply without a "code" field makes this unboxing throw. The catch
                            // block then reports it as addFlow 100.
                            int code = json.getInteger("code");
                            if (code == 200) {
                                // 注册鉴权成功
                                mLockListener.onCmdHandle(REQUEST_BIND,json.getJSONObject("result"));
                            } else if(code == 100700006){
                                // The failure events carry productKey and deviceName so JS can
                                // tell which device's add flow stopped.
                                WritableMap mMap = new WritableNativeMap();
                                mMap.putString("productKey", mLockKeyCache.getProductKey());
                                mMap.putString("deviceName", mLockKeyCache.getDeviceName());
                                packRNEvent("addFlow", 100700006, mMap, "LANLOCK_NOTIFY_MESSAGE", mLockKeyCache.getMac());
                            }else{
                                WritableMap mMap = new WritableNativeMap();
                                mMap.putString("productKey", mLockKeyCache.getProductKey());
                                mMap.putString("deviceName", mLockKeyCache.getDeviceName());
                                packRNEvent("addFlow", 100, mMap, "LANLOCK_NOTIFY_MESSAGE", mLockKeyCache.getMac());
                            }
                        } catch (Exception e) {
                            WritableMap mMap = new WritableNativeMap();
                            mMap.putString("productKey", mLockKeyCache.getProductKey());
                            mMap.putString("deviceName", mLockKeyCache.getDeviceName());
                            packRNEvent("addFlow", 100, mMap, "LANLOCK_NOTIFY_MESSAGE", mLockKeyCache.getMac());
                        }
                    }

                    @Override
                    public void onFailure(String s) {
                        WritableMap mMap = new WritableNativeMap();
                        mMap.putString("productKey", mLockKeyCache.getProductKey());
                        mMap.putString("deviceName", mLockKeyCache.getDeviceName());
                        packRNEvent("addFlow", 100, mMap, "LANLOCK_NOTIFY_MESSAGE", mLockKeyCache.getMac());
                    }
                });
    }
    /**
     * Sends the iotId and the 64-byte ds data hex. A reply code of 200 gives the listener
     * REQUEST_AUTH with the cloud result. Every other outcome becomes addFlow 100.
     */
    private void applyEncryptSk(String dsData, final LockKeyModel mLockKeyCache) {
        if(mLockKeyCache == null){
            return;
        }

        // Unlike connDevice, there is no separate branch for 100700006 here; it falls into the
        // generic 100 failure.
        LockAgent.getAgent().applyEncryptSk(mLockKeyCache.getIotId(),dsData,
                new ICallBack() {
                    @Override
                    public void onSuccess(String response) {
                        try {
                            JSONObject json = JSON.parseObject(response);
                            int code = json.getInteger("code");
                            if (code == 200) {
                                // 注册鉴权成功
                                mLockListener.onCmdHandle(REQUEST_AUTH,json.getJSONObject("result"));
                            } else {
                                WritableMap mMap = new WritableNativeMap();
                                mMap.putString("productKey",mLockKeyCache.getProductKey());
                                mMap.putString("deviceName",mLockKeyCache.getDeviceName());
                                packRNEvent("addFlow",100,mMap,"LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                            }
                        } catch (Exception e) {
                            WritableMap mMap = new WritableNativeMap();
                            mMap.putString("productKey",mLockKeyCache.getProductKey());
                            mMap.putString("deviceName",mLockKeyCache.getDeviceName());
                            packRNEvent("addFlow",100,mMap,"LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                        }
                    }

                    @Override
                    public void onFailure(String s) {
                        WritableMap mMap = new WritableNativeMap();
                        mMap.putString("productKey",mLockKeyCache.getProductKey());
                        mMap.putString("deviceName",mLockKeyCache.getDeviceName());
                        packRNEvent("addFlow",100,mMap,"LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                    }
                });
    }

    /**
     * Builds a one-element array of the form {deviceName, globalProductId, bindData:{longitude,
     * latitude, sign, bleDeviceName}}, with the lock's mac as bleDeviceName. Success ends the add
     * flow with an addFlow 200 event.
     */
    private void bindLock(String dsData, final LockKeyModel mLockKeyCache) {// DS+para的json形式
        if(mLockKeyCache == null){
            return;
        }
        // The cloud call takes an array, but this path always sends exactly one device.
        JSONArray jsonarray = new JSONArray();
        JSONObject json = new JSONObject();
        json.put("deviceName", mLockKeyCache.getDeviceName());
        json.put("globalProductId", mLockKeyCache.getPid());
        JSONObject json1 = new JSONObject();
        // When no location is available, longitude and latitude are sent as empty strings rather
        // than left out.
        Location location = LocationUtils.getLocation();
        if (null != location) {
            GNSmartLog.e(TAG, "longitude-->" + location.getLongitude());
            json1.put("longitude", String.valueOf(location.getLongitude()));
            json1.put("latitude", String.valueOf(location.getLatitude()));
        } else {
            GNSmartLog.e(TAG, "location field");
            json1.put("longitude", "");
            json1.put("latitude", "");
        }
        // Location updates are unregistered in both branches, before the cloud request is made.
        LocationUtils.unregister();
        json1.put("sign", dsData);
        json1.put("bleDeviceName",mLockKeyCache.getMac());
        json.put("bindData",json1);
        jsonarray.add(json);
        LockAgent.getAgent().bindLock(jsonarray, new ICallBack() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = JSON.parseObject(response);
                    int code = json.getInteger("code");
                    WritableMap mMap = new WritableNativeMap();
                    if (code == 200) {
                        JSONArray result = json.getJSONArray("result");
                        // When the envelope code is 200 but the result array is empty, no addFlow
                        // event is sent at all.
                        if (result.size() > 0) {
                            // Only the first element's own code decides success. getIntValue
                            // yields 0 when that field is absent, which counts as a failure.
                            int errorCode = result.getJSONObject(0).getIntValue("code");
                            if (errorCode == 200) {
                                // 添加设备成功
                                mMap.putString("iotId",mLockKeyCache.getIotId());
                                // The success event carries iotId instead of productKey, unlike
                                // the failure events below.
                                mMap.putString("deviceName", mLockKeyCache.getDeviceName());
                                mMap.putInt("globalProductId", mLockKeyCache.getPid());
                                packRNEvent("addFlow",200,mMap,"LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                            } else {
                                mMap.putString("productKey", mLockKeyCache.getProductKey());
                                mMap.putString("deviceName", mLockKeyCache.getDeviceName());
                                mMap.putInt("globalProductId", mLockKeyCache.getPid());
                                packRNEvent("addFlow", 100, mMap, "LANLOCK_NOTIFY_MESSAGE", mLockKeyCache.getMac());
                            }
                        }
                    } else if(code == 100700006){
                        // Passes 100700006 through as the event code, as connDevice does.
                        mMap.putString("productKey", mLockKeyCache.getProductKey());
                        mMap.putString("deviceName", mLockKeyCache.getDeviceName());
                        mMap.putInt("globalProductId", mLockKeyCache.getPid());
                        packRNEvent("addFlow", 100700006, mMap, "LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                    }else{
                        mMap.putString("productKey", mLockKeyCache.getProductKey());
                        mMap.putString("deviceName", mLockKeyCache.getDeviceName());
                        mMap.putInt("globalProductId", mLockKeyCache.getPid());
                        packRNEvent("addFlow", 100, mMap, "LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                    }
                } catch (Exception e) {
                    WritableMap mMap = new WritableNativeMap();
                    mMap.putString("productKey", mLockKeyCache.getProductKey());
                    mMap.putString("deviceName", mLockKeyCache.getDeviceName());
                    mMap.putInt("globalProductId", mLockKeyCache.getPid());
                    packRNEvent("addFlow", 100, mMap, "LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
                }
            }

            @Override
            public void onFailure(String s) {
                WritableMap mMap = new WritableNativeMap();
                mMap.putString("productKey", mLockKeyCache.getProductKey());
                mMap.putString("deviceName", mLockKeyCache.getDeviceName());
                mMap.putInt("globalProductId", mLockKeyCache.getPid());
                packRNEvent("addFlow", 100, mMap, "LANLOCK_NOTIFY_MESSAGE",mLockKeyCache.getMac());
            }
        });
    }

    /**
     * Sends the iotId and the encrypted time hex to the cloud NTP endpoint.
     */
    private void startNTP(String encTime, final LockKeyModel mLockKeyCache) {
        if(mLockKeyCache == null){
            return;
        }
        GNSmartLog.e(TAG,"startNTP");
        // Success sends REQUEST_NTP back through the listener. Failures are logged and, for a
        // deferred connect, reported to JS as a failed connectStatus.
        LockAgent.getAgent().syncNtp(mLockKeyCache.getIotId(), encTime, new ICallBack() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = JSON.parseObject(response);
                    int statusCode = json.getInteger("code");
                    if (statusCode == 200) {
                        // The listener receives only the inner "result" object, not the whole
                        // reply.
                        json = json.getJSONObject("result");
                        mLockListener.onCmdHandle(REQUEST_NTP,json);
                    } else {
                        ntpFailed(mLockKeyCache);
                    }
                } catch (Exception e) {
                    GNSmartLog.e(TAG, "startNTP onSuccess Exception==" + e.getMessage());
                    ntpFailed(mLockKeyCache);
                }
            }

            @Override
            public void onFailure(String msg) {
                GNSmartLog.e(TAG, "startNTP onFailure ==" + msg);
                ntpFailed(mLockKeyCache);
            }
        });
    }

    /**
     * Reports a failed connectStatus only when a connect was deferred for NTP. Clearing the flag
     * means a later 0x1A will no longer release mConnectJson. Without a deferral the failure is
     * only logged.
     */
    private void ntpFailed(LockKeyModel mLockKeyCache) {
        if (mNeedNtp) {
            mNeedNtp = false;
            packRNEvent("connectStatus", 100, "", "LANLOCK_STATE_MESSAGE", mLockKeyCache.getMac());
        }
    }

    /**
     * Asks the cloud to confirm a newly added user before the connection counts as complete.
     */
    private void verifyShareUser(final LockKeyModel mKeyCache) {
        if(mKeyCache == null){
            return;
        }
        GNSmartLog.e(TAG, "verifyShareUser");
        LockAgent.getAgent().verifyShareUser(mKeyCache.getIotId(), new ICallBack() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = JSON.parseObject(response);
                    int code = json.getInteger("code");
                    // Success gives the listener REQUEST_SURE_USERID. A non-200 code is passed on
                    // as the event code under LANLOCK_STATE_MESSAGE. Parse errors and transport
                    // failures instead use code 100 under LANLOCK_NOTIFY_MESSAGE.
                    if (code == 200) {
                        mLockListener.onCmdHandle(REQUEST_SURE_USERID,json.getJSONObject("result"));
                    } else {
                        packRNEvent("verifyShareUser", code, "", "LANLOCK_STATE_MESSAGE",mKeyCache.getMac());
                    }
                } catch (Exception e) {
                    GNSmartLog.e(TAG, "verifyShareUser onSuccess Exception==" + e.getMessage());
                    packRNEvent("verifyShareUser", 100, "", "LANLOCK_NOTIFY_MESSAGE",mKeyCache.getMac());
                }
            }

            @Override
            public void onFailure(String msg) {
                GNSmartLog.e(TAG, "verifyShareUser onFailure =" + msg);
                packRNEvent("verifyShareUser", 100, "", "LANLOCK_NOTIFY_MESSAGE",mKeyCache.getMac());
            }
        });
    }

    /**
     * Uploads a raw payload for syncType 1 (user data), 2 (logs) or 3 (cancelled shares), the only
     * values execute passes. There is no null check on mKeyCache here, unlike the other cloud
     * helpers.
     */
    private void syncLogs(final int syncType, byte[] data, final LockKeyModel mKeyCache) {
        // The payload is converted with byteArray2HexString here, while the other cloud paths use
        // bytes2HexUp.
        LockAgent.getAgent().syncLockData(mKeyCache.getIotId(), DataUtils.byteArray2HexString(data), syncType, new ICallBack() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject json = JSON.parseObject(response);
                    // As in the other callbacks, a missing "code" field throws here and ends in
                    // the catch block's failure event.
                    int code = json.getInteger("code").intValue();
                    if (code == 200) {
                        // Types 1 and 2 continue the exchange through the listener with
                        // REQUEST_UDATA or REQUEST_LOGS. Type 3 ends it with a sync 200 event for
                        // syncShareUser.
                        if (syncType == 1) {
                            mLockListener.onCmdHandle(REQUEST_UDATA,json.getJSONObject("result"));
                        } else if (syncType == 2) {
                            mLockListener.onCmdHandle(REQUEST_LOGS,json.getJSONObject("result"));
                        } else if (syncType == 3) {
                            WritableMap mMap1 = new WritableNativeMap();
                            mMap1.putString("type", "syncShareUser");
                            packRNEvent("sync", 200, mMap1, "LANLOCK_NOTIFY_MESSAGE",mKeyCache.getMac());
                        }
                    } else {
                        // The failure event's "type" follows syncType. A value outside 1–3 would
                        // emit a sync event with no "type" key.
                        WritableMap mMap = new WritableNativeMap();
                        if (syncType == 1) {
                            mMap.putString("type", "syncUserManagement");
                        } else if (syncType == 2) {
                            mMap.putString("type", "syncLog");
                        } else if (syncType == 3) {
                            mMap.putString("type", "syncShareUser");
                        }
                        packRNEvent("sync", 100, mMap, "LANLOCK_NOTIFY_MESSAGE",mKeyCache.getMac());
                    }
                } catch (Exception e) {
                    WritableMap mMap = new WritableNativeMap();
                    if (syncType == 1) {
                        mMap.putString("type", "syncUserManagement");
                    } else if (syncType == 2) {
                        mMap.putString("type", "syncLog");
                    } else if (syncType == 3) {
                        mMap.putString("type", "syncShareUser");
                    }
                    packRNEvent("sync", 100, mMap, "LANLOCK_NOTIFY_MESSAGE",mKeyCache.getMac());
                }
            }

            @Override
            public void onFailure(String msg) {
                WritableMap mMap = new WritableNativeMap();
                if (syncType == 1) {
                    mMap.putString("type", "syncUserManagement");
                } else if (syncType == 2) {
                    mMap.putString("type", "syncLog");
                } else if (syncType == 3) {
                    mMap.putString("type", "syncShareUser");
                }
                packRNEvent("sync", 100, mMap, "LANLOCK_NOTIFY_MESSAGE",mKeyCache.getMac());
            }
        });
    }

    /**
     * Every event has the shape {type, code, result, key, mac}. A null message leaves out
     * "result".
     */
    private void packRNEvent(String type, int code, WritableMap message, String key, String mac) {
        WritableMap writableMap = new WritableNativeMap();
        writableMap.putString("type", type);
        writableMap.putInt("code", code);
        if (message != null) {
            writableMap.putMap("result", message);
        }
        writableMap.putString("key", key);
        writableMap.putString("mac",mac);
        GNSmartLog.e(TAG, "packRNEvent==>" + writableMap.toString());
        sendTransMisson(writableMap);
    }

    /**
     * A null or empty message leaves out "result". Callers pass "" to send events that carry only
     * a code.
     */
    private void packRNEvent(String type, int code, String message, String key, String mac) {
        WritableMap writableMap = new WritableNativeMap();
        writableMap.putString("type", type);
        writableMap.putInt("code", code);
        // This length check is why the "" arguments used throughout execute produce no "result"
        // field.
        if (message != null && message.length() > 0) {
            writableMap.putString("result", message);
        }
        writableMap.putString("key", key);
        writableMap.putString("mac",mac);
        GNSmartLog.e(TAG, "packRNEvent==>" + writableMap.toString());
        sendTransMisson(writableMap);
    }

    //map数据   向js发送消息
    private void sendTransMisson(Object obj) {
        // Every event goes out under the one name "GNLANLOCK_MESSAGE". JS tells them apart by the
        // "key" and "type" fields.
        if (mContext == null) {
            return;
        }
        // Emits through React Native's DeviceEventManagerModule.RCTDeviceEventEmitter module of
        // the stored context.
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("GNLANLOCK_MESSAGE", obj);

    }
}
