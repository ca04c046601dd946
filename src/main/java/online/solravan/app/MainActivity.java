/*
 * Hosts the web app in a WebView and relays between it and the native side. Page-load callbacks
 * drive the progress, pull-to-refresh and offline views. Each finished load copies the session
 * cookie into preferences, into the call listener service and into the push token upload. Intents
 * that carry extras become a JSON "solravan-native" event on window; if they arrive before a load
 * finishes, they wait in pendingNativeEvent until onPageFinished. The page calls back through
 * NativeBridge, registered as SolravanNative, to record the signed-in user and the open chat and
 * to update the service's call and music state.
 */
package online.solravan.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "SolravanMain";

    /**
     * Static so code without an activity reference can read them through the getters; volatile
     * because the bridge writes currentOpenChatId from a thread other than the main one.
     */
    private static volatile boolean appInForeground = false;
    private static volatile String currentOpenChatId = null;

    private WebView webView;
    private SwipeRefreshLayout swipeRefresh;
    private View progressBar;
    private View offlineView;

    /**
     * True only from onPageFinished until the next onPageStarted; handleNativeIntent uses it to
     * choose between dispatching at once and parking the event.
     */
    private boolean pageLoaded = false;
    /** Intent data that arrived while the page was loading, handed to the page once it has loaded. */
    private String pendingNativeEvent;

    public static boolean isAppInForeground() {
        return appInForeground;
    }

    public static String getCurrentOpenChatId() {
        return currentOpenChatId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        progressBar = findViewById(R.id.progressBar);
        offlineView = findViewById(R.id.offlineView);

        WebSettings settings = webView.getSettings();
        // JavaScript has to be on both for the page and for the SolravanNative bridge to be
        // callable; DOM storage gives the page localStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.addJavascriptInterface(new NativeBridge(), "SolravanNative");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Clearing the flag here makes an intent that arrives during a reload wait for the
                // new page instead of going to the one being replaced.
                pageLoaded = false;
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageLoaded = true;
                progressBar.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
                // Runs after every load, so a sign-in inside the page reaches preferences and the
                // service at its next finished navigation.
                syncSessionCookie(url);
                // Only one event is held: if two intents arrive before the load ends, the later
                // one has already replaced the earlier.
                if (pendingNativeEvent != null) {
                    dispatchNativeEvent(pendingNativeEvent);
                    pendingNativeEvent = null;
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only a failed page shows the offline view, not a failed image or script.
                if (request.isForMainFrame()) {
                    offlineView.setVisibility(View.VISIBLE);
                }
            }
        });

        swipeRefresh.setOnRefreshListener(() -> webView.reload());
        // Retry hides the offline view first; if the main frame fails again, onReceivedError shows
        // it once more.
        findViewById(R.id.btnRetry).setOnClickListener(v -> {
            offlineView.setVisibility(View.GONE);
            webView.reload();
        });
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    // The callback must be disabled before re-dispatching, or the dispatcher would
                    // call straight back into it; with it off, the default handling finishes the
                    // activity.
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                }
            }
        });

        // The load starts before the launch intent is handled, so pageLoaded is still false and
        // that intent's event is parked until onPageFinished.
        webView.loadUrl(getString(R.string.defaultUrl));
        CallListenerService.start(this);
        handleNativeIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent keeps later getIntent calls in step with the one just
        // delivered.
        setIntent(intent);
        handleNativeIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        appInForeground = true;
        CallListenerService.setActivityVisible(true);
    }

    @Override
    protected void onPause() {
        // The flags are cleared before super.onPause so they are already false for anything the
        // pause triggers.
        appInForeground = false;
        CallListenerService.setActivityVisible(false);
        super.onPause();
    }

    /**
     * The web app's session cookie is what the background socket and the push token upload need.
     */
    private void syncSessionCookie(String url) {
        String cookie = CookieManager.getInstance().getCookie(url);
        // Cookies without nearby_session= are skipped, so a signed-out load neither overwrites a
        // stored session nor repeats the token upload.
        if (cookie == null || !cookie.contains("nearby_session=")) return;
        SharedPreferences prefs = getSharedPreferences("solravan_prefs", MODE_PRIVATE);
        prefs.edit().putString("cookie", cookie).apply();
        CallListenerService.refreshCookie(this, cookie);
        // Passes whatever fcm_token is stored, which may be null; the upload is repeated on every
        // load that carries a session cookie.
        SolravanFirebaseService.sendTokenToServer(this, prefs.getString("fcm_token", null));
    }

    /**
     * Answer-call, open-chat and navigate_to intents all reach the page the same way: the action
     * and the extras as JSON, in a "solravan-native" event on window.
     */
    private void handleNativeIntent(Intent intent) {
        // An intent without extras produces no event even if it has an action.
        if (intent == null || intent.getExtras() == null || intent.getExtras().isEmpty()) return;
        try {
            JSONObject detail = new JSONObject();
            // With org.json, putting a null value removes the key, so an intent without an action,
            // such as a navigate_to one, has no "action" field.
            detail.put("action", intent.getAction());
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) {
                // wrap keeps booleans and numbers typed: ACTION_ANSWER_CALL with CALL_ID c1 and
                // IS_VIDEO true becomes
                // {"action":"online.solravan.app.ACTION_ANSWER_CALL","CALL_ID":"c1","IS_VIDEO":true}.
                detail.put(key, JSONObject.wrap(extras.get(key)));
            }
            if (pageLoaded) {
                dispatchNativeEvent(detail.toString());
            } else {
                pendingNativeEvent = detail.toString();
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not hand the intent to the page", e);
        }
    }

    private void dispatchNativeEvent(String detailJson) {
        // The JSON text is placed in the script as an object literal, so the page receives detail
        // already parsed; the result callback is not needed.
        webView.evaluateJavascript(
                "window.dispatchEvent(new CustomEvent('solravan-native', {detail: " + detailJson + "}));", null);
    }

    /** What the web app tells the native side, as window.SolravanNative. */
    class NativeBridge {
        @JavascriptInterface
        public void setCurrentUser(String userJson) {
            // If userJson does not parse, the id stays empty, but the raw string is still cached.
            String id = "";
            try {
                id = new JSONObject(userJson).optString("id");
            } catch (Exception ignored) {}
            getSharedPreferences("solravan_prefs", MODE_PRIVATE).edit()
                    .putString("current_user_id", id)
                    .putString("cached_user_json", userJson)
                    .apply();
        }

        @JavascriptInterface
        public void setOpenChat(String chatId) {
            // A null chatId clears the open chat.
            currentOpenChatId = chatId;
        }

        @JavascriptInterface
        public void updateCallState(boolean isOngoing, boolean isVideo, String peerName) {
            // MainActivity.this is the context the service statics need, since the bridge is an
            // inner class.
            CallListenerService.updateOngoingCall(MainActivity.this, isOngoing, isVideo, peerName);
        }

        @JavascriptInterface
        public void updateMusicState(boolean isPlaying, String songTitle, String artist) {
            CallListenerService.updateMusicPlaying(MainActivity.this, isPlaying, songTitle, artist);
        }
    }
}
