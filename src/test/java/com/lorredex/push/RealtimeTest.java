/*
 * Exercises the client's realtime path against a live MQTT broker: connecting, receiving and
 * deduplicating messages, in-app queuing, commands, publishing and subscriptions. setUp
 * initializes the client and registers the Recorder on its event bus. Tests call signIn, which
 * logs in as alice and waits for a full connection. Peers made through peer are kept so tearDown
 * can close them. Delivered messages are read back from the broadcasts the client sends.
 * Asynchronous client calls report through an AndroidHost.Result, which await polls until an
 * outcome is set.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.lorredex.push.config.Environment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J3–J7: connect, receive, commands, publish, subscribe, through the stand-in's broker. */
@RunWith(RobolectricTestRunner.class)
public class RealtimeTest {
    /**
     * Flattens every event into something easy to compare: the status itself, a message body, or
     * an event name, a space and the payload.
     */
    public static final class Recorder {
        final List<Object> events = new CopyOnWriteArrayList<>();

        public void onEvent(ConnectionStatus status) {
            events.add(status);
        }

        public void onEvent(ChabokCommunicateEvent event) {
            events.add(event.getStatus());
        }

        public void onEvent(PushMessage message) {
            events.add(message.getBody());
        }

        public void onEvent(EventMessage message) {
            events.add(message.getEventName() + " " + message.getPayload());
        }
    }

