// The stand-in gateway's endpoints for the BLE door locks (part of the stand-in of the maker's API
// gateway, ApiGatewayServer), with state in memory: the locks the cloud knows from the factory
// (device name, product key, product id, device secret), the session keys it issues while a lock is
// added (iotId, tempK, appToken), and the bindings of locks to accounts with their location.
//   POST /auth/device                         checks the lock's signed name (AES of its name with its
//                                             secret): {iotId, tempK, appToken}
//   GET  /v1/doorlocks/{iotId}/applyEncryptSk checks the lock's signed user and appToken:
//                                             {encryptStr}: tempK and the user id sealed with its secret
//   POST /v1/devices                          binds the locks whose sign (AES of name and user with
//                                             tempK) checks: [{code, iotId, deviceName}]
//   GET  /v1/doorlocks/{iotId}/dataSync/index?actionType=n  {encryptStr}: the last record number it
//                                             holds of that kind (1 users, 2 log, 3 shared users), sealed with tempK
//   POST /v1/doorlocks/{iotId}/dataSync       {actionType, data}: stores the records the lock sent
//                                             (sealed with tempK; number: 2 bytes, time: 4): {encryptStr} the new last number
// AES-128 CBC, zero IV, PKCS#7 padding, as the lock protocol uses it.
package com.dravavia.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LockRoutes {

    /** One lock as the cloud knows it. */
    public static final class Lock {
        public final String deviceName, productKey, secret;
        public final int pid;
        public volatile String iotId, tempK, appToken, userId;
        /** The records synced from it, by kind (1 users, 2 log, 3 shared users): {number, time}. */
        public final Map<Integer, List<int[]>> records = new java.util.concurrent.ConcurrentHashMap<>();
        /** The account it is bound to (null while unbound) and where it was added. */
        public volatile Long owner;
        public volatile String longitude, latitude;

        Lock(String deviceName, String productKey, int pid, String secret) {
            this.deviceName = deviceName;
            this.productKey = productKey;
            this.pid = pid;
            this.secret = secret;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, Lock> byName = new HashMap<>();
    private final Map<String, Lock> byIotId = new LinkedHashMap<>();

    public LockRoutes(ApiGatewayServer gateway) {
        gateway.route("POST", "/auth/device", ApiGatewayServer.Auth.ANY, call -> {
            JsonObject body = call.json();
            Lock lock = byName.get(text(body, "deviceName").toUpperCase(Locale.ROOT));
            if (lock == null || !lock.productKey.equals(text(body, "productKey"))) return ApiGatewayServer.fail(404, "unknown device");
            if (!hex(aes(true, hex(lock.secret), hex(lock.deviceName))).equals(text(body, "sign").toUpperCase(Locale.ROOT))) {
                return ApiGatewayServer.fail(403, "sign does not match");
            }
            if (lock.iotId == null) lock.iotId = hex(bytes(10));
            lock.tempK = hex(bytes(16));
            lock.appToken = hex(bytes(32));
            byIotId.put(lock.iotId, lock);
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("iotId", lock.iotId);
            result.put("tempK", lock.tempK);
            result.put("appToken", lock.appToken);
            return ApiGatewayServer.ok(result);
        });
        gateway.route("GET", "/v1/doorlocks/{iotId}/applyEncryptSk", ApiGatewayServer.Auth.ANY, call -> {
            Lock lock = byIotId.get(call.pathVars.get("iotId"));
            if (lock == null) return ApiGatewayServer.fail(404, "unknown device");
            byte[] plain = aes(false, hex(lock.secret), hex(call.query.getOrDefault("encryptStr", "")));
            if (plain == null || plain.length < 40 || !hex(java.util.Arrays.copyOfRange(plain, 8, 40)).equals(lock.appToken)) {
                return ApiGatewayServer.fail(403, "encryptStr does not match");
            }
            lock.userId = hex(java.util.Arrays.copyOf(plain, 8));
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("encryptStr", hex(aes(true, hex(lock.secret), hex(lock.tempK + lock.userId))));
            return ApiGatewayServer.ok(result);
        });
        gateway.route("POST", "/v1/devices", ApiGatewayServer.Auth.USER, call -> {
            JsonElement devices = call.json().get("devices");
            JsonArray list = devices.isJsonArray() ? devices.getAsJsonArray() : JsonParser.parseString(devices.getAsString()).getAsJsonArray();
            List<Map<String, Object>> results = new ArrayList<>();
            for (JsonElement e : list) {
                JsonObject device = e.getAsJsonObject();
                JsonObject bind = device.getAsJsonObject("bindData");
                Lock lock = byName.get(text(device, "deviceName").toUpperCase(Locale.ROOT));
                Map<String, Object> result = new LinkedHashMap<>();
                result.put("deviceName", text(device, "deviceName"));
                boolean signed = lock != null && lock.tempK != null && lock.userId != null && hex(aes(true, hex(lock.tempK),
                        hex(lock.deviceName + lock.userId))).equals(text(bind, "sign").toUpperCase(Locale.ROOT));
                if (!signed || lock.pid != device.get("globalProductId").getAsInt()) {
                    result.put("code", 403);
                } else {
                    lock.owner = call.user.id;
                    lock.longitude = text(bind, "longitude");
                    lock.latitude = text(bind, "latitude");
                    result.put("code", 200);
                    result.put("iotId", lock.iotId);
                }
                results.add(result);
            }
            return ApiGatewayServer.ok(results);
        });
        gateway.route("GET", "/v1/doorlocks/{iotId}/dataSync/index", ApiGatewayServer.Auth.ANY, call -> {
            Lock lock = byIotId.get(call.pathVars.get("iotId"));
            if (lock == null || lock.tempK == null) return ApiGatewayServer.fail(404, "unknown device");
            return ApiGatewayServer.ok(sealedIndex(lock, Integer.parseInt(call.query.getOrDefault("actionType", "0"))));
        });
        gateway.route("POST", "/v1/doorlocks/{iotId}/dataSync", ApiGatewayServer.Auth.ANY, call -> {
            Lock lock = byIotId.get(call.pathVars.get("iotId"));
            if (lock == null || lock.tempK == null) return ApiGatewayServer.fail(404, "unknown device");
            JsonObject body = call.json();
            int kind = Integer.parseInt(text(body, "actionType"));
            byte[] plain = aes(false, hex(lock.tempK), hex(text(body, "data")));
            if (plain == null || plain.length % 6 != 0) return ApiGatewayServer.fail(400, "data does not decrypt");
            List<int[]> list = lock.records.computeIfAbsent(kind, k -> new java.util.concurrent.CopyOnWriteArrayList<>());
            java.nio.ByteBuffer records = java.nio.ByteBuffer.wrap(plain);
            while (records.hasRemaining()) {
                int number = records.getShort() & 0xFFFF, time = records.getInt();
                if (number > last(lock, kind)) list.add(new int[] {number, time});
            }
            return ApiGatewayServer.ok(sealedIndex(lock, kind));
        });
    }

    private static int last(Lock lock, int kind) {
        List<int[]> list = lock.records.getOrDefault(kind, new ArrayList<>());
        return list.isEmpty() ? 0 : list.get(list.size() - 1)[0];
    }

    private static Map<String, Object> sealedIndex(Lock lock, int kind) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("encryptStr", hex(aes(true, hex(lock.tempK), java.nio.ByteBuffer.allocate(4).putInt(last(lock, kind)).array())));
        return result;
    }

    /** A lock added before: the cloud holds its session keys. */
    public synchronized void paired(String deviceName, String iotId, String tempK, String userId) {
        Lock lock = lock(deviceName);
        lock.iotId = iotId;
        lock.tempK = tempK;
        lock.userId = userId;
        byIotId.put(iotId, lock);
    }

    /** A lock from the factory: the cloud knows its name, product and secret. */
    public synchronized void addLock(String deviceName, String productKey, int pid, String secret) {
        byName.put(deviceName.toUpperCase(Locale.ROOT), new Lock(deviceName.toUpperCase(Locale.ROOT), productKey, pid, secret));
    }

    public Lock lock(String deviceName) {
        return byName.get(deviceName.toUpperCase(Locale.ROOT));
    }

    private byte[] bytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    private static String text(JsonObject json, String name) {
        return json != null && json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
    }

    /** AES-128 CBC with a zero IV and PKCS#7 padding; null when the data doesn't decrypt. */
    public static byte[] aes(boolean encrypt, byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    public static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        if (bytes != null) for (byte b : bytes) out.append(String.format("%02X", b));
        return out.toString();
    }
}
