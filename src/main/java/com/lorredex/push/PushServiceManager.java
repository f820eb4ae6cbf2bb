/*
 * Keeps one Paho MQTT connection to a push broker for an app, user and installation. It receives,
 * deduplicates and dispatches incoming messages, and publishes and subscribes on app topics. start
 * loads settings, registers on the EventBus, installs screen and network receivers and creates the
 * static BrokerConnection. connect, reconnect and restartConnection run ConnectTask on the
 * AsyncTask pool, which connects, posts CONNECTED, subscribes pending topics and republishes the
 * offline cache. While connected, an exact KEEP_ALIVE wakeup alarm and a Wi-Fi lock are renewed on
 * every traffic event, and failed connects schedule RECONNECT alarms with doubling delays.
 */
package com.lorredex.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lazy process-wide singleton; connection, messageCache and screenOn are static, so every instance
 * and every thread reads the same broker state.
 */
public class PushServiceManager {
    static final String TAG = "com.lorredex.push.HWN";
    private static PushServiceManager instance;
    /**
     * Set in start and cleared in shutdown; it holds the manager only through a weak reference.
     */
    private ServiceBinder<PushServiceManager> binder;
    private BroadcastReceiver screenReceiver;
    private NetworkConnectionIntentReceiver networkReceiver;
    private WifiManager wifiManager;
    private WifiManager.WifiLock wifiLock;
    private AlarmManager alarmManager;
    /**
     * Backoff in milliseconds for RECONNECT alarms; it starts at 2000, is doubled by
     * scheduleReconnect and is reset to 2000 after each successful connectClient.
     */
    private long reconnectDelay;
    /**
     * Set by shutdown so that connectionLost does not start a reconnect; resetState clears it
     * again when start runs.
     */
    private boolean cleanUp = false;
    /**
     * Single background thread, used only for the one-second delayed subscription restart in
     * onEvent(DeviceEvents).
     */
    private final static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * installationId, appId and userId form the MQTT client id "appId/userId/installationId" and
     * the topic paths; loadPreferences refreshes all three.
     */
    String installationId;
    String appId;
    SecureString userId;
    /**
     * Credentials and broker address come from preferences; host and port stay null when those
     * keys are absent, and are then concatenated into the URL as they are.
     */
    private String clientId;
    private String password;
    private String host;
    private String port;
    private boolean useSecure;
    /**
     * Holds up to 400 in-app messages that arrive during a fresh start, each stored as channel
     * plus the "_BAHDRPA_" separator plus the raw body, mirrored under the "pendingInAppMsgs"
     * preference.
     */
    private Collection<String> pendingInApp = new RingBuffer<String>(400);
    /**
     * Starts true, so reconnects are allowed before any screen broadcast has arrived;
     * connectionLost and reconnectIfScreenOn read it.
     */
    static boolean screenOn = true;
    /**
     * Ids of messages already handled, bounded at 200 entries; seeded from the "dataCache"
     * preference in start and written back after each new id, so duplicates are dropped across
     * process restarts.
     */
    private static Collection<String> messageCache = new RingBuffer<String>(200);
    /**
     * Shared broker connection; start creates it only once and shutdown does not clear it, so a
     * later start reuses the same object.
     */
    static BrokerConnection connection;
    /**
     * Default EventBus, used both for status events and for parking actions that must wait for a
     * connection.
     */
    EventBus stateMachine = EventBus.getDefault();

    Context context;


    /**
     * Private so that only getInstance creates instances; identity and broker settings are loaded
     * at once so the first log line and later connects see them.
     */
    private PushServiceManager(Context context) {
        this.context = context;
        this.reconnectDelay = 2000L;
        resetState();
        PushLogger.info(TAG, "Creating PushServiceManager for " + userId);
    }

