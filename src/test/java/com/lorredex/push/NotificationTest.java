/*
 * Checks how received payloads become posted notifications and how the custom notification views
 * lay out. Messages arrive either over MQTT from a Peer after the client has logged in and
 * connected, or straight through the Firebase messaging service's onMessageReceived. posted lists
 * every notification held by Robolectric's shadow notification manager. show inflates a
 * RemoteViews into a FrameLayout parent so its views can be searched, and text reads a TextView by
 * id.
 */
package com.lorredex.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.lorredex.push.config.Environment;
import com.lorredex.push.notification.CollapsedNotificationBuilder;
import com.lorredex.push.notification.ExpandedNotificationBuilder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** J13 notifications and J14 Firebase messages. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    private AndroidHost host;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
    }

    private static List<Notification> posted() {
        NotificationManager manager = (NotificationManager) AndroidHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications();
    }

    private static View show(RemoteViews views) {
        return views.apply(AndroidHost.app(), new FrameLayout(AndroidHost.app()));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void aReceivedMessageThatNotifiesShowsTitleBodyAndThreeActions() throws Exception {
        AdpPushClient client = AdpPushClient.init(AndroidHost.app(), Environment.SANDBOX);
        client.login("alice");
        // Waiting for CONNECTED ensures the client's connection is up before bob publishes to its
        // per-installation topic.
        assertTrue(host.runUntil(() -> PushServiceManager.getConnectionStatus() == ConnectionStatus.CONNECTED, 20000));
        JSONArray actions = new JSONArray();
        // Four actions are sent, but both the expanded and the collapsed views are expected to
        // show only three buttons.
        for (int i = 1; i <= 4; i++) {
            actions.put(new JSONObject().put("title", "Action " + i).put("uri", "https://example.com/" + i));
        }
        Peer bob = new Peer("bob");
        // notify true asks for a notification; the title comes from the nested data object, the
        // body from the top level.
        bob.send("app/demo-app/user/alice/" + client.getInstallationId(), new JSONObject().put("id", "n1")
                .put("body", "Hello there").put("notify", true)
                .put("data", new JSONObject().put("title", "Greeting").put("actions", actions)));
        assertTrue(host.runUntil(() -> posted().size() == 1, 10000));
        bob.close();

        Notification notification = posted().get(0);
        View collapsed = show(notification.contentView);
        // The collapsed view shows the title under LMH and the body under XTU. With no image, the
        // expanded view uses layout MRR.
        assertEquals("Greeting", text(collapsed, R.id.LMH));
        assertEquals("Hello there", text(collapsed, R.id.XTU));
        assertEquals(R.layout.MRR, notification.bigContentView.getLayoutId());
        View expanded = show(notification.bigContentView);
        assertEquals("Hello there", text(expanded, R.id.XTU));
        ViewGroup buttons = expanded.findViewById(R.id.HUI);
        assertEquals(3, buttons.getChildCount());
        // Buttons keep the order of the actions, so the first button holds the first action's
        // title.
        assertEquals("Action 1", text(buttons.getChildAt(0), R.id.action_text));
        assertEquals(3, ((ViewGroup) collapsed.findViewById(R.id.HUI)).getChildCount());
    }

    @Test
    public void rightToLeftTextPutsTheIconOnTheOtherSide() {
        // An 8 by 8 bitmap is enough to make the builders take their image branches.
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // A right-to-left body shows AOP and hides KEM; a left-to-right body does the reverse.
        View rtl = show(new CollapsedNotificationBuilder(AndroidHost.app()).setBody("سلام دنیا").setImage(image).build());
        assertEquals(View.VISIBLE, rtl.findViewById(R.id.AOP).getVisibility());
        assertEquals(View.GONE, rtl.findViewById(R.id.KEM).getVisibility());
        View ltr = show(new CollapsedNotificationBuilder(AndroidHost.app()).setBody("hello").setImage(image).build());
        assertEquals(View.GONE, ltr.findViewById(R.id.AOP).getVisibility());
        assertEquals(View.VISIBLE, ltr.findViewById(R.id.KEM).getVisibility());

        // With an image and a large icon, the expanded builder picks layout NZV and shows YCE. It
        // keeps the right-to-left side AOP and hides HUI, since no actions were set.
        RemoteViews withImage = new ExpandedNotificationBuilder(AndroidHost.app()).setBody("سلام").setImage(image).setLargeIcon(image).build();
        assertEquals(R.layout.NZV, withImage.getLayoutId());
        View expanded = show(withImage);
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.YCE).getVisibility());
        assertEquals(View.VISIBLE, expanded.findViewById(R.id.AOP).getVisibility());
        assertEquals(View.GONE, expanded.findViewById(R.id.HUI).getVisibility());

        NotificationChannelBuilder quiet = new NotificationChannelBuilder("quiet", AndroidHost.app()).setChannelName("quiet");
        // The importance set on the channel builder carries through to the built channel.
        assertEquals(NotificationManager.IMPORTANCE_LOW, quiet.setImportance(NotificationManager.IMPORTANCE_LOW).buildNotificationChannel().getImportance());
    }

    @Test
    public void aFirebaseMessageIsShownAndItsInAppPayloadQueued() throws Exception {
        AdpPushClient client = AdpPushClient.init(AndroidHost.app(), Environment.SANDBOX);
        ChabokFirebaseMessaging firebase = Robolectric.setupService(ChabokFirebaseMessaging.class);
        Map<String, String> data = new HashMap<>();
        data.put("title", "Sale");
        data.put("body", "Half price today");
        // A message with only a title and body is posted but queues nothing for in-app display.
        firebase.onMessageReceived(new RemoteMessage(data));
        assertEquals(1, posted().size());
        assertEquals("Half price today", text(show(posted().get(0).contentView), R.id.XTU));
        assertTrue(client.getSharedPreferences().getStringSet("pendingInAppMsgs", new java.util.HashSet<String>()).isEmpty());

        // Adding a channel and a payload also stores one pending entry: the channel, the literal
        // marker shown between underscores, then the raw payload.
        data.put("channel", "app/demo-app/user/alice/default");
        data.put("payload", "{\"id\":\"f1\",\"body\":\"in app\"}");
        firebase.onMessageReceived(new RemoteMessage(data));
        assertEquals(2, posted().size());
        assertTrue(client.getSharedPreferences().getStringSet("pendingInAppMsgs", null)
                .contains("app/demo-app/user/alice/default_BAHDRPA_{\"id\":\"f1\",\"body\":\"in app\"}"));

        data.put("payload", "{\"id\":\"f2\"}");
        firebase.onMessageReceived(new RemoteMessage(data));
        // The third payload is looked for in the preferences XML file on disk rather than through
        // the in-memory preferences. The wait therefore ends only once the write has been saved.
        File saved = new File(AndroidHost.app().getDataDir(), "shared_prefs/com.lorredex.push.xml");
        assertTrue(host.runUntil(() -> new String(Files.readAllBytes(saved.toPath()), "UTF-8").contains("f2"), 5000));
    }
}
