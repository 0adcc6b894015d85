/*
 * Drives the `Socket` plugin through a Cordova host against real loopback peers. These are a plain
 * TCP server socket and a `MockWebServer` that serves HTTP, HTTPS and WebSocket. Each test starts
 * with one `subscribe` callback that receives every asynchronous event: data, closed and dispose.
 * Commands are separate `exec` calls whose results carry a `success` flag. Byte payloads move as
 * JSON arrays of unsigned values from 0 to 255.
 */
package com.ralteTec.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sysanex.front.CordovaHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class SocketPluginTest {
    private CordovaHost host;
    private MockWebServer server;
    /**
     * This holds the callback id of the subscription made in `setUp`, and `event()` reads results
     * from it.
     */
    private String events;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        events = host.exec("Socket", "subscribe");
        server = new MockWebServer();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Runs an action, waits for its result and fails the test, with the action name and JSON in
     * the message, unless `success` is true.
     */
    private JSONObject ok(String action, Object... args) throws Exception {
        JSONObject result = host.result(host.exec("Socket", action, args)).json();
        assertTrue(action + ": " + result, result.getBoolean("success"));
        return result;
    }

    private JSONObject event() {
        return host.result(events).json();
    }

    /**
     * Builds the JSON byte arrays the plugin uses, where a value such as 255 stands for the byte
     * 0xFF.
     */
    private static JSONArray bytes(int... values) {
        JSONArray array = new JSONArray();
        for (int v : values) array.put(v);
        return array;
    }

    @Test
    public void newSubscriberDisposesTheOldOne() throws Exception {
        String second = host.exec("Socket", "subscribe");
        // The old subscriber gets a final `dispose` event and is released. The new one has nothing
        // pending.
        CordovaHost.Result disposed = host.result(events);
        assertEquals("dispose", disposed.json().getString("name"));
        assertFalse(disposed.keep);
        assertTrue(host.pending(second).isEmpty());
    }

    @Test
    public void tcpOpenWriteDataAndClosedEvents() throws Exception {
        // The server socket is bound to loopback with a backlog of 1. This lets the plugin's
        // connect finish before `accept` is called.
        try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            ok("tcp_open", "t1", "127.0.0.1", peer.getLocalPort(), 2000);
            Socket accepted = peer.accept();

            ok("tcp_write", "t1", bytes(0, 1, 128, 255));
            InputStream in = accepted.getInputStream();
            byte[] received = new byte[4];
            // `readNBytes` blocks until all four bytes have arrived, so a short read cannot pass.
            assertEquals(4, in.readNBytes(received, 0, 4));
            assertEquals(ByteString.of((byte) 0, (byte) 1, (byte) 128, (byte) 255), ByteString.of(received));

            // The byte 200 is negative as a signed Java byte, yet the data event must report it as
            // 200.
            accepted.getOutputStream().write(new byte[] {7, (byte) 200});
            JSONObject data = event();
            assertEquals("data", data.getString("name"));
            assertEquals("t1", data.getString("socketId"));
            assertEquals(bytes(7, 200).toString(), data.getJSONArray("data").toString());

            // Closing from the peer side must produce a `closed` event for that socket id.
            accepted.close();
            JSONObject closed = event();
            assertEquals("closed", closed.getString("name"));
            assertEquals("t1", closed.getString("socketId"));

            ok("tcp_open", "t2", "127.0.0.1", peer.getLocalPort(), 2000);
            peer.accept();
            // A local close also emits an event for the socket and removes its id. That is why the
            // later write fails with "not found".
            ok("tcp_close", "t2");
            assertEquals("t2", event().getString("socketId"));
            // `exec` is used here directly instead of `ok`, because this call is expected to fail.
            JSONObject unknown = host.result(host.exec("Socket", "tcp_write", "t2", bytes(1))).json();
            assertFalse(unknown.getBoolean("success"));
            assertEquals("Socket 't2' not found", unknown.getString("message"));
        }
    }

    @Test
    public void httpFetchSendsRequestAndReturnsResponse() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(201).setHeader("X-Reply", "yes").setBody("pong"));
        // The arguments are the fetch id, URL, method, headers as a JSON object, and the body.
        JSONObject response = ok("http_fetch", "f1", server.url("/echo").toString(), "POST",
                new JSONObject().put("X-Test", "1").put("Content-Type", "text/plain"), "ping");

        assertFalse(response.getBoolean("cancelled"));
        assertEquals(201, response.getInt("statusCode"));
        assertEquals("yes", response.getJSONObject("headers").getString("X-Reply"));
        assertEquals("pong", response.getString("body"));
        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("/echo", request.getPath());
        assertEquals("1", request.getHeader("X-Test"));
        assertEquals("ping", request.getBody().readUtf8());
    }

    @Test
    public void httpAbortCancelsAFetchInProgress() throws Exception {
        // The two-second header delay keeps the fetch in flight long enough to be aborted.
        server.enqueue(new MockResponse().setBody("late").setHeadersDelay(2, TimeUnit.SECONDS));
        String fetch = host.exec("Socket", "http_fetch", "f2", server.url("/slow").toString(), "GET", new JSONObject(), "");
        // This waits until the request has reached the server, so the abort lands mid-request and
        // not before it starts.
        server.takeRequest();
        ok("http_abort", "f2");
        JSONObject response = host.result(fetch).json();
        // A cancelled fetch is reported as a success with `cancelled` true, not as an error.
        assertTrue(response.getBoolean("success"));
        assertTrue(response.getBoolean("cancelled"));
    }

    @Test
    public void appliedCaLetsHttpsFetchReachAServerItSigned() throws Exception {
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate serverCertificate = new HeldCertificate.Builder()
                .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").signedBy(root).build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCertificate, root.certificate())
                .build().sslSocketFactory(), false);
        server.enqueue(new MockResponse().setBody("secure"));
        server.enqueue(new MockResponse().setBody("secure"));
        String url = server.url("/").toString();

        // Before any CA is applied, the self-made root is not trusted and the HTTPS fetch fails.
        JSONObject untrusted = host.result(host.exec("Socket", "http_fetch", "s1", url, "GET", new JSONObject(), "")).json();
        assertFalse(untrusted.getBoolean("success"));

        JSONObject empty = host.result(host.exec("Socket", "http_apply_ca", "")).json();
        assertFalse(empty.getBoolean("success"));
        assertEquals("CA certificate is empty", empty.getString("message"));
        // The first 200 characters of the PEM make a malformed certificate, which gets a different
        // message from an empty one.
        String truncated = root.certificatePem().substring(0, 200);
        assertEquals("CA certificate is invalid", host.result(host.exec("Socket", "http_apply_ca", truncated)).json().getString("message"));

        ok("http_apply_ca", root.certificatePem());
        assertEquals("secure", ok("http_fetch", "s2", url, "GET", new JSONObject(), "").getString("body"));
    }

    @Test
    public void webSocketOpenSendReceiveAndClose() throws Exception {
        BlockingQueue<ByteString> atServer = new LinkedBlockingQueue<>();
        // The server side sends the bytes 5 and 250 on open, queues every binary message it
        // receives, and answers a close by closing with the same code.
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                socket.send(ByteString.of((byte) 5, (byte) 250));
            }

            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                atServer.add(bytes);
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(code, reason);
            }
        }));
        // The `http` scheme of the mock URL is swapped for `ws`.
        String url = server.url("/ws").toString().replace("http", "ws");

        ok("ws_open", "w1", url, 2000);
        // The first event on the subscription is the server's greeting sent on open.
        JSONObject data = event();
        assertEquals("w1", data.getString("socketId"));
        assertEquals(bytes(5, 250).toString(), data.getJSONArray("data").toString());

        // A second open that reuses an existing id is rejected.
        JSONObject again = host.result(host.exec("Socket", "ws_open", "w1", url, 2000)).json();
        assertEquals("WebSocket 'w1' already exists", again.getString("message"));

        ok("ws_send", "w1", bytes(1, 2, 255), 1000);
        // This waits up to five seconds for the sent bytes to arrive at the server.
        assertEquals(ByteString.of((byte) 1, (byte) 2, (byte) 255), atServer.poll(5, TimeUnit.SECONDS));

        ok("ws_close", "w1");
        JSONObject closed = event();
        assertEquals("closed", closed.getString("name"));
        assertEquals("w1", closed.getString("socketId"));
    }

    @Test
    public void failedHandshakeFailsTheOpen() throws Exception {
        // A 404 answer in place of the upgrade makes the handshake fail. The open then returns
        // `success` false with the name `error`.
        server.enqueue(new MockResponse().setResponseCode(404));
        JSONObject result = host.result(host.exec("Socket", "ws_open", "w2",
                server.url("/none").toString().replace("http", "ws"), 2000)).json();
        assertFalse(result.getBoolean("success"));
        assertEquals("error", result.getString("name"));
    }
}
