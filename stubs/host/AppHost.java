/*
 * Stand-in for the Android device that hosts the app: Robolectric runs the app here, with the stub
 * backend. It signs in as a user would have (a session cookie in prefs), launches MainActivity as the
 * launcher does, creates the service it starts as Android would, runs the main looper until the
 * background socket is open and prints what the app shows. Started by the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import backend.StubBackend;
import online.solravan.app.CallListenerService;
import online.solravan.app.MainActivity;
import online.solravan.app.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StubBackend backend = new StubBackend();
        String url = backend.start();
        app.getSharedPreferences("solravan_prefs", Context.MODE_PRIVATE).edit()
                .putString("server_url", url).putString("cookie", "nearby_session=signed-in").commit();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, launch).setup();
        Intent started = shadowOf(app).getNextStartedService();
        ServiceController<CallListenerService> service =
                Robolectric.buildService(CallListenerService.class, started).create().startCommand(0, 1);
        // Robolectric's paused main looper runs queued work only when the test idles it, unlike
        // Android's, which runs on its own, so the host pumps it here until a socket opens or
        // about 500 rounds pass.
        for (int i = 0; i < 500 && backend.connectedClients() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        WebView webView = activity.get().findViewById(R.id.webView);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        System.out.println("Page loaded:      " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Notification:     " + shown.extras.getString(Notification.EXTRA_TITLE)
                + " | " + shown.extras.getString(Notification.EXTRA_TEXT));
        System.out.println("Backend (" + url + "): " + backend.connectedClients()
                + " socket(s) open on /live, cookie " + backend.liveCookies);

        service.destroy();
        activity.pause().stop().destroy();
        backend.stop();
    }
}
