/*
 * Tests IncomingCallActivity, which is launched with the call extras its intent carries. Answering
 * must forward every extra to MainActivity as ACTION_ANSWER_CALL and finish the screen. Declining
 * must clear the call alert and report the decline to a stub backend. An unanswered screen must
 * finish on its own after 45 seconds.
 */
package online.solravan.app;

import static online.solravan.app.Harness.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.time.Duration;

import backend.StubBackend;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncomingCallActivityTest {
    private IncomingCallActivity open(String callId, String name, boolean video) {
        Intent intent = new Intent(app(), IncomingCallActivity.class)
                .putExtra("CALL_ID", callId).putExtra("FROM_ID", "u2").putExtra("FROM_NAME", name).putExtra("IS_VIDEO", video);
        // setup runs the activity through create, start and resume, so the views are filled before
        // the test reads them.
        return Robolectric.buildActivity(IncomingCallActivity.class, intent).setup().get();
    }

    private static String text(IncomingCallActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void answerOpensTheWebAppWithTheCall() {
        IncomingCallActivity screen = open("c1", "dana", true);
        assertEquals("INCOMING VIDEO CALL 📹", text(screen, R.id.callTypeLabel));
        assertEquals("dana", text(screen, R.id.callerNameText));
        // The avatar shows the first letter of the name in upper case.
        assertEquals("D", text(screen, R.id.callerAvatarText));

        screen.findViewById(R.id.btnAnswerCall).performClick();
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("online.solravan.app.ACTION_ANSWER_CALL", main.getAction());
        assertEquals("c1", main.getStringExtra("CALL_ID"));
        assertEquals("u2", main.getStringExtra("FROM_ID"));
        assertEquals("dana", main.getStringExtra("FROM_NAME"));
        assertTrue(main.getBooleanExtra("IS_VIDEO", false));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void declineStopsTheAlertAndTellsTheBackend() throws Exception {
        StubBackend backend = Harness.startBackend();
        try {
            SolravanFirebaseService.startIncomingCallAlert(app(), "Friend", "c9", false);
            // A blank FROM_NAME is not shown: the name given to startIncomingCallAlert just before
            // appears instead, and its initial fills the avatar.
            IncomingCallActivity screen = open("c9", " ", false);
            assertEquals("INCOMING VOICE CALL 📞", text(screen, R.id.callTypeLabel));
            assertEquals("Friend", text(screen, R.id.callerNameText));
            assertEquals("F", text(screen, R.id.callerAvatarText));

            screen.findViewById(R.id.btnDeclineCall).performClick();
            assertTrue(screen.isFinishing());
            NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
            assertNull(shadowOf(nm).getNotification(2001));
            // The decline POST reaches the stub through the Harness route.
            Harness.waitUntil("decline POST", () -> backend.declinedCalls.contains("c9"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void unansweredCallIsDeclinedAfter45Seconds() {
        // Runs without a call id or backend; the timeout still fires.
        IncomingCallActivity screen = open(null, "Eve", false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(44));
        // At 44 s the screen is still open, and one more second finishes it, so the limit is
        // exactly 45 s.
        assertFalse(screen.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
    }
}
