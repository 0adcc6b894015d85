/*
 * Bridges JavaScript calls to native networking: raw TCP sockets, HTTP requests and WebSockets,
 * each addressed by a string id the caller chooses. execute decodes each action's JSON arguments
 * and hands a lambda taking a RalteTecCallback to the inherited execute helper, and that callback
 * carries the action's one result. Ongoing traffic such as incoming bytes and closes goes instead
 * to the single callback registered by subscribe, as data and closed events. Open TCP sockets,
 * WebSockets and running HTTP calls live in concurrent maps keyed by id, which is how later write,
 * send, close and abort calls find them. CA certificates added by http_apply_ca are merged with
 * the system trust anchors for both HTTPS and WebSocket connections, and the cached HTTP client is
 * dropped so that it is rebuilt with them. TCP data read while no subscriber is registered is
 * dropped, so subscribe should come first.
 */
package com.ralteTec.socket;

import com.ralteTec.common.RalteTecCallback;
import com.ralteTec.common.RalteTecPlugin;
import com.ralteTec.common.JSError;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Plugin extends RalteTecPlugin {
    // Log
    private static final String LOG_TAG = Plugin.class.getCanonicalName();
    // Actions
    private static final String ACTION_SUBSCRIBE = "subscribe";

    // TCP
    private static final String ACTION_TCP_OPEN = "tcp_open";
    /**
     * Positions in the args array sent from JavaScript. For tcp_open the array is [socketId, host,
     * port, timeoutMillis], for example ["s1", host, 8080, 5000]. The timeout goes to
     * Socket.connect, where 0 means waiting without limit.
     */
    private static final Integer TCP_OPEN_SOCKET_ID_ARG_INDEX = 0;
    private static final Integer TCP_OPEN_HOST_NAME_ARG_INDEX = 1;
    private static final Integer TCP_OPEN_PORT_NUMBER_ARG_INDEX = 2;
    private static final Integer TCP_OPEN_TIMEOUT_ARG_INDEX = 3;

    private static final String ACTION_TCP_WRITE = "tcp_write";
    private static final Integer TCP_WRITE_SOCKET_ID_ARG_INDEX = 0;
    /**
     * The data argument is a JSON array of numbers, and execute narrows each number to a byte, so
     * 200 is stored as -56 and 256 wraps to 0.
     */
    private static final Integer TCP_WRITE_DATA_ARG_INDEX = 1;

    private static final String ACTION_TCP_CLOSE = "tcp_close";
    private static final Integer TCP_CLOSE_SOCKET_ID_ARG_INDEX = 0;

    // Http
    private static final String ACTION_HTTP_APPLY_CA = "http_apply_ca";
    private static final Integer HTTP_APPLY_CA_CA_ARG_INDEX = 0;

    private static final String ACTION_HTTP_FETCH = "http_fetch";
    /**
     * http_fetch takes [fetchId, url, method, headersObject, bodyString]. An empty body string
     * means the request is sent with no body.
     */
    private static final Integer HTTP_FETCH_FETCH_ID_ARG_INDEX = 0;
    private static final Integer HTTP_FETCH_URL_ARG_INDEX = 1;
    private static final Integer HTTP_FETCH_METHOD_ARG_INDEX = 2;
    private static final Integer HTTP_FETCH_HEADERS_ARG_INDEX = 3;
    private static final Integer HTTP_FETCH_BODY_ARG_INDEX = 4;

    private static final String ACTION_HTTP_ABORT = "http_abort";
    private static final Integer HTTP_ABORT_FETCH_ID_ARG_INDEX = 0;

    // WebSocket
    private static final String ACTION_WS_OPEN = "ws_open";
    private static final Integer WS_OPEN_SOCKET_ID_ARG_INDEX = 0;
    private static final Integer WS_OPEN_URL_ARG_INDEX = 1;
    /**
     * This timeout, in milliseconds, becomes the connect, read and write timeout of a client built
     * for this one connection.
     */
    private static final Integer WS_OPEN_TIMEOUT_ARG_INDEX = 2;

    private static final String ACTION_WS_SEND = "ws_send";
    private static final Integer WS_SEND_SOCKET_ID_ARG_INDEX = 0;
    private static final Integer WS_SEND_DATA_ARG_INDEX = 1;
    private static final Integer WS_SEND_TIMEOUT_ARG_INDEX = 2;

    private static final String ACTION_WS_CLOSE = "ws_close";
    private static final Integer WS_CLOSE_SOCKET_ID_ARG_INDEX = 0;

    // Events
    private static final String EVENT_NAME_DISPOSE = "dispose";
    /**
     * Events sent on the subscribe callback use these keys, for example
     * {"name":"data","socketId":"s1","data":[200,1]} or {"name":"closed","socketId":"s1"}. The
     * dispose event carries only a name.
     */
    private static final String EVENT_NAME_DATA = "data";
    private static final String EVENT_NAME_CLOSED = "closed";
    private static final String EVENT_NAME_KEY = "name";
    private static final String EVENT_SOCKET_ID_KEY = "socketId";
    private static final String EVENT_DATA_KEY = "data";

    // Errors
    private static final String ERROR_NAME_DEFAULT = "error";

    // Timings
    private static final long HTTP_TIMEOUT_MILLIS = 15_000L;

    // State
    // --------------------------------------------------
    /**
     * Concurrent because actions run on the thread pool and WebSocket callbacks on OkHttp's threads.
     */
    private final Map<String, TcpSocketEntry> _tcpSockets = new ConcurrentHashMap<>();
    /**
     * A WebSocket is held here from the moment ws_open starts connecting, so a second open with
     * the same id is refused even before the handshake ends. Entries leave on ws_close, on a peer
     * close, on failure, or when setup throws.
     */
    private final Map<String, WsSocketEntry> _wsSockets = new ConcurrentHashMap<>();
    /**
     * Holds HTTP calls that are still running, by fetch id. Being present here is what marks a
     * fetch as not cancelled, because http_abort and the finally block of http_fetch both remove
     * the entry.
     */
    private final Map<String, Call> _fetches = new ConcurrentHashMap<>();
    /**
     * PEM strings added by http_apply_ca. They are kept for the life of the plugin and read each
     * time a trust manager is built. The copy-on-write list lets a build iterate while another
     * thread adds.
     */
    private final List<String> _caCertificates = new CopyOnWriteArrayList<>();
    /**
     * Client shared by all fetches. It is volatile so the unlocked read in getHttpClient sees a
     * fully built client, and http_applyCA sets it to null to force a rebuild with the new CA
     * list.
     */
    private volatile OkHttpClient _httpClient;
    /**
     * The one callback that receives data, closed and dispose events. It is null until the first
     * subscribe and is replaced by each later one.
     */
    private CallbackContext eventCallback;

    // Plugin
    // ==================================================

    // Methods
    // --------------------------------------------------
    public Plugin() {
        super(LOG_TAG);
    }

    // Execute
    // --------------------------------------------------
    /**
     * Executes the request.
     *
     * @param action          The action to execute.
     * @param args            JSONArray of arguments for the plugin.
     * @param callbackContext The callback id used when calling back into JavaScript.
     * @return True when the action was valid, or false if not found.
     * @throws JSONException
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Any exception while reading arguments is sent back as an error, and the action is
        // reported as not handled. A missing index or a non-numeric port, for example, raises
        // JSONException.
        try {
            switch (action) {
                case ACTION_SUBSCRIBE: {
                    // Only one callback receives events at a time, so a second subscribe ends the
                    // previous listener with a final dispose event.
                    if (eventCallback != null) {
                        emitDisposed(eventCallback);
                    }
                    // Nothing is sent on the new callback here; the emit methods use it later.
                    eventCallback = callbackContext;
                    return true;
                }

                // TCP
                case ACTION_TCP_OPEN: {
                    // Arguments are read before the lambda is built, so a malformed call fails
                    // here, inside the catch below.
                    var socketId = args.getString(TCP_OPEN_SOCKET_ID_ARG_INDEX);
                    var hostName = args.getString(TCP_OPEN_HOST_NAME_ARG_INDEX);
                    var portNumber = args.getInt(TCP_OPEN_PORT_NUMBER_ARG_INDEX);
                    var timeout = args.getInt(TCP_OPEN_TIMEOUT_ARG_INDEX);
                    return execute(action, callbackContext, cb -> tcp_open(socketId, hostName, portNumber, timeout, cb));
                }
                case ACTION_TCP_WRITE: {
                    var socketId = args.getString(TCP_WRITE_SOCKET_ID_ARG_INDEX);
                    var jsonArray = args.getJSONArray(TCP_WRITE_DATA_ARG_INDEX);
                    // Casting keeps the low eight bits of each number, so JavaScript may send a
                    // byte either in the range 0..255 or in -128..127.
                    var data = new byte[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        data[i] = (byte) jsonArray.getInt(i);
                    }
                    return execute(action, callbackContext, cb -> tcp_write(socketId, data, cb));
                }
                case ACTION_TCP_CLOSE: {
                    var socketId = args.getString(TCP_CLOSE_SOCKET_ID_ARG_INDEX);
                    return execute(action, callbackContext, cb -> tcp_close(socketId, cb));
                }

                // HTTP
                case ACTION_HTTP_APPLY_CA: {
                    var ca = args.getString(HTTP_APPLY_CA_CA_ARG_INDEX);
                    return execute(action, callbackContext, cb -> http_applyCA(ca, cb));
                }
                case ACTION_HTTP_FETCH: {
                    var fetchId = args.getString(HTTP_FETCH_FETCH_ID_ARG_INDEX);
                    var url = args.getString(HTTP_FETCH_URL_ARG_INDEX);
                    var method = args.getString(HTTP_FETCH_METHOD_ARG_INDEX);
                    var headers = args.getJSONObject(HTTP_FETCH_HEADERS_ARG_INDEX);
                    var body = args.getString(HTTP_FETCH_BODY_ARG_INDEX);

                    // Headers
                    var hs = new HashMap<String, String>();
                    var hsKeyIterator = headers.keys();
                    while (hsKeyIterator.hasNext()) {
                        var key = hsKeyIterator.next();
                        var value = headers.getString(key);
                        hs.put(key, value);
                    }
                    return execute(action, callbackContext, cb -> http_fetch(fetchId, url, method, hs, body, cb));
                }
                case ACTION_HTTP_ABORT: {
                    var fetchId = args.getString(HTTP_ABORT_FETCH_ID_ARG_INDEX);
                    return execute(action, callbackContext, cb -> http_abort(fetchId, cb));
                }

                // WebSockets
                case ACTION_WS_OPEN: {
                    var socketId = args.getString(WS_OPEN_SOCKET_ID_ARG_INDEX);
                    var url = args.getString(WS_OPEN_URL_ARG_INDEX);
                    var timeout = args.getInt(WS_OPEN_TIMEOUT_ARG_INDEX);
                    return execute(action, callbackContext, cb -> ws_open(socketId, url, timeout, cb));
                }
                case ACTION_WS_SEND: {
                    var socketId = args.getString(WS_SEND_SOCKET_ID_ARG_INDEX);
                    var jsonArray = args.getJSONArray(WS_SEND_DATA_ARG_INDEX);
                    var timeout = args.getInt(WS_SEND_TIMEOUT_ARG_INDEX);
                    var data = new byte[jsonArray.length()];
                    for (int i = 0; i < jsonArray.length(); i++) {
                        data[i] = (byte) jsonArray.getInt(i);
                    }
                    return execute(action, callbackContext, cb -> ws_send(socketId, data, timeout, cb));
                }
                case ACTION_WS_CLOSE: {
                    var socketId = args.getString(WS_CLOSE_SOCKET_ID_ARG_INDEX);
                    return execute(action, callbackContext, cb -> ws_close(socketId, cb));
                }
            }
            return false;
        } catch (Exception e) {
            callbackContext.error(new JSError(e));
            return false;
        }
    }

    // TCP
    // --------------------------------------------------
    private void tcp_open(
            String socketId, String hostName, int portNumber, int timeout, RalteTecCallback cb) throws IOException {
        // Connect
        _log.info(String.format("Socket '%s' connecting to '%s:%d'", socketId, hostName, portNumber));
        // connect blocks for up to timeout milliseconds. If it throws, nothing is stored and the
        // IOException leaves tcp_open without calling cb.
        var socket = new Socket();
        socket.connect(new InetSocketAddress(hostName, portNumber), timeout);
        // The reader thread starts emitting data events under this id as soon as bytes arrive.
        var thread = startReadingThread(socketId, socket);
        _tcpSockets.put(socketId, new TcpSocketEntry(socket, thread));
        _log.info(String.format("Socket '%s' connected to '%s:%d'", socketId, hostName, portNumber));

        // Success
        cb.success();
    }

    private void tcp_write(String socketId, byte[] data, RalteTecCallback cb) throws IOException {
        // Existing?
        var entry = _tcpSockets.get(socketId);
        if (entry == null) {
            var message = String.format("Socket '%s' not found", socketId);
            _log.error("Writing failed", message);
            cb.failed("Error", message);
            return;
        }

        // Send
        var stream = entry.socket.getOutputStream();
        // An IOException from a broken connection leaves the method here, before cb is called.
        stream.write(data);
        stream.flush();

        // Return
        cb.success();
    }

    private void tcp_close(String socketId, RalteTecCallback cb) throws IOException {
        // Existing?
        var entry = _tcpSockets.get(socketId);
        if (entry == null) {
            var message = String.format("Socket '%s' not found", socketId);
            _log.error("Writing failed", message);
            cb.failed("Error", message);
            return;
        }

        // Close
        entry.thread.interrupt();
        entry.socket.close();
        _tcpSockets.remove(socketId);
        _log.info(String.format("Socket '%s' disconnected", socketId));

        // Success
        cb.success();
    }

    // HTTP
    // --------------------------------------------------
    private static KeyStore createTrustKeyStore(List<String> caList) throws Exception {
        // KeyStore
        var trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null initialises an empty store, and setCertificateEntry throws on a store
        // that was never loaded.
        trustStore.load(null, null);

        // Copy system
        var tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore makes the factory use the platform's default trust
        // anchors, which the loop then copies.
        tmf.init((KeyStore) null);
        // One counter numbers both loops, so aliases never collide; with 150 system issuers, the
        // first applied certificate becomes ca_150.
        int index = 0;
        for (var tm1 : tmf.getTrustManagers()) {
            if (tm1 instanceof X509TrustManager xtm) {
                for (var cert : xtm.getAcceptedIssuers()) {
                    var alias = String.format("system_%d", index);
                    trustStore.setCertificateEntry(alias, cert);
                    index++;
                }
            }
        }

        // Inject applied CA certificates
        for (var ca : caList) {
            // Each stored PEM string is parsed again on every build, and a string holding two
            // certificates adds two entries.
            for (var cert : parseCertificates(ca)) {
                var alias = String.format("ca_%d", index);
                trustStore.setCertificateEntry(alias, cert);
                index++;
            }
        }

        // Return
        return trustStore;
    }

    /**
     * One PEM string may hold several certificates; all of them are returned.
     */
    private static Collection<? extends Certificate> parseCertificates(String ca) throws Exception {
        // The X.509 factory reads the UTF-8 bytes of the text and accepts PEM blocks as well as
        // DER. Parse errors propagate to the caller as exceptions.
        try (var stream = new ByteArrayInputStream(ca.getBytes(StandardCharsets.UTF_8))) {
            return CertificateFactory.getInstance("X.509").generateCertificates(stream);
        }
    }

    /**
     * Wraps the merged store in a factory of the default algorithm and returns all of its trust
     * managers; createTrustManager then picks the X.509 one.
     */
    private static TrustManager[] createTrustManagers(List<String> caList)
            throws Exception {
        // Trust manager
        var trustStore = createTrustKeyStore(caList);
        var tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        return tmf.getTrustManagers();
    }

    /**
     * Returns the first X509TrustManager the factory produces. It returns null if there is none,
     * or if building the store throws, for instance because a stored CA string no longer parses.
     */
    private static X509TrustManager createTrustManager(List<String> caList) {
        try {
            for (var tm : createTrustManagers(caList)) {
                if (tm instanceof X509TrustManager xtm) {
                    return xtm;
                }
            }
        } catch (Exception e) {
            // A null result leaves the builder without a custom socket factory, so OkHttp's
            // default trust applies and no applied CA is honoured.
            return null;
        }
        return null;
    }

    /**
     * A fetch counts as cancelled once its id has left _fetches. This is only meaningful while
     * http_fetch is still running, because its finally block removes the id as well.
     */
    private boolean isCancelled(String fetchId) {
        return !_fetches.containsKey(fetchId);
    }

    /**
     * The result for an aborted fetch is {"cancelled": true}.
     */
    private static JSONObject HttpResponseCancelled() {
        var result = new JSONObject();
        try {
            result.put(HTTP_RESPONSE_CANCELLED_FIELD_KEY, true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private static final String HTTP_RESPONSE_CANCELLED_FIELD_KEY = "cancelled";
    private static final String HTTP_RESPONSE_STATUS_CODE_FIELD_KEY = "statusCode";
    private static final String HTTP_RESPONSE_HEADERS_FIELD_KEY = "headers";
    private static final String HTTP_RESPONSE_BODY_FIELD_KEY = "body";

    /**
     * The result for a finished fetch, for example
     * {"cancelled":false,"statusCode":404,"headers":{...},"body":"..."}. Every HTTP status, 404
     * and 500 included, reaches the caller as success.
     */
    private static JSONObject HttpResponseCompleted(int statusCode, Map<String, String> headers, String body) {
        var result = new JSONObject();
        try {
            result.put(HTTP_RESPONSE_CANCELLED_FIELD_KEY, false);
            result.put(HTTP_RESPONSE_STATUS_CODE_FIELD_KEY, statusCode);
            var headersResult = new JSONObject();
            for (var entry : headers.entrySet()) {
                headersResult.put(entry.getKey(), entry.getValue());
            }
            result.put(HTTP_RESPONSE_HEADERS_FIELD_KEY, headersResult);
            result.put(HTTP_RESPONSE_BODY_FIELD_KEY, body);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    private void http_applyCA(String ca, RalteTecCallback cb) {
        try {
            // Do
            if (ca == null || ca.isEmpty()) {
                _log.error("Apply CA failed", "CA certificate is empty");
                cb.failed("Error", "CA certificate is empty");
                return;
            }
            // Parsed as the trust store parses it, so a CA that fails or holds no certificate is
            // refused here instead of being reported as applied.
            if (parseCertificates(ca).isEmpty()) {
                cb.failed("Error", "CA certificate is invalid");
                return;
            }
            // The string is stored only after it parses. The cached client is then cleared, so the
            // next fetch builds a client that trusts it, while fetches already running keep the
            // old client.
            _caCertificates.add(ca);
            _httpClient = null;
            _log.info(String.format("CA certificate applied, total '%d'", _caCertificates.size()));

            // Return
            cb.success();
        } catch (Exception e) {
            // Any other exception, such as a parse error thrown by parseCertificates, is reported
            // as a failure, and nothing is stored.
            cb.failed(ERROR_NAME_DEFAULT, e);
        }
    }

    /**
     * Lazy creation with a double check. The unlocked read avoids locking on every fetch, and the
     * second read inside the lock stops two threads from both building a client after http_applyCA
     * cleared it.
     */
    private OkHttpClient getHttpClient() {
        var client = _httpClient;
        if (client == null) {
            synchronized (this) {
                client = _httpClient;
                if (client == null) {
                    var builder = new OkHttpClient.Builder()
                            .connectTimeout(HTTP_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                            .readTimeout(HTTP_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)
                            .writeTimeout(HTTP_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);

                    // Trust is rebuilt from the current CA list. If it comes back null or the SSL
                    // setup throws, the client is still built with OkHttp's default trust, and
                    // servers signed only by an applied CA then fail certificate checks.
                    var trustManager = createTrustManager(_caCertificates);
                    if (trustManager != null) {
                        try {
                            var sslContext = SSLContext.getInstance("TLS");
                            sslContext.init(
                                    null, new TrustManager[]{trustManager}, new SecureRandom());
                            // The same trust manager that backs the SSL context is given to the
                            // builder, so the two agree on which chains are trusted.
                            builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
                        } catch (Exception e) {
                            _log.error("Build SSL context for HTTP failed", e);
                        }
                    }
                    client = builder.build();
                    _httpClient = client;
                }
            }
        }
        return client;
    }

    private void http_fetch(
            String fetchId,
            String url,
            String method,
            Map<String, String> headers,
            String body,
            RalteTecCallback cb) {
        try {
            // Create request
            var request = new Request.Builder().url(url);
            for (var entry : headers.entrySet()) {
                request = request.addHeader(entry.getKey(), entry.getValue());
            }
            RequestBody requestBody = null;
            // An empty body string gives no body. For methods such as POST, OkHttp's method() then
            // throws IllegalArgumentException, which is not caught here and leaves the method
            // after the finally cleanup.
            if (body != null && !body.isEmpty()) {
                // The null media type gives the body no Content-Type of its own, so the caller's
                // headers decide it.
                requestBody = RequestBody.create(body.getBytes(StandardCharsets.UTF_8), null);
            }
            request = request.method(method, requestBody);

            // Create call
            var call = getHttpClient().newCall(request.build());
            // The call is registered before execute, so http_abort on another thread can find and
            // cancel it while it blocks.
            _fetches.put(fetchId, call);

            // Execute
            try (var response = call.execute()) {
                var statusCode = response.code();
                var respHeaders = new HashMap<String, String>();
                // names() yields each header name once and get returns its last value, so a
                // repeated header such as Set-Cookie keeps only one value.
                for (var headerName : response.headers().names()) {
                    respHeaders.put(headerName, response.headers().get(headerName));
                }
                // The whole body is read into memory as text before the cancellation check.
                var respBody = response.body() != null ? response.body().string() : "";

                // Cancelled?
                if (isCancelled(fetchId)) {
                    cb.success(HttpResponseCancelled());
                } else {
                    cb.success(HttpResponseCompleted(statusCode, respHeaders, respBody));
                }
            }
        } catch (IOException e) {
            // call.cancel() in http_abort makes the blocked execute or body read throw
            // IOException. Abort removed the id first, so that throw is reported as cancelled
            // rather than as an error.
            if (isCancelled(fetchId)) {
                cb.success(HttpResponseCancelled());
            } else {
                cb.failed(ERROR_NAME_DEFAULT, e);
            }
        } finally {
            // This runs on every exit, including after an abort already removed the id, so the id
            // can be reused once the call has returned.
            _fetches.remove(fetchId);
        }
    }

    /**
     * Removal comes before cancel so http_fetch already finds the id gone when its call throws. An
     * unknown or finished id still reports success.
     */
    private void http_abort(String fetchId, RalteTecCallback cb) {
        var call = _fetches.remove(fetchId);
        if (call != null) {
            call.cancel();
        }
        cb.success();
    }

    // WebSockets
    // --------------------------------------------------
    private void ws_open(String socketId, String url, int timeout, RalteTecCallback cb) {
        // Opened?
        if (_wsSockets.containsKey(socketId)) {
            var message = String.format("WebSocket '%s' already exists", socketId);
            _log.error("Opening failed", message);
            cb.failed("error", message);
            return;
        }
        _log.info(String.format("WebSocket '%s' connecting to '%s'", socketId, url));

        // Build
        var entry = new WsSocketEntry();
        // The entry is registered before connecting, so a second ws_open for this id is refused.
        // ws_send or ws_close called before socket is assigned see null and fail as not found.
        _wsSockets.put(socketId, entry);

        try {
            // Each WebSocket gets its own client, carrying this connection's timeouts and trust
            // built from the current CA list. Unlike the HTTP path, an SSL setup error here fails
            // the open through the catch below.
            var wsBuilder = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                    .readTimeout(timeout, TimeUnit.MILLISECONDS)
                    .writeTimeout(timeout, TimeUnit.MILLISECONDS);

            var trustManager = createTrustManager(_caCertificates);
            if (trustManager != null) {
                var sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
                wsBuilder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            }

            var wsClient = wsBuilder.build();

            var request = new Request.Builder()
                    .url(url)
                    .build();

            // Create
            entry.socket = wsClient.newWebSocket(
                    request,
                    new WebSocketListener() {
                        // cb gets its result only once the handshake succeeds. opened records
                        // that, so a later failure is sent as a closed event instead of a second
                        // result on cb.
                        @Override
                        public void onOpen(WebSocket webSocket, Response response) {
                            entry.opened.set(true);
                            _log.info(String.format("WebSocket '%s' connected", socketId));
                            cb.success();
                        }

                        @Override
                        public void onMessage(WebSocket webSocket, String text) {
                            // Text frames are forwarded as their UTF-8 bytes, so JavaScript gets
                            // the same byte-array data event for text and binary frames.
                            emitData(socketId, text.getBytes(StandardCharsets.UTF_8), eventCallback);
                        }

                        @Override
                        public void onMessage(WebSocket webSocket, ByteString bytes) {
                            emitData(socketId, bytes.toByteArray(), eventCallback);
                        }

                        @Override
                        public void onClosing(WebSocket webSocket, int code, String reason) {
                            // Answering the peer's close frame with the same code completes the
                            // closing handshake, after which OkHttp calls onClosed.
                            webSocket.close(code, reason);
                        }

                        @Override
                        public void onClosed(WebSocket webSocket, int code, String reason) {
                            // After ws_close the id is already gone, so this remove changes
                            // nothing, but the closed event is still emitted.
                            _wsSockets.remove(socketId);
                            _log.info(String.format("WebSocket '%s' closed (%d)", socketId, code));
                            emitClosed(socketId, eventCallback);
                        }

                        @Override
                        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                            // getAndSet decides who hears about the failure. Before onOpen, the
                            // pending open call fails through cb; after it, a closed event is sent
                            // instead.
                            var wasOpened = entry.opened.getAndSet(false);
                            _wsSockets.remove(socketId);
                            _log.error(String.format("WebSocket '%s' failed", socketId), t);
                            if (wasOpened) {
                                emitClosed(socketId, eventCallback);
                            } else {
                                cb.failed("error", t);
                            }
                        }
                    });
        } catch (Exception e) {
            // This catches errors raised before connecting, such as a malformed URL or an SSL
            // setup error. Removing the placeholder lets the id be opened again.
            _wsSockets.remove(socketId);
            cb.failed("error", e);
        }
    }

    private void ws_send(String socketId, byte[] data, int timeout, RalteTecCallback cb) {
        // Existing?
        var entry = _wsSockets.get(socketId);
        // A missing entry and an entry whose socket is not yet assigned are treated alike.
        var webSocket = entry != null ? entry.socket : null;
        if (webSocket == null) {
            var message = String.format("WebSocket '%s' not found", socketId);
            _log.error("Sending failed", message);
            cb.failed("error", message);
            return;
        }

        // Send
        if (webSocket.send(ByteString.of(data))) {
            cb.success();
        } else {
            cb.failed("error", "WebSocket send failed");
        }
    }

    private void ws_close(String socketId, RalteTecCallback cb) {
        // Existing?
        var entry = _wsSockets.get(socketId);
        var webSocket = entry != null ? entry.socket : null;
        if (webSocket == null) {
            var message = String.format("WebSocket '%s' not found", socketId);
            _log.error("Closing failed", message);
            cb.failed("error", message);
            return;
        }

        // Close
        _log.info(String.format("WebSocket '%s' closing by user", socketId));
        // Removing the id first frees it for a new ws_open at once, while the closed event still
        // comes later from onClosed or onFailure. Code 1000 is the normal-closure status.
        _wsSockets.remove(socketId);
        webSocket.close(1000, "closed by user");
        cb.success();
    }

    // Events
    // --------------------------------------------------
    private void emitDisposed(CallbackContext callback) {
        _log.info("Emit disposed event");
        var eventJson = new JSONObject();
        try {
            eventJson.put(EVENT_NAME_KEY, EVENT_NAME_DISPOSE);
        } catch (JSONException e) {
            _log.error("Build disposed event json failed", e);
        }
        var result = new PluginResult(PluginResult.Status.OK, eventJson);
        // keepCallback false ends this callback on the JavaScript side, because it is being
        // replaced.
        result.setKeepCallback(false);
        callback.sendPluginResult(result);
    }

    /**
     * One thread per TCP socket reads until end of stream, an error or an interrupt. It ends with
     * a closed event whenever a subscriber exists.
     */
    private Thread startReadingThread(String socketId, Socket socket) {
        var thread = new Thread(() -> {
            try {
                var stream = socket.getInputStream();
                var buffer = new byte[1024];
                int bytesRead;

                // The interrupt flag is checked only between reads. Each read returns at most 1024
                // bytes, so 3000 incoming bytes may become events of 1024, 1024 and 952 bytes, or
                // some other split.
                while (!Thread.currentThread().isInterrupted() && (bytesRead = stream.read(buffer)) != -1) {
                    // Emit
                    if (eventCallback != null) {
                        // The copy trims the event to bytesRead, so bytes left in the buffer from
                        // an earlier, longer read are not sent.
                        var data = new byte[bytesRead];
                        System.arraycopy(buffer, 0, data, 0, bytesRead);
                        emitData(socketId, data, eventCallback);
                    }
                }
            } catch (IOException e) {
                // An IOException after an interrupt comes from tcp_close and is not logged;
                // others, such as a peer reset, are logged.
                if (!Thread.currentThread().isInterrupted()) {
                    _log.error("Socket error", e);
                }
            } finally {
                // The closed event is sent the same way for end of stream, for errors and for
                // tcp_close.
                if (eventCallback != null) {
                    emitClosed(socketId, eventCallback);
                }
            }
        });
        thread.start();
        return thread;
    }

    /**
     * Byte values are sent in the range 0..255, because b & 0xFF turns the signed byte -56 back
     * into 200.
     */
    private void emitData(String socketId, byte[] data, CallbackContext callback) {
        _log.info(String.format("Emit socket '%s' data event", socketId));
        var eventJson = new JSONObject();
        try {
            eventJson.put(EVENT_NAME_KEY, EVENT_NAME_DATA);
            eventJson.put(EVENT_SOCKET_ID_KEY, socketId);
            var dataJson = new JSONArray();
            for (var b : data) {
                dataJson.put(b & 0xFF);
            }
            eventJson.put(EVENT_DATA_KEY, dataJson);
        } catch (JSONException e) {
            _log.error("Build data event json failed", e);
        }
        var result = new PluginResult(PluginResult.Status.OK, eventJson);
        // keepCallback true leaves the subscribe callback open for further events.
        result.setKeepCallback(true);
        callback.sendPluginResult(result);
    }

    private void emitClosed(String socketId, CallbackContext callback) {
        _log.info(String.format("Emit socket '%s' closed event", socketId));
        var eventJson = new JSONObject();
        try {
            eventJson.put(EVENT_NAME_KEY, EVENT_NAME_CLOSED);
            eventJson.put(EVENT_SOCKET_ID_KEY, socketId);
        } catch (JSONException e) {
            _log.error("Build data event json failed", e);
        }
        var result = new PluginResult(PluginResult.Status.OK, eventJson);
        result.setKeepCallback(true);
        callback.sendPluginResult(result);
    }

    // Structures
    // --------------------------------------------------
    private static class TcpSocketEntry {
        /**
         * Pairs a socket with its reader thread so tcp_close can stop both.
         */
        public final Socket socket;
        public final Thread thread;

        public TcpSocketEntry(Socket socket, Thread thread) {
            this.socket = socket;
            this.thread = thread;
        }
    }

    private static class WsSocketEntry {
        /**
         * volatile because the socket is assigned on the thread running ws_open and read by
         * ws_send and ws_close on other threads. It stays null until newWebSocket returns.
         */
        public volatile WebSocket socket;
        /**
         * Set by onOpen and cleared by onFailure to tell a failed connect apart from a dropped
         * connection.
         */
        public final AtomicBoolean opened = new AtomicBoolean(false);
    }
}
