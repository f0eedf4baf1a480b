// Stand-in for the Aliyun IoT app SDK's IoTSmart entry point (not served). One stand-in cloud
// serves every region and product scope; the host it is reached at is
// IoTAPIClientImpl.getInstance().setDefaultHost(...).
package com.aliyun.iot.aep.sdk;

import android.app.Application;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.aliyun.iot.aep.sdk.framework.config.GlobalConfig;

public class IoTSmart {
    public static class InitConfig {
        private String productEnv;
        private boolean debug;

        public InitConfig setRegionType(int regionType) {
            return this;
        }

        public InitConfig setProductEnv(String productEnv) {
            this.productEnv = productEnv;
            return this;
        }

        public InitConfig setDebug(boolean debug) {
            this.debug = debug;
            return this;
        }
    }

    public static void setProductScope(String scope) {
    }

    public static void init(Application app, InitConfig config) {
        GlobalConfig.getInstance().setApiEnv(config.productEnv);
        IoTAPIClientImpl.getInstance().setDebug(config.debug);
    }
}
