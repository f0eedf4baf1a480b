// Stand-in for the Aliyun IoT API client's Scheme (not served). The stand-in cloud speaks plain
// HTTP, so the scheme only shows in the request logs.
package com.aliyun.iot.aep.sdk.apiclient.emuns;

public enum Scheme {
    HTTPS
}
