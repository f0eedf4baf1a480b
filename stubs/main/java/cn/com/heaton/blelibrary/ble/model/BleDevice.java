/*
 * Stand-in for the BLE library cn.com.heaton.blelibrary (not served by any registry): a device as
 * the library reports it, with its address, name and connection state.
 */
package cn.com.heaton.blelibrary.ble.model;

public class BleDevice {
    public static final int DISCONNECTED = 0, CONNECTING = 1, CONNECTED = 2;

    private final String address;
    private final String name;
    private int state = DISCONNECTED;

    public BleDevice(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getBleAddress() {
        return address;
    }

    public String getBleName() {
        return name;
    }

    public void setConnectionState(int state) {
        this.state = state;
    }

    public boolean isConnected() {
        return state == CONNECTED;
    }

    public boolean isConnecting() {
        return state == CONNECTING;
    }

    public boolean isDisconnected() {
        return state == DISCONNECTED;
    }

    @Override
    public String toString() {
        return "BleDevice{" + address + ", " + name + ", state=" + state + "}";
    }
}
