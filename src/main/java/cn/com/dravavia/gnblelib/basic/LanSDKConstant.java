/*
 * Shared constants for the LAN/BLE layer. They cover data-type codes from 0x101 to 0x106 plus
 * 0x306, lock encryption modes 0x00 to 0x03, lock address codes 0x01 to 0x04, cloud URL paths, and
 * connection-state codes 0x200 to 0x205.
 */
package cn.com.dravavia.gnblelib.basic;

public class LanSDKConstant {

    public static final String LAN_CONNECT_ADD = "lan_connect_add";
    public static final String LAN_CONNECT_OPT = "lan_connect_opt";
    public static final int LAN_DATA_STATUS_TYPE = 0x101;
    public static final int LAN_DATA_NOTIFY_TYPE = 0x102;
    public static final int BT_COM_DATA_STATUS_TYPE = 0x306;
    public static final int LOCK_DATA_NOTIFY_TYPE = 0x103;
    public static final int LOCK_DATA_ADD_TYPE = 0x104;
    public static final int LOCK_DATA_WRITE_TYPE = 0x105;
    public static final int LOCK_DATA_STATUS_TYPE = 0x106;
    public static final int LOCK_DATA_TYPE_BLE = 0x01;
    public static final int LOCK_DATA_TYPE_ACK = 0x10;

    public static final int LOCK_ENCRYPT_NONE = 0x00;
    public static final int LOCK_ENCRYPT_DS = 0x01;
    public static final int LOCK_ENCRYPT_SK = 0x02;
    public static final int LOCK_ENCRYPT_TEMPK = 0x03;


    public static final int LOCK_ADDR_MCU = 0x01;
    public static final int LOCK_ADDR_BLE = 0x02;
    public static final int LOCK_ADDR_APP = 0x03;
    public static final int LOCK_ADDR_CLOUD = 0x04;

    /**
     * The %s placeholder is filled with an iotId through String.format.
     */
    public static String OTA_DIFFERENTIAL = "v1/ota/devices/%s/abupAuthcode";

    /**
     * The URL fields are non-final, so they can be reassigned at runtime. OTAHttpApi joins
     * BASE_URL directly to the v1/v2 paths with no separator between them, while APP_CONFIG_URL
     * begins with its own slash.
     */
    public static String BASE_URL = "";

    public static String ENV = "dev";

    public static String APP_CONFIG_URL = "/v1/app-configs";
    public static String CONFIRM_DEVICE_URL = "v1/ble/confirmDevice";
    public static String CONFIRM_RANDOM_URL = "v1/ble/confirmRandom";

    public static String BIND_DEVICE_URL = "v2/devices";

    /**
     * These state codes are non-final statics, unlike the constants above.
     */
    public static int LAN_BT_NONE = 0x200;
    public static int LAN_BT_SCANNING = 0x201;
    public static int LAN_BT_STOPSCAN = 0x202;
    public static int LAN_BT_CONNECTING = 0x203;
    public static int LAN_BT_CONNECTED = 0x204;
    public static int LAN_BT_DISCONNECTED = 0x205;
}
