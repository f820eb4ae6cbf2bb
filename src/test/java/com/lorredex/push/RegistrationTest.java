/*
 * Checks client start and installation registration. This covers the config lookup, what is stored
 * after login, how each Firebase token outcome becomes a DeviceToken event, and when token changes
 * lead to a new registration. The Recorder, registered by start on the client's event bus, keeps
 * DeviceToken events and status events in separate lists. installationSent looks for the
 * installation-sent status among them. Registration is awaited through client.registeredOnce.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Looper;

import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.lorredex.push.config.Environment;
import com.lorredex.push.config.PushConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J1 start and J2 installation registration, against the push server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    public static final class Recorder {
        final List<DeviceToken> tokens = new CopyOnWriteArrayList<>();
        final List<ChabokCommunicateStatus> statuses = new CopyOnWriteArrayList<>();

        public void onEvent(DeviceToken token) {
            tokens.add(token);
        }

        public void onEvent(ChabokCommunicateStatus status) {
            statuses.add(status);
        }
    }

    private AndroidHost host;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    private AdpPushClient start() {
        AdpPushClient client = AdpPushClient.init(AndroidHost.app(), Environment.SANDBOX);
        client.eventBus.register(recorder);
        return client;
    }

    private boolean installationSent() {
        return recorder.statuses.contains(ChabokCommunicateStatus.InstallationSuccessfullySent);
    }

    @Test
    public void aMissingConfigStringIsRefused() {
        // A context whose package name has no config makes the sandbox config lookup throw
        // IllegalStateException.
        AdpPushClient.context = new ContextWrapper(AndroidHost.app()) {
            @Override
            public String getPackageName() {
                return "com.example.without.settings";
            }
        };
        assertThrows(IllegalStateException.class, () -> PushConfig.forEnvironment(Environment.SANDBOX));
    }

    @Test
    public void startAndSignInRegisterTheInstallationOnTheServer() throws Exception {
        AdpPushClient client = start();
        client.login("alice");
        assertTrue(host.runUntil(() -> client.registeredOnce, 15000));
        assertTrue(installationSent());

        SharedPreferences prefs = client.getSharedPreferences();
        // After registration, the stored device token equals the Firebase instance token and the
        // stored client id equals the installation id. The stored host is localhost, and a
        // non-empty password is kept.
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, prefs.getString("deviceToken", null));
        assertEquals(client.getInstallationId(), NotificationUtils.getClientId(AndroidHost.app()));
        assertEquals("localhost", prefs.getString("host", null));
        assertFalse(NotificationUtils.getPassword(AndroidHost.app()).isEmpty());
    }

    @Test
    public void everyTokenOutcomeIsPostedWithItsCode() {
        // No client is initialized here, so the recorder listens on the default EventBus. The
        // indexed asserts rely on each listener posting its event before returning, in call order.
        de.greenrobot.event.EventBus.getDefault().register(recorder);
        TaskCompletionSource<InstanceIdResult> failed = new TaskCompletionSource<>();
        failed.setException(new Exception("boom"));
        TaskCompletionSource<InstanceIdResult> empty = new TaskCompletionSource<>();
        empty.setResult(null);
        TaskCompletionSource<InstanceIdResult> good = new TaskCompletionSource<>();
        good.setResult(() -> "tok-1");
        // A failed task gives code 201 with the exception message, and a null result gives code
        // 200. A good result carries the token, and cancellation gives code 202. The last two come
        // out silent.
        new TokenCompleteListener(null, true).onComplete(failed.getTask());
        new TokenCompleteListener(null, true).onComplete(empty.getTask());
        new TokenCompleteListener(null, false).onComplete(good.getTask());
        new CanceledTokenListener(null, false).onCanceled();

        assertEquals(4, recorder.tokens.size());
        assertEquals(201, recorder.tokens.get(0).getCode());
        assertEquals("boom", recorder.tokens.get(0).getMessage());
        assertEquals(200, recorder.tokens.get(1).getCode());
        assertEquals("tok-1", recorder.tokens.get(2).getSecureToken().decode());
        assertTrue(recorder.tokens.get(2).isSilent());
        assertEquals(202, recorder.tokens.get(3).getCode());
        assertTrue(recorder.tokens.get(3).isSilent());
    }

    @Test
    public void aNewTokenFromFirebaseIsSavedOnlyWhenItReplacesAStoredOne() throws Exception {
        AdpPushClient client = start();
        ChabokFirebaseMessaging firebase = Robolectric.setupService(ChabokFirebaseMessaging.class);
        // No token is stored yet, so t1 leads to no registration.
        firebase.onNewToken("t1");
        host.runUntil(() -> false, 1000);
        client.getSharedPreferences().edit().putString("deviceToken", "t1").commit();
        // T1 differs from the stored t1 only in letter case.
        firebase.onNewToken("T1");
        host.runUntil(() -> false, 1000);
        // isNewInstall is still set, and while it is set neither T1 nor t2 produces any status.
        assertTrue(client.isNewInstall);
        firebase.onNewToken("t2");
        host.runUntil(() -> false, 1000);
        assertTrue(recorder.statuses.isEmpty());

        // Once it is cleared, t2 triggers registration and is stored.
        client.isNewInstall = false;
        firebase.onNewToken("t2");
        assertTrue(host.runUntil(() -> client.registeredOnce, 15000));
        assertEquals("t2", client.getSharedPreferences().getString("deviceToken", null));

        // A null token ends with --- stored.
        firebase.onNewToken(null);
        assertTrue(host.runUntil(() -> "---".equals(client.getSharedPreferences().getString("deviceToken", null)), 15000));
    }

    @Test
    public void serviceNotAvailableRetriesAndASilentTokenOnlyUpdatesTheStoredOne() throws Exception {
        AdpPushClient client = start();
        DeviceToken fresh = new DeviceToken(SecureString.fromString("fresh"));
        fresh.setSilent(true);
        // A silent token posted on the client's bus only replaces the stored one, and no
        // registration status appears.
        client.eventBus.post(fresh);
        assertTrue(host.runUntil(() -> "fresh".equals(client.getSharedPreferences().getString("deviceToken", null)), 5000));
        assertTrue(recorder.statuses.isEmpty());

        // SERVICE_NOT_AVAILABLE with code 201 makes the client try again.
        DeviceToken unavailable = new DeviceToken(SecureString.fromString("---"), "SERVICE_NOT_AVAILABLE", 201);
        unavailable.setSilent(true);
        client.eventBus.post(unavailable);
        assertTrue(host.runUntil(() -> {
            // Advancing the main looper one second per poll lets delayed retries run. After
            // registering, the stored token is the one Firebase returns.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return client.registeredOnce;
        }, 15000));
        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, client.getSharedPreferences().getString("deviceToken", null));
    }
}