    private AndroidHost host;
    private AdpPushClient client;
    private final Recorder recorder = new Recorder();
    private final List<Peer> peers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        client = AdpPushClient.init(AndroidHost.app(), Environment.SANDBOX);
        client.eventBus.register(recorder);
    }

    @After
    public void tearDown() throws Exception {
        for (Peer peer : peers) {
            peer.close();
        }
    }

    private Peer peer(String user) throws Exception {
        Peer peer = new Peer(user);
        peers.add(peer);
        return peer;
    }

    private void signIn() throws Exception {
        client.login("alice");
        // Also waiting until no resubscribe is pending makes sure stored channels are subscribed
        // before a test publishes.
        assertTrue(host.runUntil(() -> PushServiceManager.getConnectionStatus() == ConnectionStatus.CONNECTED
                && !NotificationUtils.isResubscribeNeeded(AndroidHost.app()), 20000));
    }

    private List<String> received() {
        List<String> bodies = new ArrayList<>();
        // Collects the topic and body of every message-received broadcast sent so far, in
        // broadcast order.
        for (Intent intent : shadowOf(AndroidHost.app()).getBroadcastIntents()) {
            if (ChabokMessage.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
                bodies.add(intent.getStringExtra("com.lorredex.push.client.MSGRECVD_TOPIC") + " "
                        + intent.getStringExtra("com.lorredex.push.client.MSGRECVD_MSGBODY"));
            }
        }
        return bodies;
    }

    private boolean receivedBody(String body) {
        for (String message : received()) {
            // Matches the body as it appears in the JSON text, closing quote included. "first"
            // therefore does not match a body of "first again".
            if (message.contains("\"body\":\"" + body + "\"")) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject message(String id, String body) throws Exception {
        return new JSONObject().put("id", id).put("body", body);
    }

    private String ownTopic() {
        return "app/demo-app/user/alice/" + client.getInstallationId();
    }

    /**
     * outcome holds either the success value or a reported exception; null means the call is still
     * pending.
     */
    private <T> Object await(AndroidHost.Result<T> result) throws Exception {
        assertTrue(host.runUntil(() -> result.outcome != null, 10000));
        return result.outcome;
    }

    @Test
    public void connectingSubscribesTheStoredChannels() throws Exception {
        // Storing a channel before sign-in checks that connecting subscribes it.
        client.getSharedPreferences().edit().putStringSet("channels", Collections.singleton("public/news")).commit();
        signIn();
        assertTrue(recorder.events.contains(ConnectionStatus.CONNECTED));
        AlarmManager alarms = (AlarmManager) AndroidHost.app().getSystemService(Context.ALARM_SERVICE);
        // The next scheduled alarm's pending intent must target PushService, which shows a
        // keep-alive was scheduled.
        Intent keepAlive = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(PushService.class.getName(), keepAlive.getComponent().getClassName());
        peer("bob").send("app/demo-app/user/public/news", message("n1", "headline"));
        assertTrue(host.runUntil(() -> receivedBody("headline"), 10000));
        // The broadcast topic drops the app/demo-app/user/ prefix, leaving public/news.
        assertTrue(received().get(0).startsWith("public/news "));
    }

    @Test
    public void aMessageIsBroadcastOnceAndAnExpiredOneNot() throws Exception {
        signIn();
        Peer bob = peer("bob");
        bob.send(ownTopic(), message("m1", "first"));
        // Reuses id m1, so this one is dropped as a duplicate.
        bob.send(ownTopic(), message("m1", "first again"));
        // expireAt 1000 is expected to count as already past, so m2 is dropped.
        bob.send(ownTopic(), message("m2", "stale").put("expireAt", 1000L));
        bob.send(ownTopic(), message("m3", "last"));
        assertTrue(host.runUntil(() -> receivedBody("last"), 10000));
        // Only m1 and m3 are broadcast.
        assertEquals(2, received().size());
        assertTrue(receivedBody("first"));

        // A payload that isn't JSON is still broadcast, and the last recorded event is an error
        // status.
        bob.mqtt.publish(ownTopic(), "not json".getBytes("UTF-8"), 1, false);
        assertTrue(host.runUntil(() -> received().size() == 3, 10000));
        assertTrue(recorder.events.get(recorder.events.size() - 1).toString().startsWith("error: "));
    }

    @Test
    public void anInAppMessageOnAFreshStartWaitsForTheNextStart() throws Exception {
        signIn();
        peer("bob").send(ownTopic(), message("i1", "welcome").put("inApp", true));
        // Right after a fresh start, an in-app message is only queued in pendingInAppMsgs, not
        // broadcast.
        assertTrue(host.runUntil(() -> client.getSharedPreferences().getStringSet("pendingInAppMsgs", Collections.<String>emptySet()).size() == 1, 10000));
        assertFalse(receivedBody("welcome"));

        // Stopping and then starting the service counts as the next start. That broadcasts the
        // queued message and empties the set.
        PushService.sendAction(AndroidHost.app(), "STOP");
        PushService.sendAction(AndroidHost.app(), "START");
        assertTrue(host.runUntil(() -> receivedBody("welcome"), 10000));
        assertTrue(client.getSharedPreferences().getStringSet("pendingInAppMsgs", null).isEmpty());
    }

    @Test
    public void commandsEchoAReplyAndSetTheKeepAlive() throws Exception {
        signIn();
        AndroidHost.Result<String> subscribed = new AndroidHost.Result<>();
        // private/ resolves to the signed-in user's own topic. Subscribing to default lets the
        // command reply come back as a broadcast.
        client.subscribe("private/default", subscribed);
        assertEquals("app/demo-app/user/alice/default", await(subscribed));

        Peer bob = peer("bob");
        // Echo with empty text answers with a prompt, set-ka-data stores 60 under ka-data, and
        // reboot has no checked effect.
        bob.send(ownTopic(), message("c1", "").put("data", new JSONObject().put("chabokCmd", "echo")));
        bob.send(ownTopic(), message("c2", "").put("data", new JSONObject().put("chabokCmd", "set-ka-data 60")));
        bob.send(ownTopic(), message("c3", "").put("data", new JSONObject().put("chabokCmd", "reboot")));
        assertTrue(host.runUntil(() -> receivedBody("Please enter a text"), 10000));
        // The reply is the first broadcast, and it arrives on alice/default.
        assertTrue(received().get(0).startsWith("alice/default "));
        assertTrue(host.runUntil(() -> client.getSharedPreferences().getInt("ka-data", 0) == 60, 10000));
    }

    @Test
    public void aPublishReachesTheReceiverAndIsReportedDelivered() throws Exception {
        signIn();
        Peer bob = peer("bob");
        // bob listens on the topic that user bob and channel chat map to.
        bob.mqtt.subscribe("app/demo-app/user/bob/chat", 1);
        PushMessage hello = new PushMessage();
        hello.setId("p1");
        hello.setBody("hi bob");
        hello.setUser("bob");
        hello.setChannel("chat");
        AndroidHost.Result<Boolean> published = new AndroidHost.Result<>();
        client.publish(hello, published);
        // The publish reports true, bob receives the message, and a PublishDelivered status
        // follows.
        assertEquals(true, await(published));
        assertTrue(host.runUntil(() -> bob.received.size() == 1, 10000));
        assertTrue(bob.received.get(0).contains("hi bob"));
        assertTrue(host.runUntil(() -> recorder.events.contains(ChabokCommunicateStatus.PublishDelivered), 10000));

        // A channel containing the MQTT wildcard + is refused. The IllegalArgumentException comes
        // back as the outcome, reported on the main thread.
        hello.setChannel("a+b");
        AndroidHost.Result<Boolean> refused = new AndroidHost.Result<>();
        client.publish(hello, refused);
        assertTrue(await(refused) instanceof IllegalArgumentException);
        assertTrue(refused.onMain);
    }

    @Test
    public void aPublishWhileDisconnectedGoesOutOnConnect() throws Exception {
        Peer bob = peer("bob");
        bob.mqtt.subscribe("app/demo-app/user/bob/chat", 1);
        PushMessage later = new PushMessage();
        later.setId("p2");
        later.setBody("sent offline");
        later.setUser("bob");
        later.setChannel("chat");
        // Published before login, while there is no connection. It must be held and sent once
        // signIn connects.
        client.publish(later, new AndroidHost.Result<Boolean>());
        signIn();
        assertTrue(host.runUntil(() -> bob.received.size() == 1, 10000));
        assertTrue(bob.received.get(0).contains("sent offline"));
    }

    @Test
    public void channelsAndEventsAreSubscribedAndUnsubscribed() throws Exception {
        signIn();
        AndroidHost.Result<String> channel = new AndroidHost.Result<>();
        client.subscribe("private/room", channel);
        await(channel);
        // Private channels are stored without their prefix, here as room.
        assertTrue(NotificationUtils.getChannels(AndroidHost.app()).contains("room"));
        AndroidHost.Result<String> event = new AndroidHost.Result<>();
        // Event subscriptions take a name and a device, with + matching any device; the result is
        // the full event topic.
        client.subscribeEvent("score", "+", event);
        assertEquals("app/demo-app/event/score/+", await(event));

        Peer bob = peer("bob");
        bob.send("app/demo-app/user/alice/room", message("r1", "in the room"));
        // An event from device dev-9 matches the wildcard and is recorded as name, a space, then
        // payload.
        bob.send("app/demo-app/event/score/dev-9", new JSONObject().put("points", 3));
        assertTrue(host.runUntil(() -> receivedBody("in the room") && recorder.events.contains("score {\"points\":3}"), 10000));

        AndroidHost.Result<Boolean> left = new AndroidHost.Result<>();
        client.unsubscribe("private/room", left);
        assertEquals(true, await(left));
        assertFalse(NotificationUtils.getChannels(AndroidHost.app()).contains("room"));
        AndroidHost.Result<String> eventLeft = new AndroidHost.Result<>();
        client.unsubscribeEvent("score", "+", eventLeft);
        assertEquals("app/demo-app/event/score/+", await(eventLeft));
        // A three-part channel is thrown out at once rather than reported through the result.
        assertThrows(IllegalArgumentException.class, () -> client.subscribe("a/b/c", new AndroidHost.Result<String>()));

        AndroidHost.Result<String> publicDefault = new AndroidHost.Result<>();
        client.subscribe("public/default", publicDefault);
        assertEquals("app/demo-app/user/public/default", await(publicDefault));
        // Subscribing public/default also adds a Firebase topic.
        assertTrue(host.runUntil(() -> FirebaseMessaging.getInstance().topics.contains("chabok"), 5000));
    }

    @Test
    public void channelsSubscribedTogetherAreAllStored() throws Exception {
        client.login("alice");
        List<AndroidHost.Result<String>> results = new ArrayList<>();
        // Ten subscriptions are issued right after login, before the connection is up. All must
        // resolve and all must be stored, with none lost to overlapping writes. Public channels
        // keep their prefix in the stored set.
        for (int i = 0; i < 10; i++) {
            results.add(new AndroidHost.Result<>());
            client.subscribe("public/c" + i, results.get(i));
        }
        for (int i = 0; i < 10; i++) {
            assertEquals("app/demo-app/user/public/c" + i, await(results.get(i)));
        }
        for (int i = 0; i < 10; i++) {
            assertTrue(NotificationUtils.getChannels(AndroidHost.app()).contains("public/c" + i));
        }
    }

    @Test
    public void aLostConnectionIsRestored() throws Exception {
        signIn();
        // Clearing drops the sign-in events, so only a later DISCONNECTED counts.
        recorder.events.clear();
        peer("alice-again").close();
        // Connecting a peer under alice's installation id drops the client's connection. The
        // client must report DISCONNECTED and then connect again. The peer is added to peers so
        // tearDown closes it.
        peers.add(new Peer("alice", client.getInstallationId()));
        assertTrue(host.runUntil(() -> recorder.events.contains(ConnectionStatus.DISCONNECTED)
                && PushServiceManager.getConnectionStatus() == ConnectionStatus.CONNECTED, 20000));
    }
}
