/*
 * Opens a TCP tunnel to a host and port reached through a relay WebSocket, carrying bytes as
 * base64 text inside JSON frames tagged with one stream id. open connects the socket, sends
 * stream_open, and blocks until the listener sees a matching stream_opened, a failure, or the
 * timeout. The returned handle can then bind a loopback listener that accepts a single client: a
 * daemon thread turns that client's bytes into stream_data frames, while incoming stream_data is
 * written back to the client from the WebSocket listener callbacks. Remote bytes that arrive
 * before the client connects are buffered under a lock, and close runs once to tear down the
 * sockets, WebSocket and executor.
 */
package app.zalravan.sdk.cloud;

import app.zalravan.sdk.core.EnvType;
import app.zalravan.sdk.core.RequestContext;
import app.zalravan.sdk.core.concurrency.ZalravanThreadFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VPC connector TCP tunnel over a relay WebSocket.
 *
 * <p>Protocol (JSON frames):
 * <ul>
 *   <li>{@code stream_open} / {@code stream_opened} — stream handshake</li>
 *   <li>{@code stream_data} — bidirectional bytes after handshake (base64 payload)</li>
 *   <li>{@code stream_close} / {@code stream_error} — teardown</li>
 * </ul>
 */
public final class VpcConnectorTunnelClient {

