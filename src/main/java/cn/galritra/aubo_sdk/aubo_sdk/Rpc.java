package cn.galritra.aubo_sdk.aubo_sdk;

import cn.galritra.aubo_sdk.aubo.AuboApi;
import cn.galritra.aubo_sdk.aubo.exceptions.RobotException;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPC side of the SDK: the AuboApi facade (robot names, robot/axis interfaces and the service
 * wrappers) bound to one RpcRemote. The RpcRemote is created with this object and kept for its
 * whole life, so a disconnect listener registered on it stays across connects.
 */
public class Rpc extends AuboApi {

    private static final Logger log = LoggerFactory.getLogger(Rpc.class);

    private final RpcRemote wsClient = new RpcRemote();

    /**
     * Set once the service wrappers have been built on wsClient, which happens on the first
     * successful connect.
     */
    private volatile boolean apiInitialized = false;

    public RpcRemote getWsClient() {
        return wsClient;
    }

    /**
     * Opens ws://ip:port and, when it opens within timeoutMs, builds the service wrappers on it.
     * Robot and axis interfaces come later, from login.
     */
    public boolean connectRpcServer(String ip, int port, int timeoutMs) {
        boolean connected = wsClient.connect(String.format("ws://%s:%d", ip, port), timeoutMs);
        if (connected) {
            init(wsClient);
            apiInitialized = true;
        }
        return connected;
    }

    public boolean disconnectRpcServer() {
        return wsClient.disconnect();
    }

    /**
     * The state of the socket itself; the RPC channel has no ping of its own.
     */
    public CompletableFuture<Boolean> hasConnected() {
        return CompletableFuture.completedFuture(wsClient.isOpen());
    }

    public boolean isApiInitialized() {
        return apiInitialized;
    }

    public boolean isRpcSocketOpen() {
        return wsClient.isOpen();
    }

