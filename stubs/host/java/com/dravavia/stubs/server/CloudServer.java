// Stand-in for the maker's IoT cloud and the voice platform (servers that can't be had), with its
// state in memory. Three faces:
// - on the API gateway stand-in (ApiGatewayServer), the app server's cloud routes: the OAuth code
//   for the cloud login, a device's bind status, the voice token, and a device's voice
//   authorization (PKCE, checked against the voice platform's codes);
// - its own HTTP server on 127.0.0.1 for the IoT API that the Aliyun API client stand-in calls:
//   POST <path> {id, apiVer, iotToken, params} -> {id, code, message, localizedMsg, data}: the
//   account (auth code login, token refresh), the stand-in devices' activation, token check,
//   bind and unbind, thing properties and services, sharing and cloud OTA;
// - on the same server, the voice platform: identity check (answers a query string), skill
//   store, and the account link that hands a skill the user's voice token.
// Devices exist once a provisioned stand-in device activates itself (answered with its iotId);
// firmware and skills are published with addFirmware / addSkill.
package com.dravavia.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CloudServer implements Closeable {
    /** How long a cloud OTA takes. */
    static final long OTA_MILLIS = 3000;
    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static final class IotError extends Exception {
        final int code;

        IotError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface IotHandler {
        Object handle(Identity caller, JsonObject params) throws IotError;
    }

    private static final class Identity {
        final String id;
        final long accountId;
        final String mobile;

        Identity(long accountId, String mobile) {
            this.id = "identity-" + accountId;
            this.accountId = accountId;
            this.mobile = mobile;
        }
    }

    private static final class Device {
        final String iotId;
        final String productKey;
        final String deviceName;
        String token;
        Identity owner;
        final Set<Identity> shared = new LinkedHashSet<>();
        final Map<String, Object> properties = new LinkedHashMap<>();
        String version = "1.0.0";
        String otaStatus = "IDLE";
        String otaTarget;
        long otaStart;

        /** The iotId follows from the product key and name, so a device keeps it when it activates again. */
        Device(String productKey, String deviceName) {
            iotId = "iot-" + UUID.nameUUIDFromBytes((productKey + "/" + deviceName).getBytes(StandardCharsets.UTF_8))
                    .toString().replace("-", "").substring(0, 16);
            this.productKey = productKey;
            this.deviceName = deviceName;
        }
    }

    private static final class ShareRecord {
        final String recordId;
        final Device device;
        final Identity from;
        final Identity to;
        final long time = System.currentTimeMillis();
        int status; // 0 waiting, 1 agreed, 2 refused, 3 cancelled

        ShareRecord(String recordId, Device device, Identity from, Identity to) {
            this.recordId = recordId;
            this.device = device;
            this.from = from;
            this.to = to;
        }
    }

    private final HttpServer server;
    private final String clientId;
    private final String clientSecret;
    private final Map<String, IotHandler> iot = new HashMap<>();
    private final Map<String, Identity> oauthCodes = new HashMap<>();
    private final Map<Long, Identity> identities = new HashMap<>();
    private final Map<String, Identity> iotTokens = new HashMap<>();
    private final Map<String, Identity> refreshTokens = new HashMap<>();
    private final Map<String, Device> devices = new LinkedHashMap<>();
    private final Map<String, ShareRecord> shares = new LinkedHashMap<>();
    private final Map<String, String> firmware = new HashMap<>();
    private final Map<String, String> skills = new HashMap<>();
    private final Map<String, Long> voiceTokens = new HashMap<>();
    private final Map<Long, String> speechUsers = new HashMap<>();
    private final Map<String, String> speechTokens = new HashMap<>();
    private final Map<String, String[]> speechCodes = new HashMap<>();
    private final Map<String, String> skillLinks = new HashMap<>();
    private final Map<String, String> voiceDevices = new HashMap<>();

    /**
     * Adds the cloud's routes to {@code gateway} (whose app client is clientId/clientSecret) and
     * serves the IoT API and the voice platform on 127.0.0.1:port (0 picks a free port).
     */
    public CloudServer(ApiGatewayServer gateway, String clientId, String clientSecret, int port) throws IOException {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        addGatewayRoutes(gateway);
        addAccountApi();
        addDeviceApi();
        addShareApi();
        addOtaApi();
    }

    public CloudServer start() {
        server.start();
        return this;
    }

    /** "127.0.0.1:port": the IoT cloud host setting; the voice platform is at http://host/. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Publishes firmware {@code version} for the devices of a product. */
    public synchronized void addFirmware(String productKey, String version) {
        firmware.put(productKey, version);
    }

    /** Publishes a skill in the voice platform's store. */
    public synchronized void addSkill(String skillId, String version) {
        skills.put(skillId, version);
    }

    // ----------------------------------------------------------------- the app server's routes

    private void addGatewayRoutes(ApiGatewayServer gateway) {
        gateway.route("POST", "/v1/users/oauthCode", ApiGatewayServer.Auth.USER, call -> {
            if (!clientId.equals(call.form.get("client_id")) || !clientSecret.equals(call.form.get("client_secret"))) {
                return ApiGatewayServer.fail(401, "invalid client");
            }
            if (!"code".equals(call.form.get("response_type"))) return ApiGatewayServer.fail(400, "unsupported response_type");
            String code = token();
            synchronized (this) {
                oauthCodes.put(code, identity(call.user));
            }
            return ApiGatewayServer.ok(map("code", code));
        });
        gateway.route("POST", "/living/v1/devices/{iotId}/checkBindStatus", ApiGatewayServer.Auth.USER, call -> {
            synchronized (this) {
                Device device = devices.get(call.pathVars.get("iotId"));
                return device != null && device.owner != null && device.owner.accountId == call.user.id
                        ? ApiGatewayServer.ok(null) : ApiGatewayServer.fail(404, "device not bound");
            }
        });
        gateway.route("GET", "/v1/auth/voice_token", ApiGatewayServer.Auth.USER, call -> {
            if (call.query.getOrDefault("client_id", "").isEmpty()) return ApiGatewayServer.fail(400, "client_id is required");
            String access = token();
            synchronized (this) {
                voiceTokens.put(access, call.user.id);
            }
            Map<String, Object> bean = map("access_token", access);
            bean.put("refresh_token", token());
            bean.put("openid", call.user.id);
            bean.put("scope", "voice");
            bean.put("iss", "gateway");
            bean.put("is_test", "false");
            bean.put("token_type", "bearer");
            // expires_in is a fixed 7200 that is never enforced: the access token stays in
            // voiceTokens for the life of the server. The refresh_token and jti are random values
            // that are not stored, so nothing here accepts them. A real OAuth server honours the
            // lifetime and can redeem the refresh token.
            bean.put("expires_in", 7200);
            bean.put("jti", token());
            return ApiGatewayServer.ok(bean);
        });
        gateway.route("POST", "/auth/device/oauth/authorize", ApiGatewayServer.Auth.USER, call -> {
            JsonObject body = call.json();
            String iotId = text(body, "iotId");
            synchronized (this) {
                String[] code = speechCodes.remove(text(body, "authCode"));
                if (code == null || !code[0].equals(text(body, "userId"))) return ApiGatewayServer.fail(400, "invalid code");
                if (!code[1].equals(challenge(text(body, "codeVerifier")))) return ApiGatewayServer.fail(400, "code verifier mismatch");
                Device device = devices.get(iotId);
                Identity user = identities.get(call.user.id);
                if (device == null || user == null || (device.owner != user && !device.shared.contains(user))) {
                    return ApiGatewayServer.fail(404, "device not found");
                }
                voiceDevices.put(iotId, code[0]);
            }
            return ApiGatewayServer.ok(null);
        });
        gateway.route("POST", "/auth/device/{iotId}/oauth/logout", ApiGatewayServer.Auth.USER, call -> {
            synchronized (this) {
                return voiceDevices.remove(call.pathVars.get("iotId")) != null
                        ? ApiGatewayServer.ok(null) : ApiGatewayServer.fail(404, "device not authorized");
            }
        });
    }

    private synchronized Identity identity(ApiGatewayServer.Account account) {
        return identities.computeIfAbsent(account.id, id -> new Identity(id, account.mobile));
    }

    // ----------------------------------------------------------------------------- the IoT API

    private void addAccountApi() {
        iot.put("/account/authCodeLogin", (caller, p) -> {
            Identity user = oauthCodes.remove(text(p, "authCode"));
            if (user == null) throw new IotError(400, "invalid auth code");
            return credential(user, token());
        });
        iot.put("/account/refreshToken", (caller, p) -> {
            Identity user = refreshTokens.get(text(p, "refreshToken"));
            if (user == null) throw new IotError(401, "invalid refresh token");
            iotTokens.values().removeIf(u -> u == user);
            return credential(user, text(p, "refreshToken"));
        });
        iot.put("/user/account/identity/query", (caller, p) -> {
            for (Identity identity : identities.values()) {
                if (identity.mobile.equals(text(p, "phone"))) return map("identityId", identity.id);
            }
            throw new IotError(404, "account not found");
        });
    }

    private Map<String, Object> credential(Identity user, String refresh) {
        String access = token();
        iotTokens.put(access, user);
        refreshTokens.put(refresh, user);
        Map<String, Object> data = map("iotToken", access);
        // Both lifetimes are fixed numbers that nothing here checks. An iotToken stays valid until
        // a refresh for its account removes it, and a refresh token never lapses. A real token
        // service, by contrast, rejects a token once its advertised lifetime has passed.
        data.put("iotTokenExpire", 72000);
        data.put("refreshToken", refresh);
        data.put("refreshTokenExpire", 720000);
        data.put("identityId", user.id);
        return data;
    }

    private void addDeviceApi() {
        // From the stand-in device once it is on the Wi-Fi.
        iot.put("/device/activate", (caller, p) -> {
            // Any product key and device name activate here, with no device secret or signature
            // checked, and the token the device sends is stored as given. A real IoT cloud
            // authenticates the device with its credentials before it accepts it.
            Device device = byName(text(p, "productKey"), text(p, "deviceName"));
            if (device == null) {
                device = new Device(text(p, "productKey"), text(p, "deviceName"));
                devices.put(device.iotId, device);
            }
            device.token = text(p, "token");
            return map("iotId", device.iotId);
        });
        iot.put("/awss/token/check", (caller, p) -> {
            Device device = byName(text(p, "productKey"), text(p, "deviceName"));
            if (device == null || !device.token.equals(text(p, "token"))) throw new IotError(6608, "device not activated");
            return null;
        });
        iot.put("/awss/token/user/bind", (caller, p) -> {
            Device device = byName(text(p, "productKey"), text(p, "deviceName"));
            if (device == null || !device.token.equals(text(p, "token"))) throw new IotError(6608, "device not activated");
            if (device.owner != null && device.owner != caller) throw new IotError(2064, "device bound by another account");
            device.owner = caller;
            Map<String, Object> data = map("iotId", device.iotId);
            data.put("productKey", device.productKey);
            data.put("deviceName", device.deviceName);
            return data;
        });
        iot.put("/uc/unbindAccountAndDev", (caller, p) -> {
            Device device = device(caller, p, false);
            if (device.owner == caller) {
                device.owner = null;
                device.shared.clear();
            } else {
                device.shared.remove(caller);
            }
            return null;
        });
        iot.put("/uc/listBindingByAccount", (caller, p) -> {
            List<Object> list = new ArrayList<>();
            for (Device d : devices.values()) {
                if (d.owner == caller || d.shared.contains(caller)) list.add(deviceInfo(d, caller));
            }
            return page(list, p);
        });
        iot.put("/thing/properties/set", (caller, p) -> {
            Device device = device(caller, p, false);
            if (!p.has("items") || !p.get("items").isJsonObject()) throw new IotError(400, "items is required");
            for (Map.Entry<String, JsonElement> e : p.getAsJsonObject("items").entrySet()) {
                // Values land only in this in-memory map, stamped with the server's clock, and no
                // message goes to the device. On a real IoT platform a property set is delivered
                // to the device itself.
                Map<String, Object> value = map("value", GSON.fromJson(e.getValue(), Object.class));
                value.put("time", System.currentTimeMillis());
                device.properties.put(e.getKey(), value);
            }
            return null;
        });
        iot.put("/thing/properties/get", (caller, p) -> new LinkedHashMap<>(device(caller, p, false).properties));
        // The stand-in device acknowledges a service call with what it ran.
        iot.put("/thing/service/invoke", (caller, p) -> {
            Device device = device(caller, p, false);
            if (text(p, "identifier").isEmpty()) throw new IotError(400, "identifier is required");
            // The reply is built from the request alone: identifier and args come straight back
            // without any device running the service. A real platform forwards the call to the
            // device.
            Map<String, Object> data = map("iotId", device.iotId);
            data.put("identifier", text(p, "identifier"));
            data.put("args", p.has("args") ? GSON.fromJson(p.get("args"), Object.class) : null);
            return data;
        });
    }

    private void addShareApi() {
        iot.put("/uc/shareDevicesAndScenes", (caller, p) -> {
            Identity target = null;
            for (Identity identity : identities.values()) {
                if (identity.id.equals(text(p, "targetIdentityId"))) target = identity;
            }
            if (target == null || target == caller) throw new IotError(404, "target account not found");
            List<Device> list = new ArrayList<>();
            for (JsonElement iotId : array(p, "iotIdList")) list.add(device(caller, iotId.getAsString(), true));
            List<Object> records = new ArrayList<>();
            for (Device d : list) {
                ShareRecord record = new ShareRecord("share-" + (shares.size() + 1), d, caller, target);
                shares.put(record.recordId, record);
                records.add(record.recordId);
            }
            return map("recordIdList", records);
        });
        iot.put("/uc/getShareNoticeList", (caller, p) -> {
            List<Object> list = new ArrayList<>();
            for (ShareRecord r : shares.values()) {
                if (r.from != caller && r.to != caller) continue;
                Map<String, Object> item = map("recordId", r.recordId);
                item.put("iotId", r.device.iotId);
                item.put("productKey", r.device.productKey);
                item.put("deviceName", r.device.deviceName);
                item.put("initiatorIdentityId", r.from.id);
                item.put("initiatorAlias", r.from.mobile);
                item.put("targetIdentityId", r.to.id);
                item.put("targetAlias", r.to.mobile);
                item.put("isReceiver", r.to == caller ? 1 : 0);
                item.put("status", r.status);
                item.put("gmtCreate", r.time);
                list.add(0, item);
            }
            return page(list, p);
        });
        iot.put("/uc/confirmShare", (caller, p) -> {
            boolean agree = p.has("agree") && p.get("agree").getAsInt() == 1;
            for (ShareRecord r : records(p, caller, false)) {
                r.status = agree ? 1 : 2;
                if (agree && r.device.owner == r.from) r.device.shared.add(caller);
            }
            return null;
        });
        iot.put("/uc/cancelShare", (caller, p) -> {
            for (ShareRecord r : records(p, caller, true)) r.status = 3;
            return null;
        });
        iot.put("/living/user/device/shared/query", (caller, p) -> {
            List<Object> list = new ArrayList<>();
            for (Device d : devices.values()) {
                if (d.shared.contains(caller)) list.add(deviceInfo(d, caller));
            }
            return page(list, p);
        });
        iot.put("/uc/listBindingByDev", (caller, p) -> {
            Device device = device(caller, p, false);
            int owned = p.has("owned") ? p.get("owned").getAsInt() : -1;
            List<Object> list = new ArrayList<>();
            List<Identity> users = new ArrayList<>();
            if (device.owner != null) users.add(device.owner);
            users.addAll(device.shared);
            for (Identity u : users) {
                int isOwner = u == device.owner ? 1 : 0;
                if (owned != -1 && owned != isOwner) continue;
                Map<String, Object> item = map("identityId", u.id);
                item.put("identityAlias", u.mobile);
                item.put("owned", isOwner);
                list.add(item);
            }
            return page(list, p);
        });
        iot.put("/uc/unbindByManager", (caller, p) -> {
            for (JsonElement iotId : array(p, "iotIdList")) {
                Device device = device(caller, iotId.getAsString(), true);
                device.shared.removeIf(u -> u.id.equals(text(p, "targetIdentityId")));
            }
            return null;
        });
    }

    private List<ShareRecord> records(JsonObject p, Identity caller, boolean asInitiator) throws IotError {
        List<ShareRecord> list = new ArrayList<>();
        for (JsonElement id : array(p, "recordIdList")) {
            ShareRecord r = shares.get(id.getAsString());
            if (r == null || r.status != 0 || (asInitiator ? r.from : r.to) != caller) {
                throw new IotError(404, "no waiting share record " + id.getAsString());
            }
            list.add(r);
        }
        return list;
    }

    private void addOtaApi() {
        iot.put("/living/ota/firmware/file/get", (caller, p) -> {
            Device device = ota(device(caller, p, false));
            String latest = firmware.getOrDefault(device.productKey, device.version);
            Map<String, Object> data = map("iotId", device.iotId);
            data.put("currentVersion", device.version);
            data.put("version", latest);
            data.put("needUpgrade", !latest.equals(device.version));
            data.put("otaStatus", device.otaStatus);
            return data;
        });
        iot.put("/living/ota/confirm", (caller, p) -> {
            List<Device> list = new ArrayList<>();
            for (JsonElement iotId : array(p, "devices")) {
                Device device = ota(device(caller, iotId.getAsString(), true));
                String latest = firmware.get(device.productKey);
                if (latest == null || latest.equals(device.version)) throw new IotError(400, "no new firmware for " + device.iotId);
                if ("UPGRADING".equals(device.otaStatus)) throw new IotError(400, "already upgrading " + device.iotId);
                list.add(device);
            }
            if (list.isEmpty()) throw new IotError(400, "devices is required");
            for (Device device : list) {
                device.otaTarget = firmware.get(device.productKey);
                device.otaStart = System.currentTimeMillis();
                device.otaStatus = "UPGRADING";
            }
            return null;
        });
        iot.put("/living/ota/progress/get", (caller, p) -> {
            Device device = ota(device(caller, p, false));
            // Progress comes from the clock alone: step rises linearly over OTA_MILLIS after
            // confirm. For example, 1500 ms in gives 1500*100/3000 = 50. ota() marks the upgrade
            // SUCCEEDED at 3000 ms with no firmware download or report from the device. In a real
            // cloud OTA, the device's own reports drive the progress and the result.
            long step = "UPGRADING".equals(device.otaStatus)
                    ? (System.currentTimeMillis() - device.otaStart) * 100 / OTA_MILLIS
                    : "SUCCEEDED".equals(device.otaStatus) ? 100 : 0;
            Map<String, Object> data = map("iotId", device.iotId);
            data.put("step", step);
            data.put("otaStatus", device.otaStatus);
            data.put("version", device.version);
            return data;
        });
        iot.put("/living/ota/cancel", (caller, p) -> {
            Device device = ota(device(caller, p, false));
            if (!"UPGRADING".equals(device.otaStatus)) throw new IotError(400, "no upgrade in progress");
            device.otaStatus = "CANCELED";
            return null;
        });
    }

    /** The device with its upgrade brought up to now. */
    private static Device ota(Device device) {
        if ("UPGRADING".equals(device.otaStatus) && System.currentTimeMillis() - device.otaStart >= OTA_MILLIS) {
            device.version = device.otaTarget;
            device.otaStatus = "SUCCEEDED";
        }
        return device;
    }

    private Device byName(String productKey, String deviceName) {
        for (Device d : devices.values()) {
            if (d.productKey.equals(productKey) && d.deviceName.equals(deviceName)) return d;
        }
        return null;
    }

    private Device device(Identity caller, JsonObject p, boolean ownerOnly) throws IotError {
        return device(caller, text(p, "iotId"), ownerOnly);
    }

    /** A device bound to the caller (as its owner, when ownerOnly). */
    private Device device(Identity caller, String iotId, boolean ownerOnly) throws IotError {
        Device device = devices.get(iotId);
        if (device == null || (device.owner != caller && (ownerOnly || !device.shared.contains(caller)))) {
            throw new IotError(404, "device not found: " + iotId);
        }
        return device;
    }

    private static Map<String, Object> deviceInfo(Device d, Identity caller) {
        Map<String, Object> item = map("iotId", d.iotId);
        item.put("productKey", d.productKey);
        item.put("deviceName", d.deviceName);
        item.put("owned", d.owner == caller ? 1 : 0);
        item.put("ownerIdentityId", d.owner == null ? null : d.owner.id);
        return item;
    }

    private static Map<String, Object> page(List<Object> list, JsonObject p) {
        int pageNo = Math.max(1, p.has("pageNo") ? p.get("pageNo").getAsInt() : 1);
        int pageSize = Math.max(1, p.has("pageSize") ? p.get("pageSize").getAsInt() : 20);
        int from = Math.min(list.size(), (pageNo - 1) * pageSize);
        Map<String, Object> data = map("total", list.size());
        data.put("pageNo", pageNo);
        data.put("pageSize", pageSize);
        data.put("data", list.subList(from, Math.min(list.size(), from + pageSize)));
        return data;
    }

    private Object iotCall(String path, JsonObject payload) throws IotError {
        IotHandler handler = iot.get(path);
        if (handler == null) throw new IotError(404, "no such API: " + path);
        Identity caller = null;
        if (!path.startsWith("/account/") && !path.equals("/device/activate")) {
            caller = iotTokens.get(text(payload, "iotToken"));
            if (caller == null) throw new IotError(401, "iotToken invalid");
        }
        JsonObject params = payload.has("params") && payload.get("params").isJsonObject()
                ? payload.getAsJsonObject("params") : new JsonObject();
        return handler.handle(caller, params);
    }

    // -------------------------------------------------------------------- the voice platform

    /** Answers a text body, or null when the path is not the voice platform's. */
    private String[] voice(HttpExchange exchange, String body) {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = decode(exchange.getRequestURI().getRawQuery());
        switch (path) {
            case "/dcas/v1/IDVerify": {
                JsonObject json = JsonParser.parseString(body).getAsJsonObject();
                Long account = voiceTokens.get(text(json, "token"));
                if (account == null || !String.valueOf(account).equals(text(json, "uid"))) {
                    return new String[] {"401", "invalid token"};
                }
                String speechUser = speechUsers.computeIfAbsent(account, a -> "speech-" + a);
                String access = token();
                String code = token();
                speechTokens.put(access, speechUser);
                speechCodes.put(code, new String[] {speechUser, text(json, "secret")});
                return new String[] {"200", "code=" + code + "&userId=" + speechUser + "&accessToken=" + access};
            }
            case "/store/detail": {
                String version = skills.get(query.getOrDefault("skillId", ""));
                Map<String, Object> reply = map("code", version == null ? 404 : 200);
                reply.put("message", version == null ? "skill not found" : "success");
                Map<String, Object> data = version == null ? null : map("version", version);
                if (data != null) data.put("storeName", "skill " + query.get("skillId"));
                reply.put("data", data);
                return new String[] {"200", GSON.toJson(reply)};
            }
            case "/account-link/v1/setAccessToken": {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                String user = authorization == null ? null : speechTokens.get(authorization.replace("Bearer ", ""));
                if (user == null || !user.equals(query.get("userId"))) return new String[] {"401", "invalid token"};
                String version = skills.get(query.getOrDefault("skillId", ""));
                if (version == null || !version.equals(query.get("skillVersion"))) return new String[] {"404", "skill not found"};
                skillLinks.put(user + "/" + query.get("skillId"),
                        text(JsonParser.parseString(body).getAsJsonObject(), "access_token"));
                return new String[] {"200", "ok"};
            }
            default:
                return null;
        }
    }

    // ------------------------------------------------------------------------------ plumbing

    private synchronized void dispatch(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        String text;
        try {
            String[] voice = voice(exchange, body);
            if (voice != null) {
                status = Integer.parseInt(voice[0]);
                text = voice[1];
            } else {
                text = iotReply(exchange.getRequestURI().getPath(), body);
            }
        } catch (RuntimeException e) {
            status = 500;
            text = String.valueOf(e);
        }
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                text.startsWith("{") ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String iotReply(String path, String body) {
        JsonObject payload = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        Map<String, Object> reply = map("id", text(payload, "id"));
        try {
            Object data = iotCall(path, payload);
            reply.put("code", 200);
            reply.put("message", "success");
            reply.put("localizedMsg", "success");
            reply.put("data", data);
        } catch (IotError e) {
            reply.put("code", e.code);
            reply.put("message", e.getMessage());
            reply.put("localizedMsg", e.getMessage());
            reply.put("data", null);
        }
        return GSON.toJson(reply);
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
    }

    private static JsonArray array(JsonObject json, String name) throws IotError {
        if (!json.has(name) || !json.get(name).isJsonArray()) throw new IotError(400, name + " is required");
        return json.getAsJsonArray(name);
    }

    private static String token() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The PKCE challenge of a verifier: base64url(SHA-256), without padding. */
    private static String challenge(String verifier) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> decode(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
