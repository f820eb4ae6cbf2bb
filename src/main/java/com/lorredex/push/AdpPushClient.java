/*
 * Holds the single process-wide client that registers this installation with the push server and
 * drives the realtime connection. init builds it from an environment's PushConfig, registers it on
 * the EventBus and tracks activity lifecycles. login or updateRegistration asks Firebase for a
 * token, and the token returns as a DeviceToken event. onEvent hands that token and a fresh record
 * to DeviceTokenTask, and saveInstallation gives the record to BeforeSendTask; its callback stores
 * the broker settings and starts PushService. The registering flag and the afterRegistration queue
 * tie requests made mid-registration to its outcome, while events wait for CONNECTED unless they
 * allow fallback.
 */
package com.lorredex.push;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.installation.sdk.client.InstallationCallback;
import com.installation.sdk.client.TokenRequester;
import com.lorredex.push.config.Environment;
import com.lorredex.push.config.PushConfig;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;

/**
 * The library's entry point: init(Context, Environment) starts it, login(userId) signs a user in.
 */
public class AdpPushClient {
    public static final String TAG = "AdpPushClient";
    /** How long the realtime service stays up once the app is in the background. */
    static final long BACKGROUND_TIMEOUT = 60000L;

    /**
     * Set by init to the application context and null before it; nearly every method here reads
     * it.
     */
    public static Context context;
    /**
     * Replaced on each init call; get returns null until the first one.
     */
    private static AdpPushClient instance;
    private static boolean disabledSdk;

    public final EventBus eventBus = EventBus.getDefault();
    final Object _tokenLock = new Object();
    final ForegroundTracker foreground = new ForegroundTracker(new ForegroundStateListener(this));
    /**
     * Bound to the main looper, so the register runnable, token retries, the background stop and
     * deferred-data delivery all run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * startBackgroundTimer posts this with a delay and resetBackgroundTimer removes it; when it
     * runs, it sends STOP to PushService.
     */
    private final Runnable stopRealtime = new Runnable() {
        @Override
        public void run() {
            PushService.sendAction(context, "STOP");
        }
    };
    private final PushConfig config;
    TokenRequester tokenRequester;
    private InstallationCallback installation;
    /**
     * Callbacks that wait for the next registration outcome; copy-on-write lets the save callback
     * drain it on a pool thread while other threads add to it.
     */
    private final List<Callback> afterRegistration = new CopyOnWriteArrayList<Callback>();
    /**
     * Only retryGetTokenBackoff changes this, by doubling it, so it never drops back to 1000 once
     * retries begin.
     */
    private long tokenRetryDelay = 1000L;
    /**
     * True when no installationId was stored as this instance was built; init then starts reading
     * the install referrer.
     */
    boolean isNewInstall;
    boolean isFreshStart = true;
    /**
     * Holds the force argument of the latest updateRegistration call.
     */
    boolean restartServiceState;
    /**
     * True from a registration request until saveInstallation's callback reports success or
     * failure; volatile because pool threads and the main thread both read and write it.
     */
    volatile boolean registering;
    /**
     * Set when an installation save first succeeds in this process.
     */
    volatile boolean registeredOnce;
    private boolean enabledRealtime = true;
    private boolean deliveryTopicEnabled;
    private boolean autoResetBadge;
    private boolean sticky;
    OnDeeplinkResponseListener onDeeplinkResponseListener;
    DeferredDataListener deferredDataListener;

    private AdpPushClient(PushConfig config) {
        this.config = config;
        this.tokenRequester = new TokenRequester(config.getBaseUrl(), config.getApiKey());
        // Must run before getInstallationId, which stores a new id on first run; in the other
        // order, every start would look like an existing install.
        this.isNewInstall = !getSharedPreferences().contains("installationId");
        // Stores this environment's app id on every start.
        getSharedPreferences().edit().putString("appId", config.getAppId()).apply();
        getInstallationId();
    }

