/*
 * Handles the incoming-call decline broadcast. For the decline action it passes the CALL_ID extra
 * to CallListenerService, stops alerts through both CallListenerService and
 * SolravanFirebaseService, and cancels the shared call notification. Any other action is ignored.
 */
package online.solravan.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CallActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        if ("online.solravan.app.ACTION_DECLINE_CALL".equals(action)) {
            // callId may be null if the extra is missing; it is passed on unchecked.
            String callId = intent.getStringExtra("CALL_ID");
            // Decline the call
            CallListenerService.declineCallFromAction(context, callId);
            // Stop all active ringtones/alerts
            CallListenerService.stopAlert();
            SolravanFirebaseService.stopIncomingCallAlert(context);
            // Dismiss notification
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(SolravanFirebaseService.CALL_NOTIFICATION_ID);
            }
        }
    }
}
