// Stand-in for the Aliyun device center's DCErrorCode (not served): why a provisioning step failed.
package com.aliyun.alink.business.devicecenter.base;

public class DCErrorCode {
    public final String codeName;
    public final int code;

    public DCErrorCode(String codeName, int code) {
        this.codeName = codeName;
        this.code = code;
    }

    @Override
    public String toString() {
        return codeName + "(" + code + ")";
    }
}
