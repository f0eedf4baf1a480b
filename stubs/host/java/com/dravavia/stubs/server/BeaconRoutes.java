// The stand-in gateway's endpoints for the beacon SDK's batch provisioning (part of the stand-in of
// the maker's API gateway, ApiGatewayServer), with state in memory: the devices the cloud knows from
// the factory (dn, product id, auth code, device secret), each account's mesh network keys and next
// unicast address, the bindings of devices to accounts, and the firmware versions reported for them.
//   POST   /v2/blemesh/confirmDevice            checks the device and issues its provisioning data
//   GET    /v1/devices/history/{pid}/{dn}       whether the device's history belongs to the caller
//   DELETE /v1/devices/history/{pid}/{dn}       clears that history (the binding)
//   POST   /v2/devices                          binds devices to the caller: [{iotId, ...}]
//   POST   /v1/ota/devices/{iotId}/version      stores the versions a bound device reported
package com.dravavia.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class BeaconRoutes {

    private static final class Device {
        final int pid;
        final String auth;
        final String secret;

        Device(int pid, String auth, String secret) {
            this.pid = pid;
            this.auth = auth;
            this.secret = secret;
        }
    }

    /** A device bound to an account. */
    public static final class Binding {
        public final long accountId;
        public final String iotId;
        public final int pid;
        public volatile String versions;

        Binding(long accountId, String iotId, int pid) {
            this.accountId = accountId;
            this.iotId = iotId;
            this.pid = pid;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new HashMap<>();
    private final Map<Long, String[]> networks = new HashMap<>();
    private final Map<Long, Integer> nextAddress = new HashMap<>();
    private final Map<String, Binding> bindings = new LinkedHashMap<>();

    public BeaconRoutes(ApiGatewayServer gateway) {
        gateway.route("POST", "/v2/blemesh/confirmDevice", ApiGatewayServer.Auth.USER, call -> {
            JsonObject body = call.json();
            String dn = text(body, "deviceName").toUpperCase(Locale.ROOT);
            Device device = devices.get(dn);
            if (device == null) return ApiGatewayServer.fail(404, "unknown device " + dn);
            if (!String.valueOf(device.pid).equals(text(body, "productId"))
                    || !device.auth.equalsIgnoreCase(text(body, "authcode"))) {
                return ApiGatewayServer.ok(provisioning(false, "", "", "", "", "", ""));
            }
            long account = call.user.id;
            String[] keys = networks.computeIfAbsent(account, a -> new String[] {hex(16), hex(16)});
            // Unicast addresses come one per element from 2 up (1 is the phone's), written in decimal.
            int address = nextAddress.getOrDefault(account, 2);
            int elements = Math.max(1, Integer.parseInt(text(body, "elementNum").isEmpty() ? "1" : text(body, "elementNum")));
            nextAddress.put(account, address + elements);
            return ApiGatewayServer.ok(provisioning(true, String.valueOf(address), hex(16), keys[1], keys[0],
                    device.secret, hex(8)));
        });
        gateway.route("GET", "/v1/devices/history/{pid}/{dn}", ApiGatewayServer.Auth.USER, call -> {
            Binding binding = bindings.get(call.pathVars.get("dn").toUpperCase(Locale.ROOT));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("belongCurrentUser", binding != null && binding.accountId == call.user.id);
            return ApiGatewayServer.ok(result);
        });
        gateway.route("DELETE", "/v1/devices/history/{pid}/{dn}", ApiGatewayServer.Auth.USER, call -> {
            bindings.remove(call.pathVars.get("dn").toUpperCase(Locale.ROOT));
            return ApiGatewayServer.ok(null);
        });
        gateway.route("POST", "/v2/devices", ApiGatewayServer.Auth.USER, call -> {
            List<Map<String, Object>> result = new ArrayList<>();
            for (JsonElement element : call.json().getAsJsonArray("devices")) {
                JsonObject item = element.getAsJsonObject();
                String dn = text(item, "deviceName").toUpperCase(Locale.ROOT);
                Device device = devices.get(dn);
                if (device == null) return ApiGatewayServer.fail(404, "unknown device " + dn);
                Binding old = bindings.get(dn);
                if (old != null && old.accountId != call.user.id) return ApiGatewayServer.fail(400, "device bound to another account");
                Binding binding = old != null ? old : new Binding(call.user.id, hex(10), device.pid);
                bindings.put(dn, binding);
                Map<String, Object> bound = new LinkedHashMap<>();
                bound.put("iotId", binding.iotId);
                bound.put("deviceName", dn);
                bound.put("productId", device.pid);
                result.add(bound);
            }
            return ApiGatewayServer.ok(result);
        });
        gateway.route("POST", "/v1/ota/devices/{iotId}/version", ApiGatewayServer.Auth.USER, call -> {
            for (Binding binding : bindings.values()) {
                if (binding.iotId.equals(call.pathVars.get("iotId")) && binding.accountId == call.user.id) {
                    JsonArray versions = call.json().getAsJsonArray("versions");
                    binding.versions = versions == null ? "[]" : versions.toString();
                    return ApiGatewayServer.ok(null);
                }
            }
            return ApiGatewayServer.fail(404, "no such device");
        });
    }

    /** A device made at the factory: the cloud knows its dn, product id, auth code and secret (hex). */
    public synchronized void addDevice(String dn, int pid, String auth, String secret) {
        devices.put(dn.toUpperCase(Locale.ROOT), new Device(pid, auth, secret));
    }

    /** The device's binding, or null. */
    public synchronized Binding binding(String dn) {
        return bindings.get(dn.toUpperCase(Locale.ROOT));
    }

    private static Map<String, Object> provisioning(boolean status, String unicastAddress, String deviceKey,
            String appKey, String netKey, String deviceSecret, String randomProvisioner) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", status);
        result.put("unicastAddress", unicastAddress);
        result.put("deviceKey", deviceKey);
        result.put("appKey", appKey);
        result.put("netKey", netKey);
        result.put("deviceSecret", deviceSecret);
        result.put("randomProvisioner", randomProvisioner);
        return result;
    }

    private static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder out = new StringBuilder();
        for (byte b : value) out.append(String.format("%02X", b));
        return out.toString();
    }
}
