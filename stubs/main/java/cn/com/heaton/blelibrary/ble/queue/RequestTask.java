/*
 * Stand-in for the BLE library cn.com.heaton.blelibrary (not served by any registry): one queued
 * write of data to a device's write characteristic.
 */
package cn.com.heaton.blelibrary.ble.queue;

public class RequestTask {
    private final String address;
    private final byte[] data;

    private RequestTask(String address, byte[] data) {
        this.address = address;
        this.data = data;
    }

    public static RequestTask newWriteTask(String address, byte[] data) {
        return new RequestTask(address, data);
    }

    public String getAddress() {
        return address;
    }

    public byte[] getData() {
        return data;
    }
}
