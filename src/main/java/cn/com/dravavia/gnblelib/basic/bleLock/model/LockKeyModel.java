/*
 * Plain mutable holder for one lock's identity and key values: MAC, product id, product key,
 * device name and IoT id, plus a temporary key, an app token, a reset flag and a random value. It
 * has no logic beyond getters, setters and toString, so callers fill in each field themselves.
 */
package cn.com.dravavia.gnblelib.basic.bleLock.model;

/**
 * Description: 涉及SDK解密相关Model
 */
public class LockKeyModel {

    private String mac;
    private String tempKey;
    private String appToken;
    private String productKey;
    private String deviceName;
    private String iotId;
    /**
     * reset starts at 0, and every other field starts as null or 0 until its setter is called.
     */
    private int reset = 0;
    private int pid;
    /**
     * rand is kept as a string and is only stored and returned here.
     */
    private String rand;

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getTempKey() {
        return tempKey;
    }

    public void setTempKey(String tempKey) {
        this.tempKey = tempKey;
    }

    public String getAppToken() {
        return appToken;
    }

    public void setAppToken(String appToken) {
        this.appToken = appToken;
    }

    public String getProductKey() {
        return productKey;
    }

    public void setProductKey(String productKey) {
        this.productKey = productKey;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getIotId() {
        return iotId;
    }

    public void setIotId(String iotId) {
        this.iotId = iotId;
    }

    public int getReset() {
        return reset;
    }

    public void setReset(int reset) {
        this.reset = reset;
    }

    public int getPid() {
        return pid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public String getRand() {
        return rand;
    }

    public void setRand(String rand) {
        this.rand = rand;
    }

    /**
     * toString prints every field, with pid second instead of in declaration order. String fields
     * are wrapped in single quotes, and null fields print as null.
     */
    @Override
    public String toString() {
        return "LockKeyModel{" +
                "mac='" + mac + '\'' +
                ", pid=" + pid +
                ", productKey='" + productKey + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", tempKey='" + tempKey + '\'' +
                ", appToken='" + appToken + '\'' +
                ", iotId='" + iotId + '\'' +
                ", reset=" + reset +
                ", rand='" + rand + '\'' +
                '}';
    }
}
