/*
 * Keeps a foreground service holding a WebSocket to the app's server, so incoming calls and direct
 * messages can raise alerts while MainActivity is not visible. Static helpers either call the
 * running instance directly or send an Intent whose action onStartCommand dispatches, which starts
 * the service if needed. connectWebSocket takes the session cookie from shared preferences or the
 * WebView cookie store and opens the socket. Its listener passes text frames to
 * handleIncomingSocketMessage and schedules reconnects on a main-thread handler after a close or
 * failure. One foreground notification id is swapped between an ongoing-call, a music and a plain
 * connected variant, with call state taking precedence over music, while ringing, declines and
 * message notifications are handed to SolravanFirebaseService.
 */
package online.solravan.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONObject;

public class CallListenerService extends Service {
    /**
     * The refresh-cookie, update-call-state and update-music-state actions are set by the static
     * helpers below; onStartCommand handles all four actions.
     */
    public static final String ACTION_REFRESH_COOKIE = "online.solravan.app.ACTION_REFRESH_COOKIE";
    public static final String ACTION_STOP_ALERT = "online.solravan.app.ACTION_STOP_ALERT";
    public static final String ACTION_UPDATE_CALL_STATE = "online.solravan.app.ACTION_UPDATE_CALL_STATE";
    public static final String ACTION_UPDATE_MUSIC_STATE = "online.solravan.app.ACTION_UPDATE_MUSIC_STATE";
    public static final int CALL_NOTIFICATION_ID = 2001;
    /**
     * Channel ids created in createNotificationChannels; once a channel exists the system keeps
     * its importance and sound, so changing those settings needs a new id.
     */
    public static final String CHANNEL_CALLS = "solravan_calls_channel";
    public static final String CHANNEL_MESSAGES = "solravan_messages_channel";
    public static final String CHANNEL_SERVICE = "solravan_service_channel";
    public static final int MESSAGE_NOTIFICATION_ID = 2002;
    /**
     * Every startForeground call in this class uses this id, so the call, music and connected
     * notifications replace one another rather than stacking.
     */
    public static final int SERVICE_NOTIFICATION_ID = 1001;

    /**
     * Set in onCreate and cleared in onDestroy; static helpers use it to reach a live service
     * directly and fall back to an Intent when it is null.
     */
    private static CallListenerService instance;

    // Whether MainActivity is currently visible; alerts are suppressed while it is
    private static boolean isMainActivityVisible = false;

    /**
     * Built once in initHttpClient; connectWebSocket returns early while it is still null.
     */
    private OkHttpClient httpClient;
    /**
     * The socket currently in use; listener callbacks compare against it through isCurrentSocket,
     * so events from a replaced socket are ignored.
     */
    private WebSocket webSocket;
    /**
     * Main-looper handler used for delayed reconnects and for moving alert work off the socket's
     * callback thread.
     */
    private Handler mainHandler;

    /**
     * isConnected only becomes true in onOpen; while it is false, onStartCommand and onTaskRemoved
     * call connectWebSocket. isReconnecting keeps at most one delayed reconnect pending.
     */
    private boolean isConnected = false;
    private boolean isReconnecting = false;

    // Active call state tracking
    private String currentActiveCallId = null;
    /**
     * Kept so startForegroundServiceNotification can rebuild the call notification on any generic
     * refresh, which lets a call outrank music.
     */
    private boolean isOngoingCallActive = false;
    private boolean isCurrentCallVideo = false;
    private String currentCallPeerName = null;
    // Background music playback tracking
    private boolean isMusicPlayingActive = false;
    /**
     * Title and artist are kept so the music notification can be rebuilt by
     * startForegroundServiceNotification after a call ends.
     */
    private String currentSongTitle = null;
    private String currentArtistName = null;

    /**
     * Returns null when the service is not running, so callers must check.
     */
    public static CallListenerService getInstance() {
        return instance;
    }

    /**
     * Does nothing when the service is not running; no Intent is sent in that case.
     */
    public static void stopAlert() {
        if (instance != null) {
            instance.stopCallAlert();
        }
    }

    /**
     * Records the visibility that handleIncomingSocketMessage checks before alerting; becoming
     * visible also silences any ringing alert.
     */
    public static void setActivityVisible(boolean visible) {
        isMainActivityVisible = visible;
        if (visible && instance != null) {
            instance.stopCallAlert();
        }
    }

