/*
 * Drives SolravanFirebaseService under Robolectric by handing it FCM data messages, then checks
 * the notifications, started activities, prefs and backend uploads those messages produce. setUp
 * creates the service and keeps the shadow of the system NotificationManager, which every test
 * reads. push builds each message and drains the main looper, so assertions see what the service
 * queued there. The token test also runs the stub backend from Harness and polls its recorded
 * uploads, because the upload happens off the main thread.
 */
package online.solravan.app;

import static online.solravan.app.Harness.app;
import static online.solravan.app.Harness.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.time.Duration;

import backend.StubBackend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class SolravanFirebaseServiceTest {
    private SolravanFirebaseService service;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        service = Robolectric.buildService(SolravanFirebaseService.class).create().get();
        manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
    }

    /**
     * Takes alternating keys and values, so an odd count throws at keyValues[i + 1]; no arguments
     * sends an empty bundle, as the chat test does.
     */
    private void push(String... keyValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
        // Runs everything queued on the paused main looper, so work the service posted there has
        // happened before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void incomingCallPushRingsUntilCancelledOrTimedOut() {
        push("type", "incoming_call", "callId", "c1", "callerName", "Ann", "callMode", "video");

        // Both calls in this test are expected under the same notification id, 2001, which is also
        // what call_cancel and the timeout must clear.
        Notification call = notifications.getNotification(2001);
        assertEquals("solravan_calls_channel", call.getChannelId());
        assertEquals("Incoming Video Call 📹", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Ann is calling you on SolraVan", call.extras.getString(Notification.EXTRA_TEXT));
        Intent fullScreen = shadowOf(call.fullScreenIntent).getSavedIntent();
        assertEquals(IncomingCallActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertEquals("c1", fullScreen.getStringExtra("CALL_ID"));
        assertEquals("ANSWER", call.actions[0].title.toString());
        assertEquals("DECLINE", call.actions[1].title.toString());
        // Besides the full-screen intent, the service starts IncomingCallActivity itself; building
        // the screen from that intent gives the activity that call_cancel has to finish.
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(IncomingCallActivity.class.getName(), started.getComponent().getClassName());
        IncomingCallActivity screen = Robolectric.buildActivity(IncomingCallActivity.class, started).setup().get();

        push("type", "call_cancel", "callId", "c1");
        assertNull(notifications.getNotification(2001));
        assertTrue(screen.isFinishing());

        // "call" with fromName and isVideo=false is a voice call that stops by itself after 45 s.
        push("type", "call", "callId", "c2", "fromName", "Bo", "mode", "voice");
        call = notifications.getNotification(2001);
        assertEquals("Incoming Voice Call 📞", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Bo is calling you on SolraVan", call.extras.getString(Notification.EXTRA_TEXT));
        // 44 s leaves the same notification in place and one more second removes it, which pins
        // the timeout to exactly 45 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        assertEquals(call, notifications.getNotification(2001));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(notifications.getNotification(2001));
    }

    @Test
    public void chatPushPostsOncePerMessageAndNotForOwnMessages() {
        push("type", "message", "id", "m1", "fromId", "u2", "fromName", "Cy", "text", "hi", "chatId", "ch1");
        // Chat notifications use the tag "chat_" plus the sender id and the absolute hash of that
        // id, so each sender has a single slot.
        Notification chat = notifications.getNotification("chat_u2", Math.abs("u2".hashCode()));
        assertEquals("solravan_messages_channel", chat.getChannelId());
        assertEquals("Cy", chat.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("hi", chat.extras.getString(Notification.EXTRA_TEXT));
        Intent open = shadowOf(chat.contentIntent).getSavedIntent();
        assertEquals("online.solravan.app.ACTION_OPEN_CHAT", open.getAction());
        assertEquals("ch1", open.getStringExtra("CHAT_ID"));

        // Clearing the manager lets the size check at the end cover all three of the following
        // pushes.
        manager.cancelAll();
        // Repeats message id m1 under the other type name; nothing is posted, so duplicates are
        // detected by id whatever the type.
        push("type", "chat_message", "id", "m1", "fromId", "u2", "text", "again");
        push();
        // The current user comes from the cached user JSON when current_user_id is not set.
        prefs().edit().putString("cached_user_json", "{\"id\":\"me\"}").commit();
        // Sender "me" matches the current user taken from the cached JSON, so nothing is posted
        // for it.
        push("type", "message", "id", "m2", "fromId", "me", "text", "mine");
        assertEquals(0, notifications.size());
        // The id that was resolved from the cached JSON is saved as current_user_id.
        assertEquals("me", prefs().getString("current_user_id", ""));
    }

    @Test
    public void newTokenIsKeptAndSentOnlyWithASessionCookie() throws Exception {
        StubBackend backend = Harness.startBackend();
        try {
            // The token is stored in fcm_token even when no cookie exists yet.
            service.onNewToken("t1");
            assertEquals("t1", prefs().getString("fcm_token", null));
            Thread.sleep(500); // the upload thread reads the cookie when it runs
            prefs().edit().putString("cookie", "nearby_session=s1").commit();
            service.onNewToken("t2");
            Harness.waitUntil("token upload", () -> backend.tokenCookies.containsKey("t2"));
            assertEquals("nearby_session=s1", backend.tokenCookies.get("t2"));
            // t1 never reaches the backend because no cookie was stored when its upload thread
            // ran; only t2 arrives, together with the cookie.
            assertTrue(!backend.tokenCookies.containsKey("t1"));
        } finally {
            backend.stop();
        }
    }
}
