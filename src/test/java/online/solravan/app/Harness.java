/*
 * Shared test plumbing. startBackend gives each test a fresh StubBackend, stores its address as
 * server_url, and makes it the target of an HTTPS route to the app.example host that is set up
 * once. The route is a MockWebServer acting as a CONNECT proxy with a certificate for that host:
 * the JVM-wide proxy selector sends only that host to it, and HttpsURLConnection trusts that
 * certificate. Requests there are decrypted and handed to whichever backend is current. waitUntil
 * polls a condition while idling the main looper.
 */
package online.solravan.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import backend.StubBackend;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.robolectric.RuntimeEnvironment;

/** Test plumbing: a stub backend for each test, the app's fixed push host routed to it, and waiting. */
final class Harness {
    /**
     * Written by the test thread and read by the tunnel's dispatcher thread; swapping it redirects
     * the tunnel to the newest stub without restarting anything.
     */
    private static volatile StubBackend current;
    private static MockWebServer tunnel;

    private Harness() {}

    static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static android.content.SharedPreferences prefs() {
        return app().getSharedPreferences("solravan_prefs", Context.MODE_PRIVATE);
    }

    /** Starts a fresh stub, points "server_url" at it and routes https://app.example to it. */
    static StubBackend startBackend() throws Exception {
        StubBackend backend = new StubBackend();
        prefs().edit().putString("server_url", backend.start()).commit();
        current = backend;
        routeAppHost();
        return backend;
    }

    /**
     * The app posts to https://app.example; inside this JVM only that host goes through a TLS
     * tunnel whose certificate the JVM trusts, and on to the current stub.
     */
    private static synchronized void routeAppHost() throws IOException {
        // The tunnel, proxy selector and default socket factory are process-wide, so they are
        // installed once, and later backends are reached only through current.
        if (tunnel != null) return;
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("app.example").build();
        tunnel = new MockWebServer();
        tunnel.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), true);
        tunnel.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The CONNECT request gets the TLS-upgrade response; the decrypted requests that
                // follow on the same connection go to the current stub.
                return "CONNECT".equals(request.getMethod()) ? peek() : current.dispatch(request);
            }

            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        tunnel.start(InetAddress.getLoopbackAddress(), 0);
        // Replaces HttpsURLConnection's default factory with one that trusts only the tunnel
        // certificate.
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        ProxySelector system = ProxySelector.getDefault();
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(tunnel.getHostName(), tunnel.getPort()));
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // All other hosts keep the system's choice, so the local stub and the test's own
                // clients are reached directly.
                return "app.example".equals(uri.getHost()) ? List.of(proxy) : system.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {}
        });
    }

    /** Runs the main looper until the condition holds, as background threads post to it. */
    static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with 10 ms sleeps give a condition about 5 s, plus looper time, before the
        // test fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out waiting for " + what);
    }
}