    /**
     * Sends "login" with the user and password. When the controller accepts them, the robot and
     * axis names are fetched again (updateRobotNames), so a successful login also refreshes the
     * cached names and interfaces. A refusal, whether a false reply or an error reply, completes
     * with false.
     */
    public CompletableFuture<Boolean> login(String usrName, String passWord) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        try {
            Boolean accepted = wsClient.request("login", new Object[]{usrName, passWord}, Boolean.class);
            if (Boolean.TRUE.equals(accepted)) {
                result.complete(updateRobotNames());
            } else {
                log.warn("RPC login refused for user {}", usrName);
                result.complete(false);
            }
        } catch (ExecutionException e) {
            log.warn("RPC login failed for user {}: {}", usrName, e.getMessage());
            result.complete(false);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            result.completeExceptionally(e);
        } catch (Exception e) {
            result.completeExceptionally(e);
        }
        return result;
    }

    /**
     * Sends the text as it is, outside the request/response pairing.
     */
    public void sendMsg2Server(String msg) {
        wsClient.send(msg);
    }

    /**
     * WebSocket client of the RPC channel, speaking JSON-RPC 2.0: a call goes out as
     * {"jsonrpc":"2.0","method":m,"params":[...],"id":n} and is answered by {"id":n,"result":...}
     * or {"id":n,"error":{"code":..,"message":..}}. Each connect opens a new socket; the object
     * itself, its request ids and its disconnect listener stay.
     */
    public static class RpcRemote {

        private static final Logger log = LoggerFactory.getLogger(RpcRemote.class);

        /**
         * How long request waits for its answer, in milliseconds.
         */
        private static final int DEFAULT_REQUEST_TIMEOUT_MS = 5000;

        private final Gson gson = new Gson();
        private final AtomicLong idGenerator = new AtomicLong(1L);
        /**
         * Requests sent and not yet answered, by id. onClose fails whatever is left.
         */
        private final Map<Long, CompletableFuture<JsonObject>> pendingRequests = new ConcurrentHashMap<>();
        private final Object connectionLock = new Object();

        private volatile WebSocketClient socket;
        private volatile String url = "";

        private volatile DisconnectListener disconnectListener;
        private volatile Object disconnectThisObj;

        /**
         * Returns at once when a socket to the same url is already open. Another open socket is
         * closed first.
         */
        public boolean connect(final String targetUrl, final int timeoutMs) {
            synchronized (connectionLock) {
                WebSocketClient current = this.socket;
                if (current != null && current.getReadyState() == ReadyState.OPEN && url.equals(targetUrl)) {
                    return true;
                }
                if (current != null && current.getReadyState() == ReadyState.OPEN) {
                    current.close(CloseFrame.NORMAL, "Reconnect");
                }

                WebSocketClient client = new WebSocketClient(URI.create(targetUrl)) {
                    private volatile boolean opened = false;

                    @Override
                    public void onOpen(ServerHandshake handshakeData) {
                        log.info("RPC ws client established: {}", targetUrl);
                        opened = true;
                        url = targetUrl;
                    }

                    @Override
                    public void onMessage(String message) {
                        handleMessage(message);
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        log.info("RPC ws client closed: code={}, reason={}, remote={}", code, reason, remote);
                        // A socket replaced by a later connect no longer owns the shared state.
                        if (socket != this) {
                            return;
                        }
                        url = "";
                        failPendingRequests("RPC connection closed");
                        if (opened) {
                            notifyDisconnect(!remote);
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                        log.error("RPC ws client error: {}", ex.getMessage());
                    }
                };
                this.socket = client;

                try {
                    if (client.connectBlocking(timeoutMs, TimeUnit.MILLISECONDS)) {
                        return true;
                    }
                    log.warn("RPC connection to {} not opened within {}ms", targetUrl, timeoutMs);
                    client.close();
                    return false;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    log.error("RPC connection was interrupted", e);
                    return false;
                }
            }
        }

        /**
         * Starts the close handshake. Returns true when nothing is open as well.
         */
        public boolean disconnect() {
            synchronized (connectionLock) {
                WebSocketClient current = this.socket;
                if (current == null || current.getReadyState() != ReadyState.OPEN) {
                    return true;
                }
                try {
                    current.close(CloseFrame.NORMAL, "Normal closure");
                    return true;
                } catch (Exception e) {
                    log.error("RPC disconnection exception", e);
                    return false;
                }
            }
        }

        public boolean isOpen() {
            WebSocketClient current = this.socket;
            return current != null && current.getReadyState() == ReadyState.OPEN;
        }

        public void send(String text) {
            WebSocketClient current = this.socket;
            if (current == null || current.getReadyState() != ReadyState.OPEN) {
                log.warn("RPC client not connected, message dropped");
                return;
            }
            current.send(text);
        }

        /**
         * Calls method with params (null sends an empty list) and waits for the answer. The
         * result is decoded with Gson into type; an enum also accepts a number, taken as the
         * constant's position. An error answer throws ExecutionException carrying the
         * controller's message, with a RobotException of the same message as its cause; so do a
         * closed socket and a missing answer.
         */
        public <T> T request(String method, Object[] params, Class<T> type) throws ExecutionException, InterruptedException {
            long id = idGenerator.getAndIncrement();
            JsonObject call = new JsonObject();
            call.addProperty("jsonrpc", "2.0");
            call.addProperty("method", method);
            call.add("params", params == null ? new JsonArray() : gson.toJsonTree(params));
            call.addProperty("id", id);

            CompletableFuture<JsonObject> reply = new CompletableFuture<>();
            pendingRequests.put(id, reply);
            JsonObject response;
            try {
                WebSocketClient current = this.socket;
                if (current == null || current.getReadyState() != ReadyState.OPEN) {
                    throw failure("RPC client is not connected");
                }
                current.send(gson.toJson(call));
                response = reply.get(DEFAULT_REQUEST_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            } catch (TimeoutException e) {
                throw failure("RPC request timed out: " + method);
            } catch (ExecutionException e) {
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                throw new ExecutionException(cause.getMessage(), cause);
            } catch (RuntimeException e) {
                // The socket can close between the state check and the send.
                throw failure("RPC send failed: " + e.getMessage());
            } finally {
                pendingRequests.remove(id);
            }

            JsonElement error = response.get("error");
            if (error != null && !error.isJsonNull()) {
                throw failure(errorMessageOf(error));
            }
            try {
                return decodeResult(response.get("result"), type);
            } catch (RuntimeException e) {
                throw new ExecutionException("Cannot decode the reply of " + method + " as " + type.getSimpleName() + ": " + e.getMessage(), e);
            }
        }

        /**
         * thisObj is kept with the listener; the listener is called directly.
         */
        public void registerDisconnectEvent(DisconnectListener listener, Object thisObj) {
            this.disconnectListener = listener;
            this.disconnectThisObj = thisObj;
        }

        private void handleMessage(String message) {
            JsonElement parsed;
            try {
                parsed = JsonParser.parseString(message);
            } catch (Exception e) {
                log.warn("Unreadable RPC message: {}", message);
                return;
            }
            if (!parsed.isJsonObject()) {
                log.warn("RPC message is not an object: {}", message);
                return;
            }
            JsonObject response = parsed.getAsJsonObject();
            JsonElement idElement = response.get("id");
            if (idElement == null || !idElement.isJsonPrimitive() || !idElement.getAsJsonPrimitive().isNumber()) {
                log.debug("RPC message without a request id: {}", message);
                return;
            }
            CompletableFuture<JsonObject> reply = pendingRequests.remove(idElement.getAsLong());
            if (reply != null) {
                reply.complete(response);
            }
        }

        private <T> T decodeResult(JsonElement result, Class<T> type) {
            if (result == null || result.isJsonNull()) {
                return null;
            }
            if (type.isEnum() && result.isJsonPrimitive() && result.getAsJsonPrimitive().isNumber()) {
                T[] constants = type.getEnumConstants();
                int position = result.getAsInt();
                return (position >= 0 && position < constants.length) ? constants[position] : null;
            }
            return gson.fromJson(result, type);
        }

        private static String errorMessageOf(JsonElement error) {
            if (error.isJsonObject()) {
                JsonElement message = error.getAsJsonObject().get("message");
                if (message != null && !message.isJsonNull()) {
                    return message.isJsonPrimitive() ? message.getAsString() : message.toString();
                }
            } else if (error.isJsonPrimitive()) {
                return error.getAsString();
            }
            return error.toString();
        }

        private static ExecutionException failure(String message) {
            return new ExecutionException(message, new RobotException(message));
        }

        private void failPendingRequests(String reason) {
            for (CompletableFuture<JsonObject> reply : pendingRequests.values()) {
                reply.completeExceptionally(new RobotException(reason));
            }
            pendingRequests.clear();
        }

        private void notifyDisconnect(boolean isExplicit) {
            DisconnectListener listener = this.disconnectListener;
            if (listener == null) {
                return;
            }
            try {
                listener.onDisconnect(isExplicit);
            } catch (Exception e) {
                log.error("RPC disconnect listener failed", e);
            }
        }

        /**
         * 断开连接监听器接口
         */
        @FunctionalInterface
        public interface DisconnectListener {
            /**
             * isExplicit is true when this side closed the socket.
             */
            void onDisconnect(boolean isExplicit);
        }
    }
}
