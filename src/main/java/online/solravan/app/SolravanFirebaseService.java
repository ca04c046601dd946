/*
 * Receives Firebase Cloud Messaging data messages and turns them into chat notifications or a
 * ringing incoming-call alert, and uploads the device push token to the server. onMessageReceived
 * dispatches on the "type" field. Chat payloads go through showChatMessageNotification, which
 * drops duplicates, the user's own messages and messages for the chat already open. Call payloads
 * are posted to the main thread and handled by startIncomingCallAlert, which shares a static
 * ringtone player, vibrator, wake lock and timeout task with stopIncomingCallAlert. The alert
 * lasts until stopIncomingCallAlert runs, from a cancel message, the 45-second timeout or any
 * other caller. Token upload and call decline each run on a new background thread and read the
 * session cookie from the "solravan_prefs" preferences.
 */
package online.solravan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class SolravanFirebaseService extends FirebaseMessagingService {

    private static final String TAG = "SolravanFCM";
    public static final String CHANNEL_CALLS = "solravan_calls_channel";
    public static final String CHANNEL_MESSAGES = "solravan_messages_channel";
    public static final int CALL_NOTIFICATION_ID = 2001;

    /**
     * Insertion-ordered set of the most recent chat message ids, used to drop repeated deliveries.
     * Each individual call on it is synchronized on the wrapper.
     */
    public static final Set<String> recentMessageIds = Collections.synchronizedSet(
            Collections.newSetFromMap(new LinkedHashMap<String, Boolean>() {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    // Runs after every insertion, and returning true evicts the oldest id. For
                    // example, adding the 101st id removes the first, so only the last 100 ids are
                    // remembered.
                    return size() > 100;
                }
            })
    );

    /**
     * Alert state is static so stopIncomingCallAlert, called with any context, can release what
     * startIncomingCallAlert created. It is read and written inside the class-level synchronized
     * methods or in helpers called only from them.
     */
    private static MediaPlayer ringtonePlayer;
    private static Vibrator vibrator;
    private static PowerManager.WakeLock wakeLock;
    /**
     * The pending auto-stop task. It is kept so a newer call can cancel the older timeout and so
     * stop can cancel it.
     */
    private static Runnable callTimeoutRunnable;
    /**
     * Start, stop and timeout work all run on this main-looper handler, so they execute one after
     * another in the order they were posted.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Log.d(TAG, "New FCM Token received");

        // 1. Store token locally in SharedPreferences
        SharedPreferences prefs = getSharedPreferences("solravan_prefs", MODE_PRIVATE);
        // apply() writes asynchronously. The token is kept under "fcm_token" in the same
        // preferences file that sendTokenToServer reads the cookie from.
        prefs.edit().putString("fcm_token", token).apply();

        // 2. Attempt to send to server if there is a session cookie
        sendTokenToServer(this, token);
    }

    /**
     * Returns immediately. A new thread POSTs JSON {token, platform, model} with the stored
     * cookie. A null or empty token returns without starting a thread. Any failure is only logged
     * and nothing retries.
     */
    public static void sendTokenToServer(Context context, String token) {
        if (token == null || token.isEmpty()) return;

        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                SharedPreferences prefs = context.getSharedPreferences("solravan_prefs", MODE_PRIVATE);
                String cookie = prefs.getString("cookie", "");
                
                // The upload happens only when the stored cookie holds a "nearby_session=" entry.
                // Otherwise the token exists only in local preferences.
                if (cookie == null || !cookie.contains("nearby_session=")) {
                    Log.d(TAG, "FCM token saved locally, session cookie not available yet.");
                    return;
                }

                URL url = new URL("https://app.example/api/push/fcm-token");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Cookie", cookie);
                conn.setRequestProperty("User-Agent", "SolraVanApp/1.7.3 (Android Native)");
                conn.setDoOutput(true);
                // Ten-second connect and read limits keep the thread from hanging on a stalled
                // network.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                JSONObject body = new JSONObject();
                body.put("token", token);
                body.put("platform", "android");
                // Gives a value such as the manufacturer and model joined by one space.
                body.put("model", Build.MANUFACTURER + " " + Build.MODEL);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }

                // getResponseCode sends the request and waits for the status. The response body is
                // never read.
                int code = conn.getResponseCode();
                Log.d(TAG, "Sent FCM token to server, response code: " + code);
            } catch (Throwable t) {
                Log.e(TAG, "Failed to send FCM token to server", t);
            } finally {
                // conn is still null on the early cookie return, so this runs only once a
                // connection was opened.
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        // Messages without a data payload are ignored here.
        if (data == null || data.isEmpty()) return;

        String type = data.get("type");
        Log.d(TAG, "FCM Data Message received: type=" + type);

        // Each alert kind accepts two type spellings. Any other type, including null, is dropped.
        if ("message".equals(type) || "chat_message".equals(type)) {
            handleChatMessage(data);
        } else if ("incoming_call".equals(type) || "call".equals(type)) {
            handleIncomingCall(data);
        } else if ("call_cancel".equals(type) || "call_ended".equals(type)) {
            // The stop is posted to the same main handler as the start, so a cancel that follows a
            // call runs after that call's start.
            mainHandler.post(() -> stopIncomingCallAlert(this));
        }
    }

    private void handleChatMessage(Map<String, String> data) {
        String id = data.get("id");
        String fromId = data.get("fromId");
        String fromName = data.get("fromName");
        String text = data.get("text");
        String chatId = data.get("chatId");

        // Keys missing from the payload are passed on as null.
        showChatMessageNotification(this, id, fromId, fromName, text, chatId);
    }

    /**
     * Filters in order: duplicate id, sender is the current user, chat already open in the
     * foreground. Only then does it post one notification per sender. Because it is public and
     * static, it can be called without a service instance.
     */
    public static void showChatMessageNotification(Context context, String id, String fromId, String fromName, String text, String chatId) {
        // Prevent duplicate notifications
        if (id != null && !id.isEmpty()) {
            // Ids seen among the last 100 are dropped. A null or empty id skips the check and
            // always goes on. The id is recorded before the later filters, so a message suppressed
            // below still counts as seen.
            if (recentMessageIds.contains(id)) {
                Log.d(TAG, "Ignoring duplicate message id: " + id);
                return;
            }
            recentMessageIds.add(id);
        }

        // Resolve the current user id, falling back to the cached user JSON
        SharedPreferences prefs = context.getSharedPreferences("solravan_prefs", MODE_PRIVATE);
        String currentUserId = prefs.getString("current_user_id", "");
        // If no id is stored yet, it is read from the cached user JSON's "id" field and saved for
        // later calls. Unparseable JSON leaves it empty, which disables the own-message filter.
        if (currentUserId.isEmpty()) {
            String cachedUserStr = prefs.getString("cached_user_json", "");
            if (cachedUserStr != null && !cachedUserStr.isEmpty()) {
                try {
                    JSONObject user = new JSONObject(cachedUserStr);
                    currentUserId = user.optString("id");
                    if (!currentUserId.isEmpty()) {
                        prefs.edit().putString("current_user_id", currentUserId).apply();
                    }
                } catch (Exception ignored) {}
            }
        }

        // Skip notification if this is a message sent by the current device user
        if (fromId != null && !currentUserId.isEmpty() && fromId.equals(currentUserId)) {
            Log.d(TAG, "Ignoring message sent by current user: sender=" + fromId);
            return;
        }

        // Check if we are currently inside this chat on the foreground
        if (MainActivity.isAppInForeground()) {
            // Suppressed only while the app is in the foreground and the open chat id equals
            // either the sender id or the chat id.
            String openChatId = MainActivity.getCurrentOpenChatId();
            if (openChatId != null && (openChatId.equals(fromId) || openChatId.equals(chatId))) {
                Log.d(TAG, "Chat is open in foreground, skipping background notification");
                return;
            }
        }

        // Channels must exist before posting on Android O and later, since the builder targets
        // CHANNEL_MESSAGES.
        ensureNotificationChannels(context);

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        // Intent to open chat
        Intent openIntent = new Intent(context, MainActivity.class);
        openIntent.setAction("online.solravan.app.ACTION_OPEN_CHAT");
        openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        openIntent.putExtra("PEER_ID", fromId);
        openIntent.putExtra("CHAT_ID", chatId);

        // The request code comes from the sender id's hash, so each sender gets a separate
        // PendingIntent. FLAG_UPDATE_CURRENT replaces that sender's earlier extras. A null sender
        // uses 100.
        PendingIntent pi = PendingIntent.getActivity(
                context, fromId != null ? fromId.hashCode() : 100, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Fallback title and body used when the payload leaves the name or text out.
        String finalFromName = (fromName != null && !fromName.isEmpty()) ? fromName : "SolraVan Message";
        String finalText = text != null ? text : "Sent a message";

        // Messages are grouped per sender, with "global" as the group when there is no sender id.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_MESSAGES)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(finalFromName)
                .setContentText(finalText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(finalText))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(pi)
                .setGroup("solravan_chat_" + (fromId != null ? fromId : "global"))
                .setAutoCancel(true);

        // Tag and id both come from the sender, so each new message from one sender replaces that
        // sender's previous notification. For example, fromId "42" gives tag "chat_42" and id 1662
        // (52*31+50). A missing sender gives "chat_global" and 1002.
        int notificationId = (fromId != null && !fromId.isEmpty()) ? Math.abs(fromId.hashCode()) : 1002;
        nm.notify("chat_" + (fromId != null && !fromId.isEmpty() ? fromId : "global"), notificationId, builder.build());
    }

    /**
     * The caller name falls back from "callerName" to "fromName", and the mode from "callMode" to
     * "mode". A call is video when the mode equals "video" in any case or "isVideo" is "true". For
     * example, callMode "" and mode "VIDEO" gives a video call.
     */
    private void handleIncomingCall(Map<String, String> data) {
        String callId = data.get("callId");
        String callerName = data.get("callerName");
        if (callerName == null || callerName.isEmpty()) {
            callerName = data.get("fromName");
        }
        
        String mode = data.get("callMode");
        if (mode == null || mode.isEmpty()) {
            mode = data.get("mode");
        }
        boolean isVideo = "video".equalsIgnoreCase(mode) || "true".equalsIgnoreCase(data.get("isVideo"));

        // A final copy is needed for the lambda. "Friend" is used when no name is present.
        final String finalCaller = (callerName != null && !callerName.isEmpty()) ? callerName : "Friend";

        mainHandler.post(() -> startIncomingCallAlert(this, finalCaller, callId, isVideo));
    }

    /**
     * Order: create channels, wake the screen, start ringing, post the ongoing notification, try a
     * direct activity launch, then schedule the auto-stop. Any throwable is logged, and whatever
     * had already started keeps running until stop runs. It holds the same class lock as
     * stopIncomingCallAlert.
     */
    public static synchronized void startIncomingCallAlert(Context context, String callerName, String callId, boolean isVideo) {
        try {
            ensureNotificationChannels(context);
            acquireWakeLock(context);
            playRingtoneAndVibrate(context);

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // Intent to trigger Full Screen Activity
            Intent callActivityIntent = new Intent(context, IncomingCallActivity.class);
            callActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            callActivityIntent.putExtra("CALL_ID", callId);
            callActivityIntent.putExtra("FROM_NAME", callerName);
            callActivityIntent.putExtra("IS_VIDEO", isVideo);

            // The three PendingIntents use fixed request codes 0, 1 and 2. A later call reuses the
            // same ones, and FLAG_UPDATE_CURRENT swaps in the new call id and video flag.
            PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(
                    context, 0, callActivityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Intent to answer call directly
            Intent answerIntent = new Intent(context, MainActivity.class);
            answerIntent.setAction("online.solravan.app.ACTION_ANSWER_CALL");
            answerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            answerIntent.putExtra("CALL_ID", callId);
            answerIntent.putExtra("IS_VIDEO", isVideo);
            PendingIntent answerPendingIntent = PendingIntent.getActivity(
                    context, 1, answerIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Intent to decline call directly
            Intent declineIntent = new Intent(context, CallActionReceiver.class);
            // Decline is delivered as a broadcast to CallActionReceiver rather than opening an
            // activity.
            declineIntent.setAction("online.solravan.app.ACTION_DECLINE_CALL");
            declineIntent.putExtra("CALL_ID", callId);
            PendingIntent declinePendingIntent = PendingIntent.getBroadcast(
                    context, 2, declineIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            String title = isVideo ? "Incoming Video Call 📹" : "Incoming Voice Call 📞";
            // Repeats the "Friend" fallback because this public method can be called directly with
            // a null or empty name.
            String bodyText = (callerName != null && !callerName.isEmpty() ? callerName : "Friend") + " is calling you on SolraVan";

            // Ongoing and not auto-cancelled, so the notification stays until
            // stopIncomingCallAlert cancels CALL_NOTIFICATION_ID. The full-screen intent can show
            // IncomingCallActivity over the lock screen. The vibrate pattern waits 0 ms and then
            // gives three 800 ms pulses with 400 ms gaps; on Android O and later the channel's own
            // pattern applies.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_CALLS)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(bodyText)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setContentIntent(fullScreenPendingIntent)
                    .setFullScreenIntent(fullScreenPendingIntent, true)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setVibrate(new long[]{0, 800, 400, 800, 400, 800})
                    .addAction(R.drawable.ic_notification, "ANSWER", answerPendingIntent)
                    .addAction(R.drawable.ic_notification, "DECLINE", declinePendingIntent);

            // The fixed id means only one call notification exists, and a second call replaces the
            // first.
            nm.notify(CALL_NOTIFICATION_ID, builder.build());

            // Also try launching the Activity directly
            try {
                // A direct start from the background can be refused by the platform, so a failure
                // is only logged and the full-screen intent remains the way in.
                context.startActivity(callActivityIntent);
            } catch (Throwable t) {
                Log.w(TAG, "Could not start IncomingCallActivity directly: " + t.getMessage());
            }

            // Stop the alert automatically after 45 seconds
            if (callTimeoutRunnable != null) {
                mainHandler.removeCallbacks(callTimeoutRunnable);
            }
            callTimeoutRunnable = () -> stopIncomingCallAlert(context);
            // 45000 ms matches the timed wake lock in acquireWakeLock, so screen and ringing end
            // together.
            mainHandler.postDelayed(callTimeoutRunnable, 45000);

        } catch (Throwable t) {
            Log.e(TAG, "Error starting incoming call alert", t);
        }
    }

    /**
     * Tears down everything start created. Each step checks for null or a held state, so calling
     * it when nothing rings does no harm. The player is released and nulled so the next call
     * builds a fresh one.
     */
    public static synchronized void stopIncomingCallAlert(Context context) {
        try {
            IncomingCallActivity.dismiss();

            if (callTimeoutRunnable != null) {
                mainHandler.removeCallbacks(callTimeoutRunnable);
                callTimeoutRunnable = null;
            }

            if (ringtonePlayer != null) {
                try {
                    // isPlaying can throw when the player is in an error state. It is caught so
                    // release still runs.
                    if (ringtonePlayer.isPlaying()) {
                        ringtonePlayer.stop();
                    }
                } catch (Throwable t) {}
                ringtonePlayer.release();
                ringtonePlayer = null;
            }

            if (vibrator != null) {
                // The vibrator is cancelled but kept for reuse by the next call.
                vibrator.cancel();
            }

            releaseWakeLock();

            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.cancel(CALL_NOTIFICATION_ID);
            }
        } catch (Throwable t) {
            Log.e(TAG, "Error stopping incoming call alert", t);
        }
    }

    /**
     * POSTs {callId} on a new thread and ignores both the result and any error. The cookie is sent
     * only when one is stored. With a null callId, org.json's put leaves the key out, so the body
     * is {}.
     */
    public static void declineCall(Context context, String callId) {
        new Thread(() -> {
            HttpURLConnection conn = null;
            try {
                SharedPreferences prefs = context.getSharedPreferences("solravan_prefs", MODE_PRIVATE);
                String cookie = prefs.getString("cookie", "");
                
                URL url = new URL("https://app.example/api/call/decline");
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                if (cookie != null && !cookie.isEmpty()) {
                    conn.setRequestProperty("Cookie", cookie);
                }
                conn.setRequestProperty("User-Agent", "SolraVanApp/1.7.3 (Android Native)");
                conn.setDoOutput(true);
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);

                JSONObject body = new JSONObject();
                body.put("callId", callId);

                try (OutputStream os = conn.getOutputStream()) {
                    os.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }

                // Forces the request to be sent. The status code is discarded.
                conn.getResponseCode();
            } catch (Throwable t) {
            } finally {
                if (conn != null) conn.disconnect();
            }
        }).start();
    }

    /**
     * A player is built only if none exists, so repeated calls while ringing do not stack audio,
     * though vibration restarts each time. The source falls back from the bundled raw ringtone to
     * the default ringtone and then to the default notification sound. Audio failures are
     * swallowed so vibration is still attempted.
     */
    public static synchronized void playRingtoneAndVibrate(Context context) {
        try {
            // Play ringtone
            if (ringtonePlayer == null) {
                try {
                    ringtonePlayer = MediaPlayer.create(context, R.raw.call_ringtone);
                } catch (Throwable t) {
                    Log.e("SolravanAudio", "Failed to create MediaPlayer from R.raw.call_ringtone", t);
                }

                if (ringtonePlayer == null) {
                    Uri tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                    if (tone == null) {
                        tone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    }
                    if (tone != null) {
                        ringtonePlayer = MediaPlayer.create(context, tone);
                    }
                }
                if (ringtonePlayer != null) {
                    // Loops until stopIncomingCallAlert stops and releases it.
                    ringtonePlayer.setLooping(true);
                    AudioAttributes attrs = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    ringtonePlayer.setAudioAttributes(attrs);
                    ringtonePlayer.start();
                }
            }
        } catch (Throwable t) {}

        try {
            // Vibrate
            if (vibrator == null) {
                vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                // Repeat index 0 replays the whole pattern from the start until cancel(). Android
                // O and later use VibrationEffect, and older versions use the long[] overload.
                long[] pattern = {0, 800, 400, 800, 400, 800};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Throwable t) {}
    }

    /**
     * The lock is created once and reused. FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the
     * screen on, and ON_AFTER_RELEASE keeps it lit briefly after release. The isHeld check means a
     * second call while the lock is held does not restart its 45-second timer.
     */
    private static void acquireWakeLock(Context context) {
        try {
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    wakeLock = pm.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                            "SolraVan:IncomingCallWakeLock"
                    );
                }
            }
            if (wakeLock != null && !wakeLock.isHeld()) {
                wakeLock.acquire(45000);
            }
        } catch (Throwable t) {}
    }

    /**
     * Releases only when the lock is still held, since the timed acquire may already have let it
     * go.
     */
    private static void releaseWakeLock() {
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (Throwable t) {}
    }

    /**
     * Creates the call, message and background channels on Android O and later; older versions
     * need none. Re-creating a channel with an existing id does not change its importance, sound
     * or vibration, so edits to those settings reach only devices where the channel does not exist
     * yet.
     */
    public static void ensureNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null) return;

                // Call Channel
                NotificationChannel callChannel = new NotificationChannel(
                        CHANNEL_CALLS,
                        "Incoming Calls",
                        NotificationManager.IMPORTANCE_HIGH
                );
                callChannel.setDescription("Incoming voice and video call alerts");
                callChannel.enableVibration(true);
                callChannel.setVibrationPattern(new long[]{0, 800, 400, 800, 400, 800});
                callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                Uri ring = null;
                try {
                    // The sound points at the bundled raw ringtone by its numeric resource id.
                    ring = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.call_ringtone);
                } catch (Throwable t) {}
                // Falls back to the system ringtone if no resource URI was built.
                if (ring == null) {
                    ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                }

                if (ring != null) {
                    AudioAttributes attrs = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    callChannel.setSound(ring, attrs);
                }
                nm.createNotificationChannel(callChannel);

                // Message Channel
                NotificationChannel msgChannel = new NotificationChannel(
                        CHANNEL_MESSAGES,
                        "Chat Messages",
                        NotificationManager.IMPORTANCE_HIGH
                );
                msgChannel.setDescription("Direct messages and mentions");
                msgChannel.enableVibration(true);
                msgChannel.setVibrationPattern(new long[]{0, 250, 150, 250});
                
                Uri msgSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                if (msgSound != null) {
                    AudioAttributes attrs = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    msgChannel.setSound(msgSound, attrs);
                }
                nm.createNotificationChannel(msgChannel);

                // Service Channel
                NotificationChannel serviceChannel = new NotificationChannel(
                        "solravan_service_channel",
                        "SolraVan Background Sync",
                        NotificationManager.IMPORTANCE_MIN
                );
                // Lowest importance with no badge, vibration or sound, so notifications on this
                // channel stay out of the way.
                serviceChannel.setDescription("Keeps SolraVan ready to receive calls and messages in the background");
                serviceChannel.setShowBadge(false);
                serviceChannel.enableVibration(false);
                // Passing null for both clears the channel's sound entirely.
                serviceChannel.setSound(null, null);
                nm.createNotificationChannel(serviceChannel);

            } catch (Throwable t) {}
        }
    }
}
