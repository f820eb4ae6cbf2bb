/*
 * Drives the library end to end under Robolectric. Each test gets a fresh AndroidHost and a client
 * initialised for SANDBOX, then waits through host.runUntil for a connection, server replies or
 * stored state. A Peer, closed after each test, subscribes to event topics to see what the library
 * publishes. serverAttributes reads attributes back through a TokenRequester.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.installation.sdk.client.TokenRequester;
import com.lorredex.push.config.Environment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.UUID;

/** J8 events and their fallback, J9 attributes and tags, against the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    private AndroidHost host;
    private AdpPushClient client;
    private Peer peer;
    private final String user = "user-" + UUID.randomUUID();

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        client = AdpPushClient.init(AndroidHost.app(), Environment.SANDBOX);
    }

    @After
    public void tearDown() throws Exception {
        if (peer != null) {
            peer.close();
        }
    }

    private void signIn() throws Exception {
        client.login(user);
        // runUntil is needed because the service start intents only reach PushService when the
        // host delivers them.
        assertTrue(host.runUntil(() -> PushServiceManager.getConnectionStatus() == ConnectionStatus.CONNECTED, 20000));
    }

    private JSONArray stored() throws Exception {
        String events = client.getSharedPreferences().getString("CHK_EVENT_PAYLOADS", null);
        // The stored payloads are encrypted with StringCipher, so they are decrypted before
        // parsing; when nothing is stored, the result is an empty array.
        return events == null ? new JSONArray() : new JSONArray(StringCipher.decrypt(AndroidHost.app(), events));
    }

    private JSONObject serverAttributes() throws Exception {
        // Posts an increment with no attributes and uses the reply to read the user's current
        // attributes.
        return new TokenRequester(client.getConfig().getBaseUrl(), "").post("/attributes/increment",
                new JSONObject().put("userId", user).put("attributes", new JSONObject())).getJSONObject("attributes");
    }

    @Test
    public void anEventWhileConnectedReachesItsSubscriber() throws Exception {
        signIn();
        peer = new Peer("bob");
        // The + wildcard matches any final level, which here is the installation id that the
        // assertion checks.
        peer.mqtt.subscribe("app/demo-app/event/score/+", 1);
        client.publishEvent("score", new JSONObject().put("points", 5));
        assertTrue(host.runUntil(() -> peer.received.size() == 1, 10000));
        // The expected text is the topic, a space, then the JSON payload.
        assertEquals("app/demo-app/event/score/" + client.getInstallationId() + " {\"points\":5}", peer.received.get(0));
    }

    @Test
    public void anEventWhileDisconnectedIsSentByTheFallbackAndNotPublishedAgain() throws Exception {
        peer = new Peer("bob");
        peer.mqtt.subscribe("app/demo-app/event/#", 1);
        JSONObject data = new JSONObject().put("level", 3);
        // Published before signIn, so with no connection the event goes through the fallback.
        client.publishEvent("offline", data);
        // isDelivered matches on the data alone, because eventName is stripped when delivery is
        // recorded.
        assertTrue(host.runUntil(() -> PublishFallbackManager.isDelivered(SecureString.fromString(data.toString())), 10000));
        // An empty store after delivery shows the fallback removed the sent batch.
        assertEquals(0, stored().length());

        signIn();
        // A condition that never holds just runs the host for 1.5 s, giving any repeated publish
        // time to reach the peer.
        host.runUntil(() -> false, 1500);
        // Nothing arriving on event/# shows the delivered event was not published again after
        // connecting.
        assertTrue(peer.received.isEmpty());
    }

    @Test
    public void aFailedFallbackRequestKeepsTheEventForTheNextTry() throws Exception {
        // The test expects requests through this requester to fail, so the fallback request fails
        // while the event stays stored.
        client.tokenRequester = new TokenRequester("http://localhost:9", "");
        client.track("purchase", new ChabokEvent(9.99, "EUR"));
        // Waits until the event is stored and its dirty flag has been cleared after the failed
        // request.
        assertTrue(host.runUntil(() -> stored().length() == 1 && !stored().getJSONObject(0).getBoolean("dirty"), 10000));
        JSONObject event = stored().getJSONObject(0);
        assertEquals(2, event.getInt("type"));
        // The track name is kept inside data as eventName, next to the ChabokEvent's own fields.
        assertEquals("purchase", event.getJSONObject("data").getString("eventName"));
        assertEquals("EUR", event.getJSONObject("data").getString("currency"));
    }

    @Test
    public void anIncrementBeforeRegistrationWaitsAndCountsOnce() throws Exception {
        client.login(user);
        HashMap<String, Integer> visits = new HashMap<>();
        visits.put("visits", 1);
        client.incrementUserAttribute(visits);
        // Checked at once: the increment must not reach the server before the login's registration
        // completes.
        assertFalse(serverAttributes().has("visits"));
        assertTrue(host.runUntil(() -> serverAttributes().has("visits"), 15000));
        // Extra run time before the re-read, so that a second send of the increment would show up
        // as 2.
        host.runUntil(() -> false, 1000);
        assertEquals(1, serverAttributes().getInt("visits"));
    }

    @Test
    public void tagsAddedTwiceAreHeldOnce() throws Exception {
        client.login(user);
        AndroidHost.Result<JSONObject> first = new AndroidHost.Result<>();
        client.addTag(new String[]{"vip", "beta"}, first);
        // Waiting for the first outcome keeps the two addTag calls from overlapping.
        assertTrue(host.runUntil(() -> first.outcome != null, 15000));
        AndroidHost.Result<JSONObject> second = new AndroidHost.Result<>();
        client.addTag(new String[]{"vip"}, second);
        assertTrue(host.runUntil(() -> second.outcome != null, 10000));
        // The reply holds each tag once, beta then vip, even though vip was sent twice.
        assertEquals("[\"beta\",\"vip\"]", ((JSONObject) second.outcome).getJSONArray("tags").toString());
    }
}
