/*
 * Keeps one BLE link to a lock-type device: it finds the device by product id or by address,
 * connects with a limited number of retries, and exchanges framed messages with it. Outgoing data
 * is split into 16-byte bodies, each with a 4-byte header, and the packets are queued in
 * LockQueue. They are written one at a time, and each successful write pulls the next packet.
 * Incoming notifications of protocol type 0xa2 are put back together per message id; once the last
 * packet has arrived and the payload is framed by A9…9A, the bytes go to the registered listener.
 * Link state is kept in mBLStatus and mReConnectNum, and connectLockChannel reports link up and
 * down with a code that depends on the connect mode.
 */
package cn.com.dravavia.gnblelib.basic.bleLock;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.ScanResult;

import cn.com.dravavia.gnblelib.basic.BasicBle;
import cn.com.dravavia.gnblelib.basic.LanSDKConstant;
import cn.com.dravavia.gnblelib.listener.ScanListener;
import cn.com.dravavia.gnblelib.utils.DataUtils;
import cn.com.dravavia.utils.HexUtil;
import cn.com.dravavia.utils.log.GNSmartLog;
import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotiftCallback;
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;
import cn.com.heaton.blelibrary.ble.queue.RequestTask;

import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

public class LockClient extends BasicBle {

    private final String TAG = "LockClient";
    private static LockClient ourInstance;

    private BleDevice mConnectedDevice; //当前连接的设备

    private Ble<BleDevice> ble = Ble.getInstance();

    /**
     * Creates the shared instance on the first call; later calls return the same object.
     */
    public static LockClient getInstance() {
        if (ourInstance == null) {
            ourInstance = new LockClient();
        }
        return ourInstance;
    }

    /**
     * Current phase of the link. stopScan and ACLDisconnected branch on it, so every callback that
     * changes the link must update it.
     */
    private int mBLStatus = LanSDKConstant.LAN_BT_NONE;//蓝牙操作状态

    public LockClient() {
        mRecDataMap = new HashMap<>();
    }

    private LanCallBackListener mCallback;

    private String mTargetMac;  //当前连接的目标mac
    /**
     * Decides how connectLockChannel reports link changes; only "lan_connect_opt" and
     * "lan_connect_add" lead to a listener call.
     */
    private String mConnectedMode = "lan_connect_opt";//连接模式

    /**
     * Ignores an empty MAC and a disabled adapter. It records the target MAC even when that device
     * is already connected, and then returns without changing the mode or status. Otherwise it
     * resets the retry counter and starts the real connect after a 500 ms delay, all under mLock.
     */
    @Override
    public void connect(String mac, int pid, String mode) {
        synchronized (mLock) {
            if (mac == null || mac.length() == 0 || !ble.isBleEnable()) {
                return;
            }
            mTargetMac = mac;
            if (ble.isConnected(mac)) {
                return;
            }
            mConnectedMode = mode;
            mBLStatus = LanSDKConstant.LAN_BT_CONNECTING;
            GNSmartLog.e(TAG, mConnectedMode + "--connect==>" + mac);
            mReConnectNum = 0;

            excTaskDelay(new TimerTask() {
                @Override
                public void run() {
                    connect(mac);
                }
            }, 500);
        }

    }

