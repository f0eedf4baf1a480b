// The MQTT broker for runs here: the served Moquette broker on 127.0.0.1, with a peer that stands
// in for the maker's account service (a server that can't be had). The peer answers each account
// bind message {id, params: {userId, accessToken}} on the bind reply topic with the same id, code
// 200 (400 without a user or token) and the user; unbind(userId) sends an unbind reply.
package com.dravavia.stubs.server;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;
import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;
import org.json.JSONException;
import org.json.JSONObject;

public class MqttBroker implements Closeable {
    public static final String BIND = "/sys/app/up/account/bind";
    public static final String BIND_REPLY = "/sys/app/down/account/bind_reply";
    public static final String UNBIND_REPLY = "/sys/app/down/account/unbind_reply";

    private final Server server = new Server();

    /** Starts the broker on 127.0.0.1:port. */
    public MqttBroker(int port) throws IOException {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("websocket_port", "disabled");
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        server.startServer(new MemoryConfig(p), Collections.singletonList(new AbstractInterceptHandler() {
            @Override
            public String getID() {
                return "account-peer";
            }

            @Override
            public void onSessionLoopError(Throwable error) {
            }

            @Override
            public void onPublish(InterceptPublishMessage msg) {
                try {
                    if (BIND.equals(msg.getTopicName())) bind(msg.getPayload().toString(StandardCharsets.UTF_8));
                } finally {
                    super.onPublish(msg);
                }
            }
        }));
    }

    /** Starts the broker at a setting's URL, e.g. "tcp://127.0.0.1:18830". */
    public static MqttBroker at(String url) throws IOException {
        return new MqttBroker(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
    }

    private void bind(String payload) {
        try {
            JSONObject message = new JSONObject(payload);
            JSONObject params = message.optJSONObject("params");
            String userId = params == null ? "" : params.optString("userId");
            boolean ok = !userId.isEmpty() && !params.optString("accessToken").isEmpty();
            publish(BIND_REPLY, new JSONObject().put("id", message.optString("id")).put("code", ok ? 200 : 400)
                    .put("data", new JSONObject().put("userId", userId)));
        } catch (JSONException e) {
            // Not a bind message: no reply.
        }
    }

    /** The account service tells the app that the user's account was unbound. */
    public void unbind(String userId) throws JSONException {
        publish(UNBIND_REPLY, new JSONObject().put("id", String.valueOf(System.currentTimeMillis())).put("code", 200)
                .put("data", new JSONObject().put("userId", userId)));
    }

    private void publish(String topic, JSONObject json) {
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false).qos(MqttQoS.AT_MOST_ONCE)
                .payload(Unpooled.copiedBuffer(json.toString(), StandardCharsets.UTF_8)).build(), "account-peer");
    }

    @Override
    public void close() {
        server.stopServer();
    }
}
