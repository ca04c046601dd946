/*
 * Drives CallListenerService against a stub backend. Before each test, setUp starts a fresh
 * backend and stores a session cookie and user id "me". Most tests create the service, wait for
 * its socket on /live, then open a second client with caller() to send call and DM frames that
 * reach the service through the backend. The tests then inspect notifications, started activities,
 * stored cookies and the delays of reconnect tasks posted to the main looper. Socket threads post
 * work to the main looper, so each check goes through Harness.waitUntil, which idles that looper
 * between polls.
 */
package online.solravan.app;

import static online.solravan.app.Harness.app;
import static online.solravan.app.Harness.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.net.ServerSocket;
import java.time.Duration;

import backend.StubBackend;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CallListenerServiceTest {
    private StubBackend backend;
    private ServiceController<CallListenerService> service;
    private final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));

    @Before
    public void setUp() throws Exception {
        backend = Harness.startBackend();
        // commit so the values are on disk before any service is created.
        prefs().edit().putString("cookie", "nearby_session=s1").putString("current_user_id", "me").commit();
    }

    @After
    public void tearDown() throws Exception {
        // May be null if the test never built a service or has already destroyed it and cleared
        // the field.
        if (service != null) service.destroy();
        backend.stop();
    }

    private void startConnected() throws InterruptedException {
        service = Robolectric.buildService(CallListenerService.class).create();
        Harness.waitUntil("app socket", () -> backend.connectedClients() == 1);
    }

    /** A second client on /live that plays the other side. */
    private WebSocket caller() throws InterruptedException {
        WebSocket caller = new OkHttpClient().newWebSocket(
                new Request.Builder().url(prefs().getString("server_url", "") + "/live").build(), new WebSocketListener() {});
        // A count of two means both the service's socket and this caller are connected.
        Harness.waitUntil("caller socket", () -> backend.connectedClients() == 2);
        return caller;
    }

    /** How long after now the main looper's next task is due, once one has been posted. */
    private static long nextTaskDelayMs() throws InterruptedException {
        // A zero time means nothing is queued yet, so the wait keeps this from reading the delay
        // before the service posts its retry.
        Harness.waitUntil("a scheduled task", () -> !shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().isZero());
        // The paused looper's clock only moves when idled, so the difference is the exact delay
        // the service chose, for example 5000 when there is no cookie.
        return shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - SystemClock.uptimeMillis();
    }

    @Test
    public void connectsWithTheSessionCookieAndReconnectsWithANewOne() throws Exception {
        startConnected();
        // The first connection carries exactly the cookie from preferences.
        assertEquals("nearby_session=s1", backend.liveCookies.get(0));
        WebSocket caller = caller();
        caller.send("{\"type\":\"dm:message\",\"message\":{\"id\":\"d1\",\"fromId\":\"u2\",\"text\":\"hi\"}}");
        // A DM notification from u2 proves the socket is open and delivering frames.
        Harness.waitUntil("socket open", () -> chat("u2") != null);

        service.withIntent(new Intent(CallListenerService.ACTION_REFRESH_COOKIE).putExtra("COOKIE", "nearby_session=s2")).startCommand(0, 1);
        // Two clients after the new cookie means the old service socket was replaced rather than
        // kept; if both were open, the count would be three.
        Harness.waitUntil("socket with the new session",
                () -> backend.liveCookies.contains("nearby_session=s2") && backend.connectedClients() == 2);
        caller.close(1000, null);
    }

    @Test
    public void withoutACookieRetriesEvery5sUntilStoppedAndTakesTheWebViewCookie() throws Exception {
        prefs().edit().remove("cookie").commit();
        service = Robolectric.buildService(CallListenerService.class).create();
        // With no cookie at all, the service posts a retry 5 s out instead of connecting.
        assertEquals(5000, nextTaskDelayMs());
        service.destroy();
        prefs().edit().putString("cookie", "nearby_session=s1").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Thread.sleep(300);
        // Destroying before the retry fired, then restoring the cookie and idling 5 s, must
        // produce no connection: destroy cancels the pending retry. The sleep gives a stray
        // connect time to show up.
        assertTrue(backend.liveCookies.isEmpty());

        prefs().edit().remove("cookie").commit();
        service = Robolectric.buildService(CallListenerService.class).create();
        // The second half has no cookie in preferences, only one in the WebView cookie store for
        // the default page host; the retry must use that cookie and copy it into preferences.
        CookieManager.getInstance().setCookie("https://app-host.example/", "nearby_session=w1");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Harness.waitUntil("app socket", () -> backend.connectedClients() == 1);
        assertTrue(backend.liveCookies.get(0).contains("nearby_session=w1"));
        assertTrue(prefs().getString("cookie", "").contains("nearby_session=w1"));
    }

    @Test
    public void incomingCallRingsOnlyForThisUserAndEndsWithTheCall() throws Exception {
        startConnected();
        WebSocket caller = caller();
        // The first frame comes from this user and the second is addressed to someone else; both
        // must be ignored, so only c1 rings.
        caller.send("{\"type\":\"call:incoming\",\"callId\":\"c0\",\"from\":\"me\",\"to\":\"u2\"}");
        caller.send("{\"type\":\"call:incoming\",\"callId\":\"c0\",\"from\":\"u2\",\"to\":\"u3\"}");
        caller.send("{\"type\":\"call:incoming\",\"callId\":\"c1\",\"from\":\"u2\",\"fromName\":\"Ann\",\"mode\":\"video\"}");
        Harness.waitUntil("call alert", () -> notifications.getNotification(2001) != null);
        assertEquals("Incoming Video Call 📹", notifications.getNotification(2001).extras.getString(Notification.EXTRA_TITLE));
        Intent screen = shadowOf(app()).getNextStartedActivity();
        assertEquals("c1", screen.getStringExtra("CALL_ID"));
        // Exactly one call screen was started, for c1, so neither ignored frame opened one.
        assertNull(shadowOf(app()).getNextStartedActivity());

        // The alert is raised again before each end type, so each of the four frame types is shown
        // on its own to cancel it.
        for (String end : new String[] {"call:ended", "call:reject", "call:missed", "call:accepted"}) {
            SolravanFirebaseService.startIncomingCallAlert(app(), "Ann", "c1", false);
            caller.send("{\"type\":\"" + end + "\",\"callId\":\"c1\"}");
            Harness.waitUntil(end, () -> notifications.getNotification(2001) == null);
        }

        // While the activity is visible, neither a call nor a DM notifies. Absence cannot be
        // awaited, so the test sleeps and then idles. The static flag is reset in finally so that
        // later tests are unaffected.
        CallListenerService.setActivityVisible(true);
        try {
            caller.send("{\"type\":\"call:incoming\",\"callId\":\"c2\",\"from\":\"u2\",\"to\":\"me\"}");
            caller.send("{\"type\":\"dm:message\",\"message\":{\"id\":\"d0\",\"fromId\":\"u2\",\"text\":\"x\"}}");
            Thread.sleep(300);
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(notifications.getNotification(2001));
            assertNull(chat("u2"));
        } finally {
            CallListenerService.setActivityVisible(false);
        }
        caller.close(1000, null);
    }

    @Test
    public void directMessagesFromOthersPostChatNotifications() throws Exception {
        startConnected();
        WebSocket caller = caller();
        caller.send("{\"type\":\"dm:message\",\"message\":{\"id\":\"d1\",\"fromId\":\"me\",\"text\":\"mine\"}}");
        caller.send("{\"type\":\"dm:message\",\"message\":{\"id\":\"d2\",\"fromId\":\"u2\",\"fromName\":\"Cy\",\"text\":\"hi\"}}");
        // This frame uses flat fields (id, from, name, content, to) instead of a nested message,
        // and it must still notify, with the sender's name as the title.
        caller.send("{\"type\":\"dm:message\",\"id\":\"d3\",\"from\":\"u3\",\"name\":\"Di\",\"content\":\"yo\",\"to\":\"me\"}");
        Harness.waitUntil("chat notifications", () -> chat("u2") != null && chat("u3") != null);
        assertEquals("hi", chat("u2").extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Di", chat("u3").extras.getString(Notification.EXTRA_TITLE));
        assertNull(chat("me"));
        caller.close(1000, null);
    }

    @Test
    public void reconnectsAfterClose3sAfterFailure5sAndNotAfter4001() throws Exception {
        startConnected();
        // A clean 1000 close schedules the reconnect 3 s later.
        backend.closeClients(1000, "bye");
        assertEquals(3000, nextTaskDelayMs());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // A second recorded cookie with one connected client means exactly one reconnect happened.
        Harness.waitUntil("reconnect", () -> backend.liveCookies.size() == 2 && backend.connectedClients() == 1);

        // After a 4001 close, nothing reconnects even after 30 s: the cookie count stays at two.
        backend.closeClients(4001, "signed out");
        Harness.waitUntil("close", () -> backend.connectedClients() == 0);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, backend.liveCookies.size());

        service.destroy();
        // The port comes from a socket that is closed again at once, so nothing listens there and
        // the first connect fails, giving the 5 s retry.
        try (ServerSocket closed = new ServerSocket(0)) {
            prefs().edit().putString("server_url", "http://localhost:" + closed.getLocalPort()).commit();
        }
        service = Robolectric.buildService(CallListenerService.class).create();
        assertEquals(5000, nextTaskDelayMs());
    }

    @Test
    public void foregroundNotificationFollowsCallAndMusicState() throws Exception {
        service = Robolectric.buildService(CallListenerService.class).create();
        CallListenerService running = service.get();
        Notification idle = shadowOf(running).getLastForegroundNotification();
        assertEquals("✨ SolraVan Live • Connected", idle.extras.getString(Notification.EXTRA_TITLE));
        // The two actions carry navigate_to extras, which MainActivity turns into page events.
        assertEquals("public-voice", shadowOf(idle.actions[0].actionIntent).getSavedIntent().getStringExtra("navigate_to"));
        assertEquals("private-dms", shadowOf(idle.actions[1].actionIntent).getSavedIntent().getStringExtra("navigate_to"));

        CallListenerService.updateMusicPlaying(app(), true, "Song", "Art");
        // Music alone shows the artist line.
        assertEquals("Art · Playing in background", text(running));
        CallListenerService.updateOngoingCall(app(), true, true, "Ann");
        // A call outranks music, and the notification is set to alert for the summary only.
        assertEquals("In call with Ann · Tap to return", text(running));
        assertEquals(Notification.GROUP_ALERT_SUMMARY, shadowOf(running).getLastForegroundNotification().getGroupAlertBehavior());
        CallListenerService.updateMusicPlaying(app(), true, "Other", null);
        // A music change during a call leaves the call text.
        assertEquals("In call with Ann · Tap to return", text(running));
        CallListenerService.updateOngoingCall(app(), false, false, null);
        // Ending the call brings back the music text even though no artist was given this time.
        assertEquals("Live room music playing · Tap to open", text(running));
        CallListenerService.updateMusicPlaying(app(), false, null, null);
        assertEquals("✨ SolraVan Live • Connected",
                shadowOf(running).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));

        // A refresh whose cookie lacks nearby_session= leaves the stored cookie untouched.
        service.withIntent(new Intent(CallListenerService.ACTION_REFRESH_COOKIE).putExtra("COOKIE", "theme=dark")).startCommand(0, 1);
        assertEquals("nearby_session=s1", prefs().getString("cookie", ""));
        service.withIntent(new Intent(CallListenerService.ACTION_REFRESH_COOKIE).putExtra("COOKIE", "nearby_session=s2")).startCommand(0, 2);
        assertEquals("nearby_session=s2", prefs().getString("cookie", ""));

        SolravanFirebaseService.startIncomingCallAlert(app(), "Ann", "c1", false);
        service.withIntent(new Intent(CallListenerService.ACTION_STOP_ALERT)).startCommand(0, 3);
        assertNull(notifications.getNotification(2001));

        service.destroy();
        // Nulled so tearDown does not destroy the service a second time.
        service = null;
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // Destroying the service leaves an alarm scheduled.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    private Notification chat(String fromId) {
        // Chat notifications are tagged "chat_" plus the sender id and numbered by the absolute
        // hashCode; for "u2" that is the tag chat_u2 with id 117*31+50 = 3677.
        return notifications.getNotification("chat_" + fromId, Math.abs(fromId.hashCode()));
    }

    private static String text(CallListenerService running) {
        return shadowOf(running).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT);
    }
}
