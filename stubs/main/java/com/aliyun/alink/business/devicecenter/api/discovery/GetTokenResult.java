// Stand-in for the Aliyun device center's GetTokenResult (not served).
package com.aliyun.alink.business.devicecenter.api.discovery;

public class GetTokenResult {
    public final String token;

    GetTokenResult(String token) {
        this.token = token;
    }
}
