/*
 * Tests MainActivity with ShadowWebView. No page really loads, so the page-load callbacks are
 * called by hand on the registered WebViewClient. The checks cover the loaded URL and settings,
 * the started service, back handling, the offline view, cookie syncing, intents turned into page
 * events and the SolravanNative bridge. launch() keeps the controller so that leave() can pause an
 * activity that is still resumed.
 */
package online.solravan.app;

import static online.solravan.app.Harness.app;
import static online.solravan.app.Harness.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Map;

import backend.StubBackend;
import androidx.lifecycle.Lifecycle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;

    @After
    public void leave() {
        // isAppInForeground and the service's view of the activity are static: leave them false.
        if (controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            controller.pause();
        }
    }

    private MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return controller.get();
    }

    private static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    private static void finishLoad(MainActivity activity) {
        // The URL matches the default page, so syncSessionCookie reads cookies stored for that
        // host.
        web(activity).getWebViewClient().onPageFinished(activity.findViewById(R.id.webView), "https://app-host.example/");
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // onReceivedError reads only isForMainFrame; the other members just satisfy the interface.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://app-host.example/"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void launchShowsTheWebAppAndStartsTheService() {
        MainActivity activity = launch(null);
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals("https://app-host.example/", web(activity).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The first service started is the plain CallListenerService start from onCreate.
        assertEquals(CallListenerService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());

        View progress = activity.findViewById(R.id.progressBar);
        web(activity).getWebViewClient().onPageStarted(webView, "https://app-host.example/", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        finishLoad(activity);
        assertEquals(View.GONE, progress.getVisibility());

        web(activity).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web(activity).getGoBackInvocations());
        // With history, back goes back once and the activity stays open; without history, the
        // callback disables itself and the activity finishes.
        assertFalse(activity.isFinishing());
        web(activity).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void failedPageShowsOfflineViewAndRetryReloads() {
        MainActivity activity = launch(null);
        WebView webView = activity.findViewById(R.id.webView);
        View offline = activity.findViewById(R.id.offlineView);
        // A sub-resource error leaves the offline view hidden; a null error is fine because only
        // the request is read.
        web(activity).getWebViewClient().onReceivedError(webView, request(false), null);
        assertEquals(View.GONE, offline.getVisibility());
        web(activity).getWebViewClient().onReceivedError(webView, request(true), null);
        assertEquals(View.VISIBLE, offline.getVisibility());

        activity.findViewById(R.id.btnRetry).performClick();
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(1, web(activity).getReloadInvocations());
    }

    @Test
    public void sessionCookieReachesPrefsServiceAndTokenUpload() throws Exception {
        StubBackend backend = Harness.startBackend();
        try {
            prefs().edit().putString("fcm_token", "t9").commit();
            // The cookie is set before launch, so the first finished load finds it.
            CookieManager.getInstance().setCookie("https://app-host.example/", "nearby_session=s9");
            MainActivity activity = launch(null);
            finishLoad(activity);

            assertTrue(prefs().getString("cookie", "").contains("nearby_session=s9"));
            // Discards the plain start from onCreate; the next started service is the refresh sent
            // by syncSessionCookie.
            shadowOf(app()).getNextStartedService();
            Intent refresh = shadowOf(app()).getNextStartedService();
            assertEquals(CallListenerService.ACTION_REFRESH_COOKIE, refresh.getAction());
            assertTrue(refresh.getStringExtra("COOKIE").contains("nearby_session=s9"));
            Harness.waitUntil("token upload", () -> backend.tokenCookies.containsKey("t9"));
        } finally {
            backend.stop();
        }
    }

    @Test
    public void notificationAndCallScreenIntentsReachThePage() {
        MainActivity activity = launch(new Intent(app(), MainActivity.class)
                .setAction("online.solravan.app.ACTION_ANSWER_CALL").putExtra("CALL_ID", "c1").putExtra("IS_VIDEO", true));
        // Nothing is evaluated before the load finishes, because the event waits in
        // pendingNativeEvent.
        assertNull(web(activity).getLastEvaluatedJavascript());
        finishLoad(activity);
        String js = web(activity).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("solravan-native") && js.contains("\"action\":\"online.solravan.app.ACTION_ANSWER_CALL\"")
                && js.contains("\"CALL_ID\":\"c1\"") && js.contains("\"IS_VIDEO\":true"));

        // No onPageStarted follows, so pageLoaded stays true and later intents are dispatched at
        // once.
        controller.newIntent(new Intent(app(), MainActivity.class)
                .setAction("online.solravan.app.ACTION_OPEN_CHAT").putExtra("PEER_ID", "u2").putExtra("CHAT_ID", "ch2"));
        js = web(activity).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"PEER_ID\":\"u2\"") && js.contains("\"CHAT_ID\":\"ch2\""));

        // This intent has no action, yet its navigate_to extra still reaches the page.
        controller.newIntent(new Intent(app(), MainActivity.class).putExtra("navigate_to", "public-voice"));
        assertTrue(web(activity).getLastEvaluatedJavascript().contains("\"navigate_to\":\"public-voice\""));
    }

    @Test
    public void bridgeTellsTheAppWhoIsSignedInWhatIsOpenAndTheCall() {
        MainActivity activity = launch(null);
        MainActivity.NativeBridge bridge = (MainActivity.NativeBridge) web(activity).getJavascriptInterface("SolravanNative");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        bridge.setCurrentUser("{\"id\":\"me\",\"name\":\"Me\"}");
        assertEquals("me", prefs().getString("current_user_id", ""));
        bridge.setOpenChat("u2");
        SolravanFirebaseService.showChatMessageNotification(app(), "b1", "u2", "Cy", "hi", "ch");
        // While the app is in the foreground with u2's chat open, a message from u2 posts nothing;
        // after the pause, the same message does notify.
        assertEquals(0, shadowOf(nm).size());
        controller.pause();
        SolravanFirebaseService.showChatMessageNotification(app(), "b2", "u2", "Cy", "hi", "ch");
        assertEquals(1, shadowOf(nm).size());
        bridge.setOpenChat(null);

        // A running service is needed for the bridge's call and music updates to change a
        // foreground notification.
        ServiceController<CallListenerService> service = Robolectric.buildService(CallListenerService.class).create();
        try {
            bridge.updateCallState(true, false, "Ann");
            Notification shown = shadowOf(service.get()).getLastForegroundNotification();
            assertEquals("In call with Ann · Tap to return", shown.extras.getString(Notification.EXTRA_TEXT));
            bridge.updateMusicState(true, "Song", "Art");
            bridge.updateCallState(false, false, null);
            shown = shadowOf(service.get()).getLastForegroundNotification();
            // Once the call ends, the music state set during it takes over the title.
            assertEquals("🎵 Song", shown.extras.getString(Notification.EXTRA_TITLE));
        } finally {
            service.destroy();
        }
    }
}