    /**
     * Starts the library in the app's process; a missing setting of the environment throws
     * IllegalStateException.
     */
    public static synchronized AdpPushClient init(Context appContext, Environment environment) {
        // Keeps the application context rather than the caller's, so the static field never holds
        // an Activity.
        context = appContext.getApplicationContext();
        PushConfig config = PushConfig.forEnvironment(environment);
        instance = new AdpPushClient(config);
        // From here on, onEvent(DeviceToken) receives tokens posted on the default bus, including
        // those from ChabokFirebaseMessaging.onNewToken.
        instance.eventBus.register(instance);
        PublishFallbackManager.getInstance();
        ((Application) context).registerActivityLifecycleCallbacks(instance.foreground);
        // Only a first run, with no stored installationId, reads the install referrer.
        if (instance.isNewInstall) {
            new InstallReferrerReader(context, new InstallReferrerListener(instance));
        }
        return instance;
    }

    public static AdpPushClient get() {
        return instance;
    }

    /** Signs the user in and registers this installation for them. */
    public void login(String userId) {
        // commit, not apply, finishes the write before registration starts.
        getSharedPreferences().edit().putString("userId", userId).commit();
        updateRegistration(true);
    }

    public static boolean isDisabledSdk() {
        return disabledSdk;
    }

    public static void setDisabledSdk(boolean disabled) {
        disabledSdk = disabled;
    }

    public boolean isEnabledRealtime() {
        return enabledRealtime;
    }

    public void setEnabledRealtime(boolean enabled) {
        enabledRealtime = enabled;
    }

    public boolean deliveryTopicEnabled() {
        return deliveryTopicEnabled;
    }

    public void setDeliveryTopicEnabled(boolean enabled) {
        deliveryTopicEnabled = enabled;
    }

    public PushConfig getConfig() {
        return config;
    }

    Context getContext() {
        return context;
    }

    Context getApplicationContext() {
        return context;
    }

    SharedPreferences getSharedPreferences() {
        return NotificationUtils.getPreferences(context);
    }

    boolean isFreshStart() {
        return isFreshStart;
    }

    boolean isForeground() {
        return foreground.isForeground();
    }

    /** This installation's lasting id, made on first use. */
    public synchronized String getInstallationId() {
        // synchronized, so two first-time callers can't each create and store a different UUID.
        String id = getSharedPreferences().getString("installationId", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            getSharedPreferences().edit().putString("installationId", id).commit();
        }
        return id;
    }

    void doRegister() {
        // Returns at once while any registration is under way, so repeated calls post only one
        // RegisterRunnable.
        if (registering) {
            return;
        }
        registering = true;
        handler.post(new RegisterRunnable(this, false));
    }

    /** Asks Firebase for the token; its outcome comes back as a DeviceToken on the bus. */
    void updateRegistration(boolean force) {
        // Unlike doRegister, this skips the registering check; it sets the flag and asks for a
        // token on every call.
        registering = true;
        restartServiceState = force;
        requestToken(true);
    }

    void requestToken(boolean notifiable) {
        Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
        task.addOnCompleteListener(new TokenCompleteListener(this, notifiable));
        task.addOnCanceledListener(new CanceledTokenListener(this, notifiable));
    }

