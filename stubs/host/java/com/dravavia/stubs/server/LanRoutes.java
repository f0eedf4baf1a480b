// The stand-in gateway's endpoint for the BLE LAN gateways and their BLE devices (part of the
// stand-in of the maker's API gateway, ApiGatewayServer), with state in memory: the devices the
// cloud knows from the factory (device name, product id, device secret) and how often each one's
// secret was handed out.
//   GET /v1/devices/{dn}/cipher?globalProductId=n   the device secret (DS, 16 bytes, hex) of device dn;
//                                                   404 for a name it doesn't know, 403 when n is
//                                                   another product's id (0: the caller doesn't know it)
// A device's TSL is a product config file (named by the product key) on the gateway's file host
// (GattRoutes.publish).
package com.dravavia.stubs.server;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LanRoutes {

    /** One device as the cloud knows it. */
    public static final class Device {
        public final String deviceName, secret;
        public final int pid;
        /** How often the app asked for its secret. */
        public volatile int asked;

        Device(String deviceName, int pid, String secret) {
            this.deviceName = deviceName;
            this.pid = pid;
            this.secret = secret;
        }
    }

    private final Map<String, Device> byName = new ConcurrentHashMap<>();

    public LanRoutes(ApiGatewayServer gateway) {
        gateway.route("GET", "/v1/devices/{dn}/cipher", ApiGatewayServer.Auth.ANY, call -> {
            Device device = byName.get(call.pathVars.get("dn").toUpperCase(Locale.ROOT));
            if (device == null) return ApiGatewayServer.fail(404, "unknown device");
            int pid = Integer.parseInt(call.query.getOrDefault("globalProductId", "0"));
            if (pid != 0 && pid != device.pid) return ApiGatewayServer.fail(403, "not a device of product " + pid);
            device.asked++;
            return ApiGatewayServer.ok(device.secret);
        });
    }

    /** A device from the factory: the cloud knows its name, product and secret. */
    public void addDevice(String deviceName, int pid, String secret) {
        byName.put(deviceName.toUpperCase(Locale.ROOT), new Device(deviceName.toUpperCase(Locale.ROOT), pid, secret));
    }

    public Device device(String deviceName) {
        return byName.get(deviceName.toUpperCase(Locale.ROOT));
    }
}