    private static final Logger LOG = LoggerFactory.getLogger(VpcConnectorTunnelClient.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Used by the three-argument open for both the WebSocket connect and the wait for
     * stream_opened.
     */
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(20);

    private VpcConnectorTunnelClient() {}

    /**
     * All three values are sent as they are in the stream_open frame.
     */
    public record VpcConnectorTunnelTarget(String cloudTag, String host, int port) {}

    /**
     * Opens a relay WebSocket and a stream to {@code host:port} on the VPC side through the
     * connector. Use {@link VpcConnectorTunnelHandle#startLocalProxy} to get a loopback port
     * for JDBC/HTTP clients.
     */
    public static VpcConnectorTunnelHandle open(
            VpcConnectorTunnelTarget target, EnvType environment, RequestContext auth) {
        return open(target, environment, auth, DEFAULT_TIMEOUT);
    }

    /**
     * The timeout applies separately to connecting and to the handshake, so the worst case is
     * about twice its length, for example about 40 seconds with the 20-second default. A handshake
     * failure closes the handle, which sends stream_close and aborts the socket, before the
     * IllegalStateException is thrown.
     */
    public static VpcConnectorTunnelHandle open(
            VpcConnectorTunnelTarget target, EnvType environment, RequestContext auth, Duration timeout) {
        String wsUrl = CloudRuntimeUtil.buildVpcConnectorRelayWebSocketUrl(environment, auth);
        // Every frame carries this id, and the listener drops incoming frames whose stream_id
        // differs, so it must stay the same for the life of the handle.
        String streamId = "relay_" + System.currentTimeMillis() + "_" + randomSuffix();
        // The handle exists before connecting because its listener has to be passed to buildAsync
        // and completes the handle's openedSignal.
        VpcConnectorTunnelHandle handle = new VpcConnectorTunnelHandle(streamId);

        HttpClient httpClient = HttpClient.newHttpClient();
        CompletableFuture<WebSocket> connectFuture = httpClient.newWebSocketBuilder()
                .connectTimeout(timeout)
                .buildAsync(URI.create(wsUrl), handle.listener);

        WebSocket ws;
        try {
            ws = connectFuture.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new IllegalStateException("VPC connector relay WebSocket failed to open", e);
        }
        // sendDataFrame and close skip sending while this is still null.
        handle.webSocket = ws;

        Map<String, Object> openMsg = new LinkedHashMap<>();
        openMsg.put("type", "stream_open");
        openMsg.put("stream_id", streamId);
        openMsg.put("cloud_tag", target.cloudTag());
        openMsg.put("host", target.host());
        openMsg.put("port", target.port());
        sendJson(ws, openMsg);

        // The listener completes this on stream_opened and fails it on stream_error, a socket
        // error, or a close before opening; an ExecutionException is unwrapped below so the
        // message comes from the real cause.
        try {
            handle.openedSignal.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            handle.close();
            throw new IllegalStateException("VPC connector stream open timed out");
        } catch (Exception e) {
            handle.close();
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            throw new IllegalStateException("VPC connector stream open failed: " + cause.getMessage(), cause);
        }

        return handle;
    }

    private static void sendJson(WebSocket ws, Map<String, Object> message) {
        try {
            String json = MAPPER.writeValueAsString(message);
            // join waits for the send to finish, so a failed send surfaces here and a caller's
            // next send starts only after this one completes.
            ws.sendText(json, true).join();
        } catch (Exception e) {
            throw new IllegalStateException("Failed to send VPC connector tunnel message", e);
        }
    }

    private static String randomSuffix() {
        // The value is below one billion, so it takes at most six base-36 characters.
        return Long.toString((long) (Math.random() * 1_000_000_000), 36);
    }

    /** Active relay stream with a loopback TCP listener that forwards to the VPC target. */
    public static final class VpcConnectorTunnelHandle implements AutoCloseable {
        private final String streamId;
        private final CompletableFuture<Void> openedSignal = new CompletableFuture<>();
        /**
         * Makes close run once and stops the local-to-remote loop before each read.
         */
        private final AtomicBoolean closed = new AtomicBoolean(false);
        private final TunnelWebSocketListener listener;
        /**
         * These three are volatile because they are written on one thread and read on the proxy
         * thread and the WebSocket listener threads.
         */
        private volatile WebSocket webSocket;
        private volatile ServerSocket serverSocket;
        private volatile Socket acceptedSocket;
        /**
         * Also serves as the lock that hands acceptedSocket over from the proxy thread to
         * onRemoteData.
         */
        private final ByteArrayOutputStream pendingRemoteData = new ByteArrayOutputStream();
        /**
         * Stays null until startLocalProxy runs.
         */
        private ExecutorService proxyExecutor;

        private VpcConnectorTunnelHandle(String streamId) {
            this.streamId = streamId;
            this.listener = new TunnelWebSocketListener(streamId, openedSignal, this::onRemoteData, this::onRemoteClose);
        }

        public String streamId() {
            return streamId;
        }

        /**
         * Binds an ephemeral loopback port, accepts one connection, and relays until either side closes.
         * Call once after {@link VpcConnectorTunnelClient#open}.
         */
        public int startLocalProxy(Duration acceptTimeout) {
            ServerSocket server;
            try {
                // Port 0 asks for an ephemeral port, with a backlog of 50, bound only to the
                // loopback address.
                server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                // A zero duration makes accept wait with no limit, as ServerSocket treats a zero
                // timeout as infinite.
                server.setSoTimeout((int) acceptTimeout.toMillis());
            } catch (IOException e) {
                throw new IllegalStateException("Failed to bind VPC connector tunnel local proxy", e);
            }
            serverSocket = server;
            int localPort = server.getLocalPort();
            // A single daemon thread does both the accept and the blocking relay loop, so it does
            // not keep the JVM alive.
            proxyExecutor = Executors.newSingleThreadExecutor(
                    ZalravanThreadFactory.daemon("zalravan-vpc-tunnel-proxy"));
            proxyExecutor.submit(() -> {
                Socket socket;
                try {
                    socket = server.accept();
                } catch (SocketTimeoutException e) {
                    LOG.warn("VPC connector tunnel local proxy accept timed out after {}", acceptTimeout);
                    // An accept timeout tears down the whole tunnel, not just the listener.
                    closeServerSocketQuietly();
                    close();
                    return;
                } catch (IOException e) {
                    // close closes the server socket to unblock accept, so an exception after
                    // closing is expected and not logged.
                    if (!closed.get()) {
                        LOG.warn("VPC connector tunnel local proxy accept failed: {}", e.toString());
                    }
                    close();
                    return;
                }
                // Closing the listener right after the first accept means only one client is ever
                // served.
                closeServerSocketQuietly();
                // onRemoteData writes only after this is set. Remote data arriving before a local
                // client connects is buffered and written once it connects.
                try {
                    synchronized (pendingRemoteData) {
                        acceptedSocket = socket;
                        pendingRemoteData.writeTo(socket.getOutputStream());
                        socket.getOutputStream().flush();
                        pendingRemoteData.reset();
                    }
                    // Blocks this thread until the client sends EOF, the handle closes, or a read
                    // fails; the finally block then closes the handle.
                    relayLocalToRemote(socket);
                } catch (IOException e) {
                    LOG.debug("VPC connector tunnel local->remote relay ended: {}", e.toString());
                } finally {
                    close();
                }
            });
            return localPort;
        }

        private void relayLocalToRemote(Socket socket) throws IOException {
            byte[] buf = new byte[8192];
            InputStream in = socket.getInputStream();
            int n;
            // A read blocked here is released when close closes the socket.
            while (!closed.get() && (n = in.read(buf)) != -1) {
                // Each frame gets a fresh array sized to the bytes read, for example a 100-byte
                // read becomes a 100-byte copy, because buf is reused by the next read.
                byte[] chunk = n == buf.length ? buf.clone() : Arrays.copyOf(buf, n);
                sendDataFrame(chunk);
            }
        }

        private void sendDataFrame(byte[] chunk) {
            WebSocket ws = webSocket;
            // Data read after close or before the socket is set is dropped.
            if (ws == null || closed.get()) {
                return;
            }
            Map<String, Object> msg = new LinkedHashMap<>();
            msg.put("type", "stream_data");
            msg.put("stream_id", streamId);
            // Base64 grows the payload by a third, so a full 8192-byte chunk becomes 10924
            // characters.
            msg.put("data", Base64.getEncoder().encodeToString(chunk));
            sendJson(ws, msg);
        }

        /**
         * Runs on the WebSocket listener thread; the lock covers only the check and buffering, and
         * the socket write happens outside it, so buffering has no size limit until a client
         * connects.
         */
        private void onRemoteData(byte[] data) {
            Socket socket;
            synchronized (pendingRemoteData) {
                socket = acceptedSocket;
                if (socket == null) {
                    pendingRemoteData.write(data, 0, data.length);
                    return;
                }
            }
            if (socket.isClosed()) {
                return;
            }
            try {
                socket.getOutputStream().write(data);
                socket.getOutputStream().flush();
            } catch (IOException e) {
                LOG.debug("VPC connector tunnel remote->local relay write failed: {}", e.toString());
                // A failed write to the local client ends the whole tunnel.
                close();
            }
        }

        private void onRemoteClose() {
            close();
        }

        @Override
        public void close() {
            // compareAndSet lets close be called from the caller, the proxy thread and the
            // listener while only the first call does the work.
            if (!closed.compareAndSet(false, true)) {
                return;
            }
            closeServerSocketQuietly();
            Socket socket = acceptedSocket;
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            WebSocket ws = webSocket;
            if (ws != null) {
                try {
                    // stream_close is sent best-effort and send failures are ignored; abort then
                    // drops the connection without a WebSocket close handshake.
                    Map<String, Object> closeMsg = Map.of("type", "stream_close", "stream_id", streamId);
                    sendJson(ws, closeMsg);
                } catch (RuntimeException ignored) {
                }
                ws.abort();
            }
            if (proxyExecutor != null) {
                // Interrupts the proxy thread; this also runs when close is called from that
                // thread's own finally block.
                proxyExecutor.shutdownNow();
            }
        }

        /**
         * Safe to call more than once, since an already closed server socket is skipped.
         */
        private void closeServerSocketQuietly() {
            ServerSocket server = serverSocket;
            if (server != null && !server.isClosed()) {
                try {
                    server.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Joins text fragments into whole messages and dispatches them by type; binary frames are
     * ignored.
     */
    private static final class TunnelWebSocketListener implements WebSocket.Listener {
        private final String streamId;
        private final CompletableFuture<Void> openedSignal;
        private final Consumer<byte[]> onData;
        private final Runnable onClose;
        /**
         * The WebSocket delivers one message at a time because request(1) is called after each
         * one, so this buffer needs no locking.
         */
        private final StringBuilder textBuffer = new StringBuilder();

        TunnelWebSocketListener(
                String streamId,
                CompletableFuture<Void> openedSignal,
                Consumer<byte[]> onData,
                Runnable onClose) {
            this.streamId = streamId;
            this.openedSignal = openedSignal;
            this.onData = onData;
            this.onClose = onClose;
        }

        @Override
        public void onOpen(WebSocket webSocket) {
            // The default onOpen requests the first message; without it nothing would be
            // delivered.
            WebSocket.Listener.super.onOpen(webSocket);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            textBuffer.append(data);
            if (!last) {
                // Each fragment must be followed by request(1), otherwise the next part is never
                // delivered.
                webSocket.request(1);
                return null;
            }
            String full = textBuffer.toString();
            textBuffer.setLength(0);
            // The message is handled before the next one is requested, so frames are processed
            // strictly in arrival order.
            handleMessage(full);
            webSocket.request(1);
            return null;
        }

        /**
         * Malformed JSON and frames with a missing or different stream_id are silently ignored.
         */
        private void handleMessage(String json) {
            JsonNode node;
            try {
                node = MAPPER.readTree(json);
            } catch (IOException e) {
                return;
            }
            JsonNode idNode = node.get("stream_id");
            if (idNode == null || !streamId.equals(idNode.asText())) {
                return;
            }
            // A missing type becomes an empty string and falls to the no-op default.
            String type = node.path("type").asText("");
            switch (type) {
                case "stream_opened" -> openedSignal.complete(null);
                case "stream_data" -> {
                    JsonNode dataNode = node.get("data");
                    if (dataNode != null && dataNode.isTextual()) {
                        onData.accept(Base64.getDecoder().decode(dataNode.asText()));
                    }
                }
                // Before the handshake completes, the error fails the pending open so open throws
                // this message; afterwards it closes the handle.
                case "stream_error" -> {
                    String message = node.path("message").asText("VPC connector stream error");
                    if (!openedSignal.isDone()) {
                        openedSignal.completeExceptionally(new IllegalStateException(message));
                    } else {
                        onClose.run();
                    }
                }
                case "stream_close" -> onClose.run();
                default -> {}
            }
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            // A socket error fails a pending open first, so open reports it, then closes the
            // handle.
            if (!openedSignal.isDone()) {
                openedSignal.completeExceptionally(error);
            }
            onClose.run();
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            if (!openedSignal.isDone()) {
                openedSignal.completeExceptionally(
                        new IllegalStateException("VPC connector relay WebSocket closed before stream opened"));
            }
            onClose.run();
            return null;
        }

        @Override
        public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
            // Binary frames are dropped, but the next message is still requested so delivery keeps
            // going.
            webSocket.request(1);
            return null;
        }
    }
}