    //连接
    private void connect(final String mac) {
        // Starts the GATT connection and feeds each outcome back into the retry logic. Readiness
        // turns on notifications and starts the write path; a connect exception retries through a
        // disconnect callback until mReConnectNum is above 2.
        mBLStatus = LanSDKConstant.LAN_BT_CONNECTING;
        ble.connect(mac, new BleConnectCallback<BleDevice>() {
            @Override
            public void onConnectionChanged(BleDevice device) {
                GNSmartLog.e("onConnectionChanged==isDisconnected=" + device.isDisconnected() + "==mBLStatus==" + mBLStatus + "==mReConnectNum==" + mReConnectNum);
                // With the adapter off no retry can succeed, so the link is torn down and reported
                // as lost whatever the counter holds.
                if (!ble.isBleEnable()) {
                    GNSmartLog.e("onConnectionChanged");
                    disconnected(device.getBleAddress());
                    connectLockChannel(false, device);
                    ble.close(mac);
                } else {
                    if (device.isDisconnected()) {
                        ble.close(mac);
                        mBLStatus = LanSDKConstant.LAN_BT_DISCONNECTED;
                        // While the counter is below 3 the drop is not reported here;
                        // ACLDisconnected sees the DISCONNECTED status and retries. After
                        // onNotifySuccess the counter is 3, so losing an established link is
                        // reported at once.
                        if (mReConnectNum > 2) {
                            connectLockChannel(false, device);
                        }
                    }
                }
            }

            @Override
            public void onConnectCancel(BleDevice device) {
                super.onConnectCancel(device);
                GNSmartLog.e("onConnectCancel");
            }

            @Override
            public void onReady(BleDevice device) {
                super.onReady(device);
                mBLStatus = LanSDKConstant.LAN_BT_CONNECTED;
                GNSmartLog.e(TAG, "onReady");
                // 开启通知
                ble.startNotify(device, bleNotiftCallback);
                mConnectedDevice = device;
                // An empty write is sent so that its success callback runs and starts draining any
                // packets already waiting in LockQueue.
                ble.write(mConnectedDevice, new byte[0], mBleWirteCallListener);
            }

            @Override
            public void onConnectException(BleDevice device, int errorCode) {//连接异常
                super.onConnectException(device, errorCode);
                GNSmartLog.e("onConnectException-->mReConnectNum==" + mReConnectNum + "--errorCode--" + errorCode);
                // The retry starts only after the disconnect completes, so the new attempt never
                // overlaps the failed one. The counter goes 0→1→2→3 over three retries; the next
                // failure sees 3 and reports disconnected.
                ble.disconnect(device, new BleConnectCallback<BleDevice>() {
                    @Override
                    public void onConnectionChanged(BleDevice device) {
                        GNSmartLog.e("onConnectException--->onConnectionChanged isDisconnected=" + device.isDisconnected());
                        mBLStatus = LanSDKConstant.LAN_BT_DISCONNECTED;
                        if (mReConnectNum > 2) {
                            connectLockChannel(false, device);
                        } else {
                            mReConnectNum++;
                            connect(device.getBleAddress());
                        }
                    }
                });
            }

            @Override
            public void onConnectTimeOut(BleDevice device) {//连接超时
                super.onConnectTimeOut(device);
                GNSmartLog.e(TAG, "onConnectTimeOut");
                mBLStatus = LanSDKConstant.LAN_BT_DISCONNECTED;
                // A timeout gets no retry: every link is dropped and the failure is reported
                // directly.
                ble.disconnectAll();
                connectLockChannel(false, device);
            }
        });
    }

    /**
     * Retry counter: 0 to 2 allow another attempt, and anything above 2 means report the drop
     * instead. Code that ends a session sets it to 3 to stop retries.
     */
    private int mReConnectNum = 0;  //重连次数

    //连接通道返回
    private void connectLockChannel(boolean isConnected, BleDevice device) {
        // Turns a link change into a listener call. Control mode sends code 262 with "connected"
        // or "disconnected"; the add flow sends code 260 with a JSON state message carrying the
        // target MAC. A disconnect also clears mConnectedDevice and the pending write queue, so
        // old packets are not written after a reconnect. An unknown mode changes nothing.
        String result = "";
        switch (mConnectedMode) {
            case "lan_connect_opt"://控制蓝牙通道
                if (isConnected) {
                    result = "connected";
                    mConnectedDevice = device;
                } else {
                    result = "disconnected";
                    mConnectedDevice = null;
                    LockQueue.getInstance().clear();
                }
                if (mCallback != null) {
                    mCallback.onLanCallback(262, result, null);//连接断开（对应蓝牙连接和断开通知）
                }
                break;
            case "lan_connect_add": //添加网关流程
                JSONObject json = new JSONObject();
                json.put("type", "addFlow");
                json.put("mac", mTargetMac);
                json.put("key", "LANBT_STATE_MESSAGE");
                if (isConnected) {
                    json.put("result", "connected");
                    result = "connected";
                    mConnectedDevice = device;
                } else {
                    json.put("result", "disconnected");
                    result = "disconnected";
                    mConnectedDevice = null;
                    LockQueue.getInstance().clear();
                }
                if (mCallback != null) {
                    mCallback.onLanCallback(260, result, json);
                }
                break;
            default:
                break;
        }

    }

