/*
 * Bundles three controller connections (an RPC client, an RTDE client and a script client) behind
 * one object, connecting and disconnecting them together and reporting success only when all three
 * are up. After an RPC login it has the realtime state holder load robot information, and the
 * current-robot getters look up a robot interface by the name that holder reports. RTDE
 * subscriptions are tracked in two maps: topic name to channel, and channel to its topics and
 * callbacks. One dispatcher, registered on the RTDE client after a full connect, routes each
 * incoming message to its channel's callbacks by position. Both maps are cleared on each
 * successful connect and on disconnect, so subscriptions must be made again afterwards.
 */
package cn.galritra.aubo_sdk.robot_proxy;

import cn.galritra.aubo_sdk.aubo.AxisInterface;
import cn.galritra.aubo_sdk.aubo.GripperInterface;
import cn.galritra.aubo_sdk.aubo.RegisterControl;
import cn.galritra.aubo_sdk.aubo.RobotInterface;
import cn.galritra.aubo_sdk.aubo.RuntimeMachine;
import cn.galritra.aubo_sdk.aubo.Serial;
import cn.galritra.aubo_sdk.aubo.Socket;
import cn.galritra.aubo_sdk.aubo.SyncMove;
import cn.galritra.aubo_sdk.aubo.SystemInfo;
import cn.galritra.aubo_sdk.aubo.Trace;
import cn.galritra.aubo_sdk.aubo.exceptions.RobotNotLoggedException;
import cn.galritra.aubo_sdk.aubo.robot.ForceControl;
import cn.galritra.aubo_sdk.aubo.robot.IoControl;
import cn.galritra.aubo_sdk.aubo.robot.MotionControl;
import cn.galritra.aubo_sdk.aubo.robot.RobotAlgorithm;
import cn.galritra.aubo_sdk.aubo.robot.RobotConfig;
import cn.galritra.aubo_sdk.aubo.robot.RobotManage;
import cn.galritra.aubo_sdk.aubo.robot.RobotState;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;
import cn.galritra.aubo_sdk.aubo_sdk.Rtde;
import cn.galritra.aubo_sdk.aubo_sdk.RtdeRecipe;
import cn.galritra.aubo_sdk.aubo_sdk.Script;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 通信代理-类
 */
public class RobotProxy {
    private static final Logger log = LoggerFactory.getLogger(RobotProxy.class);

    private Rpc rpcClient;
    private Rtde rtdeClient;
    private Script scriptClient;
    private RealtimeRobotState realtimeRobotState;
    /**
     * Maps a channel number to its topics and callbacks. Keys come from getAnIdleChannel and lie
     * in 0..89; a key's presence alone marks that channel busy.
     */
    private final Map<Integer, TopicCallbackInfo> rtdeChannelNumberWithTopicNameAndCallbackArrMap = new ConcurrentHashMap<>();
    /**
     * Inverse index from the robot-prefixed topic name to the channel carrying it, used by
     * deleteRtdeTopicCallbacks to find which channel to drop. Adding always deletes first, so a
     * name sits on one channel at a time.
     */
    private final Map<String, Integer> rtdeTopicNameWithChannelNumberMap = new ConcurrentHashMap<>();
    /**
     * Either empty or exactly [listener, thisObj] as written by registerRpcDisconnectEvent; index
     * 0 is cast back to DisconnectListener when it is re-registered on a newly created Rpc client.
     */
    private final List<Object> rpcDisconnectEvent = new ArrayList<>(2);
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(4);
    /**
     * Its output-topic table decides which topic names may be subscribed and which get a per-robot
     * prefix.
     */
    private RtdeRecipe rtdeRecipe = null;


