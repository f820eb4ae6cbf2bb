/*
 * Acts as a second device in the realtime tests. Its constructor asks the server named in the
 * running client's config to register an installation for the given user. It then opens a plain
 * Paho MQTT connection using the host, port, client id and password from that answer. send
 * publishes JSON, and messageArrived keeps each incoming message for tests to poll.
 */
package com.lorredex.push;

import com.installation.sdk.client.TokenRequester;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/** Another installation on the push server stand-in, as a plain MQTT client: it registers, connects and keeps what it gets. */
final class Peer implements MqttCallback {
    final MqttClient mqtt;
    final List<String> received = new CopyOnWriteArrayList<>();

    Peer(String user) throws Exception {
        // A random installation id gives each peer a connection of its own.
        this(user, UUID.randomUUID().toString());
    }

    /** Connects as the installation given; the one connected under that id is dropped. */
    Peer(String user, String installationId) throws Exception {
        // The client must already be initialized, because the server base URL comes from its
        // config.
        JSONObject answer = new TokenRequester(AdpPushClient.get().getConfig().getBaseUrl(), "")
                .post("/installations", new JSONObject().put("installationId", installationId).put("userId", user));
        // The MQTT client id joins demo-app, the user and the installation id. Memory persistence
        // keeps nothing on disk between runs.
        mqtt = new MqttClient("tcp://" + answer.getString("host") + ":" + answer.getString("port"),
                "demo-app/" + user + "/" + installationId, new MemoryPersistence());
        mqtt.setCallback(this);
        MqttConnectOptions options = new MqttConnectOptions();
        options.setUserName(answer.getString("clientId"));
        options.setPassword(answer.getString("password").toCharArray());
        mqtt.connect(options);
    }

    void send(String topic, JSONObject message) throws Exception {
        // Sent at QoS 1 and not retained.
        mqtt.publish(topic, message.toString().getBytes("UTF-8"), 1, false);
    }

    void close() throws Exception {
        // Disconnects only while still connected, then closes in every case to release the client.
        if (mqtt.isConnected()) {
            mqtt.disconnect();
        }
        mqtt.close();
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // Kept as topic, a space, then the payload text, so tests can match substrings.
        received.add(topic + " " + new String(message.getPayload()));
    }

    @Override
    public void connectionLost(Throwable cause) {
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}