    /**
     * Chains the queued writes: each successful write takes the next task, so only one write is in
     * flight at a time. The isEmpty check is needed because getWriteTask blocks on an empty queue.
     */
    private BleWriteCallback<BleDevice> mBleWirteCallListener = new BleWriteCallback<BleDevice>() {

        @Override
        public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
            GNSmartLog.e("LockClient", "wirte_callback" + HexUtil.bytes2HexStr(characteristic.getValue()));
            if (!LockQueue.getInstance().isEmpty()) {
                ble.writeQueue(LockQueue.getInstance().getWriteTask(), 20);
            }
        }

        @Override
        public void onWiteFailed(BleDevice device, String failInfo) {
            GNSmartLog.e(TAG, "onWiteFailed" + failInfo);
            super.onWiteFailed(device, failInfo);
        }
    };

    //设置通知
    private BleNotiftCallback<BleDevice> bleNotiftCallback = new BleNotiftCallback<BleDevice>() {
        // Rebuilds one message from notification packets. Byte 0 is the message id, byte 1 the
        // protocol type, byte 2 holds the last-packet index (high nibble) and the current index
        // (low nibble), byte 3 is the body length, and the body starts at byte 4. Bodies are added
        // as uppercase hex under the message id until the current index equals the last index.
        @Override
        public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {

            GNSmartLog.e(TAG, "onChanged==data:" + DataUtils.bytes2HexUp(characteristic.getValue()));
            byte[] data = characteristic.getValue();
            // Frames shorter than the 4-byte header are dropped.
            if (data == null || data.length < 4) {
                return;
            }

            int protocolType = data[1] & 0xff;  //协议类型 0xa2
            if (protocolType == 0xa2) {
                // The id is read as a signed byte, so ids of 0x80 and above become negative keys;
                // this is the same for every packet of one message.
                int msgID = data[0];//递增消息ID
                int pkterInfo = data[2];//包信息
                int pkgMaxIndex = pkterInfo >> 4;//总包
                // Byte 2 is sign-extended, so >>4 gives a negative value when its top bit is set,
                // and adding 16 restores the nibble. For example, 0xF3 becomes -13, -13 >> 4 = -1,
                // -1 + 16 = 15, and the low nibble is 3.
                if (pkgMaxIndex < 0) {
                    pkgMaxIndex = 16 + pkgMaxIndex;
                }
                int pkgCurrentIndex = pkterInfo & 0x0f; //当前包索引
                GNSmartLog.e("pkgMaxIndex=" + pkgMaxIndex);
                GNSmartLog.e("pkgCurrentIndex=" + pkgCurrentIndex);
                StringBuffer recData = new StringBuffer();
                // Packet 0 starts an empty buffer, so anything left from an unfinished earlier
                // message with the same id is replaced when the entry is written.
                if (pkgCurrentIndex != 0) {//如果不是第一包，处理缓存
                    String str = mRecDataMap.get(msgID);
                    if (str != null) {
                        recData.append(str);
                    }
                }
                int dataLength = data[3];
                // The length byte is signed as well: lengths of 0x80 or more come out negative and
                // are rejected, and so is a length that runs past the end of the frame.
                if (dataLength < 0 || dataLength > data.length - 4) {
                    GNSmartLog.e(TAG, "onChanged==invalid dataLength:" + dataLength);
                    return;
                }
                byte[] bodyData = new byte[dataLength];
                System.arraycopy(data, 4, bodyData, 0, bodyData.length);
                String str = DataUtils.bytes2HexUp(bodyData);
                recData.append(str);
                if (pkgMaxIndex != pkgCurrentIndex) {//如果当前包不是最大包，作缓存
                    mRecDataMap.put(msgID, recData.toString());
                } else {//如果是最后一包，返回到上层
                    if (mCallback != null) {
                        String targetData = recData.toString();
                        // The text is uppercase hex of even length, so these tests check that the
                        // first byte is 0xA9 and the last byte is 0x9A.
                        if (targetData != null && targetData.startsWith("A9") && targetData.endsWith("9A")) {
                            mCallback.onLanCallback(259, null, DataUtils.hexString2ByteArray(targetData));
                        } else {
                            GNSmartLog.e("onChanged==data:", "检查头部或尾部是否是A9、9A");
                        }
                    }
                    // The cache entry is removed whether or not the payload passed the frame check
                    // and whether or not a listener exists.
                    if (mRecDataMap.containsKey(msgID)) {
                        mRecDataMap.remove(msgID);
                    }
                }
            }


        }

        @Override
        public void onNotifySuccess(BleDevice device) {
            GNSmartLog.e(TAG, "onNotifySuccess");
            super.onNotifySuccess(device);
            // Setting the counter to 3 marks the link as established, so later drops are reported
            // and not retried.
            mReConnectNum = 3;
            connectLockChannel(true, device);//成功连接
        }

        @Override
        public void onNotifyCanceled(BleDevice device) {
            GNSmartLog.e(TAG, "onNotifyCanceled");
            super.onNotifyCanceled(device);
        }
    };

    /**
     * Turns the hex text into bytes; the connection check happens in sendEntityData.
     */
    public void send(String targetData, int msgDirect) {
        GNSmartLog.e(TAG, "sendDataS==" + targetData);
        byte[] sendData = DataUtils.hexString2ByteArray(targetData);
        sendEntityData(sendData, msgDirect);

    }

    public void send(byte[] targetData, int msgDirect) {
        if (mConnectedDevice == null) {
            return;
        }

        GNSmartLog.e(TAG, "sendDataB==" + DataUtils.bytes2HexUp(targetData));
        sendEntityData(targetData, msgDirect);

    }

    /**
     * 由于底层单包只有20个字节，需要进行分包多次发送
     *
     * @param data
     * @param msgDirect
     */
    private void sendEntityData(byte[] data, int msgDirect) {
        // If the device is missing or not connected, the message is dropped and the link is
        // reported as lost.
        synchronized (mLock) {
            if (mConnectedDevice == null || !mConnectedDevice.isConnected()) {
                GNSmartLog.e("sendQueue--sendData: ", "mConnectedDevice为空或已断开" + mConnectedDevice);
                connectLockChannel(false, null);
                return;
            }
            boolean bBeforEmpty = LockQueue.getInstance().isEmpty();
            int maxLength = 16;
            int recLength = data.length;
            if (recLength <= maxLength) {
                sendLockQueue(0, 0, data, msgDirect);
            } else {
                // packetNums is the index of the last packet. For 40 bytes: 40/16 − 1 = 1, and the
                // remainder 8 raises it to 2, giving packets of 16, 16 and 8. For 32 bytes the
                // remainder is 0, so packetNums is 1 and the last packet takes a full 16. For 17
                // bytes the packets are 16 and 1.
                int packetNums = (recLength / maxLength) - 1;
                int surplus = recLength % maxLength;
                if (surplus > 0) {
                    packetNums += 1;
                }
                for (int i = 0; i <= packetNums; i++) {
                    byte[] temp;
                    if (i == packetNums) {
                        if (surplus == 0) {
                            surplus = maxLength;
                        }
                        temp = new byte[surplus];
                        System.arraycopy(data, i * maxLength, temp, 0, surplus);
                    } else {
                        temp = new byte[maxLength];
                        System.arraycopy(data, i * maxLength, temp, 0, maxLength);
                    }
                    sendLockQueue(packetNums, i, temp, msgDirect);
                }
            }
            // Every packet of one message carries the same id; the id only moves on after the
            // whole message is queued.
            mMsgID++;
            // Writing is started here only when the queue was empty before; otherwise the running
            // onWriteSuccess chain will reach these packets.
            if (bBeforEmpty && !LockQueue.getInstance().isEmpty()) {
                ble.writeQueue(LockQueue.getInstance().getWriteTask(), 20);
            }
        }
    }


    /**
     * The header text "%X%XA0%X%X%02X" gives byte 0 = ctrlCmd and msgID, one hex digit each; byte
     * 1 = 0xA0; byte 2 = last index and current index; byte 3 = body length. For example, ctrlCmd
     * 1, id 3, last index 2, index 1 and 16 bytes give "13A02110", which is 13 A0 21 10.
     */
    private void sendLockQueue(int pCount, int pIndex, byte[] data, int ctrlCmd) {
        // Message ids cycle from 1 to 15; 0 is never sent.
        if (mMsgID > 15) {
            mMsgID = 1;
        }
        String pkgDetal = String.format("%X%XA0%X%X%02X", ctrlCmd, mMsgID, pCount, pIndex, data.length);
        byte[] detalData = DataUtils.hexString2ByteArray(pkgDetal);
        byte[] sendData = DataUtils.byteMergerAll(detalData, data);
        GNSmartLog.e("sendQueue--sendData:" + HexUtil.bytes2HexStr(sendData));
        // The check runs for each packet, so if the device drops during a loop, each remaining
        // call reports the loss and queues nothing.
        if (mConnectedDevice == null || !mConnectedDevice.isConnected()) {
            GNSmartLog.e("sendQueue--sendData: ", "mConnectedDevice为空或已断开" + mConnectedDevice);
            connectLockChannel(false, null);
            return;
        }
        LockQueue.getInstance().putWriteTask(RequestTask.newWriteTask(mConnectedDevice.getBleAddress(), sendData));
    }


    /**
     * Maps each message id to the uppercase hex of the bodies received so far.
     */
    private Map<Integer, String> mRecDataMap;  //消息缓存
    private int mMsgID = 1;
    /**
     * Guards the public connect and sendEntityData; the BLE callbacks do not take it.
     */
    private Object mLock = new Object();


    @Override
    public void send(String data) {

    }


    /**
     * Scans for up to 60 seconds. A device is accepted when its advertised pid equals a filter's
     * globalProductId and its config-net bit is set. The first match stops the scan, becomes the
     * target MAC, and is reported as JSON with mac, name, productKey, reset flag and pid; only the
     * first matching filter is used.
     */
    @Override
    public void startScan(final List<ReadableMap> filers, final ScanListener callback) {
        mReConnectNum = 0;
        ble.startScan(new BleScanCallback<BleDevice>() {

            @Override
            public void onStart() {
                super.onStart();
                mBLStatus = LanSDKConstant.LAN_BT_SCANNING;
            }

            @Override
            public void onLeScan(BleDevice device, ScanResult result) {
                int rssi = result.getRssi();    //信号值
                byte[] scanRecord = result.getScanRecord().getBytes(); //原始广播包
                GNSmartLog.e(TAG, device.getBleAddress() + "==scanRecord==" + DataUtils.bytes2HexUp(scanRecord));
                int pid = DataUtils.byteHexString2Int(scanRecord, false); //产品pid
                GNSmartLog.e(TAG, "onLeScan===mac==" + device.getBleAddress() + "==pid==" + pid);
                for (ReadableMap map : filers) {
                    int globalProductId = map.getInt("globalProductId");
                    // Bit 1 of advertising byte 12 must be 1; if it is not, or the pid differs,
                    // the next filter is tried.
                    if (globalProductId != pid||isConfigNet(scanRecord[12])!=1) {
                        continue;
                    }
                    //停止扫描
                    ble.stopScan();
                    mTargetMac = device.getBleAddress();
                    JSONObject json = new JSONObject();
                    json.put("mac", device.getBleAddress());
                    String bleDeviceName = DataUtils.getBLEDeviceName(scanRecord);
                    json.put("deviceName", bleDeviceName);
                    json.put("productKey", map.getString("productKey"));
                    json.put("isReset", Integer.valueOf(isRest(scanRecord[12])));
                    json.put("pid", Integer.valueOf(globalProductId));
                    callback.onLeScan(json.toJSONString());
                    GNSmartLog.e("onLeScan===符合规则的mac==" + device.getBleAddress() + "==rssi ===" + rssi + "==pid==" + pid + "==bleDeviceName==" + bleDeviceName);
                    break;
                }

            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                mBLStatus = LanSDKConstant.LAN_BT_STOPSCAN;
            }

            @Override
            public void onStop() {
                super.onStop();
                mBLStatus = LanSDKConstant.LAN_BT_STOPSCAN;
            }
        }, 60 * 1000);
    }

    /**
     * Scans until a device with exactly this address appears (String equals, case-sensitive), then
     * stops and reports its name, reset flag and pid. A normal stop also calls
     * callback.onScanFailed with LAN_BT_STOPSCAN, so the caller sees the end of the scan either
     * way.
     */
    @Override
    public void startScan(final String targetMac, final ScanListener callback) {
        mReConnectNum = 0;
        mTargetMac = targetMac;
        ble.startScan(new BleScanCallback<BleDevice>() {

            @Override
            public void onStart() {
                super.onStart();
                mBLStatus = LanSDKConstant.LAN_BT_SCANNING;
            }

            @Override
            public void onLeScan(BleDevice device, ScanResult result) {
                int rssi = result.getRssi();    //信号值
                byte[] scanRecord = result.getScanRecord().getBytes(); //原始广播包
                GNSmartLog.e(TAG, targetMac + "==connect===mac==" + device.getBleAddress());
                if (device.getBleAddress().equals(targetMac)) {
                    //停止扫描
                    ble.stopScan();
                    int pid = DataUtils.byteHexString2Int(scanRecord, false); //产品pid
                    JSONObject json = new JSONObject();
                    String bleDeviceName = DataUtils.getBLEDeviceName(scanRecord);
                    json.put("deviceName", bleDeviceName);
                    json.put("isReset", Integer.valueOf(isRest(scanRecord[12])));
                    json.put("pid", Integer.valueOf(pid));
                    callback.onLeScan(json.toJSONString());
                    GNSmartLog.e(device.getBleName() + "====connect===符合规则的mac==" + device.getBleAddress() + "==pid==" + pid + "==bleDeviceName==" + bleDeviceName);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                mBLStatus = LanSDKConstant.LAN_BT_STOPSCAN;
                callback.onScanFailed(errorCode);
            }

            @Override
            public void onStop() {
                super.onStop();
                mBLStatus = LanSDKConstant.LAN_BT_STOPSCAN;
                callback.onScanFailed(LanSDKConstant.LAN_BT_STOPSCAN);
            }
        });
    }

    @Override
    public void startScan(List<Integer> pids, boolean isSend, ScanListener callback) {

    }

    /**
     * The counter is set to 3 first, so any disconnect this causes is reported instead of retried.
     */
    @Override
    public void stopScan() {
        mReConnectNum = 3;
        GNSmartLog.e("stopScan-->---mBLStatus-->" + mBLStatus);
        // The action depends on the current phase. During CONNECTING the pending device is looked
        // up by the target MAC when mConnectedDevice is not yet set.
        if (mBLStatus == LanSDKConstant.LAN_BT_SCANNING) {
            ble.stopScan();
        } else if (mBLStatus == LanSDKConstant.LAN_BT_CONNECTING) {
            BleDevice pending = mConnectedDevice != null ? mConnectedDevice : ble.getBleDevice(mTargetMac);
            if (pending != null) {
                LockQueue.getInstance().clear();
                ble.cancelConnectting(pending);
            }
        } else if (mBLStatus == LanSDKConstant.LAN_BT_CONNECTED) {
            LockQueue.getInstance().clear();
            ble.disconnect(mConnectedDevice);
        }

    }

    @Override
    public void setDeviceSecret(String secret) {

    }

    /**
     * Stops retries, drops pending writes and stops any running scan. It then cancels and
     * disconnects the device if the library knows this address, and otherwise disconnects all
     * links.
     */
    @Override
    public void disconnected(String mac) {
        mReConnectNum = 3;
        GNSmartLog.e("disconnected-->" + mac + "---mBLStatus-->" + mBLStatus);
        LockQueue.getInstance().clear();
        BleDevice ble = this.ble.getBleDevice(mac);
        if (this.ble.isScanning()) {
            this.ble.stopScan();
        }
        if (ble != null) {
            GNSmartLog.e("cancelConnectting->" + mac);
            this.ble.cancelConnectting(ble);
            this.ble.disconnect(ble);
        } else {
            this.ble.disconnectAll();
        }
    }

    public void disconnecteAll() {
        mReConnectNum = 3;
        ble.disconnectAll();
    }

    @Override
    public void registListener(LanCallBackListener callback) {
        mCallback = callback;
    }

    @Override
    public String getConnectedMac() {
        return null;
    }

    @Override
    public void removeListener() {
        mCallback = null;
    }

    @Override
    public boolean isBleDevConnected(String mac) {
        return ble.isConnected(mac);
    }

    /**
     * Called on a link-level disconnect and ignored while scanning. If retries remain and the
     * status is already DISCONNECTED, it reconnects to mTargetMac at once, with no delay; once
     * retries are used up it reports the drop. Needing DISCONNECTED means a retry happens only
     * after onConnectionChanged has handled the drop.
     */
    public void ACLDisconnected() {
        GNSmartLog.e(TAG, "ACLDisconnected mBLStatus=" + mBLStatus + "==mReConnectNum==" + mReConnectNum);
        if (mBLStatus == LanSDKConstant.LAN_BT_SCANNING) {
            return;
        }
        if (mReConnectNum > 2) {//重连次数用完后上报断开
            GNSmartLog.e(TAG, "ACLDisconnected 抛蓝牙断开连接通知");
            mBLStatus = LanSDKConstant.LAN_BT_DISCONNECTED;
            connectLockChannel(false, mConnectedDevice);
        } else {
            if (mBLStatus == LanSDKConstant.LAN_BT_DISCONNECTED) {
                GNSmartLog.e(TAG, "ACLDisconnected 尝试重新连接");
                mReConnectNum++;
                connect(mTargetMac);
            }
        }
    }


    /**
     * Returns bit 0 of b: padding to 8 binary digits and reversing the string puts bit 0 at index
     * 0. For example, 0x02 gives "00000010", reversed "01000000", so the result is 0.
     */
    private int isRest(byte b) {
        String hex = Integer.toBinaryString(((int) b) & 0xFF);// 首先将byte转为无符号  然后转成二进制
        String binary = String.format("%8s", hex).replace(' ', '0');
        StringBuffer sbbi = new StringBuffer(binary);
        String resvBi = sbbi.reverse().toString();
        int top = Integer.parseInt(String.valueOf(resvBi.charAt(0)));
        GNSmartLog.e(TAG, "isRest-->" + resvBi);
        return top;
    }

    /**
     * Returns bit 1 of b in the same way; 0x02 gives the reversed string "01000000", so the result
     * is 1.
     */
    private int isConfigNet(byte b) {
        String hex = Integer.toBinaryString(((int) b) & 0xFF);// 首先将byte转为无符号  然后转成二进制
        String binary = String.format("%8s", hex).replace(' ', '0');
        StringBuffer sbbi = new StringBuffer(binary);
        String resvBi = sbbi.reverse().toString();
        int top = Integer.parseInt(String.valueOf(resvBi.charAt(1)));
        GNSmartLog.e(TAG, "isConfigNet-->" + resvBi);
        return top;
    }
}