    /**
     * Called by the RTDE client with a channel number and that channel's values, which are matched
     * to callbacks by index in subscription order. Example: topics [a, b] on channel 3 and message
     * [x, y] give callbacks[0](x) then callbacks[1](y). Unknown channels and empty registrations
     * are ignored.
     */
    private final BiConsumer<Integer, List<Object>> distributeRtdeMsgCallBack = (channelNumber, receivedMsgArr) -> {
        TopicCallbackInfo topicCallbackInfo = rtdeChannelNumberWithTopicNameAndCallbackArrMap.get(channelNumber);
        if (topicCallbackInfo == null) {
            return;
        }
        List<String> topicNames = topicCallbackInfo.getTopicNames();
        List<Consumer<Object>> callbacks = topicCallbackInfo.getCallbacks();
        List<Object> thisObjs = topicCallbackInfo.getThisObjs();
        if (topicNames == null || callbacks == null || topicNames.isEmpty() || callbacks.isEmpty()) {
            return;
        }

        // A message with fewer values than topics is dropped whole, not partly delivered: two
        // topics and one value log a warning and call nothing.
        if (receivedMsgArr.size() < topicNames.size()) {
            log.warn("RTDE message data size {} is less than topic names size {}", receivedMsgArr.size(), topicNames.size());
            return;
        }

        try {
            if (topicNames.size() > 1) {
                // Per-topic dispatch: callbacks[i] and receivedMsgArr[i] belong together.
                for (int i = 0; i < topicNames.size(); i++) {
                    // Indexes without a callback or value are skipped; the batch add keeps topics
                    // and callbacks the same length, and the size check above covers the values.
                    if (i >= callbacks.size() || i >= receivedMsgArr.size()) {
                        continue;
                    }
                    Consumer<Object> callback = callbacks.get(i);
                    Object value = receivedMsgArr.get(i);
                    if (callback != null) {
                        // thisObjs may be shorter than callbacks, or empty when none were given.
                        // Both branches end in accept, but only the first catches and logs the
                        // callback's own exception, so only there does a failing callback not stop
                        // the ones after it.
                        if (i < thisObjs.size() && thisObjs.get(i) != null) {
                            invokeCallbackWithThis(callback, thisObjs.get(i), value);
                        } else {
                            callback.accept(value);
                        }
                    }
                }
            } else {
                // Single-topic dispatch.
                if (!callbacks.isEmpty() && !receivedMsgArr.isEmpty()) {
                    Consumer<Object> callback = callbacks.get(0);
                    Object value = receivedMsgArr.get(0);
                    if (callback != null) {
                        if (!thisObjs.isEmpty() && thisObjs.get(0) != null) {
                            invokeCallbackWithThis(callback, thisObjs.get(0), value);
                        } else {
                            callback.accept(value);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("Error distributing RTDE message for channel {}: {}", channelNumber, e.getMessage(), e);
        }
    };


    /**
     * Starts with fresh, unconnected clients. RealtimeRobotState is built on these same Rpc and
     * Rtde instances, so replacing a client means rebuilding it too, as disConnectFromServer does.
     */
    public RobotProxy() {
        this.rpcClient = new Rpc();
        this.rtdeClient = new Rtde();
        this.scriptClient = new Script();
        this.realtimeRobotState = new RealtimeRobotState(this.rpcClient, this.rtdeClient);
        this.rtdeRecipe = RtdeRecipe.getInstance();
        if (this.rpcClient.getWsClient() != null) {
            if (!rpcDisconnectEvent.isEmpty()) {
                this.rpcClient.getWsClient().registerDisconnectEvent(((Rpc.RpcRemote.DisconnectListener) this.rpcDisconnectEvent.get(0)), this.rpcDisconnectEvent.get(1));
            }
        }
    }

    public Rpc getRpcClient() {
        return rpcClient;
    }

    public Rtde getRtde() {
        return rtdeClient;
    }

    public Script getScript() {
        return scriptClient;
    }

    public RealtimeRobotState getRealtimeRobotState() {
        return realtimeRobotState;
    }


    /**
     * The RPC connect (given 2000 as its third argument) and the script connect run synchronously
     * on the caller's thread; only the RTDE connect returns a pending future. When all three are
     * done, the check below runs on the common pool.
     */
    public CompletableFuture<Boolean> connectServer(String ip, int port_rpc, int port_rtde, int port_script) throws Exception {
        CompletableFuture<Boolean> resFuture = new CompletableFuture<>();
        CompletableFuture<Boolean> rpcConnectState = (rpcClient != null) ? CompletableFuture.completedFuture(rpcClient.connectRpcServer(ip, port_rpc, 2000)) : CompletableFuture.completedFuture(false);
        CompletableFuture<Boolean> rtdeConnectState = (rtdeClient != null) ? rtdeClient.connectRtdeServer(ip, port_rtde) : CompletableFuture.completedFuture(false);
        CompletableFuture<Boolean> scriptConnectState = (scriptClient != null) ? CompletableFuture.completedFuture(scriptClient.connectScriptServer(ip, port_script)) : CompletableFuture.completedFuture(false);
        // allOf only waits; the three futures' values are ignored and each client's state is
        // queried again.
        CompletableFuture.allOf(rpcConnectState, rtdeConnectState, scriptConnectState)
                .thenApplyAsync(ignored -> {
                    try {
                        boolean[] connectStates = new boolean[3];
                        connectStates[0] = rpcClient != null && rpcClient.hasConnected().get();
                        connectStates[1] = rtdeClient != null && rtdeClient.hasConnected().get();
                        connectStates[2] = scriptClient != null && scriptClient.hasConnected();
                        // Only a full connect swaps in the dispatcher and yields true. Otherwise
                        // every client that did connect is disconnected again, so none is left
                        // open on its own, and the result is false.
                        if (connectStates[0] && connectStates[1] && connectStates[2]) {
                            // Cancelling first also empties both subscription maps, so channels
                            // from an earlier session are gone and callers must subscribe again.
                            this.cancelRtdeMsgCallBack();
                            this.registerRtdeMsgCallBack();
                            return true;
                        } else {
                            if (connectStates[0] && rpcClient != null) {
                                rpcClient.disconnectRpcServer();
                            }
                            if (connectStates[1] && rtdeClient != null) {
                                rtdeClient.disconnectRtdeServer();
                            }
                            if (connectStates[2] && scriptClient != null) {
                                scriptClient.disconnectScriptServer();
                            }
                            return false;
                        }
                    } catch (Exception e) {
                        // If a state query throws, the future completes exceptionally here, and
                        // the later complete(false) has no effect because a CompletableFuture
                        // completes only once.
                        resFuture.completeExceptionally(e);
                        return false;
                    }
                })
                .thenAccept(resFuture::complete);
        return resFuture;
    }

    /**
     * Disconnects all three, then replaces them with new unconnected instances and a new
     * RealtimeRobotState. Objects fetched earlier through getRpcClient, getRtde, getScript or
     * getRealtimeRobotState still refer to the old ones. The three disconnect results are ignored;
     * the result is true unless the rebuild throws.
     */
    public CompletableFuture<Boolean> disConnectFromServer() {
        CompletableFuture<Boolean> resFuture = new CompletableFuture<>();
        CompletableFuture<Boolean> rpcDisConnectState = (rpcClient != null) ? CompletableFuture.completedFuture(rpcClient.disconnectRpcServer()) : CompletableFuture.completedFuture(false);
        CompletableFuture<Boolean> rtdeDisConnectState = (rtdeClient != null) ? rtdeClient.disconnectRtdeServer() : CompletableFuture.completedFuture(false);
        CompletableFuture<Boolean> scriptDisConnectState = (scriptClient != null) ? CompletableFuture.completedFuture(scriptClient.disconnectScriptServer()) : CompletableFuture.completedFuture(false);
        CompletableFuture.allOf(rpcDisConnectState, rtdeDisConnectState, scriptDisConnectState)
                .thenApplyAsync(ignored -> {
                    try {
                        // Runs before the clients are replaced so the dispatcher is removed from
                        // the old RTDE client and every channel becomes idle.
                        this.cancelRtdeMsgCallBack();
                        this.rpcClient = new Rpc();
                        this.rtdeClient = new Rtde();
                        this.scriptClient = new Script();
                        this.realtimeRobotState = new RealtimeRobotState(this.rpcClient, this.rtdeClient);
                        // Re-attaches the stored [listener, thisObj] pair to the new RPC client,
                        // so a registered disconnect listener carries over to the next connection.
                        if (this.rpcClient.getWsClient() != null) {
                            if (!rpcDisconnectEvent.isEmpty()) {
                                this.rpcClient.getWsClient().registerDisconnectEvent(((Rpc.RpcRemote.DisconnectListener) this.rpcDisconnectEvent.get(0)), this.rpcDisconnectEvent.get(1));
                            }
                        }
                        return true;
                    } catch (Exception e) {
                        resFuture.completeExceptionally(e);
                        return false;
                    }
                })
                .thenAccept(resFuture::complete);
        return resFuture;
    }

    public CompletableFuture<Boolean> hasConnect(int timeout) {
        // Uses a default check cycle of 1000.
        return this.hasConnect(timeout, 1000);
    }

    /**
     * The timeout is passed to the RTDE and script checks. Once all three finish, each state is
     * read again; the result is true only if all are connected, and any exception gives false
     * rather than an exceptional future.
     */
    public CompletableFuture<Boolean> hasConnect(int timeout, int checkCycle) {
        CompletableFuture<Boolean> resFuture = new CompletableFuture<>();
        CompletableFuture<Boolean> rpcConnectState = (rpcClient != null) ? rpcClient.hasConnected() : CompletableFuture.completedFuture(false);
        CompletableFuture<Boolean> rtdeConnectState = (rtdeClient != null) ? rtdeClient.hasConnected(timeout) : CompletableFuture.completedFuture(false);
        CompletableFuture<Boolean> scriptConnectState = (scriptClient != null) ? CompletableFuture.completedFuture(scriptClient.hasConnected(timeout)) : CompletableFuture.completedFuture(false);
        CompletableFuture.allOf(rpcConnectState, rtdeConnectState, scriptConnectState)
                .thenApplyAsync(ignored -> {
                    try {
                        boolean rpcHasConnect = (rpcClient != null) && rpcClient.hasConnected().get();
                        boolean rtdeHasConnect = (rtdeClient != null) && rtdeClient.hasConnected().get();
                        boolean scriptHasConnect = (scriptClient != null) && scriptClient.hasConnected();
                        return rpcHasConnect && rtdeHasConnect && scriptHasConnect;
                    } catch (Exception e) {
                        return false;
                    }
                })
                .thenAccept(resFuture::complete);
        return resFuture;
    }

    public void registerRpcDisconnectEvent(Rpc.RpcRemote.DisconnectListener listener, Object thisObj) {
        // Replaces any earlier pair, so only the latest listener is kept for re-registration on
        // new RPC clients.
        this.rpcDisconnectEvent.clear();
        this.rpcDisconnectEvent.add(listener);
        this.rpcDisconnectEvent.add(thisObj);
        // Also registers at once on the current client when its websocket client exists; otherwise
        // it only takes effect after the next disconnect rebuilds the clients.
        if (rpcClient != null && rpcClient.getWsClient() != null) {
            rpcClient.getWsClient().registerDisconnectEvent(listener, thisObj);
        }
    }

    // ============================================================================================================================================= Login ===========================================
    private void checkRpcClientObj() {
        // Guard for getters that need a live RPC session: throws IllegalStateException when the
        // client is missing, its API is not initialized, or its socket is closed, checked in that
        // order.
        if (rpcClient == null) {
            throw new IllegalStateException("current robot proxy not connect");
        }
        if (!rpcClient.isApiInitialized()) {
            throw new IllegalStateException("current robot proxy rpc api not initialized");
        }
        if (!rpcClient.isRpcSocketOpen()) {
            throw new IllegalStateException("current robot proxy rpc not connected");
        }
    }

    private void checkScriptObj() {
        // Checks only that the client exists, not whether it is connected.
        if (scriptClient == null) {
            throw new IllegalStateException("current robot proxy not connect");
        }
    }

    private void checkRtdeObj() {
        // Like the script guard, checks presence only.
        if (rtdeClient == null) {
            throw new IllegalStateException("current robot proxy not connect");
        }
    }

    /**
     * Blocks on the RPC login future. On success the returned future completes only after the
     * realtime state has loaded robot information, so selectRobot and getCurrentRobotName depend
     * on waiting for it. A failed login gives an already-completed false.
     */
    public CompletableFuture<Boolean> login(String usrName, String passWord) throws ExecutionException, InterruptedException {
        checkRpcClientObj();
        boolean loginRes = this.rpcClient.login(usrName, passWord).get();
        if (loginRes) {
            if (this.realtimeRobotState != null) {
                return this.realtimeRobotState.updateRobotInformationOnLogin().thenApply((voidResult) -> true);
            } else {
                return CompletableFuture.completedFuture(true);
            }
        } else {
            return CompletableFuture.completedFuture(false);
        }
    }

    // ================================================================================================================================= Controlled robot =========================================

    //选择控制的机械臂
    public int selectRobot(int index) throws IOException {
        if (this.realtimeRobotState != null) {
            // The index must fall within the robot names the realtime state holds: with two
            // robots, 0 and 1 return 0 and 2 returns -1. The same -1 comes back when there is no
            // state object.
            if (index >= 0 && index < this.realtimeRobotState.getRobotNames().size()) {
                this.realtimeRobotState.selectRobot(index);
                return 0;
            } else {
                return -1;
            }
        }
        return -1;
    }

    public void startSubscribeRealtimeRobotState() throws IOException {
        if (this.realtimeRobotState != null) {
            // Does nothing when there is no realtime state.
            this.realtimeRobotState.configSubscribe();
        }
    }

    // Gather rpc interface =================================================================================================================== RPC clients =============================

    // Get list of names of all robots ======================== rpc ======
    public List<String> getRobotNames() throws IOException {
        // Gives an empty list rather than null when there is no client; the axis-name getter below
        // does the same.
        return rpcClient != null ? rpcClient.getRobotNames() : new ArrayList<>();
    }

    // Get list of names of all joints ======================== rpc ======
    public List<String> getAxisNames() throws IOException {
        return rpcClient != null ? rpcClient.getAxisNames() : new ArrayList<>();
    }


    // getAxis rpc interface ======================== rpc ======
    public AxisInterface getAxisInterface(String name) throws RobotNotLoggedException {
        // Goes through the full RPC guard, so it throws instead of returning null when the session
        // is not live.
        checkRpcClientObj();
        return rpcClient.getAxisInterface(name);
    }

    // getGripper rpc interface ======================== rpc ======
    public GripperInterface getGripperInterface() {
        checkRpcClientObj();
        return rpcClient.getGripperInterface();
    }

    // getRobots rpc interface ======================== rpc ======
    public RobotInterface getRobotInterface(String name) throws RobotNotLoggedException {
        // Unlike the axis and gripper getters, no connection check is made; a missing client gives
        // null.
        return rpcClient != null ? rpcClient.getRobotInterface(name) : null;
    }

    // Gather API of current robot ======================================================================================================= API for the current robot ================================

    public int getRobotIndex() {
        // Gives -1 when there is no realtime state.
        return this.realtimeRobotState != null ? this.realtimeRobotState.getRobotIndex() : -1;
    }

    public boolean logout() {
        // The realtime state is reset whatever the logout result, so local robot selection is
        // dropped even if the server call fails.
        boolean logoutRes = rpcClient != null && rpcClient.logout();
        if (this.realtimeRobotState != null) {
            this.realtimeRobotState.reset();
        }
        return logoutRes;
    }

    public String getCurrentRobotName() {
        // Gives an empty string when there is no realtime state; the robot getters below then look
        // up an interface under that empty name.
        return this.realtimeRobotState != null ? this.realtimeRobotState.getRobotName() : "";
    }

    public boolean hasLogin() {
        return rpcClient != null && rpcClient.hasLogined();
    }

    public void sendMsg2RpcServer(String msg) {
        if (rpcClient != null) {
            rpcClient.sendMsg2Server(msg);
        }
    }

    // ======================== rpc ======

    public cn.galritra.aubo_sdk.aubo.Math getMath() {
        // Each of these session-level getters runs the full RPC guard first and throws
        // IllegalStateException when the session is not live.
        checkRpcClientObj();
        return rpcClient.getMath();
    }

    public RegisterControl getRegisterControl() {
        checkRpcClientObj();
        return rpcClient.getRegisterControl();
    }

    public RuntimeMachine getRuntimeMachine() {
        checkRpcClientObj();
        return rpcClient.getRuntimeMachine();
    }

    public Serial getSerial() {
        checkRpcClientObj();
        return rpcClient.getSerial();
    }

    public Socket getSocket() {
        checkRpcClientObj();
        return rpcClient.getSocket();
    }

    public SystemInfo getSystemInfo() {
        checkRpcClientObj();
        return rpcClient.getSystemInfo();
    }

    // ======================== Control Current Robot ======
    public IoControl getIoControl() throws RobotNotLoggedException {
        // Every current-robot getter follows this path: take the robot name from the realtime
        // state, look up its interface, and return the requested part. The result is null when the
        // client or the interface is missing, and no connection check is made.
        String robotName = getCurrentRobotName();
        RobotInterface ri = rpcClient != null ? rpcClient.getRobotInterface(robotName) : null;
        return ri != null ? ri.getIoControl() : null;
    }

    public ForceControl getForceControl() throws RobotNotLoggedException {
        String robotName = getCurrentRobotName();
        RobotInterface ri = rpcClient != null ? rpcClient.getRobotInterface(robotName) : null;
        return ri != null ? ri.getForceControl() : null;
    }

    public MotionControl getMotionControl() throws RobotNotLoggedException {
        String currentRobotName = getCurrentRobotName();
        RobotInterface ri = rpcClient != null ? rpcClient.getRobotInterface(currentRobotName) : null;
        return ri != null ? ri.getMotionControl() : null;
    }

    public RobotAlgorithm getRobotAlgorithm() throws RobotNotLoggedException {
        String currentRobotName = getCurrentRobotName();
        RobotInterface ri = rpcClient != null ? rpcClient.getRobotInterface(currentRobotName) : null;
        return ri != null ? ri.getRobotAlgorithm() : null;
    }

    public RobotConfig getRobotConfig() throws RobotNotLoggedException {
        String robotName = getCurrentRobotName();
        RobotInterface ri = rpcClient != null ? rpcClient.getRobotInterface(robotName) : null;
        return ri != null ? ri.getRobotConfig() : null;
    }

    public RobotManage getRobotManage() throws RobotNotLoggedException {
        String robotName = getCurrentRobotName();
        RobotInterface ri = rpcClient != null ? rpcClient.getRobotInterface(robotName) : null;
        return ri != null ? ri.getRobotManage() : null;
    }

    public RobotState getRobotState() throws RobotNotLoggedException {
        String robotName = getCurrentRobotName();
        RobotInterface ri = rpcClient != null ? rpcClient.getRobotInterface(robotName) : null;
        return ri != null ? ri.getRobotState() : null;
    }

    public SyncMove getSyncMove() throws RobotNotLoggedException {
        String robotName = getCurrentRobotName();
        RobotInterface ri = rpcClient != null ? rpcClient.getRobotInterface(robotName) : null;
        return ri != null ? ri.getSyncMove() : null;
    }

    public Trace getTrace() throws RobotNotLoggedException {
        String robotName = getCurrentRobotName();
        RobotInterface ri = rpcClient != null ? rpcClient.getRobotInterface(robotName) : null;
        return ri != null ? ri.getTrace() : null;
    }


    // ================================================================================================================================= Scripting Console ========================================

    public void sendScriptStrByWs(String scriptStr) {
        // Silently does nothing when there is no script client.
        if (scriptClient != null) {
            scriptClient.sendScriptStrByWs(scriptStr);
        }
    }

    public CompletableFuture<Boolean> sendScriptStrByHttp(String scriptStr) {
        // The HTTP send runs synchronously, so the future is already complete when returned.
        return scriptClient != null ? CompletableFuture.completedFuture(scriptClient.sendScriptStrByHttp(scriptStr)) : CompletableFuture.completedFuture(false);
    }

    public void registerVariableChangeEvent(Script.VariableChangeCallback callBack) {
        // A null callback is rejected before the client check, so this error comes first even
        // without a client.
        if (callBack == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        this.checkScriptObj();
        this.scriptClient.registerVariableChangeEvent(callBack);
    }

    public void stopCallBackVariableChange() {
        this.checkScriptObj();
        this.scriptClient.stopCallbackVariableChange();
    }

    public void registerScriptError(Script.ScriptErrorCallback callBack) {
        if (callBack == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        this.checkScriptObj();
        this.scriptClient.registerScriptError(callBack);
    }

    public void stopCallBackScriptError() {
        // Unlike the registration methods, this one quietly does nothing when there is no script
        // client.
        if (this.scriptClient != null) {
            this.scriptClient.stopCallbackScriptError();
        }
    }

    // ================================================================================================================================= RTDE API =================================================

    // thisObj is not used; the callback is invoked directly and its errors are logged.
    private void invokeCallbackWithThis(Consumer<Object> callback, Object thisObj, Object data) {
        try {
            callback.accept(data);
        } catch (Exception e) {
            log.error("Error invoking callback with this object: {}", e.getMessage(), e);
        }
    }

    private void registerRtdeMsgCallBack() {
        // Called only after all three clients report connected.
        if (rtdeClient != null) {
            rtdeClient.registeredMsgCallBack(this.distributeRtdeMsgCallBack);
        }
    }

    private void cancelRtdeMsgCallBack() {
        if (rtdeClient != null) {
            rtdeClient.cancellationMsgCallBack();
        }
        // Clearing both maps makes every channel idle again for getAnIdleChannel.
        this.rtdeTopicNameWithChannelNumberMap.clear();
        this.rtdeChannelNumberWithTopicNameAndCallbackArrMap.clear();
    }

    private int getAnIdleChannel() {
        // Linear scan for the lowest free channel: with 0, 1 and 3 busy it returns 2. At most 90
        // channels can be held at once; a 91st request throws.
        for (int i = 0; i < 90; i++) {
            if (!this.rtdeChannelNumberWithTopicNameAndCallbackArrMap.containsKey(i)) {
                return i;
            }
        }
        throw new IllegalStateException("All channel is busy");
    }

    public void batchAddRtdeTopicCallbacks(int robotIndex, List<String> topicNames, List<Consumer<Object>> callbacks, int requestTime, List<Object> thisObjs) {
        // Validation all happens before any state changes: equal list lengths, no null callback,
        // and every topic present in the recipe's output-topic table.
        if (topicNames.size() != callbacks.size()) {
            throw new IllegalArgumentException("The two arrays must be the same length");
        }
        for (Consumer<Object> callback : callbacks) {
            if (callback == null) {
                throw new IllegalArgumentException("callback must not be null");
            }
        }
        for (String topicName : topicNames) {
            if (!this.rtdeRecipe.getAllOutputTopics().containsKey(topicName)) {
                throw new IllegalArgumentException("Topics to subscribe to must exist in the topic pool");
            }
        }
        // Deleting first makes re-adding the same topic set a replacement. If these topics share a
        // channel with a different set, this throws IllegalArgumentException and nothing is added.
        deleteRtdeTopicCallbacks(robotIndex, topicNames);
        int channelNumber = getAnIdleChannel();
        List<String> modifyTopicNames = new ArrayList<>();
        for (String topicName : topicNames) {
            // Per-robot topics are renamed "R" + (robotIndex + 1) + "_" + name; for example
            // robotIndex 0 turns t into R1_t. All topics in one call share the same channel.
            if (this.rtdeRecipe.getAllOutputTopics().get(topicName).isNeedPrefix()) {
                topicName = "R" + (robotIndex + 1) + "_" + topicName;
            }
            modifyTopicNames.add(topicName);
            this.rtdeTopicNameWithChannelNumberMap.put(topicName, channelNumber);
        }
        if (this.rtdeClient != null) {
            this.rtdeClient.subscribeTopicWithChannel(modifyTopicNames, requestTime, channelNumber);
        }
        // The caller's callbacks and thisObjs lists are stored as passed, not copied, so later
        // changes to them affect dispatch; a null thisObjs becomes an empty list.
        this.rtdeChannelNumberWithTopicNameAndCallbackArrMap.put(channelNumber, new TopicCallbackInfo(modifyTopicNames, callbacks, (thisObjs == null ? new ArrayList<>() : thisObjs)));
    }

    /**
     * Names are prefixed the same way as when added; names unknown to the recipe are kept as
     * given. The channel is the one holding the first name found in the topic map, and it is
     * removed only if it holds exactly the same set.
     */
    public void deleteRtdeTopicCallbacks(int robotIndex, List<String> topicNames) {
        List<String> modifyTopicNames = new ArrayList<>();
        for (String topicName : topicNames) {
            if (this.rtdeRecipe.getAllOutputTopics().containsKey(topicName)) {
                if (this.rtdeRecipe.getAllOutputTopics().get(topicName).isNeedPrefix()) {
                    topicName = "R" + (robotIndex + 1) + "_" + topicName;
                }
                modifyTopicNames.add(topicName);
            } else {
                modifyTopicNames.add(topicName);
            }
        }
        Integer channelNumber = null;
        for (String topicName : modifyTopicNames) {
            if (this.rtdeTopicNameWithChannelNumberMap.containsKey(topicName)) {
                channelNumber = this.rtdeTopicNameWithChannelNumberMap.get(topicName);
                break;
            }
        }
        // 如果要删除的topic不存在,直接返回
        if (channelNumber == null) {
            return;
        }
        TopicCallbackInfo topicCallbackInfo = this.rtdeChannelNumberWithTopicNameAndCallbackArrMap.get(channelNumber);
        if (topicCallbackInfo == null) {
            return;
        }
        List<String> currentTopicNames = topicCallbackInfo.getTopicNames();
        // Order-insensitive comparison: a channel holding [R1_a, R1_b] is removed by [b, a], but
        // asking to delete only [a] throws, leaving the channel intact.
        if (currentTopicNames.size() == modifyTopicNames.size() && currentTopicNames.containsAll(modifyTopicNames)) {
            if (this.rtdeClient != null) {
                this.rtdeClient.unsubscribeChannel(channelNumber);
            }
            this.rtdeChannelNumberWithTopicNameAndCallbackArrMap.remove(channelNumber);
            for (String topicName : modifyTopicNames) {
                this.rtdeTopicNameWithChannelNumberMap.remove(topicName);
            }
        } else {
            throw new IllegalArgumentException("The current topic must be the same as when it was added");
        }
    }

    /**
     * Single-topic form: unlike the batch add, an unknown topic is not rejected and is subscribed
     * under its given, unprefixed name.
     */
    public void addRtdeTopicCallback(int robotIndex, String topic, Consumer<Object> callback, int requestTime, Object thisObj) {
        if (callback == null) {
            throw new IllegalArgumentException("callback must not be null");
        }
        String needModifyTopic = topic;
        if (this.rtdeRecipe.getAllOutputTopics().containsKey(topic)) {
            if (this.rtdeRecipe.getAllOutputTopics().get(topic).isNeedPrefix()) {
                needModifyTopic = "R" + (robotIndex + 1) + "_" + topic;
            }
        }
        // Passes the unprefixed name so the delete applies the same prefixing. If the topic
        // currently shares a channel from a batch add, this throws before anything is subscribed.
        deleteRtdeTopicCallbacks(robotIndex, Collections.singletonList(topic));
        int channelNumber = this.getAnIdleChannel();
        if (this.rtdeClient != null) {
            this.rtdeClient.subscribeTopicWithChannel(Collections.singletonList(needModifyTopic), requestTime, channelNumber);
        }
        this.rtdeTopicNameWithChannelNumberMap.put(needModifyTopic, channelNumber);
        // A null thisObj gives an empty list, so dispatch calls the callback directly.
        this.rtdeChannelNumberWithTopicNameAndCallbackArrMap.put(channelNumber, new TopicCallbackInfo(Collections.singletonList(needModifyTopic), Collections.singletonList(callback), (thisObj != null ? Collections.singletonList(thisObj) : new ArrayList<>())));
    }

    public void shutdown() {
        // Stops only the scheduler and leaves the connections untouched. It waits up to 5 seconds
        // before forcing a stop, and restores the thread's interrupt flag if interrupted.
        if (this.scheduler != null && !this.scheduler.isShutdown()) {
            this.scheduler.shutdown();
            try {
                if (!this.scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    this.scheduler.shutdownNow();
                }
            } catch (InterruptedException e) {
                this.scheduler.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Topic到回调映射
     */
    private static class TopicCallbackInfo {
        /**
         * Parallel lists: index i of topicNames, callbacks and thisObjs belong to one topic.
         * thisObjs may be shorter than the others or empty.
         */
        private final List<String> topicNames;
        private final List<Consumer<Object>> callbacks;
        private final List<Object> thisObjs;

        public TopicCallbackInfo(List<String> topicNames, List<Consumer<Object>> callbacks, List<Object> thisObjs) {
            this.topicNames = topicNames;
            this.callbacks = callbacks;
            this.thisObjs = thisObjs;
        }

        public List<String> getTopicNames() {
            return topicNames;
        }

        public List<Consumer<Object>> getCallbacks() {
            return callbacks;
        }

        public List<Object> getThisObjs() {
            return thisObjs;
        }
    }

}
