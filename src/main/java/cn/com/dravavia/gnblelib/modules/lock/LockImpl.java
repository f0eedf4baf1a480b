/*
 * Connects a React Native front end to a Bluetooth LE lock. It scans for a lock, connects to it,
 * sends encrypted command frames, decrypts the lock's notifications and reports each step to
 * JavaScript as a "GNLANLOCK_MESSAGE" event. Outgoing calls all end in pkAndSendMsg, which builds
 * a LockEModel and encrypts it with mLocalCipher. Incoming frames reach mListener, which decrypts
 * them, strips them by encryption type and hands them to LockCmdManager. The parsed results come
 * back through mLockManagerListener, which sends the next handshake message. Commands need
 * mLockKeyCache and mLocalCipher, so a scan callback or authLock must fill them first.
 */
package cn.com.dravavia.gnblelib.modules.lock;

import android.os.Build;

import cn.com.dravavia.gnblelib.basic.BasicBle;
import cn.com.dravavia.gnblelib.basic.bleLock.LockClient;
import cn.com.dravavia.gnblelib.basic.bleLock.model.LockEModel;
import cn.com.dravavia.gnblelib.basic.bleLock.model.LockKeyModel;
import cn.com.dravavia.gnblelib.ble.BleLibSDK;
import cn.com.dravavia.gnblelib.http.ICallBack;
import cn.com.dravavia.gnblelib.listener.ScanListener;
import cn.com.dravavia.gnblelib.modules.lock.dfu.DfuService;
import cn.com.dravavia.gnblelib.utils.Aes128Util;
import cn.com.dravavia.gnblelib.utils.DataUtils;
import cn.com.dravavia.utils.HexUtil;
import cn.com.dravavia.utils.log.GNSmartLog;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class LockImpl implements LockInterface {
    private final String TAG = "LockImpl";
    /**
     * Holds at most one 30-second connect watchdog. startConnectTask replaces it, and
     * stopConnectTask clears it on disconnect or when result 10, 55 or 57 arrives.
     */
    private Timer mConnectTimer;
    private String mScanDeviceName;
    /**
     * Comes from HexUtil.pkDNCipher(productKey, deviceName). It decrypts every incoming frame and
     * encrypts every outgoing frame, and it stays null until a scan callback or authLock sets it.
     */
    private byte[] mLocalCipher;
    private ReactApplicationContext mContext;
    private String mLockMac;
    private LockClient mLockClient;
    /**
     * Per-lock session state: mac, product key, device name, temp key, app token, iotId and the
     * latest rand. Scan callbacks, authLock and handshake results write it, and every command
     * reads it.
     */
    private LockKeyModel mLockKeyCache;
    /**
     * Incremented before each frame is built and sent modulo 256. The first frame carries 1 and
     * the 256th carries 0.
     */
    private int mPKSerialNum = 0;
    /**
     * Set only on the scan-and-connect path. When result 10 or 55 arrives, endTime takes the
     * elapsed milliseconds since this value.
     */
    private long connectStartTime = 0;
    private long endTime;

    private String mOTAPackagePath;
    /**
     * Records whether the single automatic DFU retry has been used. Each successful package
     * download sets it back to false.
     */
    private boolean mOTARepateFlag = false;
    /**
     * A decimal string that Long.valueOf parses into the 8-byte user field of the bind, connect,
     * auth and confirm messages. While it is empty, the bind (3) and auth (5) replies are not
     * sent.
     */
    private String USER_ID = "";

    /**
     * Registers this instance with the LockClient and LockCmdManager singletons, so raw BLE
     * callbacks and parsed command results come back here.
     */
    public LockImpl(ReactApplicationContext context) {
        mContext = context;
        mLockClient = LockClient.getInstance();
        mLockKeyCache = new LockKeyModel();
        mLockClient.registListener(mListener);
        LockCmdManager.getManager().setmContext(context);
        LockCmdManager.getManager().setmLockListener(mLockManagerListener);
    }

    public void setUserId(String userId) {
        this.USER_ID = userId;
    }

    /**
     * Routes BLE events by type. Type 260 is connection state during adding and carries a
     * JSONObject with "mac". Type 262 is connection state for an ordinary connect. Type 259
     * carries a raw notification frame as bytes. Other types are ignored.
     */
    BasicBle.LanCallBackListener mListener = new BasicBle.LanCallBackListener() {
        @Override
        public <T> void onLanCallback(int type, String subType, T data) {
            switch (type) {
                case 260:
                    JSONObject cb = (JSONObject) data;
                    GNSmartLog.d("LOCK_DATA_ADD_TYPE:" + cb.toJSONString());
                    if (subType.equals("connected")) {
                        GNSmartLog.e(TAG, "REQUEST_COMM");
                        // Starts the add handshake with cmd 0x01 and an empty plain value, then
                        // reports code 500 to JS with the mac from the callback data.
                        pkAndSendMsg(0x01, 3, 1, 1, 0x00, "");
                        packRNEvent("addFlow", 500, "", "LANLOCK_STATE_MESSAGE", cb.getString("mac"));
                    } else {
                        // Any subtype other than "connected" reports code 100 with the cached
                        // product key and device name.
                        WritableMap map = new WritableNativeMap();
                        map.putString("productKey", mLockKeyCache.getProductKey());
                        map.putString("deviceName", mLockKeyCache.getDeviceName());
                        packRNEvent("addFlow", 100, map, "LANLOCK_NOTIFY_MESSAGE", mLockKeyCache.getMac());
                    }
                    break;
                case 262:
                    if (subType.equals("connected")) {
                        GNSmartLog.e(TAG, "REQUEST_CONNECT");
                        // Opens the ordinary connect handshake. The lock's answers come back as
                        // type 259 frames.
                        pkAndSendMsg(0x07, 3, 1, 1, 0x00, "");
                    } else {
                        // Cancelling the watchdog first means a later timeout cannot emit a second
                        // "disconnected" event for the same drop.
                        stopConnectTask();
                        packRNEvent("connectStatus", 100, "disconnected", "LANLOCK_STATE_MESSAGE", mLockKeyCache.getMac());
                    }
                    break;
                case 259:
                    try {
                        byte[] res = (byte[]) data;
                        GNSmartLog.e("LOCK_DATA_NOTIFY_TYPE:" + DataUtils.bytes2HexUp(res));
                        byte pkIndex = res[3];

                        // Byte 1 is the frame length, and the payload starts at index 4 and is
                        // three bytes shorter than it. Java bytes are signed, so adding 256
                        // restores 0..255. Example: 0x93 reads as -109, becomes 147, and 144
                        // payload bytes are copied.
                        int len = res[1];
                        if (len < 0) {
                            len += 256;
                        }
                        len = len - 3;
                        byte[] payload = new byte[len];
                        System.arraycopy(res, 4, payload, 0, len);
                        GNSmartLog.e("local解密前payload:" + DataUtils.bytes2HexUp(payload));
                        // After decryption, byte 0 is the module address, byte 2 the encryption
                        // type, byte 3 the command, and the body starts at index 4.
                        byte[] decodePayload = Aes128Util.decrypt(payload, mLocalCipher);

                        GNSmartLog.e("local解密后Payload:" + DataUtils.bytes2HexUp(decodePayload));

                        byte muduleAddr = decodePayload[0];
                        byte encryptType = decodePayload[2];
                        byte cmd = decodePayload[3];
                        GNSmartLog.e(String.format("MCU RESPONSE cmd: %02X", (int) cmd));
                        // Types 1 and 2 pass the body through unchanged. Type 3 decrypts it again
                        // with the temp key, and type 0 reads an explicit length. Any other type
                        // drops the frame without handling it.
                        switch (encryptType) {
                            case 1:
                            case 2: {
                                int pLen = decodePayload.length - 4;
                                byte[] newPayload = new byte[pLen];
                                System.arraycopy(decodePayload, 4, newPayload, 0, pLen);
                                LockCmdManager.getManager().execute(muduleAddr, cmd, newPayload, mLockKeyCache);
                            }
                            break;
                            case 3: {
                                int pLen = decodePayload.length - 4;
                                byte[] newPayload = new byte[pLen];
                                System.arraycopy(decodePayload, 4, newPayload, 0, pLen);
                                GNSmartLog.e(TAG, "TEMPK解密前==>" + DataUtils.bytes2HexUp(newPayload));
                                // The temp key is stored as a hex string, so it is turned into
                                // bytes before this second AES layer.
                                byte[] payload1 = Aes128Util.decrypt(newPayload, HexUtil.hexStr2Bytes(mLockKeyCache.getTempKey()));
                                GNSmartLog.e(TAG, "TEMPK解密后==>" + DataUtils.bytes2HexUp(payload1));
                                LockCmdManager.getManager().execute(muduleAddr, cmd, payload1, mLockKeyCache);
                            }
                            break;
                            case 0: {
                                // length-prefixed payload; cmd 0x40 keeps the length byte
                                int index = 5;
                                // Byte 4 is the body length. Example: if byte 4 is 0x03, three
                                // bytes are copied from index 5. For cmd 0x40, four bytes are
                                // copied from index 4, so the body begins with that length byte.
                                int pLength = decodePayload[index - 1];
                                if (cmd == 0x40) {
                                    index = 4;
                                    pLength = pLength + 1;
                                }
                                byte[] newPayload = new byte[pLength];
                                System.arraycopy(decodePayload, index, newPayload, 0, pLength);
                                LockCmdManager.getManager().execute(muduleAddr, cmd, newPayload, mLockKeyCache);
                            }
                            break;
                        }

                    } catch (Exception e) {
                        // A short frame, a failed decrypt or a bad length ends here. The frame is
                        // dropped after a stack trace, and JS receives nothing.
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Receives LockCmdManager's parsed results keyed by command number and answers the lock where
     * the protocol needs a reply. It also ends the connect watchdog when the handshake finishes.
     */
    LockCmdManager.LockManagerListener mLockManagerListener = new LockCmdManager.LockManagerListener() {
        @Override
        public void onCmdHandle(int cmd, JSONObject result) {
            GNSmartLog.e("LockImpl", cmd + "=onCmdHandle-result->" + result + "----userId==" + USER_ID);
            String userId = USER_ID;
            switch (cmd) {
                case 3:
                    GNSmartLog.e(TAG, "REQUEST_BIND");
                    // The bind result supplies the server-side identity and keys. They are cached
                    // before the reply because later frames with encode type 3 and temp-key
                    // decryption depend on tempK.
                    String iotId = result.getString("iotId");
                    String tempKey = result.getString("tempK");
                    String appToken = result.getString("appToken");
                    mLockKeyCache.setIotId(iotId);
                    mLockKeyCache.setTempKey(tempKey);
                    mLockKeyCache.setAppToken(appToken);
                    if (userId.length() > 0) {
                        // The message is the user id passed through longToBytes and written as
                        // hex, followed by the app token hex.
                        String ecodeValue = DataUtils.byteArray2HexString(DataUtils.longToBytes(Long.valueOf(userId)));
                        ecodeValue = ecodeValue + appToken;
                        pkAndSendMsg(0x03, 3, 1, 1, 0x00, ecodeValue);
                    }
                    break;
                case 9: {
                    GNSmartLog.e(TAG, "RECEVE_CONNECT_RAND==" + result.getString("rand"));
                    // The rand is cached because unLock, getLockStatus and getDeviceInfo send it
                    // as their payload.
                    mLockKeyCache.setRand(result.getString("rand"));
                    byte[] encodeRand = Aes128Util.encryptHex(result.getString("rand"), mLockKeyCache.getTempKey());
                    String ecodeRand = DataUtils.bytes2HexUp(DataUtils.longToBytes(Long.valueOf(USER_ID)));
                    // The reply is the rand encrypted with the temp key, then the user id bytes,
                    // then the app token, all as hex.
                    ecodeRand = DataUtils.bytes2HexUp(encodeRand) + ecodeRand + mLockKeyCache.getAppToken();
                    pkAndSendMsg(0x09, 3, 1, 1, 0x00, ecodeRand);
                }
                break;
                case 5:
                    GNSmartLog.e(TAG, "REQUEST_AUTH");
                    if (userId.length() > 0) {
                        String ecodeRand = result.getString("encryptStr");
                        // The order here differs from the bind reply: user id, then app token,
                        // then the server-supplied encryptStr.
                        String ecodeValue = DataUtils.byteArray2HexString(DataUtils.longToBytes(Long.valueOf(userId))) + mLockKeyCache.getAppToken() + ecodeRand;
                        pkAndSendMsg(0x05, 3, 1, 1, 0x00, ecodeValue);
                    }
                    break;
                case 25:
                    GNSmartLog.e(TAG, "REQUEST_NTP");
                    String ecodeRand = result.getString("encryptStr");
                    // Encode type 2 makes pkAndSendMsg send encryptStr exactly as the server
                    // produced it. Only type 3 adds another encryption.
                    pkAndSendMsg(0x19, 3, 1, 1, 0x02, ecodeRand);
                    break;
                case 38:
                case 61:
                case 22:
                    ecodeRand = result.getString("encryptStr");
                    // 38, 61 and 22 are the same commands asyncData sends (0x26, 0x3D, 0x16).
                    // Follow-up strings are echoed back under the same command with fromid 4.
                    pkAndSendMsg(cmd, 4, 1, 1, 0x02, ecodeRand);
                    break;
                case 10:
                case 55:
                    stopConnectTask();
                    // Measures the handshake from the connect() call. On the already-connected
                    // path connectStartTime keeps its old value, so this figure is meaningless
                    // there.
                    endTime = System.currentTimeMillis() - connectStartTime;
                    GNSmartLog.e("总耗时：" + stampToDate(endTime));
                    break;
                case 11:
                    GNSmartLog.e(TAG, "REQUEST_SURE_USERID==" + USER_ID);
                    String userIdCode = DataUtils.bytes2HexUp(DataUtils.longToBytes(Long.valueOf(USER_ID)));
                    // Encode type 3 makes pkAndSendMsg add a length prefix and encrypt the user id
                    // with the temp key.
                    pkAndSendMsg(0x0B, 3, 1, 1, 0x03, userIdCode);
                    break;
                case 57:
                    stopConnectTask();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 连接蓝牙
     */
    @Override
    public void connect(String bleMac, final String connectType) {
        // A null or empty mac reports "disconnected" at once and starts no scan or watchdog.
        if (bleMac == null || bleMac.length() == 0) {
            packRNEvent("connectStatus", 100, "disconnected", "LANLOCK_STATE_MESSAGE", bleMac);
            return;
        }
        mLockMac = bleMac;

        //检测是否已经连接
        if (mLockClient.isBleDevConnected(bleMac)) {
            // When the link is already up, the scan is skipped and cmd 0x07 is sent directly. No
            // watchdog runs on this path.
            GNSmartLog.e(TAG, "isBleDevConnected-->" + bleMac);
            pkAndSendMsg(0x07, 3, 1, 1, 0x00, "");
        } else {
            connectStartTime = System.currentTimeMillis();
            // The watchdog starts before scanning, so a lock that is never found also times out
            // after 30 seconds.
            startConnectTask();
            //开始扫描，扫描到连接，并识别是否需要配网
            mLockClient.startScan(bleMac, new ScanListener() {
                @Override
                public void onLeScan(String scanresult) {
                    JSONObject object = JSON.parseObject(scanresult);
                    mScanDeviceName = object.getString("deviceName");
                    int isReset = object.getIntValue("isReset");
                    int pid = object.getIntValue("pid");
                    GNSmartLog.e("DeviceName-->" + mScanDeviceName);
                    // The product key must already be in the cache from authLock or an earlier
                    // add, because the advert only supplies the device name.
                    mLocalCipher = HexUtil.pkDNCipher(mLockKeyCache.getProductKey(), mScanDeviceName);
                    mLockKeyCache.setMac(mLockMac);
                    mLockKeyCache.setDeviceName(mScanDeviceName);
                    mLockKeyCache.setReset(isReset);
                    mLockKeyCache.setPid(pid);
                    // A lock flagged as reset is not connected. JS receives "isReset" with code
                    // 200 and has to run the add flow again.
                    if (isReset == 1) {
                        packRNEvent("isReset", 200, "", "LANLOCK_NOTIFY_MESSAGE", mLockMac);
                    } else {
                        mLockClient.connect(mLockMac, 0, connectType);
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {

                }
            });
        }
    }

    /**
     * 断开连接
     */
    @Override
    public void disConnect(String mac) {
        GNSmartLog.e("disConnect");
        // Cancelling the watchdog first means a manual disconnect cannot trigger a late timeout
        // event. A null mac disconnects every lock.
        stopConnectTask();
        if (mac != null) mLockClient.disconnected(mac);
        else mLockClient.disconnecteAll();
    }

    /**
     * 添加设备
     *
     * @param userId
     */
    @Override
    public void addLock(String userId, List<ReadableMap> pids) {
        // The user id is stored before scanning because the bind reply (result 3) reads it once
        // the lock answers.
        USER_ID = userId;
        mLockClient.startScan(pids, new ScanListener() {
            @Override
            public void onLeScan(String scanresult) {
                JSONObject object = JSON.parseObject(scanresult);
                mLockMac = object.getString("mac");
                String productKey = object.getString("productKey");
                mScanDeviceName = object.getString("deviceName");
                int isReset = object.getIntValue("isReset");
                int pid = object.getIntValue("pid");
                GNSmartLog.e("mScanDeviceName-->" + mScanDeviceName);
                // Here the cipher uses the product key from the advert, because nothing is cached
                // yet for a lock being added.
                mLocalCipher = HexUtil.pkDNCipher(productKey, mScanDeviceName);
                mLockClient.connect(mLockMac, 0, "lan_connect_add");
                WritableMap map = new WritableNativeMap();
                map.putString("deviceName", mScanDeviceName);
                map.putString("productKey", productKey);
                // Code 400 tells JS which lock was found. The cache updates after it let the type
                // 260 callback report the same device.
                packRNEvent("addFlow", 400, map, "LANLOCK_NOTIFY_MESSAGE", mLockMac);
                mLockKeyCache.setMac(mLockMac);
                mLockKeyCache.setProductKey(productKey);
                mLockKeyCache.setDeviceName(mScanDeviceName);
                mLockKeyCache.setReset(isReset);
                mLockKeyCache.setPid(pid);
            }

            @Override
            public void onScanFailed(int errorCode) {

            }
        });
    }

    @Override
    public void stopAddLock() {
        mLockClient.stopScan();
    }

    /**
     * 配网流程
     *
     * @param mac
     * @param productKey
     * @param deviceName
     * @param tempKey
     * @param appToken
     * @param iotId
     */
    @Override
    public void authLock(String mac, String productKey, String deviceName, String tempKey, String appToken, String iotId) {
        // A null or empty mac is ignored entirely, which leaves the previous cache and cipher in
        // place.
        if (mac != null && !mac.equals("")) {
            mLockKeyCache.setMac(mac);
            mLockKeyCache.setProductKey(productKey);
            mLockKeyCache.setDeviceName(deviceName);
            mLockKeyCache.setTempKey(tempKey);
            mLockKeyCache.setAppToken(appToken);
            mLockKeyCache.setIotId(iotId);
            // Rebuilding the cipher here lets connect() and later commands run without a new add
            // scan.
            mLocalCipher = HexUtil.pkDNCipher(mLockKeyCache.getProductKey(), mLockKeyCache.getDeviceName());
        }
    }

    /**
     * 同步数据
     */
    @Override
    public void asyncData(String iotId, final int actionType) {
        // Fetches the last sync index from the server and forwards its encryptStr to the lock
        // under the command for actionType: 1 → 0x26, 2 → 0x3D, 3 → 0x16. A missing string, a code
        // other than 200, an exception or a network failure each emit "sync" code 100 naming the
        // sync type.
        LockAgent.getAgent().getLockLastIndex(iotId, actionType, new ICallBack() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = JSON.parseObject(result);
                    int code = object.getIntValue("code");
                    if (code == 200) {
                        String encodeStr = object.getJSONObject("result").getString("encryptStr");
                        // With an actionType outside 1..3, a present string is neither sent nor
                        // reported. When the string is absent, the event carries no "type".
                        if (encodeStr != null) {
                            if (actionType == 1) {
                                pkAndSendMsg(0x26, 4, 1, 1, 0x02, encodeStr);
                            } else if (actionType == 2) {
                                pkAndSendMsg(0x3D, 4, 1, 1, 0x02, encodeStr);
                            } else if (actionType == 3) {
                                pkAndSendMsg(0x16, 4, 1, 1, 0x02, encodeStr);
                            }
                        } else {
                            WritableMap map = new WritableNativeMap();
                            if (actionType == 1) {
                                map.putString("type", "syncUserManagement");
                            } else if (actionType == 2) {
                                map.putString("type", "syncLog");
                            } else if (actionType == 3) {
                                map.putString("type", "syncShareUser");
                            }
                            packRNEvent("sync", 100, map, "LANLOCK_NOTIFY_MESSAGE", mLockMac);
                        }
                    } else {
                        WritableMap map = new WritableNativeMap();
                        if (actionType == 1) {
                            map.putString("type", "syncUserManagement");
                        } else if (actionType == 2) {
                            map.putString("type", "syncLog");
                        } else if (actionType == 3) {
                            map.putString("type", "syncShareUser");
                        }
                        packRNEvent("sync", 100, map, "LANLOCK_NOTIFY_MESSAGE", mLockMac);
                    }
                } catch (Exception e) {
                    GNSmartLog.e(TAG, "asyncData==" + e.getMessage());
                    WritableMap map = new WritableNativeMap();
                    if (actionType == 1) {
                        map.putString("type", "syncUserManagement");
                    } else if (actionType == 2) {
                        map.putString("type", "syncLog");
                    } else if (actionType == 3) {
                        map.putString("type", "syncShareUser");
                    }
                    packRNEvent("sync", 100, map, "LANLOCK_NOTIFY_MESSAGE", mLockMac);
                }
            }

            @Override
            public void onFailure(String errorMsg) {
                GNSmartLog.e(TAG, "asyncData== onFailure =" + errorMsg);
                WritableMap map = new WritableNativeMap();
                if (actionType == 1) {
                    map.putString("type", "syncUserManagement");
                } else if (actionType == 2) {
                    map.putString("type", "syncLog");
                } else if (actionType == 3) {
                    map.putString("type", "syncShareUser");
                }
                packRNEvent("sync", 100, map, "LANLOCK_NOTIFY_MESSAGE", mLockMac);
            }

        });

    }

    /**
     * 获取门锁状态
     */
    @Override
    public void getLockStatus(String mac) {
        // Sends the rand from the connect handshake under encode type 3, so it only works after
        // result 9 has filled the cache.
        pkAndSendMsg(0x36, 3, 1, 1, 0x03, mLockKeyCache.getRand());
    }

    /**
     * 获取设备信息
     */
    @Override
    public void getDeviceInfo(String mac) {
        pkAndSendMsg(0x38, 3, 1, 1, 0x03, mLockKeyCache.getRand());
    }

    /**
     * 开门
     */
    @Override
    public void unLock(String mac) {
        GNSmartLog.e("UNLOCK RAND==" + mLockKeyCache.getRand());
        pkAndSendMsg(0x35, 3, 1, 1, 0x03, mLockKeyCache.getRand());
    }


    /**
     * 设置音量
     *
     * @param mac
     * @param volume
     */

    @Override
    public void setVolume(String mac, int volume) {
        // Expects 0..255 so the value stays one byte. Example: 5 becomes "05".
        String ecodeValue = String.format("%02X", volume);
        pkAndSendMsg(0x30, 3, 1, 1, 0x03, ecodeValue);
    }

    /**
     * 设置双重认证
     *
     * @param mac
     * @param authentication
     * @param annualOpen
     */
    @Override
    public void setDualAuth(String mac, int authentication, int annualOpen) {
        // Two one-byte fields. Example: (1, 0) becomes "0100".
        String ecodeValue = String.format("%02X%02X", authentication, annualOpen);
        pkAndSendMsg(0x34, 3, 1, 1, 0x03, ecodeValue);
    }

    /**
     * 删除钥匙
     *
     * @param mac
     * @param keys
     */
    @Override
    public void delKeys(String mac, List<Integer> keys) {
        // Each key id is written as one byte with no count prefix. Example: [3, 12] becomes
        // "030C". pkAndSendMsg then adds the overall length.
        StringBuffer ecodeStr = new StringBuffer();
        for (int userId : keys) {
            ecodeStr.append(String.format("%02X", userId));
        }
        String ecodeValue = ecodeStr.toString();
        GNSmartLog.e("delKeys value=" + ecodeValue);
        pkAndSendMsg(0x1B, 3, 1, 1, 0x03, ecodeValue);
    }

    /**
     * 设置有效期
     *
     * @param map
     */
    @Override
    public void setValidity(ReadableMap map) {
        // Payload layout: user count, the user ids, isAll, weekday mask, start hour, start minute,
        // end hour, end minute, one byte each. Example: ids [2, 5], isAll 0, days [1, 3], 08:30 to
        // 18:00 gives "02020500850" followed by "81E1200".
        StringBuffer ecodeStr = new StringBuffer();
        ReadableArray userIds = map.getArray("lockUserIds");
        int userSize = userIds.size();
        ecodeStr.append(String.format("%02X", userSize));
        for (int i = 0; i < userSize; i++) {
            ecodeStr.append(String.format("%02X", userIds.getInt(i)));
        }
        ecodeStr.append(String.format("%02X", map.getInt("isAll")));
        ReadableArray days = map.getArray("days");
        int dayTmp = 0;
        for (int i = 0; i < days.size(); i++) {
            int day = days.getInt(i);
            // Day d sets bit d-1, so days 1 and 3 sum to 5. Each day must appear only once,
            // because a duplicate adds its bit twice and carries into the next day. Day 0 adds
            // 0.5, which the cast turns into 0.
            int tmp = (int) Math.pow(2, day - 1);
            dayTmp += tmp;
        }
        // Bit 7 is always set on the mask, so 5 becomes 0x85.
        dayTmp = dayTmp + 0x80;
        ecodeStr.append(String.format("%02X", dayTmp));
        String timeStart = map.getString("startTime");
        // The time must be "H:m" or "HH:mm". A value with no colon throws
        // ArrayIndexOutOfBoundsException, and a non-numeric part throws NumberFormatException.
        String startTimes[] = timeStart.split(":");
        ecodeStr.append(String.format("%02X", Integer.valueOf(startTimes[0])));
        ecodeStr.append(String.format("%02X", Integer.valueOf(startTimes[1])));
        String timeEnd = map.getString("endTime");
        String endTimes[] = timeEnd.split(":");
        ecodeStr.append(String.format("%02X", Integer.valueOf(endTimes[0])));
        ecodeStr.append(String.format("%02X", Integer.valueOf(endTimes[1])));
        String ecodeValue = ecodeStr.toString();
        GNSmartLog.e("setValidity value=" + ecodeValue);
        pkAndSendMsg(0x20, 3, 1, 1, 0x03, ecodeValue);
    }


    @Override
    public void startOTA(final String mac, String URL) {
        // Without an application context, or with a null URL, nothing happens and JS receives no
        // event.
        if (BleLibSDK.getApplication() == null) {
            return;
        }
        // Android O 及以上需要先创建 DFU 通知渠道
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(BleLibSDK.getApplication().getApplicationContext());
        }
        if (URL != null) {
            LockAgent.getAgent().download(URL, new ICallBack() {
                @Override
                public void onSuccess(String result) {
                    // Code 201 reports that the download finished. The retry flag is cleared and
                    // the saved path is what startOTAServer and its retry both use.
                    packRNEvent("ota", 201, "100", "LANLOCK_NOTIFY_MESSAGE", mLockMac);
                    mOTARepateFlag = false;
                    mOTAPackagePath = result;
                    startOTAServer(mac);
                }

                @Override
                public void onFailure(String error) {
                    packRNEvent("ota", 100, "-4", "LANLOCK_NOTIFY_MESSAGE", mLockMac);
                }
            });
        }
    }


    /**
     * Formats elapsed milliseconds as minutes:seconds in the device time zone. Example: 75000
     * becomes "01:15". A duration of an hour or more wraps, so 3675000 also shows "01:15".
     */
    private String stampToDate(long time) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        Date date = new Date(time);
        return simpleDateFormat.format(date);
    }


    /**
     * Builds and sends one frame. With encode type 3, the hex value gets a one-byte length prefix
     * and is encrypted with the temp key. Example: "05" becomes "0105" before encryption. Every
     * frame is then encrypted as a whole with mLocalCipher by getEncryptData.
     */
    private void pkAndSendMsg(int CMD, int fromid, int targetid, int datatype, int ecodetype, String value) {
        GNSmartLog.e(String.format("CMD=%02X  SerialNum=%d", CMD, mPKSerialNum));
        mPKSerialNum++;
        LockEModel packageModel = new LockEModel();
        packageModel.setCmd(CMD);
        packageModel.setFromAddr(fromid);
        packageModel.setTargetAddr(targetid);
        packageModel.setPkSerialNum(mPKSerialNum % 256);
        packageModel.setDataType(datatype);
        packageModel.setEcodeType(ecodetype);
        if (ecodetype == 3) {
            // The prefix counts bytes, not hex characters, so an empty value becomes "00" and a
            // 16-character id gets "08".
            String valueE = String.format("%02X%s", DataUtils.hexString2ByteArray(value).length, value);
            GNSmartLog.e(TAG, value + "==ecodeValue==" + valueE);
            byte[] valueB = Aes128Util.encryptHex(valueE, mLockKeyCache.getTempKey());
            packageModel.setDataValue(DataUtils.bytes2HexUp(valueB));
        } else {
            packageModel.setDataValue(value);
        }
        String messge = packageModel.getEncryptData(mLocalCipher);
        // Always passes false, so frames leave as a string through send(message, 0) with no extra
        // temp-key layer.
        sendMessage(messge, false);
    }

    private void startOTAServer(String mac) {
        // With no downloaded package path, JS receives code 100 and "-4" instead of a DFU start.
        if (mOTAPackagePath == null) {
            packRNEvent("ota", 100, "-4", "LANLOCK_NOTIFY_MESSAGE", mLockMac);
            return;
        }
        // The listener is registered on each start. stopUpload removes it on completion, abort and
        // error, so a retry registers it again without duplicates.
        DfuServiceListenerHelper.registerProgressListener(BleLibSDK.getApplication().getApplicationContext(), mDfuProgressListener);
        // The DFU service asks for a receipt every 12 packets, waits 400 ms before each data
        // object and allows buttonless entry into secure DFU.
        final DfuServiceInitiator starter = new DfuServiceInitiator(mac)
                .setKeepBond(false)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(true)
                .setPacketsReceiptNotificationsValue(12)
                .setPrepareDataObjectDelay(400L)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);
        starter.setZip(mOTAPackagePath);
        starter.start(BleLibSDK.getApplication().getApplicationContext(), DfuService.class);
    }


    /**
     * Only progress (202 with the percent), completion (200), abort (100, "4") and the final error
     * (100, "3") reach JS. The other callbacks only log.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            GNSmartLog.e("Dfu", "onDeviceConnecting-->" + deviceAddress);
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            GNSmartLog.e("Dfu", "onDeviceConnected-->" + deviceAddress);
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            GNSmartLog.e("Dfu", "onDfuProcessStarting-->" + deviceAddress);
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            GNSmartLog.e("Dfu", "onDfuProcessStarted-->" + deviceAddress);
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            GNSmartLog.e("Dfu", "onEnablingDfuMode-->" + deviceAddress);

        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            GNSmartLog.e("Dfu", deviceAddress + "onProgressChanged percent" + percent);
            packRNEvent("ota", 202, String.valueOf(percent), "LANLOCK_NOTIFY_MESSAGE", mLockMac);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            GNSmartLog.e("Dfu", deviceAddress + "onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            GNSmartLog.e("Dfu", deviceAddress + "onDeviceDisconnecting");
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            GNSmartLog.e("Dfu", deviceAddress + "onDeviceDisconnected");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            GNSmartLog.e("Dfu", deviceAddress + "onDfuCompleted");
            // Unregisters before reporting, so no further progress events arrive for this run.
            stopUpload();
            packRNEvent("ota", 200, "", "LANLOCK_NOTIFY_MESSAGE", mLockMac);
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            GNSmartLog.e("Dfu", deviceAddress + "onDfuAborted");
            stopUpload();
            packRNEvent("ota", 100, "4", "LANLOCK_NOTIFY_MESSAGE", mLockMac);
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            GNSmartLog.e("Dfu", deviceAddress + "onError:" + message);
            stopUpload();
            // The first error restarts DFU once with the library's device address and the same
            // package. A second error before the next download reports failure.
            if (!mOTARepateFlag) {
                mOTARepateFlag = true;
                startOTAServer(deviceAddress);

            } else {
                packRNEvent("ota", 100, "3", "LANLOCK_NOTIFY_MESSAGE", mLockMac);
            }
        }
    };

    /**
     * Does nothing without an application context, which leaves the listener registered.
     */
    private void stopUpload() {
        if (BleLibSDK.getApplication() == null) {
            return;
        }
        DfuServiceListenerHelper.unregisterProgressListener(BleLibSDK.getApplication().getApplicationContext(), mDfuProgressListener);
    }

    /**
     * A null map leaves out the "result" key. Every event carries type, code, key and mac.
     */
    private void packRNEvent(String type, int code, WritableMap result, String action, String mac) {
        WritableMap map = new WritableNativeMap();
        map.putString("type", type);
        map.putInt("code", code);
        if (result != null) map.putMap("result", result);
        map.putString("key", action);
        map.putString("mac", mac);
        GNSmartLog.e(TAG, "packRNEvent==>" + map.toString());
        sendTransMisson(map);
    }

    private void packRNEvent(String type, int code, String result, String action, String mac) {
        WritableMap map = new WritableNativeMap();
        map.putString("type", type);
        map.putInt("code", code);
        // A null or empty string leaves out "result", so "" is never sent to JS.
        if (result != null && result.length() > 0) map.putString("result", result);
        map.putString("key", action);
        map.putString("mac", mac);
        GNSmartLog.e(TAG, "packRNEvent==>" + map.toString());
        sendTransMisson(map);
    }


    /**
     * Cancels any earlier timer first, so only one timeout can be pending.
     */
    private void startConnectTask() {
        if (mConnectTimer != null) {
            mConnectTimer.cancel();
            mConnectTimer = null;
            GNSmartLog.e("startConnectTask mConnectTimer之前存在，先取消定时器");
        }
        mConnectTimer = new Timer();
        GNSmartLog.e("startConnectTask mConnectTimer");
        mConnectTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                GNSmartLog.e(TAG, "connectTimeout");
                // Runs on the Timer thread. disConnect calls stopConnectTask, which cancels this
                // timer from inside its own task, and then JS receives "disconnected".
                disConnect(mLockMac);
                packRNEvent("connectStatus", 100, "disconnected", "LANLOCK_STATE_MESSAGE", mLockMac);
            }
        }, 30000);
    }

    private void stopConnectTask() {
        GNSmartLog.e("stopConnectTask");
        if (mConnectTimer != null) {
            mConnectTimer.cancel();
            mConnectTimer = null;
        }
    }

    private void sendTransMisson(Object obj) {
        // Every event goes out under one name. JS tells them apart by the "type" and "key" fields.
        mContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("GNLANLOCK_MESSAGE", obj);
    }

    private void sendMessage(String message, boolean isTempk) {
        // The true branch adds a temp-key AES layer and sends raw bytes with the flag 1. It only
        // runs when mLockKeyCache is set.
        if (isTempk) {
            if (mLockKeyCache != null) {
                byte[] datab = Aes128Util.encryptHex(message, mLockKeyCache.getTempKey());
                mLockClient.send(datab, 1);
            }
        } else {
            mLockClient.send(message, 0);
        }

    }


}