    /**
     * With a live instance the state is applied at once. Otherwise an ACTION_UPDATE_CALL_STATE
     * Intent starts the service, and onStartCommand replays the same extras into
     * setOngoingCallState after onCreate has run.
     */
    public static void updateOngoingCall(Context context, boolean isOngoing, boolean isVideo, String peerName) {
        if (instance != null) {
            instance.setOngoingCallState(isOngoing, isVideo, peerName);
            return;
        }
        if (context == null) return;
        try {
            Intent intent = new Intent(context, CallListenerService.class);
            intent.setAction(ACTION_UPDATE_CALL_STATE);
            intent.putExtra("IS_ONGOING", isOngoing);
            intent.putExtra("IS_VIDEO", isVideo);
            // A null name sends no extra, and getStringExtra later reads it back as null.
            if (peerName != null) {
                intent.putExtra("PEER_NAME", peerName);
            }
            // From Android O a background caller must use startForegroundService, and the service
            // must then call startForeground promptly, which onCreate does.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable t) {
            android.util.Log.e("CallListenerService", "Failed to update ongoing call state", t);
        }
    }

    /**
     * If the service is already running this only triggers onStartCommand with no action, which
     * reconnects the socket if it is down.
     */
    public static void start(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context, CallListenerService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable t) {
            android.util.Log.e("CallListenerService", "Failed to start service", t);
        }
    }

    /**
     * Always goes through an Intent, even when the service is running, so the cookie check and
     * reconnect happen in onStartCommand. A null cookie sends no extra, and onStartCommand then
     * only reconnects with the stored cookie.
     */
    public static void refreshCookie(Context context, String cookie) {
        if (context == null) return;
        try {
            Intent refreshIntent = new Intent(context, CallListenerService.class);
            refreshIntent.setAction(ACTION_REFRESH_COOKIE);
            if (cookie != null) {
                refreshIntent.putExtra("COOKIE", cookie);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(refreshIntent);
            } else {
                context.startService(refreshIntent);
            }
        } catch (Throwable t) {
            android.util.Log.e("CallListenerService", "Failed to refresh cookie", t);
        }
    }

    /**
     * stopService leads to onDestroy, which sets a restart alarm while a session cookie is still
     * stored.
     */
    public static void stop(Context context) {
        if (context == null) return;
        try {
            Intent intent = new Intent(context, CallListenerService.class);
            context.stopService(intent);
        } catch (Throwable e) {
            // Ignore
        }
    }

    /**
     * The socket decline and local alert stop only happen when an instance exists, but the two
     * SolravanFirebaseService calls run in either case.
     */
    public static void declineCallFromAction(Context context, String callId) {
        if (instance != null) {
            instance.sendDecline(callId);
            instance.stopCallAlert();
        }
        // Also decline and stop the alert through the Firebase service
        SolravanFirebaseService.declineCall(context, callId);
        SolravanFirebaseService.stopIncomingCallAlert(context);
    }

    /**
     * Order matters: channels must exist before the foreground notification is posted on them, and
     * the HTTP client must exist before connectWebSocket, which otherwise returns without
     * connecting.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        mainHandler = new Handler(Looper.getMainLooper());
        
        createNotificationChannels();
        // No call or music state is set yet, so this posts the plain connected notification.
        startForegroundServiceNotification();
        
        initHttpClient();
        connectWebSocket();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system recreates this sticky service, and then only the
        // reconnect check below runs.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_REFRESH_COOKIE.equals(action)) {
                String intentCookie = intent.getStringExtra("COOKIE");
                // Only a value containing the session cookie name is stored; anything else is
                // ignored and the stored cookie kept.
                if (intentCookie != null && intentCookie.contains("nearby_session=")) {
                    // commit writes to disk before returning, unlike apply.
                    getSharedPreferences("solravan_prefs", MODE_PRIVATE).edit().putString("cookie", intentCookie).commit();
                    // A socket opened with another cookie still carries the old session, so it is
                    // replaced.
                    WebSocket open = webSocket;
                    // Clearing isConnected lets connectWebSocket proceed past its early return, so
                    // it closes the old socket and opens one with the new cookie. Example: the
                    // socket was opened with cookie A and the intent brings B, so isConnected
                    // becomes false and a socket using B replaces it.
                    if (open != null && !intentCookie.equals(open.request().header("Cookie"))) isConnected = false;
                }
                // Runs even when the cookie was rejected or unchanged; with a connected socket it
                // returns at once.
                connectWebSocket();
            } else if (ACTION_STOP_ALERT.equals(action)) {
                stopCallAlert();
            } else if (ACTION_UPDATE_CALL_STATE.equals(action)) {
                boolean isOngoing = intent.getBooleanExtra("IS_ONGOING", false);
                boolean isVideo = intent.getBooleanExtra("IS_VIDEO", false);
                String peerName = intent.getStringExtra("PEER_NAME");
                setOngoingCallState(isOngoing, isVideo, peerName);
            } else if (ACTION_UPDATE_MUSIC_STATE.equals(action)) {
                boolean isPlaying = intent.getBooleanExtra("IS_PLAYING", false);
                String title = intent.getStringExtra("SONG_TITLE");
                String artist = intent.getStringExtra("ARTIST_NAME");
                setMusicPlayingState(isPlaying, title, artist);
            }
        }

        // Runs for every start command, including ones that only update call or music state, so
        // each of them also revives a dropped connection.
        if (webSocket == null || !isConnected) {
            connectWebSocket();
        }

        // START_STICKY asks the system to recreate the service after it is killed and call
        // onStartCommand again with a null intent.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (webSocket == null || !isConnected) {
            connectWebSocket();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cleared first so static helpers fall back to Intents, which create a new service instead
        // of calling into this one.
        instance = null;
        stopCallAlert();
        if (webSocket != null) {
            try {
                // Close code 1000 is a normal closure. Because webSocket is set to null just
                // below, the onClosed callback for this socket fails isCurrentSocket and schedules
                // no reconnect.
                webSocket.close(1000, "Service destroyed");
            } catch (Exception e) { }
            webSocket = null;
        }
        // A pending reconnect would otherwise run on the destroyed service.
        mainHandler.removeCallbacksAndMessages(null);
        
        // Schedule a restart of the service if a session cookie is stored
        try {
            SharedPreferences prefs = getSharedPreferences("solravan_prefs", MODE_PRIVATE);
            String cookie = prefs.getString("cookie", "");
            // The stored cookie decides whether the service comes back, so a logged-out user gets
            // no restart alarm.
            if (cookie != null && cookie.contains("nearby_session=")) {
                Intent restartIntent = new Intent(getApplicationContext(), CallListenerService.class);
                // FLAG_ONE_SHOT lets the PendingIntent fire once, and Android 12 and later require
                // a mutability flag such as FLAG_IMMUTABLE.
                PendingIntent pi = PendingIntent.getService(getApplicationContext(), 101, restartIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                android.app.AlarmManager am = (android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE);
                if (am != null) {
                    // RTC_WAKEUP at now plus 1500 ms fires about 1.5 seconds later and wakes the
                    // device; set lets the system deliver it later than asked.
                    am.set(android.app.AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1500, pi);
                }
            }
        } catch (Throwable e) {
            // Ignore
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service can only be started, not bound.
        return null;
    }

    /**
     * Channels exist only from Android O; on older versions nothing is created. Creating a channel
     * again with an existing id only updates its name and description, so this can run on every
     * onCreate.
     */
    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm == null) return;

                // 1. Low priority, silent background persistence channel
                NotificationChannel serviceChannel = new NotificationChannel(
                        CHANNEL_SERVICE,
                        "SolraVan Background Sync",
                        NotificationManager.IMPORTANCE_MIN
                );
                serviceChannel.setDescription("Keeps SolraVan ready to receive calls and messages in the background");
                serviceChannel.setShowBadge(false);
                // IMPORTANCE_MIN with no sound, vibration or badge keeps the persistent foreground
                // notification unobtrusive.
                serviceChannel.enableVibration(false);
                serviceChannel.setSound(null, null);
                nm.createNotificationChannel(serviceChannel);

                // 2. Loud and modern alerts channel for incoming call ringing
                NotificationChannel callChannel = new NotificationChannel(
                        CHANNEL_CALLS,
                        "Incoming Calls",
                        NotificationManager.IMPORTANCE_HIGH
                );
                callChannel.setDescription("Incoming voice and video call alerts");
                callChannel.enableVibration(true);
                // Pattern values alternate off and on durations in milliseconds: start at once,
                // then three 800 ms buzzes separated by 400 ms pauses.
                callChannel.setVibrationPattern(new long[]{0, 800, 400, 800, 400, 800});
                callChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

                Uri ringtoneUri = null;
                try {
                    // Builds an android.resource URI for the bundled raw ringtone; if building it
                    // throws, the device's default ringtone is used instead.
                    ringtoneUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/" + R.raw.call_ringtone);
                } catch (Throwable e) { }

                // Uri.parse does not return null for a non-null string, so this fallback is
                // reached only when the parse above threw.
                if (ringtoneUri == null) {
                    ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                }

                if (ringtoneUri != null) {
                    // USAGE_NOTIFICATION_RINGTONE plays the channel sound the way a phone ringtone
                    // is played.
                    AudioAttributes aa = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build();
                    callChannel.setSound(ringtoneUri, aa);
                }
                nm.createNotificationChannel(callChannel);

                // 3. Loud default channel for incoming direct messages
                    NotificationChannel msgChannel = new NotificationChannel(
                            CHANNEL_MESSAGES,
                            "Chat Messages",
                            NotificationManager.IMPORTANCE_HIGH
                    );
                    msgChannel.setDescription("Direct messages and mentions");
                    msgChannel.enableVibration(true);
                    // A shorter double buzz of two 250 ms pulses, with the default notification
                    // sound, sets messages apart from calls.
                    msgChannel.setVibrationPattern(new long[]{0, 250, 150, 250});
                    
                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    if (soundUri != null) {
                        AudioAttributes aa = new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build();
                        msgChannel.setSound(soundUri, aa);
                    }
                    nm.createNotificationChannel(msgChannel);
            } catch (Exception e) {
                // Ignore
            }
        }
    }
    /**
     * Mirrors updateOngoingCall: the state is applied directly to a live instance, or else sent as
     * ACTION_UPDATE_MUSIC_STATE with a null title or artist left out.
     */
    public static void updateMusicPlaying(Context context, boolean isPlaying, String songTitle, String artist) {
        if (instance != null) {
            instance.setMusicPlayingState(isPlaying, songTitle, artist);
            return;
        }
        if (context == null) return;
        try {
            Intent intent = new Intent(context, CallListenerService.class);
            intent.setAction(ACTION_UPDATE_MUSIC_STATE);
            intent.putExtra("IS_PLAYING", isPlaying);
            if (songTitle != null) {
                intent.putExtra("SONG_TITLE", songTitle);
            }
            if (artist != null) {
                intent.putExtra("ARTIST_NAME", artist);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable t) {
            android.util.Log.e("CallListenerService", "Failed to update music playing state", t);
        }
    }

    /**
     * The state is stored even during a call, so setOngoingCallState(false, ...) can later restore
     * the music notification through startForegroundServiceNotification. It is synchronized with
     * setOngoingCallState so the state and the notification chosen from it stay consistent.
     */
    public synchronized void setMusicPlayingState(boolean isPlaying, String songTitle, String artist) {
        this.isMusicPlayingActive = isPlaying;
        this.currentSongTitle = songTitle;
        this.currentArtistName = artist;

        if (!isOngoingCallActive) {
            if (isPlaying) {
                startMusicPlayingForeground(songTitle, artist);
            } else {
                // With music stopped and no call, startForegroundServiceNotification falls through
                // to the plain connected notification.
                startForegroundServiceNotification();
            }
        }
    }

    /**
     * Ending a call clears isOngoingCallActive before startForegroundServiceNotification runs, so
     * it shows music if music is still marked playing and the connected notification otherwise.
     */
    public synchronized void setOngoingCallState(boolean isOngoing, boolean isVideo, String peerName) {
        this.isOngoingCallActive = isOngoing;
        this.isCurrentCallVideo = isVideo;
        this.currentCallPeerName = peerName;

        if (isOngoing) {
            stopCallAlert(); // Stop the incoming call ringtone once the call is ongoing
            startOngoingCallForeground(isVideo, peerName);
        } else {
            startForegroundServiceNotification(); // Reverts to low-priority service notification
        }
    }

    /**
     * Posts on the calls channel but silenced, so the notification does not ring; it replaces
     * whichever foreground notification is showing.
     */
    private void startOngoingCallForeground(boolean isVideo, String peerName) {
        try {
            Intent openIntent = new Intent(this, MainActivity.class);
            openIntent.setAction(Intent.ACTION_MAIN);
            openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward rather than
            // stacking a new one.
            openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and
            // refreshes it with this Intent.
            PendingIntent pi = PendingIntent.getActivity(
                    this,
                    0,
                    openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            String title = isVideo ? "SolraVan Video Call" : "SolraVan Voice Call";
            // Blank names fall back to the generic text; for example, a peerName of only spaces
            // gives "Call in progress · Tap to return".
            String text = (peerName != null && !peerName.trim().isEmpty())
                    ? "In call with " + peerName + " · Tap to return"
                    : "Call in progress · Tap to return";

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_CALLS)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pi)
                    .setOngoing(true)
                    .setSilent(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_CALL)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

            Notification notification = builder.build();

            // Foreground service types exist from Android Q. If the system refuses the combined
            // type, for example because a permission or declaration is missing, the catch retries
            // with data sync alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The microphone type is only defined from Android R and the phone-call type
                    // from Android 14, hence the separate version checks.
                    type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL;
                }
                try {
                    startForeground(SERVICE_NOTIFICATION_ID, notification, type);
                } catch (Throwable e) {
                    // If this retry also throws, the outer catch logs it and the previous
                    // foreground notification stays.
                    startForeground(SERVICE_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                }
            } else {
                startForeground(SERVICE_NOTIFICATION_ID, notification);
            }
        } catch (Throwable t) {
            android.util.Log.e("CallListenerService", "Failed to start ongoing call foreground", t);
        }
    }

    /**
     * Builds the music notification on the silent service channel with one Lounge action; like the
     * call variant, it tries data sync plus media playback before data sync alone.
     */
    private void startMusicPlayingForeground(String songTitle, String artist) {
        try {
            Intent openIntent = new Intent(this, MainActivity.class);
            openIntent.setAction(Intent.ACTION_MAIN);
            openIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent pi = PendingIntent.getActivity(
                    this,
                    0,
                    openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Add Lounge deep linking action
            Intent loungeIntent = new Intent(this, MainActivity.class);
            loungeIntent.putExtra("navigate_to", "public-voice");
            // Request code 1 keeps this PendingIntent apart from the open intent's code 0, since
            // extras alone do not make PendingIntents differ.
            PendingIntent loungePi = PendingIntent.getActivity(this, 1, loungeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            // A null or blank title gives the generic lounge title, and the artist text falls back
            // the same way.
            String title = (songTitle != null && !songTitle.trim().isEmpty())
                    ? "🎵 " + songTitle
                    : "🎵 SolraVan Voice Lounge Music";
            String text = (artist != null && !artist.trim().isEmpty())
                    ? artist + " · Playing in background"
                    : "Live room music playing · Tap to open";

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(0xFFA855F7)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentIntent(pi)
                    .setOngoing(true)
                    .setSilent(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .addAction(R.drawable.ic_notification, "🎧 Lounge", loungePi);

            Notification notification = builder.build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
                try {
                    startForeground(SERVICE_NOTIFICATION_ID, notification, type);
                } catch (Throwable e) {
                    startForeground(SERVICE_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                }
            } else {
                startForeground(SERVICE_NOTIFICATION_ID, notification);
            }
        } catch (Throwable t) {
            android.util.Log.e("CallListenerService", "Failed to start music playing foreground", t);
        }
    }
    /**
     * Central refresh point: call state wins over music state, and only with neither does it post
     * the connected notification with Lounge and Chats actions.
     */
    private void startForegroundServiceNotification() {
        if (isOngoingCallActive) {
            startOngoingCallForeground(isCurrentCallVideo, currentCallPeerName);
            return;
        }
        if (isMusicPlayingActive) {
            startMusicPlayingForeground(currentSongTitle, currentArtistName);
            return;
        }
        try {
            // PendingIntent for deep linking to MainActivity on tap
            Intent openIntent = new Intent(this, MainActivity.class);
            // This openIntent has no action or category, so its PendingIntent differs from those
            // in the call and music variants even though all use request code 0.
            PendingIntent pi = PendingIntent.getActivity(
                    this,
                    0,
                    openIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );

            // Add Lounge and Chats deep linking actions
            Intent loungeIntent = new Intent(this, MainActivity.class);
            loungeIntent.putExtra("navigate_to", "public-voice");
            PendingIntent loungePi = PendingIntent.getActivity(this, 1, loungeIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent chatsIntent = new Intent(this, MainActivity.class);
            chatsIntent.putExtra("navigate_to", "private-dms");
            // Distinct request codes 1 and 2 keep the Lounge and Chats PendingIntents separate;
            // with one shared code, FLAG_UPDATE_CURRENT would let the second overwrite the first
            // one's navigate_to extra.
            PendingIntent chatsPi = PendingIntent.getActivity(this, 2, chatsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(0xFFA855F7)
                    .setContentTitle("✨ SolraVan Live • Connected")
                    .setContentText("🔥 Streak Active • Ready for instant calls & lounge chats")
                    .setContentIntent(pi)
                    .setOngoing(true)
                    .setSilent(true)
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .addAction(R.drawable.ic_notification, "🎧 Lounge", loungePi)
                    .addAction(R.drawable.ic_notification, "💬 Chats", chatsPi);

            Notification notification = builder.build();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // Only the data sync type is requested, since no call or media is active.
                    startForeground(SERVICE_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
                } catch (Throwable e) {
                    // Fallback to default startForeground without a service type
                    startForeground(SERVICE_NOTIFICATION_ID, notification);
                }
            } else {
                startForeground(SERVICE_NOTIFICATION_ID, notification);
            }
        } catch (Throwable e) {
            // Fallback to a minimal notification
            try {
                // Reached if anything above threw, including both startForeground attempts; a
                // failure here is swallowed.
                Notification notification = new NotificationCompat.Builder(this, CHANNEL_SERVICE)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle("SolraVan")
                        .setContentText("Active")
                        .build();
                startForeground(SERVICE_NOTIFICATION_ID, notification);
            } catch (Throwable e1) {
                // Ignore
            }
        }
    }

    private void initHttpClient() {
        // pingInterval sends a ping every 20 seconds, and OkHttp fails the socket when no pong
        // comes back, which leads to onFailure and a reconnect. A read timeout of 0 disables that
        // timeout, so a quiet socket is not dropped.
        httpClient = new OkHttpClient.Builder()
                .pingInterval(20, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(0, TimeUnit.MILLISECONDS) // keep active, zero timeout socket
                .build();
    }

    /**
     * Synchronized so start commands, the reconnect timer and onTaskRemoved cannot open two
     * sockets at once. Returns immediately while a socket is marked connected, so callers force a
     * new socket by clearing isConnected first.
     */
    private synchronized void connectWebSocket() {
        if (httpClient == null) return;
        if (webSocket != null && isConnected) return;

        SharedPreferences prefs = getSharedPreferences("solravan_prefs", MODE_PRIVATE);
        String cookie = prefs.getString("cookie", "");

        // Attempt to synchronize native cookie with shared prefs if missing or empty
        if (cookie == null || !cookie.contains("nearby_session=")) {
            try {
                // Tries the cookie store for the host with and without a trailing slash, and saves
                // any session cookie found so later runs read it from preferences.
                String cmCookie = android.webkit.CookieManager.getInstance().getCookie("https://app-host.example/");
                if (cmCookie == null || !cmCookie.contains("nearby_session=")) {
                    cmCookie = android.webkit.CookieManager.getInstance().getCookie("https://app-host.example");
                }
                if (cmCookie != null && cmCookie.contains("nearby_session=")) {
                    cookie = cmCookie;
                    prefs.edit().putString("cookie", cookie).apply();
                }
            } catch (Throwable e) {
                // Ignore
            }
        }

        // Because scheduleReconnect drops a request while one is pending, this keeps retrying
        // every 5 seconds until a login stores a cookie.
        if (cookie == null || !cookie.contains("nearby_session=")) {
            // Retry in 5 seconds if not logged in yet
            scheduleReconnect(5000);
            return;
        }

        // Reached only with a socket not marked connected, such as one still opening or left over
        // after a cookie change; dropping it before the new one is made makes its later callbacks
        // fail isCurrentSocket.
        if (webSocket != null) {
            try {
                webSocket.close(1000, "Reconnecting");
            } catch (Exception e) { }
            webSocket = null;
            isConnected = false;
        }

        // Falls back to the built-in host when no server_url is stored.
        String serverUrl = prefs.getString("server_url", "https://app-host.example");
        // Turns the http or https scheme into ws or wss and trims one trailing slash, so an https
        // URL ending in "/" becomes wss with no slash before "/live" is appended.
        String wsUrl = serverUrl.replace("http://", "ws://").replace("https://", "wss://");
        if (wsUrl.endsWith("/")) {
            wsUrl = wsUrl.substring(0, wsUrl.length() - 1);
        }

        // onStartCommand later reads this Cookie header back to decide whether a refreshed cookie
        // requires replacing the socket.
        Request request = new Request.Builder()
                .url(wsUrl + "/live?platform=android&role=background")
                .addHeader("Cookie", cookie)
                .addHeader("Origin", serverUrl)
                .addHeader("User-Agent", "SolraVanApp/1.9.1 (Android Native Service)")
                .build();

        // newWebSocket returns at once and connects asynchronously; listener methods run on
        // OkHttp's threads, not the main thread.
        webSocket = httpClient.newWebSocket(request, new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                if (!isCurrentSocket(ws)) return;
                isConnected = true;
                // Also clears isReconnecting, so a later drop can schedule a fresh reconnect.
                isReconnecting = false;
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                // Frames go straight to parsing; anything that shows or stops alerts is posted to
                // mainHandler inside.
                handleIncomingSocketMessage(text);
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Answering the server's close finishes the handshake, and onClosed follows.
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                // A socket that was replaced, or closed in onDestroy, no longer matches webSocket,
                // so its close neither clears the current socket nor schedules a reconnect.
                if (!isCurrentSocket(ws)) return;
                isConnected = false;
                webSocket = null;
                if (code == 4001) {
                    // No reconnect for close code 4001
                    return;
                }
                // A normal close from the server waits 3 seconds, while failures below wait 5.
                scheduleReconnect(3000);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                if (!isCurrentSocket(ws)) return;
                isConnected = false;
                webSocket = null;
                scheduleReconnect(5000);
            }
        });
    }

    /**
     * Synchronized like connectWebSocket, so a callback that comes before connectWebSocket has
     * stored the new socket waits for it instead of taking it for a replaced one.
     */
    private synchronized boolean isCurrentSocket(WebSocket ws) {
        return ws == webSocket;
    }

    /**
     * At most one reconnect is pending, and a request made while one waits is dropped even if its
     * delay is shorter. Example: onFailure asks for 5000 ms and the missing-cookie path then asks
     * again, so only the first timer runs.
     */
    private synchronized void scheduleReconnect(long delayMs) {
        if (isReconnecting) return;
        isReconnecting = true;
        mainHandler.postDelayed(() -> {
            // Cleared before connecting so connectWebSocket can schedule the next retry if it
            // still cannot connect.
            isReconnecting = false;
            connectWebSocket();
        }, delayMs);
    }

    /**
     * Parses each frame as JSON and branches on its type field; malformed frames and unknown types
     * are dropped silently.
     */
    private void handleIncomingSocketMessage(String text) {
        try {
            JSONObject data = new JSONObject(text);
            String type = data.optString("type");

            if ("call:incoming".equals(type)) {
                String callId = data.optString("callId");
                String fromName = data.optString("fromName", "Your friend");
                String fromId = data.optString("from");
                String toId = data.optString("to");
                String mode = data.optString("mode", "voice");
                // Any mode other than video, in any letter case, counts as voice, and a missing
                // mode defaults to voice.
                boolean isVideo = "video".equalsIgnoreCase(mode);

                // Set before the recipient checks, so it holds this callId even when the alert is
                // skipped below.
                currentActiveCallId = callId;

                // Check current user identity so we don't wake up caller handsets
                SharedPreferences prefs = getSharedPreferences("solravan_prefs", MODE_PRIVATE);
                // Prefers current_user_id, otherwise the id inside cached_user_json, which is then
                // saved so later frames skip the parse.
                String currentUserId = prefs.getString("current_user_id", "");
                if (currentUserId.isEmpty()) {
                    String cachedUser = prefs.getString("cached_user_json", "");
                    if (cachedUser != null && !cachedUser.isEmpty()) {
                        try {
                            JSONObject uObj = new JSONObject(cachedUser);
                            currentUserId = uObj.optString("id");
                            if (!currentUserId.isEmpty()) {
                                prefs.edit().putString("current_user_id", currentUserId).apply();
                            }
                        } catch (Exception e) {}
                    }
                }

                // Check recipient filtering
                if (!currentUserId.isEmpty()) {
                    if (fromId != null && fromId.equals(currentUserId)) {
                        return;
                    }
                    if (toId != null && !toId.isEmpty() && !toId.equals(currentUserId)) {
                        return;
                    }
                }

                // Only trigger the alert if the app is NOT active in the foreground
                if (!isMainActivityVisible) {
                    // Posted to the main thread because this method runs on the socket's callback
                    // thread.
                    mainHandler.post(() -> {
                        SolravanFirebaseService.startIncomingCallAlert(this, fromName, callId, isVideo);
                    });
                }
            } else if ("call:ended".equals(type) || "call:reject".equals(type) || "call:missed".equals(type) || "call:accepted".equals(type)) {
                // Ended, reject, missed and accepted all clear the call id and stop ringing on the
                // main thread, whether or not this device showed an alert.
                currentActiveCallId = null;
                mainHandler.post(this::stopCallAlert);
            } else if ("dm:message".equals(type)) {
                // The message may be nested under "message" or be the frame itself. Each field
                // falls back through several keys, such as fromId, then from, then userId.
                JSONObject msg = data.optJSONObject("message");
                if (msg == null) {
                    msg = data;
                }

                String msgId = msg.optString("id");
                String fromId = msg.optString("fromId", msg.optString("from", msg.optString("userId")));
                String toId = msg.optString("toId", msg.optString("to"));
                String fromName = msg.optString("fromName", msg.optString("name", "Friend"));
                String msgContent = msg.optString("text", msg.optString("content", "New message"));
                // With no chatId, the sender id is used as the chat.
                String chatId = msg.optString("chatId", fromId);

                SharedPreferences prefs = getSharedPreferences("solravan_prefs", MODE_PRIVATE);
                String currentUserId = prefs.getString("current_user_id", "");
                if (currentUserId.isEmpty()) {
                    String cachedUser = prefs.getString("cached_user_json", "");
                    if (cachedUser != null && !cachedUser.isEmpty()) {
                        try {
                            JSONObject uObj = new JSONObject(cachedUser);
                            currentUserId = uObj.optString("id");
                            if (!currentUserId.isEmpty()) {
                                prefs.edit().putString("current_user_id", currentUserId).apply();
                            }
                        } catch (Exception e) {}
                    }
                }

                // Same filter as for calls: own messages and messages for another user are
                // dropped. optString returns an empty string for a missing key, so toId needs only
                // the empty check.
                if (!currentUserId.isEmpty()) {
                    if (currentUserId.equals(fromId)) {
                        return;
                    }
                    if (!toId.isEmpty() && !currentUserId.equals(toId)) {
                        return;
                    }
                }

                // Messages get no notification while MainActivity is visible.
                if (!isMainActivityVisible) {
                    mainHandler.post(() -> {
                        SolravanFirebaseService.showChatMessageNotification(
                                this,
                                msgId,
                                fromId,
                                fromName,
                                msgContent,
                                chatId
                        );
                    });
                }
            }
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Starts the same alert as the socket path, but skips its recipient and visibility checks.
     */
    public void triggerIncomingCallAlert(String callerName, String callId, boolean isVideo) {
        SolravanFirebaseService.startIncomingCallAlert(this, callerName, callId, isVideo);
    }

    /**
     * Clears the tracked call id and asks SolravanFirebaseService to stop ringing; runs from
     * onDestroy, on visibility changes, on end-of-call frames and when a call becomes ongoing.
     */
    public void stopCallAlert() {
        currentActiveCallId = null;
        SolravanFirebaseService.stopIncomingCallAlert(this);
    }

    /**
     * Sends a call:reject frame whenever a socket object exists, even before it is marked
     * connected, and ignores send errors. SolravanFirebaseService.declineCall runs in every case,
     * including a null callId.
     */
    public void sendDecline(String callId) {
        if (webSocket != null && callId != null) {
            try {
                JSONObject reject = new JSONObject();
                reject.put("type", "call:reject");
                reject.put("callId", callId);
                webSocket.send(reject.toString());
            } catch (Exception e) { }
        }
        SolravanFirebaseService.declineCall(this, callId);
    }
}
