/*
 * Lets the app scan for, connect to and disconnect from BLE devices, and reports connection
 * changes to one registered listener. connect records the target MAC and then either reports an
 * existing link at once or opens a new one through the Ble library. Every library callback funnels
 * into connectLockChannel, which sends event 774 with "connected" or "disconnected". Scans run
 * through GNScanWrapper keyed by TAG, so stopScan, delayStopScan and disconnected all act on the
 * same scan. Register a listener before calling connect, or the status events are dropped.
 */
package cn.com.dravavia.gnblelib.basic.blecommon;

import cn.com.dravavia.gnblelib.basic.BasicBle;
import cn.com.dravavia.gnblelib.listener.ScanListener;
import cn.com.dravavia.utils.ObjectTool;
import cn.com.dravavia.utils.log.GNSmartLog;
import cn.com.heaton.blelibrary.ble.Ble;
import cn.com.heaton.blelibrary.ble.callback.BleConnectCallback;
import cn.com.heaton.blelibrary.ble.model.BleDevice;

import com.facebook.react.bridge.ReadableMap;
import com.dravavia.bluetooth.bean.GNBISScanResult;
import com.dravavia.bluetooth.scan.GNBISScanCallback;
import com.dravavia.bluetooth.utils.BleLog;
import com.dravavia.scan.GNScanWrapper;
import com.dravavia.scan.bean.GNScanError;

import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;

public class BleCommonClient extends BasicBle {
    /**
     * Shared instance, created lazily by getInstance. The public constructor can still make other
     * instances, each with its own listener and target MAC.
     */
    private static BleCommonClient ourInstance;
    private LanCallBackListener mCallback;
    private Ble<BleDevice> ble;
    /**
     * Last MAC passed to connect. getConnectedMac returns it, and nothing in this class clears it
     * on disconnect.
     */
    private String mTargetMac;
    /**
     * Lock that serialises connect calls, so the target MAC and the connected check are read and
     * changed together.
     */
    private Object obj = new Object();
    private final String TAG = "BleCommonClient";

    public BleCommonClient() {
        ble = Ble.getInstance();
    }

    public static BleCommonClient getInstance() {
        if (ourInstance == null) {
            ourInstance = new BleCommonClient();
        }
        return ourInstance;
    }

    private static final String SCAN_TAG = "BleScanTag";

    @Override
    public void connect(String mac, int pid, String connectInfo) {
        synchronized (obj) {
            // A null or empty MAC, or a disabled adapter, returns with no callback, so the
            // listener hears nothing in those cases.
            if (mac == null || mac.length() == 0) {
                return;
            }
            if (!ble.isBleEnable()) {
                return;
            }
            mTargetMac = mac;
            // An existing link is reported as connected at once, without reconnecting.
            if (ble.isConnected(mac)) {
                connectLockChannel(true, ble.getBleDevice(mac));
            } else {
                connect(mac);
            }
        }

    }

    /**
     * @param isFilter 只回调自家设备（GNBISScanCallback 只收到自家设备的结果，故两种扫描都回调）
     */
    @Override
    public void startScan(List<Integer> pids, final boolean isFilter, final ScanListener scanListener) {
        GNSmartLog.d(TAG, "startScan:开始扫描");
        // A null or empty pid list leaves the filter empty, which lets every result through.
        HashSet<Integer> filter = new HashSet<>();
        if (pids != null) {
            filter.addAll(pids);
        }
        GNScanWrapper.INSTANCE.startScan(TAG, new GNBISScanCallback() {
            @Override
            public void onLeScan(GNBISScanResult beacon) {
                JSONObject object = ObjectTool.INSTANCE.asJson(beacon);
                BleLog.INSTANCE.log(TAG, "onLeScan==>" + object);
                // optInt yields 0 when a result has no pid. With filter {5}, a result with pid 5
                // passes, while pid 7 or no pid is dropped.
                int pid = object.optInt("pid");
                if (!filter.isEmpty() && !filter.contains(pid)) {
                    return;
                }
                scanListener.onLeScan(object.toString());
            }

            @Override
            public void onError(GNScanError errorCode) {
                super.onError(errorCode);
                scanListener.onScanFailed(errorCode.getCode());
            }
        });
    }


    @Override
    public void startScan(String targetMac, ScanListener scanListener) {

    }

    @Override
    public void startScan(List<ReadableMap> pids, ScanListener scanListener) {

    }

    @Override
    public void setDeviceSecret(String dataStr) {

    }


    @Override
    public void stopScan() {
        GNScanWrapper.INSTANCE.stopScan(TAG);
    }

    public void delayStopScan() {
        GNScanWrapper.INSTANCE.stopScan(TAG);
    }


    private void connect(final String mac) {

        // Each outcome ends in one status event: ready reports connected, while a disconnect, a
        // connect exception or a timeout reports disconnected. A cancel only logs.
        ble.connect(mac, new BleConnectCallback<BleDevice>() {
            @Override
            public void onConnectionChanged(BleDevice device) {
                GNSmartLog.e("onConnectionChanged==" + device.isDisconnected());
                if (device.isDisconnected()) {
                    // close releases the library's resources for this MAC before the listener is
                    // told the link is gone.
                    BleCommonClient.this.ble.close(mac);
                    connectLockChannel(false, device);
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
                connectLockChannel(true, device);

            }

            @Override
            public void onConnectException(BleDevice device, int errorCode) {
                super.onConnectException(device, errorCode);
                GNSmartLog.e("onConnectException-->" + errorCode);
                connectLockChannel(false, device);
            }

            @Override
            public void onConnectTimeOut(BleDevice device) {
                super.onConnectTimeOut(device);
                GNSmartLog.e(TAG, "onConnectTimeOut");
                // A timeout drops every link, not only this MAC's, before it reports disconnected.
                ble.disconnectAll();
                connectLockChannel(false, device);
            }
        });
    }

    // 774: 连接状态变化回调
    private void connectLockChannel(boolean isConnected, BleDevice device) {
        // The third argument is always null, and with no listener registered the event is dropped.
        if (mCallback != null) {
            mCallback.onLanCallback(774, isConnected ? "connected" : "disconnected", null);
        }
    }

    @Override
    public void disconnected(String mac) {
        BleDevice device = ble.getBleDevice(mac);
        // Any scan started under TAG is stopped first, so it does not keep running during
        // teardown.
        if (GNScanWrapper.INSTANCE.isScanning(TAG)) {
            stopScan();
        }
        // For a known device, the pending connect is cancelled and only that link is dropped. An
        // unknown MAC falls through to dropping every link.
        if (device != null) {
            GNSmartLog.e("cancelConnectting->" + mac);
            ble.cancelConnectting(device);
            ble.disconnect(device);
            return;
        }
        ble.disconnectAll();
    }

    @Override
    public void send(String data) {

    }

    @Override
    public String getConnectedMac() {
        return mTargetMac;
    }

    /**
     * Only one listener is held: a new registration replaces the previous one, and removeListener
     * clears it.
     */
    @Override
    public void registListener(LanCallBackListener lanCallBackListener) {
        mCallback = lanCallBackListener;
    }


    @Override
    public void removeListener() {
        mCallback = null;
    }

    public boolean blueToothIsEnable() {
        return ble.isBleEnable();
    }

    /**
     * Queries the Ble library directly, so the result can differ from what getConnectedMac
     * reports.
     */
    @Override
    public boolean isBleDevConnected(String targetMac) {
        return ble.isConnected(targetMac);
    }

}