    /**
     * Double-checked creation under the class lock; the context of the first caller is kept, and
     * contexts passed on later calls are ignored.
     */
    public static PushServiceManager getInstance(Context context) {
        if (instance == null) {
            synchronized (PushServiceManager.class) {
                if (instance == null) {
                    instance = new PushServiceManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * Clears the shutdown flag and reloads settings; start calls it so a restarted manager does
     * not keep reconnect suppression from a previous shutdown.
     */
    private void resetState() {
        this.cleanUp = false;
        loadPreferences();
    }

    /** Paho's MqttClient with the keep-alive ping that only its MqttAsyncClient offers. */
    static final class PingingMqttClient extends MqttClient {
        /**
         * persistence is passed straight to Paho's MqttClient constructor.
         */
        PingingMqttClient(String serverURI, String clientId, MqttClientPersistence persistence) throws MqttException {
            super(serverURI, clientId, persistence);
        }

        /**
         * Sends an MQTT ping through the wrapped async client; KeepAliveTask calls it on a worker
         * thread when the KEEP_ALIVE alarm is handled.
         */
        void ping() throws MqttException {
            aClient.checkPing(null, null);
        }

        /** Publishes with the message as the token's user context, as Paho clears the token's message once delivered. */
        @Override
        public void publish(String topic, MqttMessage message) throws MqttException {
            // Blocks for at most getTimeToWait; deliveryComplete later reads the message back from
            // the token's user context.
            aClient.publish(topic, message, message, null).waitForCompletion(getTimeToWait());
        }
    }

    /**
     * Binder that refers to its service only through a WeakReference, so the binder itself does
     * not keep the manager reachable.
     */
    public final class ServiceBinder<S> extends Binder {
        @SuppressWarnings("unused")
        private WeakReference<S> mService;

        public ServiceBinder(S service) {
            mService = new WeakReference<S>(service);
        }
    }

    /**
     * Order matters: resetState loads the identity fields before BrokerConnection's constructor
     * reads them, and the system services must be fetched before cancelKeepAlive and
     * cancelReconnect, which call alarmManager.
     */
    final void start() {
        resetState();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        alarmManager = (AlarmManager) this.context.getSystemService(Context.ALARM_SERVICE);
        cancelKeepAlive();
        cancelReconnect();

        // Restores the persisted dedup ids so that messages handled before a process restart are
        // still recognized as duplicates.
        Set<String> cached = NotificationUtils.getPreferences(context).getStringSet("dataCache", null);
        if (cached != null) {
            messageCache.addAll(cached);
        }
        // Makes the onEvent methods receive bus events; shutdown unregisters.
        stateMachine.register(this);
        this.binder = new ServiceBinder<PushServiceManager>(this);
        // The network receiver is created once and kept across start calls until shutdown sets it
        // to null.
        if (this.networkReceiver == null) {
            this.networkReceiver = new NetworkConnectionIntentReceiver(context, new NetworkStateListener(this));
        }
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        this.screenReceiver = new ScreenStateReceiver(this);
        // Registration is tried on the application context first and falls back to the given
        // context if that throws; shutdown unregisters with the same fallback.
        if (context != null) {
            try {
                context.getApplicationContext().registerReceiver(this.screenReceiver, screenFilter);
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    context.registerReceiver(this.screenReceiver, screenFilter);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        // An existing static connection is kept, together with any client it already holds, and
        // only a warning is logged.
        if (connection == null) {
            connection = new BrokerConnection();
        } else {
            PushLogger.warn(TAG, "Already have a connection? Is this service being created twice?");
        }
        // Dispatches in-app messages that were held back during an earlier fresh start.
        deliverPendingInAppMessages();
    }

    /**
     * Static so that code without the manager instance can check whether an id was already
     * handled.
     */
    static boolean isMessageCached(String id) {
        return messageCache.contains(id);
    }

    static boolean isScreenOn() {
        return screenOn;
    }

    /**
     * Owns the Paho client and acts as its callback. The connecting flag is set by the ConnectTask
     * constructor and cleared at the end of connectInBackground or in connectionLost.
     */
    public final class BrokerConnection implements MqttCallback {

        PingingMqttClient mqttClient;

        private boolean connecting;

        /**
         * Builds an unconnected client up front; any failure, such as missing ids, is only logged
         * and leaves mqttClient null. connectClient creates a fresh client in every case, so
         * nothing depends on this one.
         */
        public BrokerConnection() {
            try {
                NotificationUtils.isOnMobileData(context);

                PushLogger.info(TAG, "Initializing new client");
                String brokerUrl = useSecure ? "ssl://" : "tcp://";
                brokerUrl = brokerUrl + host + ":" + port;
                PushLogger.debug(TAG, "Broker Host " + brokerUrl);
                if (appId == null) {
                    throw new IllegalStateException("appId not set");
                }
                if (userId.decode() == null) {
                    throw new IllegalStateException("userId not set");
                }
                if (installationId == null) {
                    throw new IllegalStateException("installationId not set");
                }
                // The client id is "appId/userId/installationId", for example "a1/u7/i9", passed
                // through a SecureString round trip.
                mqttClient = new PingingMqttClient(brokerUrl,
                        SecureString
                                .fromString(appId + "/" + userId.decode() + "/" + installationId)
                                .decode(), null);
            } catch (Exception e) {
                PushLogger.debug(TAG, "Connection initialization error: " + e.toString());
                return;
            }
        }

        /**
         * Waits up to 5000 ms for a graceful MQTT disconnect, posting DISCONNECTED only if the
         * client was connected, then always closes it. The closed client stays in mqttClient until
         * connectClient replaces it.
         */
        public final void disconnect() {
            if (mqttClient == null) {
                PushLogger.info(TAG, "No existing client to disconnect!");
                return;
            }
            if (mqttClient.isConnected()) {
                try {
                    PushLogger.info(TAG, "Closing old connection first");
                    mqttClient.disconnect(5000L);
                    stateMachine.post(ConnectionStatus.DISCONNECTED);
                    PushLogger.info(TAG, "Disconnected");
                } catch (Exception e) {
                    PushLogger.info(TAG, "Disconnect error ", e);
                }
            }
            try {
                mqttClient.close();
                PushLogger.info(TAG, "Closed");
            } catch (Exception e) {
                PushLogger.info(TAG, "Close error ", e);
            }
        }

        /**
         * Blocking; runs on a ConnectTask worker thread. Any exception, including the identity
         * checks below, propagates to connectInBackground, which classifies it and decides whether
         * to retry.
         */
        public final void connectClient() throws Exception {
            PushLogger.info(TAG, "Connection.Connect()");

            // Cancels pending alarms so that a stale KEEP_ALIVE or RECONNECT cannot fire while a
            // new connection is being built.
            cancelKeepAlive();
            cancelReconnect();

            if (mqttClient != null) {
                PushLogger.warn(TAG, "We already have an initialized client " + mqttClient.isConnected());
                // The old client is closed before a new one takes its place, so its threads end.
                disconnect();
            }

            String brokerUrl = useSecure ? "ssl://" : "tcp://";
            brokerUrl = brokerUrl + host + ":" + port;
            PushLogger.debug(TAG, "Broker Host " + brokerUrl);
            if (appId == null) {
                throw new IllegalStateException("appId not set");
            }
            if (userId.decode() == null) {
                throw new IllegalStateException("userId not set");
            }
            if (installationId == null) {
                throw new IllegalStateException("installationId not set");
            }
            mqttClient = new PingingMqttClient(brokerUrl,
                    SecureString
                            .fromString(appId + "/" + userId.decode() + "/" + installationId)
                            .decode(), null);
            // Must be set before connect so that messages and connection loss on this client reach
            // this object.
            mqttClient.setCallback(this);

            final MqttConnectOptions options = new MqttConnectOptions();
            options.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
            options.setUserName(clientId);
            options.setPassword(password.toCharArray());
            // A persistent session keeps the broker's subscriptions and queued QoS 1 messages for
            // this client id across reconnects.
            options.setCleanSession(false);
            // Keep-alive in seconds: 180 on mobile data and 300 otherwise, unless overridden by
            // the ka-data or ka-wifi preferences.
            options.setKeepAliveInterval(getKeepAliveInterval());
            int connectedTimeout = 30;
            options.setConnectionTimeout(connectedTimeout);

            PushLogger.info(TAG, "New broker client connecting...");
            this.mqttClient.connect(options);

            // Seconds to milliseconds; for example, 180 gives an alarm 180000 ms from now.
            final long alarmInterval = (1000 * getKeepAliveInterval());
            PushLogger.debug(TAG, "Scheduling keepalive timer in " + alarmInterval + "ms.");
            PendingIntent pi = alarmIntent("KEEP_ALIVE");
            // cancel previously schedule
            alarmManager.cancel(pi);
            // ELAPSED_REALTIME_WAKEUP wakes the device. From KitKat on, set is inexact, so
            // setExact is used to keep the ping inside the keep-alive window.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                        + alarmInterval, pi);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                        + alarmInterval, pi);
            }
            // hold a wifi lock
            if (wifiLock == null) {
                // The lock is created only when none is held, so repeated scheduling never
                // acquires it twice; cancelKeepAlive releases it.
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PushService");
                wifiLock.acquire();
                PushLogger.debug(TAG, "WifiLock acquired");
            }
            // Success resets the backoff, so the next failure waits 4000 ms after
            // scheduleReconnect doubles it.
            reconnectDelay = 2000L;
        }

        /**
         * False both before any client exists and after disconnect has closed the current one.
         */
        public final boolean isClientConnected() {
            return mqttClient != null && mqttClient.isConnected();
        }

        public final boolean isConnecting() {
            return this.connecting;
        }

        public final void setConnecting(boolean connecting) {
            this.connecting = connecting;
        }

        @Override
        public final void connectionLost(Throwable cause) {
            PushLogger.error(TAG, "connection lost(ScreenOn=" + isScreenOn() + ", isCleanUp=" + cleanUp + "): " + cause);
            connecting = false;
            stateMachine.post(ConnectionStatus.DISCONNECTED);
            cancelKeepAlive();
            if (isNetworkAvailable() && isScreenOn() && !cleanUp) {
                reconnect();
            }
        }

        @Override
        public final void messageArrived(String topic, final MqttMessage message) throws Exception {
            final SecureString channel = SecureString.fromString(topic);
            final SecureString msgBody = SecureString.fromString(new String(message.getPayload()));
            PushLogger.debug(TAG, "Got message on " + channel + ": " + msgBody + " length=" + message.getPayload().length);
            final long alarmInterval = (1000 * getKeepAliveInterval());
            PushLogger.debug(TAG, "Scheduling keepalive timer in " + alarmInterval + "ms.");
            PendingIntent pi = alarmIntent("KEEP_ALIVE");
            // cancel previously schedule
            alarmManager.cancel(pi);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                        + alarmInterval, pi);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                        + alarmInterval, pi);
            }
            // hold a wifi lock
            if (wifiLock == null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PushService");
                wifiLock.acquire();
                PushLogger.debug(TAG, "WifiLock acquired");
            }
            // createMessage runs before the try, so an exception it throws propagates out of
            // messageArrived to Paho instead of being logged here.
            ChabokMessage chabokMsg = createMessage(channel.decode(), msgBody.decode());
            try {
                // only messages whose id has not been seen before are handled
                boolean isNew = false;
                // A message with a null id never counts as new, so it falls through to the
                // duplicate branch and is ignored.
                if (chabokMsg.getId() != null) {
                    String id = chabokMsg.getId();
                    if (!messageCache.contains(id)) {
                        isNew = messageCache.add(id);
                        // The whole bounded id set is rewritten as a HashSet copy on every new id.
                        prefs().edit().putStringSet("dataCache", new HashSet<String>(messageCache)).apply();
                    }
                }
                if (isNew) {

                        if (chabokMsg instanceof PushMessage) {
                            PushMessage pushMsg = ((PushMessage) chabokMsg);
                            // Command messages carry a "chabokCmd" data field whose text is split
                            // on single spaces; the first word selects the command and is matched
                            // case-insensitively.
                            if (pushMsg.getData() != null && pushMsg.getData().optString("chabokCmd", null) != null) {
                                    String[] cmds = pushMsg.getData().optString("chabokCmd","").split(" ");
                                    String cmd = cmds[0];
                                    PushLogger.debug(TAG, "Push Command " + cmd + ": " + pushMsg.getData());
                                    switch (cmd.toLowerCase()) {
                                        case "echo":
                                            String msgText = "Please enter a text";
                                            SecureString destUser = userId;
                                            // Only the three-word form sets a target: "echo u42
                                            // hello" replies to u42 with body "hello", while "echo
                                            // hello" replies to the own user with the default
                                            // text.
                                            if (cmds.length == 3){
                                                destUser = SecureString.fromString(cmds[1]);
                                                msgText = cmds[2];
                                            }
                                            try {
                                                PushMessage reply = new PushMessage();
                                                // The time-based id keeps each reply distinct; the
                                                // reply goes to channel "default" and publish turns
                                                // the user into the topic path.
                                                reply.setId("push-command-"+System.currentTimeMillis());
                                                reply.setCreatedAt(System.currentTimeMillis());
                                                reply.setBody(msgText);
                                                reply.setChannel("default");
                                                if(destUser!=null && destUser.decode()!=null)
                                                    reply.setUser(destUser.decode());
                                                // The reply goes through the regular publish path,
                                                // so when disconnected it is parked like any other
                                                // publish.
                                                PushServiceManager.this.publish(reply, new CommandPublishCallback(PushServiceManager.this));
                                            } catch (Exception e){
                                                Log.e(TAG, "Error in echo command ", e);
                                            }
                                        break;
                                        // Short.valueOf throws for non-numeric text or values
                                        // above 32767, which the outer catch logs. A positive
                                        // value such as "set-ka-data 60" stores 60 s, and zero or
                                        // negative removes the key, restoring the 180 s default on
                                        // the next scheduling.
                                        case "set-ka-data":
                                            if (cmds.length > 1) {
                                                short ka = Short.valueOf(cmds[1]);
                                                if (ka > 0) {
                                                    PushLogger.debug(TAG, "Set data keep alive " + ka);
                                                    NotificationUtils.getPreferences(context).edit().putInt("ka-data", ka).apply();
                                                } else {
                                                    PushLogger.debug(TAG, "Clear data keep alive " + ka);
                                                    NotificationUtils.getPreferences(context).edit().remove("ka-data").apply();
                                                }
                                            }
                                        break;
                                        // Same as set-ka-data, for the Wi-Fi interval, whose
                                        // default is 300 s.
                                        case "set-ka-wifi":
                                            if (cmds.length > 1) {
                                                short ka = Short.valueOf(cmds[1]);
                                                if (ka > 0) {
                                                    PushLogger.debug(TAG, "Set wifi keep alive " + ka);
                                                    NotificationUtils.getPreferences(context).edit().putInt("ka-wifi", ka).apply();

                                                } else {
                                                    PushLogger.debug(TAG, "Clear wifi keep alive " + ka);
                                                    NotificationUtils.getPreferences(context).edit().remove("ka-wifi").apply();
                                                }
                                            }
                                        break;
                                        default:
                                            PushLogger.warn(TAG, "Unknown Command " + cmd);
                                    }
                            } else {
                                    // expireAt is compared with the wall clock in milliseconds; 0
                                    // or less means no expiry. The id is already recorded, so a
                                    // redelivery of an expired message is also dropped.
                                    if (pushMsg.getExpireAt() > 0 && pushMsg.getExpireAt() < System.currentTimeMillis()) {
                                        return;
                                    }
                                    // Bodies beginning with "BIBB" are dropped without dispatch.
                                    if (pushMsg.getBody().startsWith("BIBB")) {
                                        return;
                                    }
                                    // During a fresh start, in-app messages are parked instead of
                                    // dispatched and persisted synchronously with commit; start
                                    // later replays them through deliverPendingInAppMessages.
                                    if (pushMsg.isInApp() && AdpPushClient.get().isFreshStart()) {
                                        pendingInApp.add(channel.decode() + "_BAHDRPA_" + msgBody.decode());
                                        NotificationUtils.getPreferences(context).edit().putStringSet("pendingInAppMsgs", new HashSet<String>(pendingInApp)).commit();
                                    } else {
                                        dispatchMessage(chabokMsg, msgBody.decode());
                                    }
                            }
                        } else {
                            // Delivery and event messages skip command, expiry and in-app handling
                            // and are dispatched directly.
                            dispatchMessage(chabokMsg, msgBody.decode());
                        }

                } else {
                    PushLogger.error(TAG, "Ignore duplicate message(" + channel + ", " + msgBody + ")");
                }
            } catch (Exception e) {
                PushLogger.info(TAG, "Your onMessage encountered an error ", e);
            }
        }

        @Override
        public final void deliveryComplete(IMqttDeliveryToken message) {
            final long alarmInterval = (1000 * getKeepAliveInterval());
            PushLogger.debug(TAG, "Scheduling keepalive timer in " + alarmInterval + "ms.");
            PendingIntent pi = alarmIntent("KEEP_ALIVE");
            // cancel previously schedule
            alarmManager.cancel(pi);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                        + alarmInterval, pi);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                        + alarmInterval, pi);
            }

            // hold a wifi lock
            if (wifiLock == null) {
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PushService");
                wifiLock.acquire();
                PushLogger.debug(TAG, "WifiLock acquired");
            }
            PushLogger.debug(TAG, "Publish delivered to server on topic " + Arrays.toString(message.getTopics()) + ": " + message.isComplete());
            try {
                    // The user context is the MqttMessage that PingingMqttClient.publish attached,
                    // which is still available after Paho has cleared the token's own message.
                    MqttMessage delivered = (MqttMessage) message.getUserContext();
                    if (delivered != null) {

                        // The payload bytes are decoded with the platform default charset; a
                        // payload that is not a JSON object ends in the JSONException handler and
                        // no event is posted.
                        String topic = new String(delivered.getPayload());
                        JSONObject eventData = new JSONObject(topic);
                        ChabokCommunicateEvent event = new ChabokCommunicateEvent(eventData, ChabokCommunicateStatus.PublishDelivered);
                        stateMachine.post(event);
                    }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Guards run in order: SDK disabled, realtime off, offline, then already connected or
     * connecting. The ConnectTask constructor sets connecting on the calling thread, so a second
     * connect right after this one sees isConnecting and returns.
     */
    final void connect() {
        if (AdpPushClient.isDisabledSdk()) {
            return;
        }
        if (!AdpPushClient.get().isEnabledRealtime()) {
            return;
        }

        if (!isNetworkAvailable()) {
            PushLogger.info(TAG, "We are not online, Don't start!");
            return;
        }
        if (connection != null) {
            if (connection.isConnecting() ||
                    connection.isClientConnected()) {
                String state = connection.isClientConnected() ? "Connected" : "Connecting";
                PushLogger.warn(TAG, "Don't start a connection, we are already " + state);
                return;
            }
            PushLogger.warn(TAG, "Start a connection but our current connection " + (connection.mqttClient != null ?
                    connection.mqttClient.isConnected() ? "Connected" : "NotConnected" :
                    "conn.client is null"));
        }
        PushLogger.info(TAG, "Start a connection");
        ConnectTask task = new ConnectTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    /**
     * Unlike connect, tears down a connected or connecting client before starting a new
     * ConnectTask. disconnect does not clear connecting, so the new task's constructor may find it
     * still true and then only log instead of posting CONNECTING.
     */
    final void restartConnection() {
        if (AdpPushClient.isDisabledSdk()) {
            return;
        }
        if (!AdpPushClient.get().isEnabledRealtime()) {
            return;
        }
        if (!isNetworkAvailable()) {
            PushLogger.info(TAG, "We are not online, Don't restart!");
            return;
        }
        if ((connection != null) && (connection.isConnecting() || connection.isClientConnected())) {
            PushLogger.warn(TAG, "Attempt to disconnect existing client first");
            connection.disconnect();
        }
        PushLogger.info(TAG, "Restart connection");
        ConnectTask task = new ConnectTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    private static boolean isConnected() {
        return connection != null && connection.isClientConnected();
    }

    /**
     * The ping does network I/O, so it runs on the AsyncTask pool; connection must already exist,
     * which start ensures.
     */
    final void sendKeepAlive() {
        if (connection.isClientConnected()) {
            PushLogger.debug(TAG, "send keepalive");
            KeepAliveTask task = new KeepAliveTask();
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
        } else {
            PushLogger.warn(TAG, "Don't send keepalive, not connected.");
        }
    }

    /**
     * Request code 0 and flags 0 with only the action varying: KEEP_ALIVE and RECONNECT are
     * distinct PendingIntents, while repeated calls with one action return a matching one, which
     * is what lets cancel remove an earlier alarm.
     */
    private PendingIntent alarmIntent(String action) {
        Intent i = new Intent();
        i.setClass(this.context, PushService.class);
        i.setAction(action);
        return PendingIntent.getService(this.context, 0, i, 0);
    }

    /**
     * Needs alarmManager from start. A failed lock release is only logged; the reference is
     * cleared either way, so the next scheduling acquires a fresh lock.
     */
    final void cancelKeepAlive() {
        PushLogger.debug(TAG, "Cancel keepalive & release lock");
        alarmManager.cancel(alarmIntent("KEEP_ALIVE"));
        if (wifiLock != null) {
            try {
                wifiLock.release();
            } catch (Exception e) {
                PushLogger.debug(TAG, "Wifi lock release failed");
            }
            wifiLock = null;
            PushLogger.debug(TAG, "Wifi lock released");
        }
    }

    /**
     * Backoff trace from 2000: 4000, 8000, 16000, 32000, 64000, then 128000 capped to 120000; the
     * next call sees 120000, resets to 2000 and schedules 4000 again.
     */
    public final void scheduleReconnect() {
        if (reconnectDelay >= 120000L) {
            reconnectDelay = 2000L;
        }

        reconnectDelay *= 2;
        reconnectDelay = Math.min(reconnectDelay, 120000L);

        PushLogger.debug(TAG, "Scheduling reconnect timer in " + reconnectDelay + "ms.");

        PendingIntent pi = alarmIntent("RECONNECT");
        alarmManager.cancel(pi);
        // Uses the wall clock with RTC_WAKEUP and the plain set call, so on KitKat and later the
        // reconnect time may be batched.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + reconnectDelay,
                pi);
    }

    public final void cancelReconnect() {
        PushLogger.debug(TAG, "Canceling reconnect");
        alarmManager.cancel(alarmIntent("RECONNECT"));
    }

    /**
     * Same guards as connect, but a connected or connecting state ends the call with only a
     * warning.
     */
    final void reconnect() {
        if (AdpPushClient.isDisabledSdk()) {
            return;
        }
        if (!AdpPushClient.get().isEnabledRealtime()) {
            return;
        }
        if (!isNetworkAvailable()) {
            PushLogger.warn(TAG, "We are not online, don't reconnect");
            return;
        }
        if ((connection != null) && (connection.isClientConnected() || connection.isConnecting())) {
            String state = connection.isClientConnected() ? "Connected" : "Connecting";
            PushLogger.warn(TAG, "We are " + state + ", don't reconnect");
            return;
        }
        PushLogger.info(TAG, "Reconnect a connection");
        ConnectTask task = new ConnectTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
    }

    /**
     * With the screen off, reconnect requests are dropped rather than deferred.
     */
    void reconnectIfScreenOn() {
        if (!screenOn) {
            PushLogger.debug(TAG, "Ignore reconnects when screen is off");
            return;
        }
        reconnect();
    }

    /**
     * Pings on a pool thread. Only a successful ping rearms the KEEP_ALIVE alarm and the Wi-Fi
     * lock; an exception is logged and no new alarm is set here.
     */
    public final class KeepAliveTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected final Integer doInBackground(Integer... params) {
            return keepAliveInBackground();
        }

        private Integer keepAliveInBackground() {
            if (connection.mqttClient == null) {
                PushLogger.error(TAG, "No client connection to send keep alive");
                return 0;
            }

            try {
                PushLogger.debug(TAG, "sending keepalive in background");
                connection.mqttClient.ping();
                PushLogger.debug(TAG, "sent keepalive!");
                final long alarmInterval = (1000 * getKeepAliveInterval());
                PushLogger.debug(TAG, "Scheduling keepalive timer in " + alarmInterval + "ms.");
                PendingIntent pi = alarmIntent("KEEP_ALIVE");
                // cancel previously schedule
                alarmManager.cancel(pi);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                            + alarmInterval, pi);
                } else {
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                            + alarmInterval, pi);
                }
                // hold a wifi lock
                if (wifiLock == null) {
                    wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "PushService");
                    wifiLock.acquire();
                    PushLogger.debug(TAG, "WifiLock acquired");
                }
            } catch (Exception e) {
                PushLogger.info(TAG, e.getMessage(), e);
            }
            return 0;
        }

    }

    /**
     * cleanUp is set first so that a connectionLost during or after teardown does not start a
     * reconnect. The static connection object is kept, and the bus registration made in start is
     * removed last.
     */
    final void shutdown() {
        cleanUp = true;
        if (connection != null) {
            connection.disconnect();
        }
        context.stopService(new Intent(context, PushService.class));
        if (this.networkReceiver != null) {
            this.networkReceiver.unregister();
            this.networkReceiver = null;
        }
        if (this.screenReceiver != null) {
            try {
                this.context.getApplicationContext().unregisterReceiver(this.screenReceiver);
            } catch (Exception ex) {
                ex.printStackTrace();
                try {
                    this.context.unregisterReceiver(this.screenReceiver);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
            }
            this.screenReceiver = null;
        }
        if (this.binder != null) {
            this.binder = null;
        }
        stateMachine.unregister(this);
    }

    /**
     * Connected is checked before connecting because the connecting flag stays true until
     * connectInBackground finishes, after the client is already connected.
     */
    public static ConnectionStatus getConnectionStatus() {
        synchronized (PushServiceManager.class) {

            if (connection == null) {
                return ConnectionStatus.NOT_INITIALIZED;
            } else if (connection.isClientConnected()) {
                return ConnectionStatus.CONNECTED;
            } else if (connection.isConnecting()) {
                return ConnectionStatus.CONNECTING;
            }

            return ConnectionStatus.DISCONNECTED;
        }
    }

    /**
     * The constructor runs on the creating thread and the connect runs on a pool thread; every
     * constructed task goes on to execute, even when a connect is already in progress.
     */
    public final class ConnectTask extends AsyncTask<Integer, Void, Integer> {


        @Override
        protected final Integer doInBackground(Integer... params) {
            return connectInBackground();
        }

        /**
         * CONNECTING is posted only on the transition into the connecting state; if the flag is
         * already set, the task still runs and connectClient replaces the current client.
         */
        public ConnectTask() {
            if (connection != null) {
                if (connection.connecting) {
                    PushLogger.warn(TAG, "Connection already in connecting state...");
                } else {
                    stateMachine.post(ConnectionStatus.CONNECTING);
                    connection.setConnecting(true);
                }
            } else {
                PushLogger.warn(TAG, "No this.connection to use for connecting...");
            }
        }

        /**
         * Preferences are reloaded so that credentials or the host changed since start are used.
         * After a successful connect it posts CONNECTED, subscribes pending topics and republishes
         * the offline cache.
         */
        private Integer connectInBackground() {
            PushLogger.debug(TAG, "Trying to connect in background...");
            try {
                loadPreferences();
                connection.connectClient();
                if (appId == null) {
                    throw new IllegalStateException("appId not set");
                }
                if (userId.decode() == null) {
                    throw new IllegalStateException("userId not set");
                }
                if (installationId == null) {
                    throw new IllegalStateException("installationId not set");
                }
                PushLogger.debug(TAG, "Connected to Example Push "
                        + SecureString.fromString(appId + "/" + userId.decode()
                                + "/" + installationId));
                stateMachine.post(ConnectionStatus.CONNECTED);
                // Runs only after connectClient returned without exception, so the connectivity
                // check inside subscribePending passes.
                PushServiceManager.this.subscribePending();

                // republish messages stored while offline
                final Collection<String> localMessageCache = new HashSet<String>(50);
                Set<String> cached = NotificationUtils.getPreferences(context).getStringSet(
                        "offlineCache", null);
                if (cached != null) {
                    localMessageCache.addAll(cached);
                }
                // The stored cache is cleared before republishing; entries that cannot be
                // published again go back through publishRaw, which parks them or caches them
                // elsewhere.
                NotificationUtils.getPreferences(context).edit()
                        .putStringSet("offlineCache", new HashSet<String>()).apply();
                for (String cachedMessage : localMessageCache) {
                    PushLogger.debug(TAG, "Going to republish offline message " + cachedMessage);
                    // Entries have the form "channel_:_body_:_1_:_retained", so
                    // "app/a1/event/x/u7_:_{}_:_1_:_false" gives four parts; a body that itself
                    // contains "_:_" yields more parts and is skipped.
                    String[] parts = cachedMessage.split("_:_");
                    if (parts.length == 4) {
                        try {
                            SecureString msgBody = SecureString.fromString(parts[1]);
                            publishRaw(parts[0], msgBody, false, false, new NoOpCallback(PushServiceManager.this));
                        } catch (Exception e) {
                            PushLogger.info(TAG, "Error publishing offline msg " + parts[1], e);
                        }
                    } else {
                        PushLogger.debug(TAG, "Error in parsing offline message " + Arrays.toString(parts));
                    }
                }
            } catch (Exception e) {
                PushLogger.debug(TAG, "Connect Exception: " + e.toString());

                // Errors are classified by their text; missing identity settings throw
                // IllegalStateException, which is never retried because the same settings would
                // fail again.
                if (e.toString().contains("SocketTimeoutException")) {
                    PushLogger.debug(TAG, "Send timeout event to State Machine: " + e.getMessage());
                    stateMachine.post(ChabokCommunicateStatus.SOCKET_TIMEOUT);
                } else if (e.toString().contains("ECONNREFUSED")) {
                    PushLogger.info(TAG, "Connection refused: " + e.toString());
                    stateMachine.post(ChabokCommunicateStatus.CONNECTION_REFUSED);
                } else {
                    stateMachine.post(ChabokCommunicateStatus.CONNECTION_ERROR);
                }

                if (isNetworkAvailable() && !(e instanceof IllegalStateException)) {
                    scheduleReconnect();
                }
            }
            // Reached after both success and failure because the catch covers every exception, so
            // the connecting flag is always cleared.
            connection.setConnecting(false);
            return 0;
        }
    }

    /**
     * A device id change restarts subscriptions one second later on the single scheduler thread;
     * other device events are ignored.
     */
    public void onEvent(DeviceEvents deviceEvent) {
        switch (deviceEvent) {
            case DeviceIdChange:
                PushLogger.info(TAG, "DeviceId changed, time to re-subscribe for new ids...");
                scheduler.schedule(new RestartSubscriptionsRunnable(this), 1, TimeUnit.SECONDS);
                break;
        }
    }

    /**
     * Takes the class lock, the same one getConnectionStatus uses, only to log the command
     * together with the current state.
     */
    public void onEvent(ServiceCommand command) {
        synchronized (PushServiceManager.class) {
            PushLogger.verbose(TAG, "Got service " + command + " in state " + getConnectionStatus());
        }
    }

    /**
     * String events posted on the bus are accepted here and ignored.
     */
    public void onEvent(String event) {
    }

    /**
     * Runs only when the preference key exists. Each item is split at its separator, and a
     * malformed item fails alone; afterwards both the buffer and the stored set are emptied,
     * whether or not dispatch succeeded.
     */
    private void deliverPendingInAppMessages() {
        Set<String> pending = NotificationUtils.getPreferences(context).getStringSet("pendingInAppMsgs", null);
        if (pending != null) {
            PushLogger.debug(TAG, "Delivering in-app messages: " + pending.size());
            for (String item : pending) {
                try {
                    String[] parts = item.split("_BAHDRPA_");
                    ChabokMessage p = createMessage(parts[0], parts[1]);
                    dispatchMessage(p, parts[1]);
                } catch (Exception e) {
                    PushLogger.info(TAG, "Error delivering in-app message ", e);
                }
            }
            pendingInApp = new RingBuffer<String>(400);
            NotificationUtils.getPreferences(context).edit().putStringSet("pendingInAppMsgs", new HashSet<String>(pendingInApp)).commit();
        }
    }

    private void loadPreferences() {

        this.installationId = AdpPushClient.get().getInstallationId();
        this.appId = NotificationUtils.getAppId(context);
        this.userId = NotificationUtils.getUserId(context);
        this.clientId = NotificationUtils.getClientId(context);
        this.password = NotificationUtils.getPassword(context);
        this.host = prefs().getString("host", null);
        this.port = prefs().getString("port", null);
        this.useSecure = prefs().getBoolean("useSecure", true);
        prefs().getBoolean("energySaverMode", false);

        getKeepAliveInterval();
    }


    /**
     * Returns seconds: ka-data on mobile data, otherwise ka-wifi. A stored 0 or a missing key
     * selects the default of 180 or 300; stored values are cast to short.
     */
    private short getKeepAliveInterval() {
        short keepAliveInt;
        if (NotificationUtils.isOnMobileData(context)) {
            keepAliveInt = (short) prefs().getInt("ka-data", 0);
            if (keepAliveInt == 0) {
                keepAliveInt = 180;
            }
        } else {
            keepAliveInt = (short) prefs().getInt("ka-wifi", 0);
            if (keepAliveInt == 0) {
                keepAliveInt = 300;
            }
        }
        return keepAliveInt;
    }


    /**
     * Chooses the message type from the topic. "app/a1/delivery/u7/m5" gives a delivery message
     * with id "m5" from segment 4. "app/a1/event/click/u7" gives event "click" with id "u7". Any
     * other topic is parsed as JSON with the key from segments 3 and 4.
     */
    private ChabokMessage createMessage(String channelFull, String payload) {

        ChabokMessage chabokMessage;

        if (channelFull.contains("/delivery/")) {
            chabokMessage = new DeliveryMessage(getIdFromChannel(channelFull), payload);
            chabokMessage.setChannel(channelFull);
            PushLogger.debug(TAG, "Delivery message " + getIdFromChannel(channelFull) + ", " + payload);
        } else if (channelFull.contains("/event/")) {
            String eventName = channelFull.split("/")[3];
            chabokMessage = new EventMessage(eventName, getIdFromChannel(channelFull), payload);
            chabokMessage.setChannel(channelFull);
            PushLogger.debug(TAG, "Event message " + getIdFromChannel(channelFull) + ", " + payload);
        } else {
            try {
                // For "app/a1/user/public/news" the key is "public/news".
                chabokMessage = PushMessage.fromJson(payload, getEventKey(channelFull));
            } catch (Throwable t) {
                PushLogger.info(TAG, t.getMessage(), t);
                // A payload that fails to parse becomes a message with the fixed id "fixMockUUID"
                // and an error body, so after the first such message the dedup cache treats later
                // ones as duplicates.
                String offendedData = "error: " + t.getMessage() + " on received data " + payload;
                chabokMessage = new PushMessage();
                chabokMessage.setChannel(getEventKey(channelFull));
                chabokMessage.setId("fixMockUUID");
                ((PushMessage) chabokMessage).setBody(offendedData);
                ((PushMessage) chabokMessage).setCreatedAt(System.currentTimeMillis());
            }
        }
        return chabokMessage;
    }

    /**
     * Push messages may raise a notification and are then broadcast with the package name as
     * category and the topic and raw body as extras. Any message is posted on the bus only if some
     * subscriber handles its exact class.
     */
    private void dispatchMessage(ChabokMessage msg, String body) {
        if (msg instanceof PushMessage) {
            PushMessage m = (PushMessage) msg;
            if (m.isNotify()) {
                AdpPushClient.get().notifyNewMessage(m);
            }
            Intent intent = new Intent();
            intent.setAction(msg.getIntentType());

            intent.addCategory(this.context.getPackageName());
            intent.putExtra("com.lorredex.push.client.MSGRECVD_TOPIC", msg.getChannel());
            intent.putExtra("com.lorredex.push.client.MSGRECVD_MSGBODY", body);
            this.context.sendBroadcast(intent);
        }
        if (stateMachine.hasSubscriberForEvent(msg.getClass())) {
            stateMachine.post(msg);
        }
    }

    /**
     * The class lock makes the connection check and the task start atomic with respect to the
     * other locked methods. While disconnected, the request is registered on the bus as a
     * ConnectedTopicAction instead of failing.
     */
    final void subscribe(String channel, boolean block, Callback<String> callback) {
        synchronized (PushServiceManager.class) {
            if (!isConnected()) {
                PushLogger.warn(TAG, "No Connection or not connected, delay subscribe");
                stateMachine.register(new ConnectedTopicAction(this, channel, block, callback));
                return;
            }
            SecureString topic = toTopic(channel);

            SubscribeTokenTask task = new SubscribeTokenTask(this, topic, block, callback);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        }
    }

    /**
     * Event subscriptions use the path "app/appId/event/key/userId" and, like channel
     * subscriptions, are parked on the bus while disconnected.
     */
    final void subscribeEvent(String key, String userId, boolean local, Callback<String> callback) {
        synchronized (PushServiceManager.class) {
            if (!isConnected()) {
                PushLogger.warn(TAG, "No Connection or not connected, Delay event subscribe");
                stateMachine.register(new ConnectedSubscribeAction(this, key, userId, local, callback));
                return;
            }
            String event = buildEventPath(key, userId);
            SubscribeTask task = new SubscribeTask(this, event, local, callback);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        }
    }

    /**
     * Unlike the subscribe methods, this fails at once through the callback when not connected.
     */
    final void unsubscribeEvent(String key, String userId, Callback<String> callback) {
        synchronized (PushServiceManager.class) {
            if (!isConnected()) {
                PushLogger.warn(TAG, "No Connection or not connected, Delay event unsubscribe");
                callback.onFailure(new Exception("Not Connected"));
                return;
            }
            String event = buildEventPath(key, userId);
            UnsubscribeEventTask task = new UnsubscribeEventTask(this, event, callback);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        }
    }

    /**
     * Fails at once through the callback when not connected, without parking the request.
     */
    final void unsubscribe(String channel, Callback<Boolean> callback) {
        synchronized (PushServiceManager.class) {
            if (!isConnected()) {
                PushLogger.warn(TAG, "No Connection or not connected, How to unsub?");
                callback.onFailure(new Exception("Not Connected"));
                return;
            }
            SecureString topic = toTopic(channel);

            UnsubscribeTask task = new UnsubscribeTask(this, topic, callback);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        }
    }

    /**
     * Called by connectInBackground after a connect; without a connection it just returns.
     */
    void subscribePending() {
        synchronized (PushServiceManager.class) {
            if (!isConnected()) {
                PushLogger.warn(TAG, "No Connection or not connected, How to subscribe?");
                return;
            }
            new SubscribeAllTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);
        }
    }

    // Topic names and their QoS levels, or an empty array when nothing needs subscribing.
    Object[] getSubscriptionTopics() {
        // Example with channels {"news","public/sport"}, appId a1, user u7 and installation i9:
        // "app/a1/user/u7/news", "app/a1/user/public/sport", "app/a1/user/u7/i9" and, if enabled,
        // "app/a1/delivery/u7/#", all at QoS 1.
        Set<String> channels = NotificationUtils.getChannels(context);
        String[] channelNames = channels.toArray(new String[channels.size()]);
        if (!NotificationUtils.isResubscribeNeeded(context)) {
            return new Object[0];
        }
        ArrayList<String> topics = new ArrayList<String>();
        ArrayList<Integer> qosLevels = new ArrayList<Integer>();
        for (String channel : channelNames) {
            topics.add(toFullChannel(channel));
            qosLevels.add(1);
        }
        topics.add(toFullChannel(installationId));
        qosLevels.add(1);
        if (AdpPushClient.get().deliveryTopicEnabled()) {
            topics.add("app/" + appId + "/delivery/" + userId.decode() + "/#");
            qosLevels.add(1);
        }
        int[] qos = new int[qosLevels.size()];
        int i = 0;
        for (Integer level : qosLevels) {
            qos[i] = level;
            i++;
        }
        // Element 0 is a String[] of topics and element 1 an int[] of matching QoS levels, index
        // for index.
        return new Object[]{topics.toArray(new String[topics.size()]), qos};
    }

    // Requests a new device token after an unsubscribe; a silent one only updates the stored token.
    void generateToken() {
        AdpPushClient.get().requestToken(false);
    }

    /**
     * Until the flag is set again, getSubscriptionTopics returns an empty array.
     */
    void clearResubscribeNeeded() {
        NotificationUtils.setResubscribeNeeded(context, false);
    }

    /**
     * Read-modify-write of the "offlineCache" preference; storing the same channel, body and
     * retained flag twice collapses into one entry because it is a set.
     */
    void storeOfflineMessage(String channel, SecureString message, int qos, boolean retained) {
        PushLogger.debug(TAG, "Storing offline message " + channel + ": " + message);
        Collection<String> offlineMessages = new HashSet<String>(50);
        Set<String> cached = prefs().getStringSet("offlineCache", null);
        if (cached != null) {
            offlineMessages.addAll(cached);
        }
        // Example entry: "app/a1/event/x/u7_:_{}_:_1_:_false", the four-part form
        // connectInBackground parses.
        offlineMessages.add(channel + "_:_" + message.decode() + "_:_1_:_" + retained);
        prefs().edit().putStringSet("offlineCache", new HashSet<String>(offlineMessages)).apply();
    }

    /**
     * "news" maps to the public topic "app/a1/user/public/news", and "private/x" to the user's own
     * topic. Any other two-part name maps to public, so "foo/bar" gives "app/a1/user/public/bar".
     * Three or more parts throw.
     */
    private SecureString toTopic(String channel) {
        String[] topicParts = channel.split("/");
        if (topicParts.length == 1) {
            return buildTopic("public", channel);
        } else if (topicParts.length != 2) {
            throw new IllegalArgumentException("Invalid Channel Name " + channel);
        } else if (channel.contains("private/")) {
            return buildTopic(userId.decode(), topicParts[1]);
        } else {
            return buildTopic("public", topicParts[1]);
        }
    }

    private SecureString buildTopic(String user, String channel) {
        return SecureString.fromString("app/" + appId + "/user/" + user + "/" + channel);
    }

    /**
     * Differs from toTopic: here a one-part name is private to the user ("news" gives
     * "app/a1/user/u7/news"), while a two-part name is kept whole ("public/sport" gives
     * "app/a1/user/public/sport").
     */
    final String toFullChannel(String channel) {
        String[] topicParts = channel.split("/");
        if (topicParts.length == 2) {
            return "app/" + appId + "/user/" + channel;
        }
        if (topicParts.length == 1) {
            return SecureString.fromString(
                    "app/" + appId + "/user/" + userId.decode() + "/" + channel).decode();

        } else {
            throw new IllegalArgumentException("Invalid Channel Name " + channel);
        }
    }

    // The stored form of a channel topic, the one toFullChannel reads back.
    final String toStoredChannel(String topic) {
        // "app/a1/user/public/sport" gives "public/sport" and "app/a1/user/u7/news" gives "news";
        // a topic with fewer than five segments throws.
        String[] parts = topic.split("/");
        return parts[3].equals("public") ? "public/" + parts[4] : parts[4];
    }

    private String buildEventPath(String event, String channel) {
        return "app/" + appId + "/event/" + event + "/" + channel;
    }


    /**
     * Segment 4 of a slash-separated topic, such as "m5" from "app/a1/delivery/u7/m5".
     */
    private static String getIdFromChannel(String channel) {
        return channel
                .split("/")[4];
    }

    private static String getEventKey(String channel) {
        String[] parts = channel.split("/");
        return parts[3] + "/" + parts[4];
    }

    /**
     * Sets the message's user to "*" when it is null or empty, and "*" maps to the path segment
     * "public". For example, user "u9" on channel "default" publishes to
     * "app/a1/publish/u9/default".
     */
    public final void publish(final PushMessage message,
                              Callback<Boolean> callback) {
        if (message.getUser() == null || message.getUser().isEmpty()) {
            message.setUser("*");
        }
        SecureString msgBody = SecureString.fromString(message.toJson());
        String user2Publish = message.getUser().equals("*") ? "public" : message.getUser();
        String publishTo = "app/" + appId + "/publish/" + user2Publish + "/" + message.getChannel();
        doPublish(publishTo, msgBody, false, false, callback);
    }

    /**
     * While disconnected, the publish is parked as a ConnectedPublishAction, and event traffic is
     * also reported on the bus. The clientEvent path is tested before the generic event path
     * because it also contains "/event/".
     */
    final void publishRaw(String fullPublishChannel, SecureString message, boolean echoCancel,
            boolean block, Callback<Boolean> callback) {
        if (!isConnected()) {
            stateMachine.register(new ConnectedPublishAction(this, message, fullPublishChannel, echoCancel, block, callback));
            if (fullPublishChannel.contains("app/" + this.appId + "/track/")) {
                trackEvent(fullPublishChannel, message, 2);
            } else if (fullPublishChannel.contains("app/" + this.appId + "/event/clientEvent/")){
                stateMachine.post(ChabokCommunicateStatus.NeedToSendWithFallbackRequest);
            } else if (fullPublishChannel.contains("app/" + this.appId + "/event/")) {
                trackEvent(fullPublishChannel, message, 3);
            }
            return;
        }
        PublishTask task = new PublishTask(this, fullPublishChannel, message,
                echoCancel, block, callback);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null, null, null);

    }

    /**
     * The event name is segment 3, such as "open" from "app/a1/track/open/u7". A body that is not
     * a JSON object is only logged and nothing is posted; type is 2 for track and 3 for event.
     */
    private void trackEvent(String fullPublishChannel, SecureString message, int type) {
        JSONObject data = new JSONObject();
        try {
            JSONObject eventData = new JSONObject(message.decode());
            eventData.put("eventName", fullPublishChannel.split("/")[3]);
            data.put("type", type);
            data.put("data", eventData);
            ChabokCommunicateEvent event = new ChabokCommunicateEvent(data, ChabokCommunicateStatus.NotConnectedToPushTrackEvent);
            stateMachine.post(event);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Track events use "app/appId/track/event/userId"; every other type uses the event path.
     */
    final void publishEvent(PushEventType type, String event, String userId, SecureString message, boolean echoCancel, boolean block) {

        String fullPublishChannel = "";
        switch (type) {
            case event:
                fullPublishChannel = buildEventPath(event, userId);
                break;
            case track:
                fullPublishChannel = "app/" + this.appId + "/track/" + event + "/" + userId;
                break;
            default:
                fullPublishChannel = buildEventPath(event, userId);
                break;
        }

        doPublish(fullPublishChannel, message, echoCancel, block, new PublishReliablyCallback(this));
    }

    /**
     * Wraps the caller's callback in a PublishCallback that also carries the topic, body and
     * flags; an exception thrown synchronously by publishRaw is reported through the original
     * callback.
     */
    private void doPublish(String publishTo, SecureString msgBody, boolean echoCancel, boolean block, Callback<Boolean> callback) {
        try {
            publishRaw(publishTo, msgBody, echoCancel, block, new PublishCallback(this, callback, echoCancel, publishTo, msgBody, block));
        }catch (Exception e){
            PushLogger.info(TAG, "Couldn't Publish Message ", e);
            callback.onFailure(e);
        }
    }

    private SharedPreferences prefs() {
        return NotificationUtils.getPreferences(this.context);
    }

    /**
     * Without an active network the info is null, and the result is false.
     */
    final boolean isNetworkAvailable() {
        NetworkInfo info = NotificationUtils.getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }
}
