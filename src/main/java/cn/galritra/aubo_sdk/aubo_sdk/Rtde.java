/*
 * Keeps one WebSocket client session to a recipe-based data server: it connects with a timeout,
 * checks liveness with ping/pong text frames keyed by a token, registers recipes (topic lists
 * bound to numbered channels) and routes incoming JSON-array frames to callbacks by channel
 * number. Incoming frames are parsed on the socket thread and queued on a one-thread callback
 * pool. Channels 90 and up go to the realtime robot-state callback, and lower channels go to the
 * general message callback and then to any per-channel subscriber. A two-thread scheduler runs
 * timeouts, sends and closes. Channel numbers 0 to 99 come from free sets under a lock, and
 * close() shuts both pools down for good.
 */
package cn.galritra.aubo_sdk.aubo_sdk;

import cn.galritra.aubo_sdk.aubo.enums.AuboErrorCodes;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Its fields are read and written from the caller's thread, the socket thread, the scheduler
 * threads and the callback thread, so the shared maps and sets are concurrent collections.
 */
public class Rtde {

    private static final Logger log = LoggerFactory.getLogger(Rtde.class);

    // 回调执行器（每个实例一个，由 close() 关闭）
    private final ExecutorService callbackExecutor;

    // 常量定义
    private static final int MAX_CHANNELS = 100;
    /**
     * Channel numbers from this value up to MAX_CHANNELS - 1 (90 to 99) are routed only to the
     * realtime callback; 0 to 89 go to the general callback and channel subscribers.
     */
    private static final int REALTIME_CHANNEL_START = 90;
    /**
     * Milliseconds a ping waits for its pong before hasConnected() settles with false.
     */
    private static final int DEFAULT_PING_TIMEOUT = 1000;
    /**
     * Seconds, used both by the connect timeout task and as the wait passed to connectBlocking.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 5;

    // WebSocket 客户端
    private WebSocketClient wsClient = null;
    
    // 消息回调
    private BiConsumer<Integer, List<Object>> onMessageCallback = null;
    /**
     * Wrapped in a CallbackHolder so that a non-null thisObj moves the call off the dispatch
     * thread.
     */
    private CallbackHolder onRealtimeRobotMessageCallBack = null;

    // 连接状态
    private String currentUrl = null;
    /**
     * Set by disconnectRtdeServer and completed with true, then cleared, by the next onClose of
     * any client this instance created.
     */
    private CompletableFuture<Boolean> disconnectFuture;
    
    // 连接ID生成器，用于唯一标识每个连接操作
    private final AtomicLong connectionIdGenerator = new AtomicLong(1L);
    /**
     * Connect-timeout tasks keyed by connection id; an entry leaves on open, error or timeout, or
     * in bulk through cleanupPendingTasks.
     */
    private final Map<Long, ScheduledFuture<?>> pendingTasks = new ConcurrentHashMap<>();
    
