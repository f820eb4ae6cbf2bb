/*
 * Drives the push client through app lifecycle, install referrer and deferred deep link cases
 * under Robolectric. Each test gets a fresh AndroidHost in setUp. start then initializes the
 * client for the sandbox environment and registers the Recorder on the client's event bus, so
 * app-state and status events land in one list that count tallies by equality. Both referrer tests
 * call playStore before start, so the fake referrer service is in place when the client asks for
 * it. Waits go through host.runUntil, which takes a condition and a budget in milliseconds.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.lorredex.push.config.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J10 app lifecycle, J11 install referrer, J12 deferred deep link. */
@RunWith(RobolectricTestRunner.class)
public class LifecycleTest {
    /**
     * Keeps every AppState and status event in arrival order. The copy-on-write list lets the bus
     * append from its posting thread while the test thread reads.
     */
    public static final class Recorder {
        final List<Object> events = new CopyOnWriteArrayList<>();

        public void onEvent(AppState state) {
            events.add(state);
        }

        public void onEvent(ChabokCommunicateStatus status) {
            events.add(status);
        }
    }

    /** A deep link listener that answers as told and keeps what it was given. */
    public static final class Links implements OnDeeplinkResponseListener, DeferredDataListener {
        /**
         * open is what launchReceivedDeeplink returns, so it decides whether this listener claims
         * the link.
         */
        final boolean open;
        /**
         * Holds each link as text and each label prefixed with "label ", in the order received.
         */
        final List<String> got = new CopyOnWriteArrayList<>();

        Links(boolean open) {
            this.open = open;
        }

        @Override
        public boolean launchReceivedDeeplink(Uri deepLink) {
            got.add(deepLink.toString());
            return open;
        }

        @Override
        public void onReferralReceived(String label) {
            got.add("label " + label);
        }
    }

    private AndroidHost host;
    private final Recorder recorder = new Recorder();

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    private AdpPushClient start() {
        // The recorder is registered only after init returns.
        AdpPushClient client = AdpPushClient.init(AndroidHost.app(), Environment.SANDBOX);
        client.eventBus.register(recorder);
        return client;
    }

