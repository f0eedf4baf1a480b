// Stand-in for the Aliyun IoT app SDK's AApplication (not served): the plain Application base
// class that the app extends and that the SDK helper is handed.
package com.aliyun.iot.aep.sdk.framework;

import android.app.Application;

public class AApplication extends Application {
}
