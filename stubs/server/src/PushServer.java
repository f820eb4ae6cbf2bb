// The push server stand-in (see README): it runs an MQTT broker through Moquette, lets in only the
// credentials it handed out at registration, routes what a client publishes on
// app/{appId}/publish/{user}/{channel} to app/{appId}/user/{user or public}/{channel} with a delivery
// record on the sender's delivery topic, and serves the client's HTTP calls, keeping what it is sent
// in memory.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.PermitAllAuthorizatorPolicy;
import io.moquette.interception.AbstractInterceptHandler;
import io.moquette.interception.messages.InterceptPublishMessage;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import org.json.JSONObject;

import java.io.FileReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {
    /**
     * Host, mqtt.port and http.port are read from these settings; start uses the same host both
     * for the broker and HTTP binding and in each registration answer.
     */
    private final Properties settings;
    private final Server broker = new Server();
    /**
     * Keyed by installationId; deferredData may add an entry holding only a referrer for an id
     * that never registered.
     */
    private final Map<String, JSONObject> installations = new ConcurrentHashMap<>();
    /**
     * Maps installationId, which clients use as their MQTT username, to the password handed out
     * for it.
     */
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /**
     * Attributes and tags are keyed by user(request), so a userId shares one entry across all
     * installations that send it.
     */
    private final Map<String, JSONObject> attributes = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> tags = new ConcurrentHashMap<>();
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();

    PushServer(Properties settings) {
        this.settings = settings;
    }

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        // args[0] is the path of a properties file; a missing http.port later makes parseInt throw
        // and start fails.
        try (FileReader in = new FileReader(args[0])) {
            settings.load(in);
        }
        new PushServer(settings).start();
    }

    void start() throws Exception {
        Properties brokerSettings = new Properties();
        brokerSettings.setProperty("host", settings.getProperty("host"));
        brokerSettings.setProperty("port", settings.getProperty("mqtt.port"));
        brokerSettings.setProperty("websocket_port", "disabled");
        // With anonymous logins refused, every MQTT connect goes through the authenticator below.
        brokerSettings.setProperty("allow_anonymous", "false");
        brokerSettings.setProperty("persistence_enabled", "false");
        broker.startServer(new MemoryConfig(brokerSettings), Collections.singletonList(new Router()), null,
                (clientId, username, password) -> username != null && password != null
                        && new String(password, StandardCharsets.UTF_8).equals(passwords.get(username)),
                new PermitAllAuthorizatorPolicy());

        // Backlog 0 lets the JDK pick its default queue length.
        HttpServer http = HttpServer.create(new InetSocketAddress(settings.getProperty("host"),
                Integer.parseInt(settings.getProperty("http.port"))), 0);
        // HttpServer picks the context with the longest matching prefix, so /attributes/increment
        // reaches its own handler, not /attributes, whatever the order of these calls.
        route(http, "/installations", this::saveInstallation);
        route(http, "/attributes/increment", request -> updateAttributes(request, true));
        route(http, "/attributes", request -> updateAttributes(request, false));
        route(http, "/tags", this::addTags);
        route(http, "/events", this::saveEvents);
        route(http, "/deferred", this::deferredData);
        http.start();
        System.out.println("push server stand-in: http " + settings.getProperty("http.port") + ", mqtt " + settings.getProperty("mqtt.port"));
    }

    /** Keeps the installation and answers where the broker is and with which credentials. */
    private JSONObject saveInstallation(JSONObject installation) {
        String id = installation.getString("installationId");
        installations.put(id, installation);
        // computeIfAbsent keeps the first password, so a re-registering installation gets the same
        // credentials back rather than a new one.
        String password = passwords.computeIfAbsent(id, key -> UUID.randomUUID().toString());
        return new JSONObject().put("host", settings.getProperty("host")).put("port", settings.getProperty("mqtt.port"))
                .put("useSecure", false).put("clientId", id).put("password", password);
    }

    private static String user(JSONObject request) {
        // userId wins over installationId; a request with neither throws JSONException, which
        // route turns into a 400.
        return request.has("userId") ? request.getString("userId") : request.getString("installationId");
    }

    /** Adds to (increment) or sets the user's attributes; answers with all the user's attributes. */
    private synchronized JSONObject updateAttributes(JSONObject request, boolean increment) {
        JSONObject held = attributes.computeIfAbsent(user(request), key -> new JSONObject());
        JSONObject changes = request.getJSONObject("attributes");
        for (String key : changes.keySet()) {
            // Increment treats a missing key as 0: held {"score":2} plus {"score":3} gives 5.0. A
            // non-numeric change throws midway, leaving earlier keys already updated.
            held.put(key, increment ? held.optDouble(key, 0) + changes.getDouble(key) : changes.get(key));
        }
        return new JSONObject().put("attributes", held);
    }

    private synchronized JSONObject addTags(JSONObject request) {
        // A TreeSet drops duplicate tags and answers them in sorted order.
        Set<String> held = tags.computeIfAbsent(user(request), key -> new TreeSet<>());
        for (Object tag : request.getJSONArray("tags")) {
            held.add(tag.toString());
        }
        return new JSONObject().put("tags", held);
    }

    /** Keeps events a client sent while it had no realtime connection. */
    private JSONObject saveEvents(JSONObject request) {
        for (Object event : request.getJSONArray("events")) {
            // Each event object is tagged in place with the sender's id before being kept.
            events.add(((JSONObject) event).put("from", user(request)));
        }
        System.out.println("events received: " + request.getJSONArray("events"));
        // held counts events from all clients since start, not just this request's.
        return new JSONObject().put("received", request.getJSONArray("events").length()).put("held", events.size());
    }

    /**
     * Works out an install's deferred deep link and referral label from the install referrer it
     * sent (its "deeplink" and "label" parameters), and keeps the referrer with the installation.
     */
    private JSONObject deferredData(JSONObject request) throws Exception {
        JSONObject answer = new JSONObject();
        String referrer = request.optString("referrer", "");
        // The referrer is stored before parsing, so even one without deeplink or label is kept.
        installations.computeIfAbsent(request.getString("installationId"), key -> new JSONObject()).put("referrer", referrer);
        for (String pair : referrer.split("&")) {
            // Limit 2 keeps any '=' inside the value; a pair with no '=' is skipped.
            String[] parts = pair.split("=", 2);
            if (parts.length == 2 && (parts[0].equals("deeplink") || parts[0].equals("label"))) {
                answer.put(parts[0].equals("deeplink") ? "deepLink" : "label", URLDecoder.decode(parts[1], "UTF-8"));
            }
        }
        return answer;
    }

    interface Handler {
        JSONObject apply(JSONObject request) throws Exception;
    }

    private void route(HttpServer http, String path, Handler handler) {
        http.createContext(path, exchange -> {
            try {
                // An empty or non-JSON body throws here and is answered with 400 and the exception
                // text.
                JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply(exchange, 200, handler.apply(request).toString());
            } catch (Exception e) {
                reply(exchange, 400, new JSONObject().put("error", String.valueOf(e)).toString());
            }
        });
    }

    private static void reply(HttpExchange exchange, int code, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        // Headers with the exact byte length must be sent before the body is written.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void publish(String topic, byte[] payload) {
        // Not retained, so only clients subscribed at the moment receive it; copiedBuffer hands
        // the broker its own buffer.
        broker.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(false)
                .qos(MqttQoS.AT_LEAST_ONCE).payload(Unpooled.copiedBuffer(payload)).build(), "push-server");
    }

    /** Routes app/{appId}/publish/{user}/{channel} to its receivers and records the delivery. */
    private final class Router extends AbstractInterceptHandler {
        @Override
        public String getID() {
            return "router";
        }

        @Override
        public void onPublish(InterceptPublishMessage message) {
            // Limit 5 keeps slashes inside the channel: "app/a1/publish/u7/news/eu" yields channel
            // "news/eu".
            String[] parts = message.getTopicName().split("/", 5);
            // Topics published here name "user" or "delivery" as their third segment, so they fail
            // this check and are not routed again.
            if (parts.length == 5 && parts[0].equals("app") && parts[2].equals("publish")) {
                ByteBuf buffer = message.getPayload();
                byte[] payload = new byte[buffer.readableBytes()];
                // Reading at readerIndex with getBytes leaves the buffer's reader index unmoved
                // for later handlers.
                buffer.getBytes(buffer.readerIndex(), payload);
                publish("app/" + parts[1] + "/user/" + parts[3] + "/" + parts[4], payload);
                // The sender is taken from the second '/'-separated segment of the client id.
                String sender = message.getClientID().split("/")[1];
                // The delivery record reuses the payload's "id" when present, otherwise a fresh
                // UUID.
                String id = new JSONObject(new String(payload, StandardCharsets.UTF_8)).optString("id", UUID.randomUUID().toString());
                publish("app/" + parts[1] + "/delivery/" + sender + "/" + id, new JSONObject().put("id", id)
                        .put("to", parts[3]).put("channel", parts[4]).put("deliveredAt", System.currentTimeMillis())
                        .toString().getBytes(StandardCharsets.UTF_8));
            }
            super.onPublish(message);
        }

        @Override
        public void onSessionLoopError(Throwable error) {
            error.printStackTrace();
        }
    }
}
