/*
 * Keeps one shared link to a Bluetooth LAN gateway or device at a time through Ble. connect opens
 * the link and onReady enables notifications. Only onNotifySuccess records mConnectedDevice and
 * reports connected, so send can write only after that step. send splits a frame into packets on
 * mSendQueue, and writeNext writes them one by one, called again from each write callback until
 * the queue is empty. Incoming notifications pass through unpack, which joins and decrypts them
 * for the listener, and any link loss runs onLinkLost to reset shared state under mLock and report
 * disconnected.
 */
package cn.com.dravavia.gnblelib.basic.blelan;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import cn.com.dravavia.gnblelib.basic.BasicBle;
import cn.com.dravavia.gnblelib.basic.LanSDKConstant;
import cn.com.dravavia.gnblelib.listener.ScanListener;
import cn.com.dravavia.gnblelib.utils.Aes128Util;
import cn.com.dravavia.gnblelib.utils.DataUtils;
import cn.com.dravavia.utils.HexUtil;
import cn.com.dravavia.utils.log.GNSmartLog;
import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.callback.BleNotiftCallback;
import cn.com.heaton.blelibrary.ble.callback.BleWriteCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.alibaba.fastjson.JSONObject;
import com.dravavia.bluetooth.bean.GNBISScanResult;
import com.dravavia.bluetooth.scan.GNBISScanCallback;
import com.dravavia.scan.GNScanWrapper;
import com.dravavia.scan.bean.GNScanError;
import com.facebook.react.bridge.ReadableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 蓝牙局域网网关/蓝牙设备的连接：扫描、按 mac 连接、收发十六进制帧。
 * <p>
 * 链路分包同 LockClient：每包 4 字节头（消息ID、协议类型 0xA1、最大包序/当前包序、包体长度）加最多 16 字节包体。
 * 设置了设备密钥(DS)后整帧用 AES-128 加密后再分包，收到的整帧先解密。
 * 回调：257 连接状态 {mac, productId, connectStatus}，258 设备数据帧 byte[]。
 */
public class BleLanClient extends BasicBle {

    private static final String TAG = "BleLanClient";
    private static final String SCAN_TAG = "BleLanScanTag";
    private static final int PROTOCOL_LAN = 0xA1;
    /**
     * Body bytes per packet; with a 4-bit packet index a frame spans at most 16 packets, so 256
     * bytes.
     */
    private static final int MAX_BODY = 16;

    /**
     * Created by getInstance; every caller shares its connection state, secret and listener.
     */
    private static BleLanClient ourInstance;

    private final Context mContext;
    private final Ble<BleDevice> ble = Ble.getInstance();
    /**
     * Packets waiting to be written; writeNext takes one at a time, so they leave in the order
     * send queued them.
     */
    private final Queue<byte[]> mSendQueue = new ConcurrentLinkedQueue<>();
    /**
     * Partial incoming frames keyed by the 4-bit message id, kept until the packet whose index
     * equals the maximum arrives.
     */
    private final Map<Integer, byte[]> mRecDataMap = new HashMap<>();
    private final Object mLock = new Object();

    private LanCallBackListener mCallback;
    /**
     * Set only once notifications are enabled and cleared on link loss; send and writeNext do
     * nothing while it is null.
     */
    private BleDevice mConnectedDevice;
    private String mTargetMac;
    private int mTargetPid;
    private String mConnectedMode = LanSDKConstant.LAN_CONNECT_OPT;
    /**
     * Hex key from setDeviceSecret; when null or empty, frames go out and come in as plain bytes.
     */
    private String mDeviceSecret;
    /**
     * Id for the next frame, cycling 1 to 15 so it fits the low nibble that unpack reads; 0 is
     * never used.
     */
    private int mMsgID = 1;
    /**
     * True while a packet write is outstanding, so send starts writeNext only when the chain is
     * idle.
     */
    private boolean mWriting = false;

