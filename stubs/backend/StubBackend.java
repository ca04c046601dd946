/*
 * Stand-in for the service's backend, which can't be had here: a small working replacement of the
 * parts the app calls, on okhttp's MockWebServer.
 * - /live: a WebSocket that passes each JSON text one client sends to the other connected clients.
 * - POST /api/push/fcm-token: keeps the token it was sent with the cookie it came with.
 * - POST /api/call/decline: tells the connected clients {"type":"call:reject","callId":...}.
 */
package backend;

import java.io.IOException;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class StubBackend extends Dispatcher {
    private final MockWebServer server = new MockWebServer();
    private final Set<WebSocket> clients = ConcurrentHashMap.newKeySet();
    /** The Cookie header of each /live connection, in the order they came. */
    public final List<String> liveCookies = new CopyOnWriteArrayList<>();
    /** Each JSON text a /live client sent. */
    public final List<String> liveMessages = new CopyOnWriteArrayList<>();
    /** Each push token that was sent, with the cookie it came with. */
    public final Map<String, String> tokenCookies = new ConcurrentHashMap<>();
    /** The call ids declined by POST, in order. */
    public final List<String> declinedCalls = new CopyOnWriteArrayList<>();

    /** Starts listening on this machine and returns the base URL, for the app's "server_url". */
    public String start() throws IOException {
        server.setDispatcher(this);
        server.start(InetAddress.getLoopbackAddress(), 0);
        return "http://" + server.getHostName() + ":" + server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    public int connectedClients() {
        return clients.size();
    }

    /** Closes every /live connection from the server's side with this close code. */
    public void closeClients(int code, String reason) {
        for (WebSocket client : clients) {
            client.close(code, reason);
        }
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath() == null ? "" : request.getPath();
        String cookie = request.getHeader("Cookie");
        if (path.startsWith("/live")) {
            liveCookies.add(String.valueOf(cookie));
            return new MockResponse().withWebSocketUpgrade(new Relay());
        }
        if (!"POST".equals(request.getMethod())) {
            return new MockResponse().setResponseCode(404);
        }
        try {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            if (path.equals("/api/push/fcm-token")) {
                tokenCookies.put(body.getString("token"), String.valueOf(cookie));
            } else if (path.equals("/api/call/decline")) {
                String callId = body.getString("callId");
                declinedCalls.add(callId);
                JSONObject reject = new JSONObject().put("type", "call:reject").put("callId", callId);
                relay(null, reject.toString());
            } else {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setBody("{\"ok\":true}");
        } catch (JSONException e) {
            return new MockResponse().setResponseCode(400);
        }
    }

    private void relay(WebSocket from, String text) {
        for (WebSocket client : clients) {
            if (client != from) {
                client.send(text);
            }
        }
    }

    private class Relay extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            clients.add(webSocket);
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            liveMessages.add(text);
            relay(webSocket, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            clients.remove(webSocket);
            webSocket.close(code, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            clients.remove(webSocket);
        }
    }
}
