// Stand-in for the maker's API gateway (a server that can't be had): a plain HTTP server on
// 127.0.0.1 (the JDK's com.sun.net.httpserver) that keeps its state in memory: accounts with
// passwords, the SMS codes it sends, and the tokens it issues and checks (the client's Basic
// credentials for logging in, Bearer tokens after). Every reply is the BaseResponse envelope
// {code, success, message, result}. It serves the account endpoints of GNHttpWrapper; other parts
// add theirs with route(method, "/v1/things/{id}", auth, handler).
package com.dravavia.stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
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
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiGatewayServer implements Closeable {

    /** Who may call a route: the app's client credentials (Basic), a user token (Bearer), or either. */
    public enum Auth { CLIENT, USER, ANY }

    public interface Handler {
        Reply handle(Call call) throws Exception;
    }

    /** One request as a handler sees it. {@code user} is the token's account on a Bearer call. */
    public static final class Call {
        public final String method;
        public final String path;
        public final Map<String, String> pathVars;
        public final Map<String, String> query;
        public final Map<String, String> form;
        public final String body;
        public final Account user;
        private final HttpExchange exchange;

        Call(HttpExchange exchange, Map<String, String> pathVars, String body, Account user) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.pathVars = pathVars;
            this.query = decodeForm(exchange.getRequestURI().getRawQuery());
            String type = header("Content-Type");
            this.form = type != null && type.startsWith("application/x-www-form-urlencoded")
                    ? decodeForm(body) : new HashMap<>();
            this.body = body;
            this.user = user;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The body as a JSON object. */
        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }
    }

    public static final class Reply {
        final int status;
        final Object envelope;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, Object envelope) {
            this.status = status;
            this.envelope = envelope;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    public static final class Account {
        public final long id;
        public final String mobile;
        public volatile String password;

        Account(long id, String mobile, String password) {
            this.id = id;
            this.mobile = mobile;
            this.password = password;
        }
    }

    /** {code: 200, success: true, message, result}. */
    public static Reply ok(Object result) {
        return new Reply(200, envelope(200, true, "success", result));
    }

    /** A refusal: the HTTP status and the envelope's code are both {@code code}. */
    public static Reply fail(int code, String message) {
        return new Reply(code, envelope(code, false, message, null));
    }

    private static Map<String, Object> envelope(int code, boolean success, String message, Object result) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("code", code);
        map.put("success", success);
        map.put("message", message);
        map.put("result", result);
        return map;
    }

    private static final class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Auth auth;
        final Handler handler;

        Route(String method, String template, Auth auth, Handler handler) {
            this.method = method;
            this.auth = auth;
            this.handler = handler;
            Matcher m = Pattern.compile("\\{(\\w+)}").matcher(template);
            StringBuilder regex = new StringBuilder();
            int last = 0;
            while (m.find()) {
                regex.append(Pattern.quote(template.substring(last, m.start()))).append("([^/]+)");
                names.add(m.group(1));
                last = m.end();
            }
            regex.append(Pattern.quote(template.substring(last)));
            this.pattern = Pattern.compile(regex.toString());
        }
    }

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private final String appKey;
    private final String clientId;
    private final String clientSecret;
    private final List<Route> routes = new CopyOnWriteArrayList<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, Account> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private long nextId = 10001;

    /** Port 0 picks a free port: read it back with {@link #port()}. */
    public ApiGatewayServer(String appKey, String clientId, String clientSecret, int port) throws IOException {
        this.appKey = appKey;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::dispatch);
        addAccountRoutes();
    }

    public ApiGatewayServer start() {
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** "127.0.0.1:port", the form the app's host setting takes. */
    public String host() {
        return "127.0.0.1:" + port();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public void route(String method, String pathPattern, Auth auth, Handler handler) {
        routes.add(new Route(method, pathPattern, auth, handler));
    }

    public synchronized Account addAccount(String mobile, String password) {
        Account account = new Account(nextId++, mobile, password);
        accounts.put(mobile, account);
        return account;
    }

    /** The code last sent to this phone and not used yet, or null. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    private void addAccountRoutes() {
        route("GET", "/v2/auth/code/sms", Auth.ANY, call -> {
            String mobile = call.query.getOrDefault("mobileNo", "");
            if (mobile.isEmpty()) return fail(400, "mobileNo is required");
            smsCodes.put(mobile, String.format("%06d", random.nextInt(1_000_000)));
            return ok(null);
        });
        route("POST", "/v2/auth/form", Auth.CLIENT, call -> {
            if (!"APP_PWD".equals(call.header("login_parameter"))) return fail(400, "unsupported login type");
            Account account = accounts.get(call.form.getOrDefault("username", ""));
            if (account == null || account.password == null || !account.password.equals(call.form.get("password"))) {
                return fail(400, "wrong account or password");
            }
            return ok(issueTokens(account));
        });
        route("POST", "/v1/auth/mobile", Auth.CLIENT, call -> {
            if (!"APP_SMS".equals(call.header("login_parameter"))) return fail(400, "unsupported login type");
            String mobile = call.form.getOrDefault("mobile", "");
            if (!takeSmsCode(mobile, call.form.get("smsCode"))) return fail(400, "wrong SMS code");
            Account account = accounts.get(mobile);
            // Logging in by SMS code signs up a new number.
            return ok(issueTokens(account != null ? account : addAccount(mobile, null)));
        });
        route("PUT", "/v2/auth/password", Auth.CLIENT, call -> {
            JsonObject json = call.json();
            if (!clientId.equals(text(json, "clientId")) || !clientSecret.equals(text(json, "clientSecret"))) {
                return fail(401, "invalid client");
            }
            String mobile = text(json, "mobileNo");
            Account account = accounts.get(mobile);
            if (account == null) return fail(404, "account not found");
            if (!takeSmsCode(mobile, text(json, "verificationCode"))) return fail(400, "wrong SMS code");
            account.password = json.has("shaLoginPwd") ? text(json, "shaLoginPwd") : text(json, "loginPwd");
            return ok("true".equals(text(json, "autoLogin")) ? issueTokens(account) : null);
        });
        route("POST", "/v1/users/logout", Auth.USER, call -> {
            String token = call.header("authorization").substring("Bearer ".length());
            accessTokens.remove(token);
            refreshTokens.values().remove(token);
            return ok(null);
        });
    }

    private static String text(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
    }

    private boolean takeSmsCode(String mobile, String code) {
        if (code == null || !code.equals(smsCodes.get(mobile))) return false;
        smsCodes.remove(mobile);
        return true;
    }

    private Map<String, Object> issueTokens(Account account) {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, account);
        refreshTokens.put(refresh, access);
        Map<String, Object> bean = new LinkedHashMap<>();
        bean.put("access_token", access);
        bean.put("refresh_token", refresh);
        bean.put("token_type", "bearer");
        bean.put("openid", account.id);
        return bean;
    }

    private synchronized void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            reply = handle(exchange, body);
        } catch (Exception e) {
            reply = fail(500, String.valueOf(e));
        }
        byte[] bytes = GSON.toJson(reply.envelope).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        reply.headers.forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
        exchange.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply handle(HttpExchange exchange, String body) throws Exception {
        if (!appKey.equals(exchange.getRequestHeaders().getFirst("X-Ca-Key"))) return fail(403, "invalid app key");
        String path = exchange.getRequestURI().getPath();
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (!route.method.equals(exchange.getRequestMethod()) || !m.matches()) continue;
            Map<String, String> vars = new HashMap<>();
            for (int i = 0; i < route.names.size(); i++) vars.put(route.names.get(i), m.group(i + 1));
            String authorization = exchange.getRequestHeaders().getFirst("authorization");
            Account user = null;
            if (route.auth != Auth.CLIENT && authorization != null && authorization.startsWith("Bearer ")) {
                user = accessTokens.get(authorization.substring("Bearer ".length()));
                if (user == null) {
                    return fail(401, "invalid_token").header("WWW-Authenticate", "Bearer error=\"invalid_token\"");
                }
            } else if (route.auth == Auth.USER || !isClient(authorization)) {
                return fail(401, "unauthorized").header("WWW-Authenticate", "Basic realm=\"gateway\"");
            }
            Reply reply = route.handler.handle(new Call(exchange, vars, body, user));
            if (reply != null) return reply; // null: not this route's; the next matching one answers
        }
        return fail(404, "no such path: " + path);
    }

    private boolean isClient(String authorization) {
        String expected = Base64.getEncoder()
                .encodeToString((clientId + ":" + clientSecret).getBytes(StandardCharsets.UTF_8));
        return ("Basic " + expected).equals(authorization);
    }

    private static Map<String, String> decodeForm(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        if (text == null || text.isEmpty()) return map;
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
