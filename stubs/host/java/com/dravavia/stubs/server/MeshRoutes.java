// The stand-in gateway's endpoints for the mesh SDK (com/dravavia/mesh; part of the stand-in of the
// maker's API gateway, ApiGatewayServer), with state in memory: each order's mesh network (keys,
// IV index, next unicast address), each provisioner's unicast address and sequence number, the
// static OOB values the factory gave each device, the provisioning confirmations under way, and
// the meshAttrType schema file (served by a plain file host, as the app downloads it without the
// gateway's headers). Unicast addresses are decimal text, as the app parses them.
//   GET  /v1/electric/blemesh/networks                    {networkKey, appKey} of the order
//   GET  /v1/electric/blemesh/provisionerUnicastAddress   {unicastAddress} of a provisioner
//   GET  /v1/electric/blemesh/provisionerSeq, PUT ...     {sequenceNumber} of a provisioner
//   GET  /v1/blemesh/ivIndex, POST ...                    the order's IV index (result: int)
//   GET  /v1/electric/blemesh/unicast_address             {unicastAddress}: `number` addresses for dn
//   POST /v1/electric/blemesh/confirmProvisioner          {randomProvisioner, confirmationProvisioner}
//   POST /v1/electric/blemesh/confirmDevice               checks the device's confirmation
//   GET  /v2/app-configs?filename=..meshAttrType          {fileurl, md5} of the schema
package com.dravavia.stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class MeshRoutes implements Closeable {

    /** One order's network. */
    private static final class Network {
        final String networkKey, appKey;
        int ivIndex;
        int nextAddress = 0x10;

        Network(String networkKey, String appKey) {
            this.networkKey = networkKey;
            this.appKey = appKey;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Network> networks = new HashMap<>();
    private final Map<String, Integer> provisionerAddresses = new HashMap<>();
    private final Map<String, String> sequences = new HashMap<>();
    private final Map<String, byte[]> staticOob = new HashMap<>();
    /** Confirmation inputs and device auth, by the provisioner random handed out. */
    private final Map<String, byte[][]> confirmations = new HashMap<>();
    private final HttpServer files;
    private volatile String schema = "{}";

    public MeshRoutes(ApiGatewayServer gateway) throws IOException {
        files = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files.createContext("/files/", exchange -> {
            byte[] bytes = schema.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        files.start();
        String base = "/v1/electric/blemesh/";
        gateway.route("GET", base + "networks", ApiGatewayServer.Auth.ANY, call -> {
            Network n = network(call.query.get("orderId"));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("networkKey", n.networkKey);
            result.put("appKey", n.appKey);
            return ApiGatewayServer.ok(result);
        });
        gateway.route("GET", base + "provisionerUnicastAddress", ApiGatewayServer.Auth.ANY, call -> {
            String key = order(call.query.get("orderId")) + "/" + call.query.get("provisionerId");
            int address;
            synchronized (this) {
                address = provisionerAddresses.computeIfAbsent(key, k -> provisionerAddresses.size() + 1);
            }
            return ApiGatewayServer.ok(Map.of("unicastAddress", String.valueOf(address)));
        });
        gateway.route("GET", base + "provisionerSeq", ApiGatewayServer.Auth.ANY, call -> {
            String key = order(call.query.get("orderId")) + "/" + call.query.get("provisionerId");
            synchronized (this) {
                return ApiGatewayServer.ok(Map.of("sequenceNumber", sequences.getOrDefault(key, "0")));
            }
        });
        gateway.route("PUT", base + "provisionerSeq", ApiGatewayServer.Auth.ANY, call -> {
            Map<String, String> p = params(call);
            synchronized (this) {
                sequences.put(order(p.get("orderId")) + "/" + p.get("provisionerId"), p.get("sequenceNumber"));
            }
            return ApiGatewayServer.ok(null);
        });
        for (String path : new String[] {"/v1/blemesh/ivIndex", "//v1/blemesh/ivIndex"}) { // the app's base URL "/" before it
            gateway.route("GET", path, ApiGatewayServer.Auth.ANY, call -> ApiGatewayServer.ok(network(call.query.get("orderId")).ivIndex));
            gateway.route("POST", path, ApiGatewayServer.Auth.ANY, call -> {
                Map<String, String> p = params(call);
                network(p.get("orderId")).ivIndex = Integer.parseInt(p.get("ivIndex"));
                return ApiGatewayServer.ok(null);
            });
        }
        gateway.route("GET", base + "unicast_address", ApiGatewayServer.Auth.ANY, call -> {
            String dn = call.query.getOrDefault("dn", "").toUpperCase(Locale.ROOT);
            if (!staticOob.containsKey(dn)) return ApiGatewayServer.fail(404, "unknown device " + dn);
            int number = Math.max(1, Integer.parseInt(call.query.getOrDefault("number", "1").isEmpty() ? "1" : call.query.get("number")));
            Network n = network(call.query.get("orderId"));
            int address;
            synchronized (this) {
                address = n.nextAddress;
                n.nextAddress += number;
            }
            return ApiGatewayServer.ok(Map.of("unicastAddress", String.valueOf(address)));
        });
        gateway.route("POST", base + "confirmProvisioner", ApiGatewayServer.Auth.ANY, call -> {
            Map<String, String> p = params(call);
            byte[] auth = staticOob.get(p.getOrDefault("dn", "").toUpperCase(Locale.ROOT));
            if (auth == null) return ApiGatewayServer.fail(404, "unknown device");
            byte[] inputs = hex(p.get("confirmationKey"));
            byte[] randomProvisioner = new byte[16];
            random.nextBytes(randomProvisioner);
            synchronized (this) {
                confirmations.put(hex(randomProvisioner), new byte[][] {inputs, auth});
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("randomProvisioner", hex(randomProvisioner));
            result.put("confirmationProvisioner", hex(confirmation(inputs, randomProvisioner, auth)));
            return ApiGatewayServer.ok(result);
        });
        gateway.route("POST", base + "confirmDevice", ApiGatewayServer.Auth.ANY, call -> {
            Map<String, String> p = params(call);
            byte[][] session;
            synchronized (this) {
                session = confirmations.remove(p.getOrDefault("randomProvisioner", "").toUpperCase(Locale.ROOT));
            }
            if (session == null) return ApiGatewayServer.fail(404, "no such provisioning");
            byte[] expected = confirmation(session[0], hex(p.get("randomDevice")), session[1]);
            if (!Arrays.equals(expected, hex(p.get("confirmationDevice")))) return ApiGatewayServer.fail(400, "confirmation mismatch");
            return ApiGatewayServer.ok(Map.of("status", true));
        });
        gateway.route("GET", "/v2/app-configs", ApiGatewayServer.Auth.ANY, call -> {
            String name = call.query.getOrDefault("filename", "");
            if (!name.endsWith("meshAttrType")) return null; // another product's file
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("fileurl", "http://127.0.0.1:" + files.getAddress().getPort() + "/files/" + name);
            result.put("md5", hex(MessageDigest.getInstance("MD5").digest(schema.getBytes(StandardCharsets.UTF_8))));
            return ApiGatewayServer.ok(result);
        });
    }

    /** A device made at the factory with its static OOB value (hex, 16 bytes). */
    public synchronized void addDevice(String dn, String staticOobHex) {
        staticOob.put(dn.toUpperCase(Locale.ROOT), hex(staticOobHex));
    }

    /** Publishes the meshAttrType schema (JSON text). */
    public void setSchema(String json) {
        schema = json;
    }

    @Override
    public void close() {
        files.stop(0);
    }

    private synchronized Network network(String orderId) {
        return networks.computeIfAbsent(order(orderId), o -> {
            byte[] key = new byte[32];
            random.nextBytes(key);
            return new Network(hex(Arrays.copyOf(key, 16)), hex(Arrays.copyOfRange(key, 16, 32)));
        });
    }

    private static String order(String orderId) {
        return orderId == null ? "" : orderId;
    }

    /** The query, form or JSON body parameters as text. */
    private static Map<String, String> params(ApiGatewayServer.Call call) {
        Map<String, String> p = new HashMap<>(call.query);
        p.putAll(call.form);
        if (call.body != null && call.body.trim().startsWith("{")) {
            JsonObject json = call.json();
            for (String key : json.keySet()) p.put(key, json.get(key).isJsonNull() ? "" : json.get(key).getAsString());
        }
        return p;
    }

    /** The first 16 bytes of SHA-256(inputs, random, auth): how the mesh library stand-in confirms. */
    public static byte[] confirmation(byte[] inputs, byte[] random, byte[] auth) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(inputs);
        digest.update(random);
        return Arrays.copyOf(digest.digest(auth), 16);
    }

    static byte[] hex(String hex) {
        hex = hex == null ? "" : hex;
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) out.append(String.format("%02X", b));
        return out.toString();
    }
}
