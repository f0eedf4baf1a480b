// The stand-in gateway's endpoints for the GATT devices of the BLE SDK (part of the stand-in of the
// maker's API gateway, ApiGatewayServer), with state in memory: the devices the cloud knows from the
// factory (dn, product id, device secret), the random it issued to each, the key of each device it
// confirmed, the schema files of the products and the firmware files, which a small file host of its
// own serves raw (the app downloads them by URL).
//   POST /v1/ble/confirmRandom                issues a random (16 characters) for {pid, dn}
//   POST /v1/ble/confirmDevice                checks {random, pid, dn, cipher}; result: the link key (hex)
//   GET  /v2/app-configs?filename=&foldername= a product's schema file: {fileurl, md5}
//   GET  /v1/ota/devices/{iotId}/abupAuthcode?type= the auth code of a differential upgrade from
//                                             that old version (derived from the device secret)
package com.dravavia.stubs.server;

import com.dravavia.stubs.gatt.GattDevice;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class GattRoutes {

    /**
     * The schema of the stand-in devices' product (a lamp): both forms the app reads, the thing model
     * of the pass-through protocol (properties with their attribute types) and the direct protocol's
     * Properties/Receives tables.
     */
    public static final String LAMP_SCHEMA = "{\"schema\":\"lamp\",\"profile\":{\"productKey\":\"10002\"},"
            + "\"properties\":["
            + "{\"identifier\":\"powerstate\",\"name\":\"Power\",\"accessMode\":\"rw\",\"required\":true,"
            + "\"transcoding\":{\"elementId\":0,\"attrType\":1,\"valueLength\":1,\"valueType\":\"uint8\"}},"
            + "{\"identifier\":\"brightness\",\"name\":\"Brightness\",\"accessMode\":\"rw\",\"required\":true,"
            + "\"transcoding\":{\"elementId\":0,\"attrType\":2,\"valueLength\":1,\"valueType\":\"uint8\"}}],"
            + "\"services\":[],\"events\":[],"
            + "\"Properties\":{\"powerstate\":{\"attrType\":\"1\",\"valueLength\":1,\"type\":\"uint8\"},"
            + "\"brightness\":{\"attrType\":\"2\",\"valueLength\":1,\"type\":\"uint8\"}},"
            + "\"Receives\":{\"1-0\":{\"valueLength\":1,\"type\":\"Properties\",\"elementId\":\"0\",\"identifier\":\"powerstate\"},"
            + "\"2-0\":{\"valueLength\":1,\"type\":\"Properties\",\"elementId\":\"0\",\"identifier\":\"brightness\"}}}";

    private final SecureRandom random = new SecureRandom();
    private final Map<String, GattDevice> devices = new HashMap<>();
    private final Map<String, String> randoms = new HashMap<>();
    /** The link key of each device the cloud confirmed, by dn (hex). */
    public final Map<String, String> keys = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final HttpServer files_;

    public GattRoutes(ApiGatewayServer gateway) throws IOException {
        files_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        files_.createContext("/", exchange -> {
            byte[] body;
            synchronized (files) {
                body = files.get(exchange.getRequestURI().getPath());
            }
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        files_.start();
        gateway.route("POST", "/v1/ble/confirmRandom", ApiGatewayServer.Auth.USER, call -> {
            JsonObject body = call.json();
            String dn = text(body, "dn").toUpperCase(Locale.ROOT);
            GattDevice device = devices.get(dn);
            if (device == null || !String.valueOf(device.pid).equals(text(body, "pid"))) {
                return ApiGatewayServer.fail(404, "unknown device " + dn);
            }
            String issued = hex(8);
            randoms.put(dn, issued);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("random", issued);
            return ApiGatewayServer.ok(result);
        });
        gateway.route("POST", "/v1/ble/confirmDevice", ApiGatewayServer.Auth.USER, call -> {
            JsonObject body = call.json();
            String dn = text(body, "dn").toUpperCase(Locale.ROOT);
            GattDevice device = devices.get(dn);
            String issued = randoms.get(dn);
            if (device == null || issued == null || !issued.equals(text(body, "random"))) {
                return ApiGatewayServer.fail(400, "no random issued to " + dn);
            }
            byte[] cipher = GattDevice.cipher(device.secret, issued);
            if (!GattDevice.hex(cipher).equalsIgnoreCase(text(body, "cipher"))) {
                return ApiGatewayServer.fail(403, "cipher does not match");
            }
            String key = GattDevice.hex(GattDevice.bleKey(device.secret, cipher));
            keys.put(dn, key);
            return ApiGatewayServer.ok(key);
        });
        gateway.route("GET", "/v2/app-configs", ApiGatewayServer.Auth.ANY, call -> {
            String path = path(call.query.getOrDefault("foldername", ""), call.query.get("filename"));
            byte[] file;
            synchronized (files) {
                file = files.get(path);
            }
            if (file == null) return null; // not a file of these products: another route may have it
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("fileurl", url(path));
            result.put("md5", md5(file));
            return ApiGatewayServer.ok(result);
        });
        gateway.route("GET", "/v1/ota/devices/{iotId}/abupAuthcode", ApiGatewayServer.Auth.USER, call -> {
            GattDevice device = null;
            synchronized (this) {
                for (GattDevice d : devices.values()) if (d.iotId.equals(call.pathVars.get("iotId"))) device = d;
            }
            String type = call.query.getOrDefault("type", "");
            if (device == null) return ApiGatewayServer.fail(404, "unknown device " + call.pathVars.get("iotId"));
            if (!type.matches("[1-9][0-9]{0,2}")) return ApiGatewayServer.fail(400, "no differential upgrade from type " + type);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("authcode", GattDevice.hex(GattDevice.abupAuthCode(device.secret, Integer.parseInt(type))));
            return ApiGatewayServer.ok(result);
        });
    }

    /** A device made at the factory: the cloud knows its dn, product id and secret. */
    public synchronized void addDevice(GattDevice device) {
        devices.put(device.dn, device);
    }

    /** Publishes a file on the file host at /folder/name and returns its URL. */
    public String publish(String folder, String name, byte[] content) {
        String path = path(folder, name);
        synchronized (files) {
            files.put(path, content);
        }
        return url(path);
    }

    private static String path(String folder, String name) {
        return (folder == null || folder.isEmpty() ? "" : "/" + folder) + "/" + name;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + files_.getAddress().getPort() + path;
    }

    public void close() {
        files_.stop(0);
    }

    private static String md5(byte[] content) {
        try {
            return GattDevice.hex(MessageDigest.getInstance("MD5").digest(content)).toLowerCase(Locale.ROOT);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
    }

    private String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        return GattDevice.hex(value);
    }
}
