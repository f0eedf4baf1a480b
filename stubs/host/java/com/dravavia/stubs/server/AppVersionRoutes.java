// The app release catalogue of the stand-in API gateway (ApiGatewayServer): releases are published
// with publish(); GET /v3/app/version answers the newest release for the caller's platform
// (x-app-platform) when it is newer than the caller's version (x-app-version), and an empty result
// when the caller is up to date.
package com.dravavia.stubs.server;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppVersionRoutes {
    private final List<Map<String, Object>> releases = new CopyOnWriteArrayList<>();

    public AppVersionRoutes(ApiGatewayServer gateway) {
        gateway.route("GET", "/v3/app/version", ApiGatewayServer.Auth.ANY, call -> {
            String platform = call.header("x-app-platform");
            if (platform == null) return ApiGatewayServer.fail(400, "x-app-platform is required");
            String current = call.header("x-app-version");
            Map<String, Object> newest = null;
            for (Map<String, Object> release : releases) {
                if (platform.equals(release.get("platform")) && (newest == null
                        || compare((String) release.get("latestVersion"), (String) newest.get("latestVersion")) > 0)) {
                    newest = release;
                }
            }
            boolean newer = newest != null && (current == null || compare((String) newest.get("latestVersion"), current) > 0);
            return ApiGatewayServer.ok(newer ? newest : null);
        });
    }

    /** A release: level 1 forces the upgrade. */
    public void publish(String platform, String version, int level, String appUrl, String versionDesc) {
        Map<String, Object> release = new LinkedHashMap<>();
        release.put("platform", platform);
        release.put("latestVersion", version);
        release.put("level", level);
        release.put("appUrl", appUrl);
        release.put("versionDesc", versionDesc);
        releases.add(release);
    }

    /** Compares dotted version numbers part by part ("1.10.0" is newer than "1.9.2"). */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i].replaceAll("\\D", "0")) : 0;
            int q = i < y.length ? Integer.parseInt(y[i].replaceAll("\\D", "0")) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }
}
