/*
 * Full-screen incoming-call screen that can appear over the lock screen. onCreate reads the call
 * details from intent extras, fills in the labels, starts the ringtone and arms a 45-second
 * timeout. Declining, by button or by timeout, stops the alerts, reports the decline when a call
 * id exists, and finishes. Answering stops the alerts, asks to dismiss the keyguard and forwards
 * the same extras to MainActivity with the answer action. A static weak reference lets dismiss()
 * close the live instance from elsewhere.
 */
package online.solravan.app;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class IncomingCallActivity extends AppCompatActivity {
    private static final String TAG = "SolravanIncomingCall";

    private String callId;
    private String fromId;
    private String callerName;
    private boolean isVideo;

    private final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
    private Runnable timeoutRunnable;
    /**
     * Weak so the static field does not keep a destroyed activity alive; set in onCreate and
     * cleared in onDestroy.
     */
    private static java.lang.ref.WeakReference<IncomingCallActivity> activeInstance = null;

    /**
     * Finishes the tracked instance only if it is still alive and not already finishing or
     * destroyed; does nothing if none is tracked.
     */
    public static void dismiss() {
        if (activeInstance != null) {
            IncomingCallActivity act = activeInstance.get();
            if (act != null && !act.isFinishing() && !act.isDestroyed()) {
                act.finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A newer instance replaces any older one here.
        activeInstance = new java.lang.ref.WeakReference<>(this);
        
        // Show over lock screen
        setupLockScreenFlags();

        setContentView(R.layout.activity_incoming_call);

        Intent intent = getIntent();
        if (intent != null) {
            callId = intent.getStringExtra("CALL_ID");
            fromId = intent.getStringExtra("FROM_ID");
            callerName = intent.getStringExtra("FROM_NAME");
            isVideo = intent.getBooleanExtra("IS_VIDEO", false);
        }

        // The fallback guarantees a non-empty name, so substring(0, 1) for the avatar initial
        // cannot throw.
        if (callerName == null || callerName.trim().isEmpty()) {
            callerName = "Friend";
        }

        TextView callTypeLabel = findViewById(R.id.callTypeLabel);
        TextView callerNameText = findViewById(R.id.callerNameText);
        TextView callerAvatarText = findViewById(R.id.callerAvatarText);
        Button btnDecline = findViewById(R.id.btnDeclineCall);
        Button btnAnswer = findViewById(R.id.btnAnswerCall);

        // Populate info
        if (callTypeLabel != null) {
            callTypeLabel.setText(isVideo ? "INCOMING VIDEO CALL 📹" : "INCOMING VOICE CALL 📞");
        }
        if (callerNameText != null) {
            callerNameText.setText(callerName);
        }
        if (callerAvatarText != null) {
            // Uppercases the first character with the default locale, e.g. "friend" gives "F".
            String initial = callerName.substring(0, 1).toUpperCase();
            callerAvatarText.setText(initial);
        }

        // Listeners
        if (btnDecline != null) btnDecline.setOnClickListener(v -> handleDecline());
        if (btnAnswer != null) btnAnswer.setOnClickListener(v -> handleAnswer());

        // Play ringtone and vibrate
        startRingtoneAndVibrate();

        // Timeout after 45s
        timeoutRunnable = () -> {
            Log.d(TAG, "Call timed out after 45s");
            handleDecline();
        };
        // An unanswered call is declined after 45000 ms unless stopRingtoneAndVibrate removes this
        // runnable first.
        handler.postDelayed(timeoutRunnable, 45000);
    }

    private void setupLockScreenFlags() {
        // API 27 and later use the activity methods; older versions need the equivalent window
        // flags, including FLAG_DISMISS_KEYGUARD.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }
        // Applied in both branches because the API 27 path sets no keep-screen-on flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void handleDecline() {
        stopRingtoneAndVibrate();
        SolravanFirebaseService.stopIncomingCallAlert(this);

        // Without a call id nothing is reported; the alert still stops and the screen closes.
        if (callId != null && !callId.isEmpty()) {
            SolravanFirebaseService.declineCall(this, callId);
        }

        finish();
    }

    private void handleAnswer() {
        stopRingtoneAndVibrate();
        SolravanFirebaseService.stopIncomingCallAlert(this);

        // Dismiss keyguard if locked
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            android.app.KeyguardManager km = (android.app.KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            if (km != null && km.isKeyguardLocked()) {
                km.requestDismissKeyguard(this, null);
            }
        }

        // Launch main activity with answer command
        Intent mainIntent = new Intent(this, MainActivity.class);
        mainIntent.setAction("online.solravan.app.ACTION_ANSWER_CALL");
        // CLEAR_TOP with SINGLE_TOP lets a running MainActivity at the top receive this intent
        // instead of a new copy being stacked.
        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mainIntent.putExtra("CALL_ID", callId);
        mainIntent.putExtra("FROM_ID", fromId);
        mainIntent.putExtra("FROM_NAME", callerName);
        mainIntent.putExtra("IS_VIDEO", isVideo);
        startActivity(mainIntent);
        finish();
    }

    private synchronized void startRingtoneAndVibrate() {
        SolravanFirebaseService.playRingtoneAndVibrate(this);
    }

    /**
     * Removes the pending timeout once; nulling the field makes later calls, such as the one from
     * onDestroy after a decline, skip that step, while the alert stop runs every time.
     */
    private synchronized void stopRingtoneAndVibrate() {
        try {
            if (timeoutRunnable != null) {
                handler.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
            }
        } catch (Throwable ignored) {}
        SolravanFirebaseService.stopIncomingCallAlert(this);
    }

    @Override
    protected void onDestroy() {
        stopRingtoneAndVibrate();
        SolravanFirebaseService.stopIncomingCallAlert(this);
        // Clears the reference only if it still points here, so a newer instance stays reachable
        // by dismiss().
        if (activeInstance != null && activeInstance.get() == this) {
            activeInstance = null;
        }
        super.onDestroy();
    }
}