    void retryGetTokenBackoff() {
        // Starting from 1000, the first retry waits 2000 ms, then 4000, 8000, 16000 and 32000;
        // from the sixth retry on, the wait stays at 64000.
        tokenRetryDelay = Math.min(tokenRetryDelay * 2, 64000L);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Always asks with notifiable true, whatever the failed request used.
                requestToken(true);
            }
        }, tokenRetryDelay);
    }

    void updateDeviceToken(DeviceToken token) {
        // Uses apply, so the write finishes later; a successful saveInstallation overwrites this
        // key with the token of the record it sent.
        getSharedPreferences().edit().putString("deviceToken", token.getSecureToken().decode()).apply();
    }

    public void onEvent(DeviceToken token) {
        // Each token event replaces the record, so installationSent is false again until this new
        // record gets an answer.
        installation = new InstallationCallback();
        // Runs on the shared pool, not on the thread that posted the event.
        new DeviceTokenTask(this, token, installation).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Completes the installation record with who and where this installation is. */
    InstallationCallback beforeSend() {
        // Needs a record from onEvent; before the first DeviceToken event, installation is null
        // and this line throws.
        installation.put("appId", config.getAppId());
        installation.put("userId", NotificationUtils.getUserId(context).decode());
        // put replaces keys of the same name, so calling beforeSend twice still leaves one value
        // per key.
        installation.put("installationId", getInstallationId());
        installation.put("packageName", context.getPackageName());
        return installation;
    }

    /**
     * Sends the installation; the answer's broker address and credentials are kept for the
     * realtime connection, which then starts, or restarts when restartServiceState is set.
     */
    void saveInstallation(InstallationCallback listener, final boolean restartServiceState) {
        Callback<InstallationCallback> saved = new Callback<InstallationCallback>() {
            @Override
            public void onSuccess(InstallationCallback sent) {
                // Relies on the response being stored before success is reported, as
                // TokenRequester.request does.
                JSONObject answer = sent.getResponse();
                // optString gives "" and optBoolean gives false for keys the answer lacks; commit
                // has the settings on disk before PushService is told to start.
                getSharedPreferences().edit().putString("deviceToken", sent.getToken())
                        .putString("host", answer.optString("host")).putString("port", answer.optString("port"))
                        .putBoolean("useSecure", answer.optBoolean("useSecure"))
                        .putString("clientId", answer.optString("clientId"))
                        .putString("password", answer.optString("password")).commit();
                NotificationUtils.setResubscribeNeeded(context, true);
                // Both flags change before the waiting callbacks run, so a callback that starts a
                // new registration isn't blocked by registering.
                registeredOnce = true;
                registering = false;
                // restartServiceState here is the method's parameter, not the field of the same
                // name.
                PushService.sendAction(context, restartServiceState ? "RESTART" : "START");
                // takeAfterRegistration empties the queue first, so callbacks added while these
                // run wait for the next registration.
                for (Callback callback : takeAfterRegistration()) {
                    callback.onSuccess(sent);
                }
            }

            @Override
            public void onFailure(Throwable error) {
                PushLogger.warn(TAG, "Installation not saved: " + error);
                // Clearing registering lets the next registerIfIdle or doRegister call start a new
                // attempt.
                registering = false;
                for (Callback callback : takeAfterRegistration()) {
                    callback.onFailure(error);
                }
            }
        };
        new BeforeSendTask(this, tokenRequester, saved, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Subscribes a channel: "name" or "public/name" for a public one (also on Firebase),
     * "private/name" for the user's own. While disconnected it waits for the connection.
     */
    public void subscribe(String channel, Callback<String> callback) {
        // Every channel outside private/ also goes to TopicSubscribeTask: "news" and "public/news"
        // do, "private/inbox" does not.
        if (!channel.startsWith("private/")) {
            new TopicSubscribeTask(channel).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        PushServiceManager.getInstance(context).subscribe(channel, false, callback);
    }

    public void unsubscribe(String channel, Callback<Boolean> callback) {
        PushServiceManager.getInstance(context).unsubscribe(channel, callback);
    }

    /** Subscribes the event of one installation, or of all with "+". */
    public void subscribeEvent(String event, String installationId, Callback<String> callback) {
        PushServiceManager.getInstance(context).subscribeEvent(event, installationId, false, callback);
    }

    public void unsubscribeEvent(String event, String installationId, Callback<String> callback) {
        PushServiceManager.getInstance(context).unsubscribeEvent(event, installationId, callback);
    }

    /** Publishes to the message's user ("*" or none: public) on its channel. */
    public void publish(PushMessage message, Callback<Boolean> callback) {
        PushServiceManager.getInstance(context).publish(message, callback);
    }

    /** True once this run's installation record got the server's answer. */
    boolean installationSent() {
        // Reads the field once into a local, so the null check and getResponse see the same record
        // even if onEvent replaces it meanwhile.
        InstallationCallback sent = installation;
        return sent != null && sent.getResponse() != null;
    }

    private List<Callback> takeAfterRegistration() {
        // Removes only the callbacks in the snapshot, so one added between the copy and removeAll
        // stays queued.
        List<Callback> callbacks = new ArrayList<Callback>(afterRegistration);
        afterRegistration.removeAll(callbacks);
        return callbacks;
    }

    /** Runs callback after the next registration, starting one if none is under way. */
    private void afterRegistration(Callback callback) {
        // Queued before any registration can start, so the outcome can't arrive before the
        // callback is in the list.
        afterRegistration.add(callback);
        registerIfIdle();
    }

    private void registerIfIdle() {
        // When a registration is already under way, the queued callback simply waits for its
        // outcome.
        if (!registering) {
            updateRegistration(false);
        }
    }

    /**
     * Posts {key: value} with this user's and installation's ids to the server off the main thread;
     * the callback gets the answer.
     */
    void send(final String path, final String key, final Object value, final Callback callback) {
        // The blocking post runs on the pool, and the callback is then called on that pool thread,
        // not the main thread.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject answer;
                try {
                    // The value, userId and installationId share one JSON object; a key named
                    // userId or installationId is replaced by the later puts.
                    answer = tokenRequester.post(path, new JSONObject().put(key, value)
                            .put("userId", NotificationUtils.getUserId(context).decode())
                            .put("installationId", getInstallationId()));
                } catch (Exception e) {
                    // A JSONException thrown while building the body also ends here.
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(answer);
            }
        });
    }

    /** Publishes an event of this installation; while disconnected the fallback sends it over HTTP. */
    public void publishEvent(String name, JSONObject data) {
        emit(PushEventType.event, name, getInstallationId(), data, false, true);
    }

    /** Tracks a user action; a ChabokEvent's revenue, currency and data go with it. */
    public void track(String name, ChabokEvent event) {
        JSONObject data = new JSONObject();
        try {
            // org.json's put removes a key whose value is null, so any null field of the event is
            // left out of data.
            data.put("revenue", event.revenue).put("currency", event.currency).put("data", event.data);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException(e);
        }
        emit(PushEventType.track, name, getInstallationId(), data, false, true);
    }

    /** Shows a received message that asks to notify: data "title" and "actions" as ChabokNotification has them. */
    void notifyNewMessage(PushMessage message) {
        // A message without data still shows, with a null title and no actions.
        JSONObject data = message.getData() == null ? new JSONObject() : message.getData();
        // A null activity class makes a tap open the app's launch intent.
        ChabokFirebaseMessaging.sendNotification(context, null, new ChabokNotification(data.optString("title", null),
                message.getBody(), message.getChannel(), data.optJSONArray("actions")));
    }

    void updateLaunchStats() {
        SharedPreferences prefs = getSharedPreferences();
        // With launchCount 4 stored, this writes 5 and the current time; apply returns before the
        // write finishes.
        prefs.edit().putInt("launchCount", prefs.getInt("launchCount", 0) + 1)
                .putLong("lastLaunch", System.currentTimeMillis()).apply();
    }

    boolean isAutoResetBadge() {
        return autoResetBadge;
    }

    public void setAutoResetBadge(boolean autoReset) {
        autoResetBadge = autoReset;
    }

    /** Clears the app's notifications, which the launcher's badge counts. */
    void resetBadge() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    boolean shouldBeSticky() {
        return sticky;
    }

    /** Sticky keeps the realtime connection up while the app is in the background. */
    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    void startBackgroundTimer() {
        // Removing first keeps at most one stop pending, so the stop fires 60000 ms after the
        // latest call unless resetBackgroundTimer runs.
        handler.removeCallbacks(stopRealtime);
        handler.postDelayed(stopRealtime, BACKGROUND_TIMEOUT);
    }

    void resetBackgroundTimer() {
        handler.removeCallbacks(stopRealtime);
    }

    boolean hasInstallReferrerData() {
        return getSharedPreferences().contains("CHK_INSTALL_REFERRER");
    }

    String getInstallReferrer() {
        String stored = getSharedPreferences().getString("CHK_INSTALL_REFERRER", null);
        // Returns null when nothing is stored; otherwise the stored value passes through
        // StringCipher.decrypt.
        return stored == null ? null : StringCipher.decrypt(context, stored);
    }

    long getInstallReferrerClickTs() {
        // Returns 0 when no click time is stored.
        return getSharedPreferences().getLong("CHK_INSTALL_REF_CLICK_TS_L", 0L);
    }

    long getInstallReferrerInstallBeginTs() {
        return getSharedPreferences().getLong("CHK_INSTALL_REF_BEGIN_TS_L", 0L);
    }

    public void setOnDeeplinkResponseListener(OnDeeplinkResponseListener listener) {
        onDeeplinkResponseListener = listener;
    }

    public void setDeferredDataListener(DeferredDataListener listener) {
        deferredDataListener = listener;
    }

    /**
     * Asks the server what the stored install referrer leads to and hands the deep link and label
     * to DeferredDataHandler on the main thread.
     */
    void fetchDeferredData() {
        final DeferredDataHandler deferredDataHandler = new DeferredDataHandler(this);
        // With no stored referrer, put drops the key, and the body then carries only the user and
        // installation ids.
        send("/deferred", "referrer", getInstallReferrer(), new Callback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject answer) {
                String deepLink = answer.optString("deepLink", null);
                // The null fallback keeps missing fields null rather than ""; the deep link
                // becomes a Uri only when present.
                final DeferredData data = new DeferredData(deepLink == null ? null : Uri.parse(deepLink), answer.optString("label", null));
                // Success is handed to the handler on the main thread, while onFailure below runs
                // on the pool thread that ran send.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deferredDataHandler.onSuccess(data);
                    }
                });
            }

            @Override
            public void onFailure(Throwable error) {
                deferredDataHandler.onFailure(error);
            }
        });
    }

    void launchSingleTaskUri(String uri, String title) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NEW_TASK is needed because context is the application context, not an Activity;
        // SINGLE_TOP reuses the activity already on top when it matches.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PushLogger.info(TAG, title + ": " + uri);
        context.startActivity(intent);
    }

    /**
     * Publishes an event; while not connected a non-fallback event waits for CONNECTED, a fallback
     * one goes the publish's own offline way.
     */
    void emit(PushEventType type, String name, String user, JSONObject data, boolean retained, boolean fallback) {
        // With fallback false and status CONNECTING, a ConnectedEventSender is registered on the
        // bus and nothing is published now.
        if (!fallback && PushServiceManager.getConnectionStatus() != ConnectionStatus.CONNECTED) {
            eventBus.register(new ConnectedEventSender(this, name, data, retained, fallback));
            return;
        }
        // user is published as given; publishEvent and track pass this installation's id.
        PushServiceManager.getInstance(context).publishEvent(type, name, user, SecureString.fromString(data.toString()), false, retained);
    }

    /** Adds to the user's numeric attributes on the server, once the installation is sent. */
    public void incrementUserAttribute(HashMap attributes) {
        // Unlike resendAttributes and addTag, this waits through an EventBus subscriber rather
        // than the afterRegistration queue.
        if (!installationSent()) {
            eventBus.register(new IncrementAttributesOnInstall(this, attributes));
            registerIfIdle();
            return;
        }
        send("/attributes/increment", "attributes", new JSONObject(attributes), new IncrementAttributeCallback(this, attributes, null));
    }

    /** Sets the user's attributes on the server; the callback gets what it then holds. */
    public static void resendAttributes(AdpPushClient client, HashMap attributes, Callback callback) {
        if (!client.installationSent()) {
            client.afterRegistration(new ResendAttributesCallback(client, attributes, callback));
            return;
        }
        client.send("/attributes", "attributes", new JSONObject(attributes), callback);
    }

    /** Adds tags to the user on the server; the callback gets the tags it then holds. */
    public void addTag(String[] tags, Callback callback) {
        if (!installationSent()) {
            afterRegistration(new AddTagsCallback(this, tags, callback));
            return;
        }
        // The tags go as a JSON array in the order given.
        send("/tags", "tags", new JSONArray(Arrays.asList(tags)), callback);
    }
}
