package cn.com.dravavia.gnblelib.basic;

import cn.com.heaton.blelibrary.ble.model.BleDevice;

// 不对外开放
interface BleSetMtuListener {
    /**
     * @param bleDevice
     * @param mtu
     * @param status mtu设置结果
     */
    void onMtuChanged(BleDevice bleDevice, int mtu, int status);

}
