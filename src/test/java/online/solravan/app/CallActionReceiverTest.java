/*
 * Checks CallActionReceiver against a stub backend. A decline intent must cancel the incoming-call
 * notification (id 2001) and report the rejection both as a call:reject frame on the service's
 * live socket and as a decline POST. Any other action, or a null intent, must leave the alert in
 * place.
 */
package online.solravan.app;

import static online.solravan.app.Harness.app;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import backend.StubBackend;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CallActionReceiverTest {
    private final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

    @Test
    public void declineActionEndsTheCallOverSocketAndPost() throws Exception {
        StubBackend backend = Harness.startBackend();
        // commit rather than apply, so the service created on the next line reads the cookie
        // synchronously.
        Harness.prefs().edit().putString("cookie", "nearby_session=s1").commit();
        ServiceController<CallListenerService> service = Robolectric.buildService(CallListenerService.class).create();
        try {
            // Waiting for the service's socket first guarantees an open connection for the reject
            // frame to go out on.
            Harness.waitUntil("socket", () -> backend.connectedClients() == 1);
            SolravanFirebaseService.startIncomingCallAlert(app(), "Ann", "c1", false);
            assertNotNull(shadowOf(nm).getNotification(2001));

            new CallActionReceiver().onReceive(app(),
                    new Intent("online.solravan.app.ACTION_DECLINE_CALL").putExtra("CALL_ID", "c1"));
            assertNull(shadowOf(nm).getNotification(2001));
            // The frame is matched as an exact string, so both the key order and the absence of
            // spaces are part of what is checked.
            Harness.waitUntil("socket reject", () -> backend.liveMessages.contains("{\"type\":\"call:reject\",\"callId\":\"c1\"}"));
            Harness.waitUntil("decline POST", () -> backend.declinedCalls.contains("c1"));
        } finally {
            service.destroy();
            backend.stop();
        }
    }

    @Test
    public void otherActionsAreIgnored() {
        SolravanFirebaseService.startIncomingCallAlert(app(), "Ann", "c2", false);
        new CallActionReceiver().onReceive(app(), new Intent("online.solravan.app.ACTION_ANSWER_CALL").putExtra("CALL_ID", "c2"));
        // A null intent must be ignored without throwing; the alert from the line above proves
        // that nothing was cancelled.
        new CallActionReceiver().onReceive(app(), null);
        assertNotNull(shadowOf(nm).getNotification(2001));
    }
}
