// Stand-in for the Aliyun device center's ProvisionStatus (not served): a provisioning status with
// its message (for QR_PROVISION_READY, the text of the QR code); statuses are equal by code.
package com.aliyun.alink.business.devicecenter.api.add;

public class ProvisionStatus {
    public static final ProvisionStatus QR_PROVISION_READY = new ProvisionStatus(1, "");
    private final int code;
    private final String message;

    public ProvisionStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ProvisionStatus && ((ProvisionStatus) o).code == code;
    }

    @Override
    public int hashCode() {
        return code;
    }

    @Override
    public String toString() {
        return code + ":" + message;
    }
}
