/*
 * A lazily created singleton registered on the default EventBus. Publishes that fail for lack of a
 * connection are stored and then sent as one batch per request. inFlight holds that batch and also
 * blocks a second request, so only one request is ever outstanding. A success status records every
 * event in the batch and chains the next send, while a failure status releases the lock and keeps
 * the events stored.
 */
package com.lorredex.push;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import de.greenrobot.event.EventBus;

/**
 * Takes the track and event publishes made while disconnected, keeps them in EventPayloadStorage
 * and sends them to the push server over HTTP. What it delivered is not published again on
 * CONNECTED (isDelivered). A failed request leaves them stored for the next try.
 */
public final class PublishFallbackManager {
    private static PublishFallbackManager instance;
    /** The delivered events' data, without eventName, as text. */
    private static final Set<String> delivered = Collections.synchronizedSet(new HashSet<String>());
    private JSONArray inFlight;

    static synchronized PublishFallbackManager getInstance() {
        if (instance == null) {
            instance = new PublishFallbackManager();
            // Registering inside the lock means the onEvent handlers are attached exactly once,
            // when the instance is made.
            EventBus.getDefault().register(instance);
        }
        return instance;
    }

    static boolean isDelivered(SecureString message) {
        try {
            // Round-tripping through JSONObject normalises the text the same way markDelivered
            // does, so {"level":3} matches what was recorded; input that does not parse returns
            // false.
            return delivered.contains(new JSONObject(message.decode()).toString());
        } catch (Exception e) {
            return false;
        }
    }

    public void onEvent(ChabokCommunicateEvent event) {
        if (event.getStatus() == ChabokCommunicateStatus.NotConnectedToPushTrackEvent) {
            // The event is stored first so it survives a failed or skipped send; send returns at
            // once if a request is already out.
            EventPayloadStorage.storeEvent(event.getData());
            send();
        }
    }

    public void onEvent(ChabokCommunicateStatus status) {
        switch (status) {
            case NeedToSendWithFallbackRequest:
                send();
                break;
            case InstallationSuccessfullySent:
                markDelivered();
                break;
            case FailEventFallbackReq:
                // Clearing inFlight under the lock lets the next send start; the events stay
                // stored for a later try.
                synchronized (this) {
                    inFlight = null;
                }
                EventPayloadStorage.clearDirtyFlags();
                break;
            default:
        }
    }

    private synchronized void send() {
        // One request at a time: a trigger that arrives while a batch is out is dropped rather
        // than queued, and markDelivered calls send again afterwards.
        if (inFlight != null) {
            return;
        }
        JSONArray events = EventPayloadStorage.takeDirtyEvents();
        // With nothing to send, no request is made and inFlight stays null.
        if (events == null || events.length() == 0) {
            return;
        }
        // inFlight is set before the request goes out, so a reply arriving on another thread finds
        // the batch.
        inFlight = events;
        AdpPushClient.get().send("/events", "events", events, new InstallationCallback(this));
    }

    /**
     * Our request succeeded. The same status also ends an installation request: one that ends while
     * ours is in flight marks ours delivered early.
     */
    private void markDelivered() {
        JSONArray sent;
        synchronized (this) {
            // Take-and-clear happens under the lock, so a concurrent send can begin only after
            // this batch has been claimed.
            sent = inFlight;
            inFlight = null;
        }
        if (sent == null) {
            return;
        }
        for (int i = 0; i < sent.length(); i++) {
            try {
                // The data is copied before eventName is removed, so the sent batch stays
                // unchanged. Stripping the name lets isDelivered match the caller's original data:
                // {"eventName":"offline","level":3} is recorded as {"level":3}.
                JSONObject data = new JSONObject(sent.getJSONObject(i).getJSONObject("data").toString());
                data.remove("eventName");
                delivered.add(data.toString());
            } catch (JSONException e) {
                PushLogger.warn(PushLogger.TAG, "Sent event without data: " + e.getMessage());
            }
        }
        EventPayloadStorage.clearDirtyEvents();
        // Sends again to pick up events stored while this request was out.
        send();
    }
}