    // 调度器
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, r -> {
        // Daemon threads, so an instance that is never closed does not keep the JVM alive; both
        // threads share this name.
        Thread t = new Thread(r, "Rtde-Scheduler");
        t.setDaemon(true);
        return t;
    });

    // Topic 和 Channel 管理
    private final Set<Integer> reservedInputChannels;
    /**
     * This set and the input set above hold free channel numbers; allocateChannel takes from them
     * and unsubscribeChannel returns output channels that setTopic recorded.
     */
    private final Set<Integer> reservedOutputChannels;
    /**
     * Topic name to topic id, filled in the constructor from RtdeRecipe's output topics;
     * from-server recipe segments must be keys here.
     */
    private final Map<String, Integer> outputMap;
    /**
     * To-server segments are checked against this map; the constructor leaves it empty, and
     * getInputMaps hands out the live instance.
     */
    private final Map<String, Integer> inputMap;
    /**
     * Recipes by allocated channel; a channel present in fromServerRecipes is what lets
     * unsubscribeChannel put it back in the free set.
     */
    private final Map<Integer, RtdeRecipeObj> toServerRecipes;
    private final Map<Integer, RtdeRecipeObj> fromServerRecipes;
    /**
     * One subscriber per channel; subscribing again to a channel replaces the earlier holder.
     */
    private final Map<Integer, InputCallbackHolder> inputCbs;
    
    // Ping-Pong 机制
    private final Map<String, PingPongResolve> pingPongMap;
    
    // JSON 处理工具
    private final Gson gson;
    private final RtdeRecipe rtdeRecipe;

    /**
     * Each instance has its own callbackExecutor, and its callback holders run on that pool.
     */
    public Rtde() {
        // 初始化执行器
        callbackExecutor = Executors.newFixedThreadPool(1, r -> {
            // The pool has one thread, so callbacks that run on it are serialized in arrival
            // order.
            Thread t = new Thread(r, "Rtde-Callback");
            t.setDaemon(true);
            return t;
        });

        // 初始化集合
        this.reservedInputChannels = new CopyOnWriteArraySet<>();
        this.reservedOutputChannels = new CopyOnWriteArraySet<>();
        this.outputMap = new ConcurrentHashMap<>();
        this.inputMap = new ConcurrentHashMap<>();
        this.toServerRecipes = new ConcurrentHashMap<>();
        this.fromServerRecipes = new ConcurrentHashMap<>();
        this.inputCbs = new ConcurrentHashMap<>();
        this.pingPongMap = new ConcurrentHashMap<>();
        this.gson = new Gson();

        // 初始化通道
        for (int i = 0; i < MAX_CHANNELS; i++) {
            // Inserted 0 to 99 in ascending order; CopyOnWriteArraySet iterates in insertion
            // order, so a channel released and re-added moves to the end, e.g. releasing 0 makes 1
            // the next fallback pick.
            reservedInputChannels.add(i);
            reservedOutputChannels.add(i);
        }

        // 加载配方配置
        this.rtdeRecipe = RtdeRecipe.getInstance();
        // Only output topics are loaded here, so from-server recipes can name these topics by
        // name.
        for (Map.Entry<String, RtdeRecipe.TopicConfig> e : this.rtdeRecipe.getAllOutputTopics().entrySet()) {
            RtdeRecipe.TopicConfig value = e.getValue();
            outputMap.put(value.getTopicName(), value.getTopicId());
        }
    }

    // ===================== 连接管理方法 =====================

    public CompletableFuture<Boolean> connectRtdeServer(String ip, int port) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        final String url = String.format("ws://%s:%d", ip, port);
        // The id ties this attempt to its timeout task in pendingTasks so only that task is
        // removed on open or error.
        final long taskId = connectionIdGenerator.getAndIncrement();

        WebSocketClient client = this.wsClient;
        // The short-circuit needs the same formatted URL; the same server reached by another host
        // string counts as a different URL and gets a new client.
        if (client != null && client.getReadyState() == ReadyState.OPEN && this.currentUrl.equals(url)) {
            result.complete(true);
            return result;
        }
        // An open client to another address is closed before a new client replaces it.
        if (client != null && client.getReadyState() == ReadyState.OPEN) {
            client.close();
        }

        try {
            // After DEFAULT_CONNECT_TIMEOUT seconds this fails the result with TimeoutException
            // unless open or an error settled it first; it does not close the client.
            ScheduledFuture<?> timeoutTask = scheduler.schedule(() -> {
                if (!result.isDone()) {
                    result.completeExceptionally(new TimeoutException("Connection timeout"));
                    pendingTasks.remove(taskId);
                }
            }, DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS);

            pendingTasks.put(taskId, timeoutTask);

            // The new client is stored before it connects, so its callbacks can test wsClient ==
            // this to learn whether a later connect has replaced it.
            this.wsClient = new WebSocketClient(URI.create(url)) {
                @Override
                public void onOpen(ServerHandshake serverHandshake) {
                    log.info("RTDE WebSocket connection established: {}", url);
                    // Set only on open, so a failed attempt leaves currentUrl as it was.
                    currentUrl = url;
                    timeoutTask.cancel(false);
                    pendingTasks.remove(taskId);
                    result.complete(true);
                }

                @Override
                public void onMessage(String message) {
                    handleWebSocketMessage(message);
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {

                    log.warn("RTDE WebSocket closed: code={}, reason={}, remote={}", code, reason, remote);
                    // Clearing the url means the next connectRtdeServer call will not
                    // short-circuit. This runs for remote closes as well as disconnect(). A client
                    // that a later connect replaced no longer owns the url or the pending tasks.
                    if (wsClient == this) {
                        currentUrl = null;
                    }
                    // Completed whichever client closed, so a disconnect waiting on an older
                    // client can be settled by a newer one's close.
                    if (disconnectFuture != null && !disconnectFuture.isDone()) {
                        disconnectFuture.complete(true);
                        disconnectFuture = null;
                    }
                    if (wsClient == this) {
                        cleanupPendingTasks();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    log.error("RTDE WebSocket error: {}", ex.getMessage(), ex);
                    // Errors after the open has settled the result are only logged; the future is
                    // already done.
                    timeoutTask.cancel(false);
                    pendingTasks.remove(taskId);
                    if (!result.isDone()) {
                        result.completeExceptionally(ex);
                    }
                }
            };

            // connectBlocking runs on a scheduler thread so the caller is not blocked, occupying
            // one of the two threads for up to five seconds. On its own timeout it returns false
            // without throwing, and the scheduled timeout task settles the result.
            CompletableFuture.runAsync(() -> {
                try {
                    wsClient.connectBlocking(DEFAULT_CONNECT_TIMEOUT, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    if (!result.isDone()) {
                        result.completeExceptionally(e);
                    }
                } catch (Exception e) {
                    if (!result.isDone()) {
                        result.completeExceptionally(e);
                    }
                }
            }, scheduler);

        } catch (Exception e) {
            result.completeExceptionally(new RuntimeException("Connection failed: " + e.getMessage(), e));
        }

        return result;
    }

    private void handleWebSocketMessage(String message) {
        // Any frame that contains the pong marker anywhere is treated as a pong and never reaches
        // channel dispatch.
        if (message.contains("__pong${")) {
            handlePongMessage(message);
        } else {
            analysisReceiveData(message);
        }
    }

    private void handlePongMessage(String message) {
        try {
            // Example: "__pong${100042}__" strips to "100042", the key hasConnected stored.
            String pingKey = message.replace("__pong${", "").replace("}__", "");
            // 注意：客户端不需要处理 ping 消息，只需要处理 pong 响应

            PingPongResolve resolve = pingPongMap.remove(pingKey);
            // Null means the timeout or cleanupPendingTasks already removed the entry, so a late
            // pong changes nothing.
            if (resolve != null) {
                if (resolve.getCheckPongTimeout() != null) {
                    resolve.getCheckPongTimeout().cancel(false);
                }
                if (!resolve.getFuture().isDone()) {
                    resolve.getFuture().complete(true);
                }
            }
        } catch (Exception e) {
            log.error("Error handling pong message", e);
        }
    }

    /**
     * 连接服务接口
     *
     * @param ip   服务IP
     * @param port 服务端口号
     * @return AUBO_OK 表示连接成功，已连接时返回 1，失败返回 -AUBO_BAD_STATE
     */
    public CompletableFuture<Integer> connect(String ip, int port) {
        // A successful ping round-trip returns 1 without touching the socket; otherwise a fresh
        // connect is made.
        return hasConnected().thenCompose(hasConnected -> {
            if (hasConnected) {
                return CompletableFuture.completedFuture(1);
            }
            // A false open result and any exception, such as the connect TimeoutException, both
            // map to -AUBO_BAD_STATE.
            return connectRtdeServer(ip, port)
                    .thenApply(connectRes -> connectRes ? AuboErrorCodes.AUBO_OK.getCode() : -AuboErrorCodes.AUBO_BAD_STATE.getCode())
                    .exceptionally(throwable -> {
                        log.error("Connection failed", throwable);
                        return -AuboErrorCodes.AUBO_BAD_STATE.getCode();
                    });
        });
    }

    /**
     * 断开服务接口
     */
    public CompletableFuture<Integer> disconnect() {
        // False, returned when no client is open, maps to -AUBO_BAD_STATE just like an exception
        // does.
        return disconnectRtdeServer()
                .thenApply(disconnectRes -> disconnectRes ? AuboErrorCodes.AUBO_OK.getCode() : -AuboErrorCodes.AUBO_BAD_STATE.getCode())
                .exceptionally(throwable -> {
                    log.error("Disconnection failed", throwable);
                    return -AuboErrorCodes.AUBO_BAD_STATE.getCode();
                });
    }

    public CompletableFuture<Boolean> disconnectRtdeServer() {
        CompletableFuture<Boolean> result = new CompletableFuture<>();

        WebSocketClient client = this.wsClient;
        // Nothing to close: the result settles with false at once and disconnectFuture is left
        // alone.
        if (client == null || client.getReadyState() != ReadyState.OPEN) {
            result.complete(false);
            return result;
        }

        // Stored before the close is queued so onClose can complete it; the result only settles
        // with true once the socket reports the close.
        disconnectFuture = result;

        scheduler.execute(() -> {
            try {
                // Reads wsClient when the task runs, not the client checked above.
                wsClient.close(CloseFrame.NORMAL, "Normal closure");
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        });

        return result;
    }

    // ===================== 消息处理方法 =====================

    private void analysisReceiveData(String message) {
        try {
            // Example: [5, 1.5, "on", [1,2]] gives channel 5 and msg [1.5, "on", JsonArray [1,2]].
            // Non-array text or a non-numeric first element throws here, and the frame is logged
            // and dropped.
            JsonArray jsonArray = JsonParser.parseString(message).getAsJsonArray();

            // An empty array "[]" carries no channel and is dropped.
            if (jsonArray.size() < 1) {
                return;
            }

            int channel = jsonArray.get(0).getAsInt();
            List<Object> msg = parseJsonArrayToObjects(jsonArray);

            // Parsing stays on the socket thread, and dispatch goes to a one-thread pool, so
            // messages are handled one at a time in arrival order.
            callbackExecutor.execute(() -> processReceivedMessage(channel, msg));

        } catch (Exception e) {
            log.error("Error parsing received data: {}", message, e);
        }
    }

    private List<Object> parseJsonArrayToObjects(JsonArray jsonArray) {
        List<Object> result = new ArrayList<>();

        // Starts at 1 because index 0 is the channel number, already read by the caller.
        for (int i = 1; i < jsonArray.size(); i++) {
            JsonElement element = jsonArray.get(i);

            if (element.isJsonPrimitive()) {
                if (element.getAsJsonPrimitive().isNumber()) {
                    // Numbers are kept as Gson Number values, not converted to int or double;
                    // callbacks convert them with intValue or doubleValue.
                    result.add(element.getAsNumber());
                } else if (element.getAsJsonPrimitive().isString()) {
                    result.add(element.getAsString());
                } else if (element.getAsJsonPrimitive().isBoolean()) {
                    result.add(element.getAsBoolean());
                } else {
                    result.add(element); // 复杂对象直接添加
                }
            } else {
                // Arrays, objects and JSON null are not primitives, so they reach callbacks as
                // JsonElement.
                result.add(element); // 复杂对象直接添加
            }

        }

        return result;
    }

    private void processReceivedMessage(int channel, List<Object> msg) {
        // Realtime channels skip the general callback and inputCbs entirely, so a subscribe on
        // channel 90 or above is never called.
        if (channel >= REALTIME_CHANNEL_START) {
            // 实时机器人状态消息
            CallbackHolder realtimeCallback = this.onRealtimeRobotMessageCallBack;
            if (realtimeCallback != null) {
                realtimeCallback.invoke(channel, msg);
            }
        } else {
            // 普通消息
            BiConsumer<Integer, List<Object>> messageCallback = this.onMessageCallback;
            if (messageCallback != null) {
                messageCallback.accept(channel, msg);
            }

            // 订阅回调
            InputCallbackHolder callbackHolder = inputCbs.get(channel);
            if (callbackHolder != null) {
                // Runs after the general callback for the same frame.
                callbackHolder.invoke(msg);
            }
        }
    }

    // ===================== 连接状态检查方法 =====================

    /**
     * 检查是否已连接
     *
     * @return true 表示已连接
     */
    public CompletableFuture<Boolean> hasConnected() {
        return hasConnected(DEFAULT_PING_TIMEOUT);
    }

    public CompletableFuture<Boolean> hasConnected(int timeoutMs) {
        CompletableFuture<Boolean> future = new CompletableFuture<>();

        WebSocketClient client = this.wsClient;
        // No ping is sent when the socket is not open; the future settles false immediately.
        if (client == null || client.getReadyState() != ReadyState.OPEN) {
            future.complete(false);
            return future;
        }

        try {
            // Current millis followed by a random 0 to 9999, e.g. millis 1000 and random 42 give
            // "100042"; the pong must echo it exactly.
            String key = String.format("%d%d", System.currentTimeMillis(),
                    ThreadLocalRandom.current().nextInt(10000));

            // 设置超时
            ScheduledFuture<?> timeoutTask = scheduler.schedule(() -> {
                // Removing the entry is what decides the race with the pong: whichever of them
                // removes it first settles the future.
                PingPongResolve removed = pingPongMap.remove(key);
                if (removed != null && !future.isDone()) {
                    future.complete(false);
                    log.warn("Ping timeout for key: {}", key);
                }
            }, timeoutMs, TimeUnit.MILLISECONDS);

            pingPongMap.put(key, PingPongResolve.builder()
                    .future(future)
                    .checkPongTimeout(timeoutTask)
                    .build());

            // The entry is stored before the ping is sent, so a fast pong can always find its key.
            // 发送 ping
            wsClient.send("__ping${" + key + "}__");

        } catch (Exception e) {
            // If the send fails, the stored entry stays until the timeout task removes it; the
            // future is already false by then.
            log.error("Error checking connection", e);
            future.complete(false);
        }

        return future;
    }

    // 发布订阅

    /**
     * 订阅或发布主题并指定通道
     *
     * @param toServer 是否发送数据到服务器
     * @param segments 主题名称列表
     * @param freq     发布频率 (Hz)
     * @param hold     期望的通道号，不可用时自动分配
     * @return 分配到的通道号，负值表示错误
     */
    public CompletableFuture<Integer> setTopic(boolean toServer, List<String> segments, int freq, int hold) {
        // The ping runs first; the recipe work then runs on a scheduler thread, not on the socket
        // thread that completed the ping.
        return hasConnected().thenComposeAsync(connected -> {
            if (!connected) {
                return CompletableFuture.completedFuture(-AuboErrorCodes.AUBO_BAD_STATE.getCode());
            }

            try {
                // hold is not used when building; the channel is written into the recipe by
                // allocateChannel.
                RtdeRecipeObj recipe = createRecipe(toServer, segments, freq, hold);
                int channel = allocateChannel(toServer, recipe, hold);

                // Negative codes are -2 when no channel is free, or -AUBO_BAD_STATE when a segment
                // is unknown.
                if (channel < 0) {
                    return CompletableFuture.completedFuture(channel);
                }

                // Sent after allocation so the message carries the chosen channel; if the client
                // is no longer open, sendMsg2Server throws and the catch below returns
                // -AUBO_BAD_STATE.
                sendMsg2Server("set_recipe", recipe);
                return CompletableFuture.completedFuture(channel);

            } catch (Exception e) {
                log.error("Error setting topic", e);
                return CompletableFuture.completedFuture(-AuboErrorCodes.AUBO_BAD_STATE.getCode());
            }
        }, scheduler);
    }

    private RtdeRecipeObj createRecipe(boolean toServer, List<String> segments, int freq, int hold) {
        // Trigger is always 0, and chanel stays null until allocateChannel sets it.
        return RtdeRecipeObj.builder()
                .to_server(toServer)
                .trigger(0)
                .frequency(freq)
                .segments(segments)
                .build();
    }

    /**
     * Synchronized so the check, pick and removal from the free set happen as one step across
     * concurrent setTopic calls.
     */
    private synchronized int allocateChannel(boolean toServer, RtdeRecipeObj recipe, int hold) {
        Set<Integer> availableChannels = toServer ? reservedInputChannels : reservedOutputChannels;
        Map<Integer, RtdeRecipeObj> recipeMap = toServer ? toServerRecipes : fromServerRecipes;
        Map<String, Integer> topicMap = toServer ? inputMap : outputMap;
        // 检查主题是否存在
        if (!checkRecipe(recipe.getSegments(), topicMap)) {
            log.error("Check recipe failed for segments: {}", recipe.getSegments());
            return -AuboErrorCodes.AUBO_BAD_STATE.getCode();
        }

        if (availableChannels.isEmpty()) {
            log.error("Run out of {} channels", toServer ? "input" : "output");
            return -2;
        }


        int finalHold = hold;
        // Example: hold 3 while 3 is free gives 3; hold 3 already taken, or hold -1, falls back to
        // the first free channel in iteration order, e.g. 0 if 0 is free.
        if (availableChannels.contains(hold)) {
            availableChannels.remove(hold);
        } else {
            // 选择第一个
            Iterator<Integer> iterator = availableChannels.iterator();
            // Allocation is synchronized, so no other caller takes a channel between the isEmpty
            // check and here.
            if (iterator.hasNext()) {
                finalHold = iterator.next();
                availableChannels.remove(finalHold);
            } else {
                log.error("No available {} channels", toServer ? "input" : "output");
                return -2;
            }
        }

        // The recipe is stored by channel so unsubscribeChannel can tell a setTopic channel from
        // one set by subscribeTopicWithChannel.
        recipe.setChanel(finalHold);
        recipeMap.put(finalHold, recipe);
        return finalHold;
    }

    private void sendMsg2Server(String action, Object data) {
        // Throws IllegalStateException when the client is not open, so callers learn of it
        // synchronously, before anything is queued.
        checkClientConnectionStatus();

        // The action becomes a JSON string and the data its Gson form, e.g. ["set_recipe",{...}];
        // Gson leaves out null fields by default, so a recipe with no channel has no chanel key.
        String message = String.format("[%s,%s]", gson.toJson(action), gson.toJson(data));
        // The send is queued on the scheduler; a failure there is only logged and never reaches
        // the caller.
        scheduler.execute(() -> {
            try {
                this.wsClient.send(message);
            } catch (Exception e) {
                log.error("Failed to send message to server", e);
            }
        });
    }

    /**
     * 订阅主题并指定通道
     *
     * @param segments     主题列表
     * @param intervalTime 发布间隔 (ms)
     * @param channel      通道号
     */
    public void subscribeTopicWithChannel(List<String> segments, int intervalTime, int channel) {
        // Only 0 to 99 are accepted; the channel is not taken from or checked against the free
        // sets.
        if (channel < 0 || channel >= MAX_CHANNELS) {
            throw new IllegalArgumentException("Unsupported channel number: " + channel);
        }
        // The recipe goes straight to the server, with no topic check against outputMap and no
        // entry in fromServerRecipes.
        scheduler.execute(() -> {
            try {
                this.sendMsg2Server("set_recipe", RtdeRecipeObj.builder()
                        .chanel(channel)
                        .to_server(false)
                        .trigger(0)
                        .frequency(1000 / intervalTime)
                        .segments(segments)
                        .build());
            } catch (Exception e) {
                log.error("Failed to subscribe topic", e);
            }
        });
    }

    private void checkClientConnectionStatus() {
        WebSocketClient client = this.wsClient;
        // Reads wsClient once, so the state check and the test refer to the same client.
        if (client == null || client.getReadyState() != ReadyState.OPEN) {
            throw new IllegalStateException("RTDE client is not in open status");
        }
    }

    private boolean checkRecipe(List<String> segments, Map<String, Integer> recipeMap) {
        // Stops at the first segment not found in the map.
        for (String s : segments) {
            if (!recipeMap.containsKey(s)) {
                return false;
            }
        }
        return true;
    }

    // ===================== 资源清理方法 =====================

    private void cleanupPendingTasks() {
        // 清理待处理的定时任务
        for (ScheduledFuture<?> task : pendingTasks.values()) {
            // cancel(false) does not interrupt a task that has already started.
            if (!task.isDone()) {
                task.cancel(false);
            }
        }
        pendingTasks.clear();

        // 清理 ping-pong 任务
        for (PingPongResolve resolve : pingPongMap.values()) {
            // Each pending ping's timeout is cancelled and its future settled false, so callers
            // waiting on hasConnected or connect get an answer instead of waiting for a pong that
            // cannot come.
            if (resolve.getCheckPongTimeout() != null && !resolve.getCheckPongTimeout().isDone()) {
                resolve.getCheckPongTimeout().cancel(false);
            }
            if (!resolve.getFuture().isDone()) {
                resolve.getFuture().complete(false);
            }
        }
        pingPongMap.clear();
    }

    /**
     * The scheduler and callback pool are shut down, so this instance cannot connect or send
     * afterwards. Other instances keep their own pools.
     */
    public void close() {
        try {
            // 断开 WebSocket
            WebSocketClient client = this.wsClient;
            if (client != null) {
                // The library closes asynchronously, so onClose may run after the pools below
                // begin shutting down.
                client.close();
            }
            // 清理资源
            cleanupPendingTasks();

            // 关闭调度器
            scheduler.shutdown();
            // Queued sends and closes get up to five seconds to finish before shutdownNow
            // interrupts them.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }

            // 关闭回调执行器
            callbackExecutor.shutdown();
            // Callbacks already queued also get up to five seconds before the pool is forced down.
            if (!callbackExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                callbackExecutor.shutdownNow();
            }

            log.info("RTDE client closed successfully");

        } catch (Exception e) {
            log.error("Error closing RTDE client", e);
        }
    }

    // ===================== 查询方法 =====================

    public Map<String, Integer> getInputMaps() {
        // The live map is returned, so changes made by callers change what allocateChannel accepts
        // for to-server recipes.
        return inputMap;
    }

    public Map<String, Integer> getOutputMaps() {
        // Also live; removing a topic here makes later from-server recipes that name it fail in
        // allocateChannel.
        return outputMap;
    }

    // ===================== 订阅管理方法 =====================

    public int subscribe(int channel, Consumer<List<Object>> callBack) {
        // A null thisObj makes the callback run inline on the callback thread, in frame order.
        return subscribe(channel, callBack, null);
    }

    public int subscribe(int channel, Consumer<List<Object>> callBack, Object thisObj) {
        // 注册通道回调
        InputCallbackHolder holder = new InputCallbackHolder(callBack, thisObj);
        // The executor is set only here; a holder made by its builder has none.
        holder.executor = callbackExecutor;
        this.inputCbs.put(channel, holder);
        // Always returns 0; the channel is not range-checked, so any int is stored.
        return 0;
    }

    public void registeredMsgCallBack(BiConsumer<Integer, List<Object>> callBack) {
        if (callBack == null) {
            throw new IllegalArgumentException("Callback must not be null");
        }
        // Replaces any earlier callback; it runs on the callback thread before channel
        // subscribers.
        this.onMessageCallback = callBack;
    }

    public void registeredRealtimeRobotStateMsgCallBack(BiConsumer<Integer, List<Object>> callback) {
        registeredRealtimeRobotStateMsgCallBack(callback, null);
    }

    public void registeredRealtimeRobotStateMsgCallBack(BiConsumer<Integer, List<Object>> callback, Object thisObj) {
        if (callback == null) {
            throw new IllegalArgumentException("Callback must not be null");
        }
        // A non-null thisObj makes each realtime frame run asynchronously instead of inline.
        this.onRealtimeRobotMessageCallBack = new CallbackHolder(callback, thisObj);
    }

    public void cancellationMsgCallBack() {
        // processReceivedMessage reads the field into a local, so clearing it between frames is
        // enough to stop delivery.
        this.onMessageCallback = null;
    }

    public void cancellationRealtimeRobotStateMsgCallBack() {
        this.onRealtimeRobotMessageCallBack = null;
    }

    public void unsubscribeChannel(int channel) {
        if (channel < 0 || channel >= MAX_CHANNELS) {
            throw new IllegalArgumentException("Unsupported channel number: " + channel);
        }
        scheduler.execute(() -> {
            // Frequency 0 with no segments asks the server to stop the channel. If the client is
            // not open, the throw here skips the callback removal and the channel's release below.
            this.sendMsg2Server("set_recipe", RtdeRecipeObj.builder()
                    .chanel(channel)
                    .to_server(false)
                    .trigger(0)
                    .frequency(0)
                    .segments(Lists.newArrayList())
                    .build());
            // The subscriber is dropped only after the stop request has been queued.
            inputCbs.remove(channel);
            // A channel that setTopic took goes back to the free pool.
            if (fromServerRecipes.remove(channel) != null) {
                reservedOutputChannels.add(channel);
            }
        });
    }

    // ===================== 内部类 =====================

    static class InputCallbackHolder {
        /**
         * Read at call time by invoke, so setCallBack changes which consumer later frames reach.
         */
        private Consumer<List<Object>> callBack;
        private Object thisObj;
        /**
         * The pool the asynchronous branch of invoke runs on, assigned by subscribe.
         */
        private ExecutorService executor;

        public void setCallBack(final Consumer<List<Object>> callBack) {
            this.callBack = callBack;
        }

        public void setThisObj(final Object thisObj) {
            this.thisObj = thisObj;
        }

        public static InputCallbackHolderBuilder builder() {
            return new InputCallbackHolderBuilder();
        }

        public Consumer<List<Object>> getCallBack() {
            return this.callBack;
        }

        public Object getThisObj() {
            return this.thisObj;
        }

        public static class InputCallbackHolderBuilder {
            private Consumer<List<Object>> callBack;
            private Object thisObj;

            InputCallbackHolderBuilder() {
            }

            public InputCallbackHolder build() {
                // Builds without an executor; subscribe is what assigns one.
                return new InputCallbackHolder(this.callBack, this.thisObj);
            }

            public InputCallbackHolderBuilder callBack(final Consumer<List<Object>> callBack) {
                this.callBack = callBack;
                return this;
            }

            public InputCallbackHolderBuilder thisObj(final Object thisObj) {
                this.thisObj = thisObj;
                return this;
            }

            public String toString() {
                return "Rtde.InputCallbackHolder.InputCallbackHolderBuilder(callBack=" + this.callBack + ", thisObj=" + this.thisObj + ")";
            }
        }

        public InputCallbackHolder(Consumer<List<Object>> callBack, Object thisObj) {
            this.callBack = callBack;
            this.thisObj = thisObj;
        }

        /**
         * With thisObj set, the callback runs on the callback pool of the Rtde that subscribed it.
         * Without it, the callback runs on the thread that is already dispatching the message.
         */
        public void invoke(List<Object> data) {
            Consumer<List<Object>> current = this.callBack;
            if (current != null) {
                if (this.thisObj != null) {
                    CompletableFuture.runAsync(() -> this.callBack.accept(data), executor);
                } else {
                    // Inline on the thread running processReceivedMessage, so the consumer blocks
                    // the next frame until it returns.
                    current.accept(data);
                }
            }
        }
    }

    /**
     * Holds the realtime callback; unlike InputCallbackHolder it has no executor of its own.
     */
    static class CallbackHolder {
        private BiConsumer<Integer, List<Object>> callback;
        private Object thisObj;

        public void setCallback(final BiConsumer<Integer, List<Object>> callback) {
            this.callback = callback;
        }

        public void setThisObj(final Object thisObj) {
            this.thisObj = thisObj;
        }

        public static CallbackHolderBuilder builder() {
            return new CallbackHolderBuilder();
        }

        public BiConsumer<Integer, List<Object>> getCallback() {
            return this.callback;
        }

        public Object getThisObj() {
            return this.thisObj;
        }

        public static class CallbackHolderBuilder {
            private BiConsumer<Integer, List<Object>> callback;
            private Object thisObj;

            CallbackHolderBuilder() {
            }

            public CallbackHolder build() {
                return new CallbackHolder(this.callback, this.thisObj);
            }

            public CallbackHolderBuilder callback(final BiConsumer<Integer, List<Object>> callback) {
                this.callback = callback;
                return this;
            }

            public CallbackHolderBuilder thisObj(final Object thisObj) {
                this.thisObj = thisObj;
                return this;
            }

            public String toString() {
                return "Rtde.CallbackHolder.CallbackHolderBuilder(callback=" + this.callback + ", thisObj=" + this.thisObj + ")";
            }
        }

        public CallbackHolder(BiConsumer<Integer, List<Object>> callback, Object thisObj) {
            this.callback = callback;
            this.thisObj = thisObj;
        }

        public void invoke(Integer channel, List<Object> data) {
            BiConsumer<Integer, List<Object>> current = this.callback;
            if (current != null) {
                if (thisObj != null) {
                    // runAsync without an executor uses the common ForkJoinPool, so with thisObj
                    // set, realtime callbacks from successive frames can run concurrently and out
                    // of order.
                    CompletableFuture.runAsync(() -> this.callback.accept(channel, data));
                } else {
                    // Inline on the callback thread, which keeps realtime frames in arrival order.
                    current.accept(channel, data);
                }
            }
        }
    }

    @Builder
    @Getter
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    public static class RtdeRecipeObj {
        /**
         * Gson uses these field names as JSON keys in set_recipe messages, so renaming a field,
         * chanel included, changes what the server receives.
         */
        private Boolean to_server;
        /**
         * Boxed types let an unset channel stay null and be left out of the serialized message.
         */
        private Integer chanel, frequency, trigger;
        private List<String> segments;

        public void setChanel(final Integer chanel) {
            this.chanel = chanel;
        }

        public void setFrequency(final Integer frequency) {
            this.frequency = frequency;
        }

        public void setSegments(final List<String> segments) {
            this.segments = segments;
        }

        public void setTo_server(final Boolean to_server) {
            this.to_server = to_server;
        }

        public void setTrigger(final Integer trigger) {
            this.trigger = trigger;
        }
    }

    @Builder
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    @Getter
    public static class PingPongResolve {
        /**
         * Settled true by a pong, or false by the timeout task or cleanupPendingTasks, whichever
         * removes the map entry first.
         */
        private CompletableFuture<Boolean> future;
        /**
         * Cancelled when the pong arrives so it cannot later remove a key that is already gone.
         */
        private ScheduledFuture<?> checkPongTimeout;

        public void setCheckPongTimeout(final ScheduledFuture<?> checkPongTimeout) {
            this.checkPongTimeout = checkPongTimeout;
        }

        public void setFuture(final CompletableFuture<Boolean> future) {
            this.future = future;
        }
    }

}