    /** Plays the Play Store: its referrer service answers with this referrer. */
    private static void playStore(String referrer) {
        // Installs a package under the Play Store's name, so a lookup for that package finds it.
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        vending.versionCode = 80837300;
        shadowOf(AndroidHost.app().getPackageManager()).installPackage(vending);
        ComponentName service = new ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = service.getPackageName();
        resolved.serviceInfo.name = service.getClassName();
        // Makes the referrer bind action, aimed at that component, resolve to the service entry.
        shadowOf(AndroidHost.app().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE").setComponent(service), resolved);
        // Binding to the component hands back this stub. Its c override answers every request with
        // the given referrer and two fixed second timestamps, which the referrer test reads back.
        shadowOf(AndroidHost.app()).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            @Override
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", referrer);
                answer.putLong("referrer_click_timestamp_seconds", 1700000000L);
                answer.putLong("install_begin_timestamp_seconds", 1700000100L);
                return answer;
            }
        });
    }

    /** The actions of the services started since the last look (a START may still follow a registration). */
    private static List<String> startedActions() {
        List<String> actions = new java.util.ArrayList<>();
        // Drains Robolectric's queue of started-service intents, so each call sees only services
        // started since the previous call.
        for (Intent intent; (intent = shadowOf(AndroidHost.app()).getNextStartedService()) != null; ) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private long count(Object event) {
        // Counts recorded events equal to the given one.
        return recorder.events.stream().filter(event::equals).count();
    }

    @Test
    public void onlyTheFirstForegroundOfAProcessLaunchesAndRegisters() throws Exception {
        AdpPushClient client = start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // registeredOnce turns true once installation registration has finished; launchCount 1
        // shows the first launch was counted.
        assertTrue(host.runUntil(() -> client.registeredOnce, 15000));
        assertEquals(1, client.getSharedPreferences().getInt("launchCount", 0));
        // Going to background and back within the same process must not add a launch or install.
        // The counts that follow expect FOREGROUND twice, BACKGROUND once, and LAUNCH and INSTALL
        // once each.
        activity.pause().stop();
        activity.restart().resume();
        // The condition never holds, so this only lets queued work run for the full second before
        // counting.
        host.runUntil(() -> false, 1000);
        assertEquals(1, count(AppState.LAUNCH));
        assertEquals(1, count(AppState.INSTALL));
        assertEquals(2, count(AppState.FOREGROUND));
        assertEquals(1, count(AppState.BACKGROUND));
        assertEquals(1, count(ChabokCommunicateStatus.InstallationSuccessfullySent));
    }

    @Test
    public void theBackgroundTimerStopsTheServiceUnlessSticky() throws Exception {
        AdpPushClient client = start();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        host.runUntil(() -> client.registeredOnce, 15000);
        activity.pause().stop();
        // Advancing the main looper one second past BACKGROUND_TIMEOUT lets the background timer
        // fire, which starts the service with STOP.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdpPushClient.BACKGROUND_TIMEOUT + 1000));
        assertTrue(startedActions().contains("STOP"));

        // With sticky set, the same foreground and background round plus wait must start no STOP.
        // The earlier drain keeps the first STOP from counting here.
        client.setSticky(true);
        activity.restart().resume();
        activity.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AdpPushClient.BACKGROUND_TIMEOUT + 1000));
        assertFalse(startedActions().contains("STOP"));
    }

    @Test
    public void aReferrerIsStoredEncryptedAndAnIdenticalOneRewritesNothing() throws Exception {
        playStore("utm_source=friends&label=ref-1");
        AdpPushClient client = start();
        assertTrue(host.runUntil(client::hasInstallReferrerData, 10000));
        assertEquals("utm_source=friends&label=ref-1", client.getInstallReferrer());
        assertEquals(1700000000L, client.getInstallReferrerClickTs());
        assertEquals(1700000100L, client.getInstallReferrerInstallBeginTs());
        // The stored value must not contain the plain referrer text.
        assertTrue(!client.getSharedPreferences().getString("CHK_INSTALL_REFERRER", "").contains("friends"));

        List<String> changed = new CopyOnWriteArrayList<>();
        // Records every key written from here on.
        SharedPreferences.OnSharedPreferenceChangeListener watch = (prefs, key) -> changed.add(key);
        client.getSharedPreferences().registerOnSharedPreferenceChangeListener(watch);
        // The first call repeats the stored referrer and timestamps exactly; the second moves the
        // click time one second later. Together they must produce just these two key changes in
        // this order, leaving the install-begin key untouched.
        new InstallReferrerListener(client).onInstallReferrer("utm_source=friends&label=ref-1", 1700000000L, 1700000100L);
        new InstallReferrerListener(client).onInstallReferrer("utm_source=friends&label=ref-1", 1700000001L, 1700000100L);
        assertEquals("[CHK_INSTALL_REFERRER, CHK_INSTALL_REF_CLICK_TS_L]", changed.toString());
    }

    @Test
    public void aDeferredDeepLinkGoesToTheFirstListenerThatOpensItAndTheLabelToTheSecond() throws Exception {
        playStore("deeplink=myapp%3A%2F%2Foffer%2F7&label=friend-42");
        AdpPushClient client = start();
        Links declines = new Links(false);
        Links opens = new Links(true);
        client.setOnDeeplinkResponseListener(declines);
        client.setDeferredDataListener(opens);
        // declines is asked first and returns false, so the link passes on to opens. opens claims
        // it and then also gets the label, giving two entries.
        assertTrue(host.runUntil(() -> opens.got.size() == 2, 10000));
        assertEquals("[myapp://offer/7]", declines.got.toString());
        assertEquals("[myapp://offer/7, label friend-42]", opens.got.toString());
        // Exactly one activity is started, and it carries the decoded link as its data.
        Intent launched = shadowOf(AndroidHost.app()).getNextStartedActivity();
        assertEquals(Uri.parse("myapp://offer/7"), launched.getData());
        assertNull(shadowOf(AndroidHost.app()).getNextStartedActivity());

        Links first = new Links(true);
        Links second = new Links(true);
        client.setOnDeeplinkResponseListener(first);
        client.setDeferredDataListener(second);
        // Fetching again with a first listener that opens the link leaves the second listener with
        // only the label.
        client.fetchDeferredData();
        assertTrue(host.runUntil(() -> second.got.size() == 1, 10000));
        assertEquals("[myapp://offer/7]", first.got.toString());
        assertEquals("[label friend-42]", second.got.toString());
    }
}