    private BleLanClient(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized BleLanClient getInstance(Context context) {
        if (ourInstance == null) {
            ourInstance = new BleLanClient(context);
        }
        return ourInstance;
    }

    @Override
    public void startScan(String filterValue, ScanListener listener) {
    }

    @Override
    public void startScan(List<ReadableMap> filters, ScanListener listener) {
    }

    /**
     * @param onlyCanAdd 只回调可添加（已重置）的设备
     */
    @Override
    public void startScan(List<Integer> pids, final boolean onlyCanAdd, final ScanListener listener) {
        // A null or empty pid list leaves the filter empty, which accepts every product id.
        final HashSet<Integer> filter = new HashSet<>();
        if (pids != null) {
            filter.addAll(pids);
        }
        GNScanWrapper.INSTANCE.startScan(SCAN_TAG, new GNBISScanCallback() {
            @Override
            public void onLeScan(GNBISScanResult result) {
                if (!filter.isEmpty() && !filter.contains(result.getProductId())) {
                    return;
                }
                if (onlyCanAdd && !result.getCanAddDevice()) {
                    return;
                }
                // The scan stops at the first device that passes both filters, and only that
                // device is reported.
                stopScan();
                JSONObject json = new JSONObject();
                json.put("mac", result.getAddress());
                json.put("productId", result.getProductId());
                json.put("deviceName", result.getDevicename());
                GNSmartLog.d(TAG, "onLeScan==>" + json.toJSONString());
                listener.onLeScan(json.toJSONString());
            }

            @Override
            public void onError(GNScanError errorCode) {
                super.onError(errorCode);
                listener.onScanFailed(errorCode.getCode());
            }
        });
    }

    @Override
    public void stopScan() {
        GNScanWrapper.INSTANCE.stopScan(SCAN_TAG);
    }

    @Override
    public void connect(String mac, int pid, String mode) {
        synchronized (mLock) {
            // A null or empty mac, or Bluetooth switched off, returns without any status callback.
            if (mac == null || mac.length() == 0 || !ble.isBleEnable()) {
                return;
            }
            mTargetMac = mac;
            mTargetPid = pid;
            mConnectedMode = mode;
            // An existing link is reported as connected at once without a new connect;
            // mConnectedDevice is left as it is.
            if (ble.isConnected(mac)) {
                notifyStatus(true);
                return;
            }
            GNSmartLog.e(TAG, mode + "--connect==>" + mac);
            ble.connect(mac, new BleConnectCallback<BleDevice>() {
                @Override
                public void onConnectionChanged(BleDevice device) {
                    // A drop after connecting closes the device and resets state the same way as a
                    // failed or timed-out connect.
                    if (device.isDisconnected()) {
                        ble.close(device.getBleAddress());
                        onLinkLost();
                    }
                }

                @Override
                public void onReady(BleDevice device) {
                    super.onReady(device);
                    // Connected is not reported here but after notifications are enabled, so send
                    // cannot write before replies can arrive.
                    ble.startNotify(device, mNotifyCallback);
                }

                @Override
                public void onConnectException(BleDevice device, int errorCode) {
                    super.onConnectException(device, errorCode);
                    GNSmartLog.e(TAG, "onConnectException-->" + errorCode);
                    ble.close(device.getBleAddress());
                    onLinkLost();
                }

                @Override
                public void onConnectTimeOut(BleDevice device) {
                    super.onConnectTimeOut(device);
                    GNSmartLog.e(TAG, "onConnectTimeOut");
                    ble.close(device.getBleAddress());
                    onLinkLost();
                }
            });
        }
    }

    private final BleNotiftCallback<BleDevice> mNotifyCallback = new BleNotiftCallback<BleDevice>() {
        @Override
        public void onNotifySuccess(BleDevice device) {
            super.onNotifySuccess(device);
            synchronized (mLock) {
                mConnectedDevice = device;
            }
            notifyStatus(true);
        }

        @Override
        public void onChanged(BleDevice device, BluetoothGattCharacteristic characteristic) {
            // Each notification is one packet; only a completed frame reaches the listener, with
            // the device's mac.
            byte[] frame = unpack(characteristic.getValue());
            if (frame != null && mCallback != null) {
                mCallback.onLanCallback(LanSDKConstant.LAN_DATA_NOTIFY_TYPE, device.getBleAddress(), frame);
            }
        }
    };

    /**
     * 收到一包数据，最后一包时返回整帧（已解密），否则缓存并返回 null
     */
    private byte[] unpack(byte[] data) {
        // Anything shorter than the 4-byte header or not carrying the LAN protocol byte is
        // dropped.
        if (data == null || data.length < 4 || (data[1] & 0xff) != PROTOCOL_LAN) {
            return null;
        }
        // Example: header 03 A1 21 10 gives message 3, packet 1 of 0 to 2, 16 body bytes, so it
        // joins the cached packet 0 and waits for packet 2.
        int msgID = data[0] & 0x0f;
        int pkgMaxIndex = (data[2] >> 4) & 0x0f;
        int pkgCurrentIndex = data[2] & 0x0f;
        int dataLength = data[3] & 0xff;
        // A length byte larger than the bytes that follow drops the packet; the partial frame
        // already cached for that id stays.
        if (dataLength > data.length - 4) {
            GNSmartLog.e(TAG, "unpack==invalid dataLength:" + dataLength);
            return null;
        }
        // Taking the cache out of the map means a finished frame leaves nothing behind and a
        // packet with index 0 discards any older partial.
        byte[] cache = mRecDataMap.remove(msgID);
        byte[] body = DataUtils.subBytes(data, 4, dataLength);
        byte[] frame = pkgCurrentIndex != 0 && cache != null ? DataUtils.byteMergerAll(cache, body) : body;
        if (pkgCurrentIndex != pkgMaxIndex) {
            mRecDataMap.put(msgID, frame);
            return null;
        }
        String secret = mDeviceSecret;
        if (secret == null || secret.length() == 0) {
            return frame;
        }
        // Decryption runs on the whole joined frame, matching send, which encrypts before
        // splitting.
        return Aes128Util.decrypt(frame, HexUtil.hexStr2Bytes(secret));
    }

    /**
     * 发送一帧十六进制数据，超过 16 字节时分包
     */
    @Override
    public void send(String data) {
        synchronized (mLock) {
            // A frame is sent only when a device is recorded and still connected; otherwise it is
            // dropped with a log line.
            if (data == null || mConnectedDevice == null || !mConnectedDevice.isConnected()) {
                GNSmartLog.e(TAG, "send: 设备未连接");
                return;
            }
            byte[] frame = DataUtils.hexString2ByteArray(data);
            // With a secret set, the hex text is encrypted instead of plainly decoded; a null
            // result drops the frame.
            if (mDeviceSecret != null && mDeviceSecret.length() > 0) {
                frame = Aes128Util.encryptHex(data, mDeviceSecret);
                if (frame == null) {
                    GNSmartLog.e(TAG, "send: 加密失败");
                    return;
                }
            }
            // Index of the last packet: a 40-byte frame gives (40 - 1) / 16 = 2, so packets of 16,
            // 16 and 8 bytes; an empty frame gives one packet of length 0.
            int last = frame.length == 0 ? 0 : (frame.length - 1) / MAX_BODY;
            // A 17th packet cannot be indexed in a nibble, so frames over 256 bytes are refused.
            if (last > 0x0f) {
                GNSmartLog.e(TAG, "send: 数据过长 " + frame.length);
                return;
            }
            for (int i = 0; i <= last; i++) {
                int from = i * MAX_BODY;
                int length = Math.min(MAX_BODY, frame.length - from);
                // The third byte holds the last index high and this index low: 0x20, 0x21, 0x22
                // for the 40-byte example.
                byte[] header = {(byte) mMsgID, (byte) PROTOCOL_LAN, (byte) ((last << 4) | i), (byte) length};
                mSendQueue.offer(DataUtils.byteMergerAll(header, DataUtils.subBytes(frame, from, length)));
            }
            // All packets of a frame share one id; the next frame takes the following id, wrapping
            // from 15 back to 1.
            mMsgID = mMsgID >= 15 ? 1 : mMsgID + 1;
            // If a write is already running, its callbacks reach these packets.
            if (!mWriting) {
                writeNext();
            }
        }
    }

    private void writeNext() {
        synchronized (mLock) {
            byte[] packet = mSendQueue.poll();
            // An empty queue or lost device ends the chain and clears the flag, so the next send
            // restarts it.
            mWriting = packet != null && mConnectedDevice != null;
            if (!mWriting) {
                return;
            }
            ble.write(mConnectedDevice, packet, mWriteCallback);
        }
    }

    private final BleWriteCallback<BleDevice> mWriteCallback = new BleWriteCallback<BleDevice>() {
        @Override
        public void onWriteSuccess(BleDevice device, BluetoothGattCharacteristic characteristic) {
            // Each finished write pulls the next packet, so at most one write is in flight.
            writeNext();
        }

        @Override
        public void onWiteFailed(BleDevice device, String failInfo) {
            super.onWiteFailed(device, failInfo);
            GNSmartLog.e(TAG, "onWiteFailed" + failInfo);
            // A failed packet is not retried; the chain moves on to the next one.
            writeNext();
        }
    };

    /**
     * Clearing queued packets and partial frames keeps data of one link out of the next; status
     * goes out after the lock is released.
     */
    private void onLinkLost() {
        synchronized (mLock) {
            mConnectedDevice = null;
            mSendQueue.clear();
            mRecDataMap.clear();
            mWriting = false;
        }
        notifyStatus(false);
    }

    /**
     * 257：连接状态
     */
    private void notifyStatus(boolean connected) {
        // Without a registered listener, status changes are dropped, not stored.
        if (mCallback == null) {
            return;
        }
        JSONObject json = new JSONObject();
        json.put("mac", mTargetMac);
        json.put("productId", mTargetPid);
        json.put("connectStatus", connected ? "connected" : "disconnected");
        // The second argument is the mode given to connect, and the payload carries the mac and
        // pid from that call.
        mCallback.onLanCallback(LanSDKConstant.LAN_DATA_STATUS_TYPE, mConnectedMode, json);
    }

    /**
     * Android 7.0 断开时系统可能不回调连接变化，由广播主动上报断开
     */
    public void disConnectException() {
        // Does nothing until a device has finished connecting; otherwise closes it and reports
        // disconnected.
        BleDevice device = mConnectedDevice;
        if (device == null) {
            return;
        }
        ble.close(device.getBleAddress());
        onLinkLost();
    }

    /**
     * @param mac 为空时断开所有设备
     */
    @Override
    public void disconnected(String mac) {
        if (ble.isScanning()) {
            ble.stopScan();
        }
        // An empty mac, or one Ble has no device for, disconnects every device instead of one.
        BleDevice device = mac == null || mac.length() == 0 ? null : ble.getBleDevice(mac);
        if (device != null) {
            ble.cancelConnectting(device);
            ble.disconnect(device);
        } else {
            ble.disconnectAll();
        }
    }

    @Override
    public boolean isBleDevConnected(String mac) {
        return ble.isConnected(mac);
    }

    @Override
    public String getConnectedMac() {
        BleDevice device = mConnectedDevice;
        return device == null ? "" : device.getBleAddress();
    }

    @Override
    public void registListener(LanCallBackListener listener) {
        mCallback = listener;
    }

    @Override
    public void removeListener() {
        mCallback = null;
    }

    @Override
    public void setDeviceSecret(String secret) {
        // Applies to the next frame sent or completed; null or empty turns encryption off in both
        // directions.
        mDeviceSecret = secret;
    }
}
