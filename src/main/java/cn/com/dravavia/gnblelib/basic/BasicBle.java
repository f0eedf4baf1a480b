/*
 * Abstract base for BLE transports. Subclasses implement scanning with three filter styles,
 * connect/disconnect by MAC, sending hex frames, one receive listener and secret updates. The
 * shared helper excTaskDelay runs a task once after a delay.
 */
package cn.com.dravavia.gnblelib.basic;

import cn.com.dravavia.gnblelib.listener.ScanListener;

import com.facebook.react.bridge.ReadableMap;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class BasicBle {

    // 扫描ble设备 filter 过滤条件
    public abstract void startScan(String filterValue,ScanListener listener);
    public abstract void startScan(List<ReadableMap> filters,ScanListener listener);

    public abstract void startScan(List<Integer> dataTypes, boolean groupStrategy,ScanListener listener);

    public abstract void stopScan();

    public abstract void connect(String mac,int timeout,String secret);

    public abstract void disconnected(String mac);

    public abstract boolean isBleDevConnected(String mac);

    /**
     * Example: with a delay of 3000, the task runs at 3000 ms and the cancel task at 3001 ms.
     * Because a Timer runs its tasks one after another on one thread, the cancel waits until the
     * task finishes. It then ends the Timer's thread, which would otherwise stay alive.
     */
    protected void excTaskDelay(TimerTask timerTask, long delay){
        final Timer timer = new Timer();
        timer.schedule(timerTask,delay);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
            }
        },delay + 1);
    }
    // 获取以连接设备mac
    public abstract String getConnectedMac();
    // 发送数据 data hdf的十六进制数据
    public abstract void send(String data);

    // 注册接收帧监听
    public abstract void registListener(LanCallBackListener listener);

    // 销毁接收帧监听
    public abstract void removeListener();

    // 更新secret
    public abstract void setDeviceSecret(String secret);
    /**
     * The method is generic, so each call chooses the type of params it passes.
     */
    public interface LanCallBackListener {
        <T> void onLanCallback(int state, String iotId, T params);
    }

}
