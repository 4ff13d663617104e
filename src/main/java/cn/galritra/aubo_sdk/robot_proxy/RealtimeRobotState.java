/*
 * Keeps a per-robot cache of controller state that is fed by three RTDE subscriptions, and answers
 * queries from the cache slot of the robot chosen with selectRobot. configSubscribe builds, for
 * each channel, a list of field names and a parallel list of callbacks, then subscribes each
 * channel at its own rate and registers rtdeMsgCallback. rtdeMsgCallback hands each value of a
 * reply to the callback at the same position, and those callbacks overwrite fields of the
 * RobotInfo slots or the shared runtime state, line number and modbus lists. Getters check
 * robotIndex against the slot range and return fixed defaults when no robot is selected.
 * selectRobot must succeed before configSubscribe, which otherwise completes with -1 and
 * subscribes nothing.
 */
package cn.galritra.aubo_sdk.robot_proxy;

import cn.galritra.aubo_sdk.aubo.enums.JointServoModeType;
import cn.galritra.aubo_sdk.aubo.enums.JointStateType;
import cn.galritra.aubo_sdk.aubo.enums.RobotModeType;
import cn.galritra.aubo_sdk.aubo.enums.RuntimeState;
import cn.galritra.aubo_sdk.aubo.enums.SafetyInputAction;
import cn.galritra.aubo_sdk.aubo.enums.SafetyModeType;
import cn.galritra.aubo_sdk.aubo.enums.SafetyOutputRunState;
import cn.galritra.aubo_sdk.aubo.enums.StandardInputAction;
import cn.galritra.aubo_sdk.aubo.enums.StandardOutputRunState;
import cn.galritra.aubo_sdk.aubo.exceptions.SubscribeException;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;
import cn.galritra.aubo_sdk.aubo_sdk.Rtde;
import cn.galritra.aubo_sdk.aubo_sdk.RtdeRecipe;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RealtimeRobotState {

    private static final Logger log = LoggerFactory.getLogger(RealtimeRobotState.class);
    private static final Gson GSON = new Gson();
    /**
     * Number of RobotInfo slots. robotIndex counts as selected only when it is in 0..3, and every
     * getter repeats that range check.
     */
    private static final int MAX_ROBOT_INDEX = 4;
    private VersionInfoEvent interfaceBoardVersionInfoUpdatedEvent;
    private VersionInfoEvent jointVersionInfoUpdatedEvent;
    /**
     * Holds at most one listener, and each registration replaces the previous one. The
     * runtime_state callback on topic 1 and reset() both notify it.
     */
    private RuntimeStateChangedEvent sigRuntimeStateChangedEvent;
    /**
     * Topic 1 uses channel 91, and this rate value of 20 is passed to subscribeTopicWithChannel.
     * It carries the runtime state, the line number and the per-robot motion and mode fields.
     */
    private final int TOPIC1_CHANNEL = 91;
    private final int TOPIC1_FREQUENCY = 20;
    /**
     * Parallel to topic1Callbacks: the value that arrives for the i-th name goes to the i-th
     * callback. configSubscribe clears and rebuilds both lists together.
     */
    private List<String> topic1Names = new ArrayList<>();
    private List<Consumer<Object>> topic1Callbacks = new ArrayList<>();
    /**
     * Topic 2 uses channel 92 with rate value 1000. It carries joint voltages, temperatures, joint
     * modes, and the main and robot voltage and current.
     */
    private final int TOPIC2_CHANNEL = 92;
    private final int TOPIC2_FREQUENCY = 1000;
    private List<String> topic2Names = new ArrayList<>();
    private List<Consumer<Object>> topic2Callbacks = new ArrayList<>();
    /**
     * Topic 3 uses channel 93 with rate value 100. It carries the modbus lists, collision level,
     * control box climate, digital I/O bit masks and analog values.
     */
    private final int TOPIC3_CHANNEL = 93;
    private final int TOPIC3_FREQUENCY = 100;
    private List<String> topic3Names = new ArrayList<>();
    private List<Consumer<Object>> topic3Callbacks = new ArrayList<>();
    /**
     * An empty name together with robotIndex -1 means no robot is selected. -1 fails every range
     * check, so all getters fall back to defaults.
     */
    private String name = "";
    private int robotIndex = -1;
    /**
     * Stays -1 until the first line_number value arrives on topic 1.
     */
    private int line = -1;
    /**
     * Starts at Stopped, so a first received value of Stopped triggers no notification. reset()
     * compares against this field before notifying.
     */
    private RuntimeState runtimeState = RuntimeState.Stopped;
    /**
     * The callbacks replace these lists with new ones rather than editing them. A list already
     * handed out by a getter therefore keeps its old values.
     */
    private List<Double> modbusSignals = new ArrayList<>();
    private List<Double> modbusSignalsErrors = new ArrayList<>();
    private List<String> modbusNames = new ArrayList<>();
    /**
     * One slot per robot, indexed by the robot's position in rpcClient.getRobotNames(). The
     * callbacks write every subscribed robot's slot, while getters read only info[robotIndex].
     */
    private RobotInfo[] info = new RobotInfo[MAX_ROBOT_INDEX];
    private Rpc rpcClient;
    private Rtde rtdeClient;
    private final RtdeRecipe rtdeRecipe;

    /**
     * Every slot is filled here, so getters can dereference info[robotIndex] without a null check.
     * No shown code replaces a slot afterwards; the callbacks only overwrite fields inside it.
     */
    public RealtimeRobotState(Rpc rpcClient, Rtde rtdeClient) {
        this.rpcClient = rpcClient;
        this.rtdeClient = rtdeClient;
        this.rtdeRecipe = RtdeRecipe.getInstance();

        // 初始化RobotInfo数组
        for (int i = 0; i < MAX_ROBOT_INDEX; i++) {
            info[i] = new RobotInfo();
        }
    }

    public int getLineNumber() {
        return line;
    }

    public RuntimeState getRuntimeState() {
        return runtimeState;
    }

    public int getDof() {
        // Returns the selected slot's dof, which RobotInfo sets to 6. With robotIndex -1 the range
        // check fails and 0 is returned.
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].dof : 0;
    }

    public boolean isSimulationEnabled() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].simulationEnabled : false;
    }

    public double getSpeedFraction() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].speedFraction : 0;
    }

    public double getPayload() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].actualPayload : 0;
    }

    public RobotModeType getRobotModeType() {
        // With no robot selected this returns NoController, which is also the value a fresh
        // RobotInfo holds until robot_mode arrives on topic 1.
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].robotMode : RobotModeType.NoController;
    }

    public SafetyModeType getSafetyModeType() {
        // With no robot selected this returns Undefined, but a selected robot whose slot has not
        // yet received safety_mode reports Normal, the RobotInfo default.
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].safetyMode : SafetyModeType.Undefined;
    }

    /**
     * Returns the array held in the slot, not a copy. Each topic 1 update assigns a new array, so
     * a caller's array stops tracking the robot after the next update. Without a selection a new
     * six-zero array is returned on each call.
     */
    public double[] getTcpPose() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].actualTcpPose : new double[6];
    }

    public double[] getToolPose() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].actualToolPose : new double[6];
    }

    public double[] getTcpSpeed() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].actualTcpSpeed : new double[6];
    }

    public double[] getTcpForce() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].actualTcpForce : new double[6];
    }

    public double[] getTcpForceSensor() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].actualTcpForceSensor : new double[6];
    }

    public double[] getElbowPosition() {
        log.debug("RealtimeRobotState::getElbowPosition is not yet completed.");
        return new double[6];
    }

    public double[] getElbowVelocity() {
        log.debug("RealtimeRobotState::getElbowVelocity is not yet completed.");
        return new double[6];
    }

    public double[] getBaseForce() {
        log.debug("RealtimeRobotState::getBaseForce is not yet completed.");
        return new double[6];
    }

    public double[] getTcpTargetPose() {
        log.debug("RealtimeRobotState::getTcpTargetPose is not yet completed.");
        return new double[6];
    }

    public double[] getTcpTargetSpeed() {
        log.debug("RealtimeRobotState::getTcpTargetSpeed is not yet completed.");
        return new double[6];
    }

    public double[] getTcpTargetForce() {
        log.debug("RealtimeRobotState::getTcpTargetForce is not yet completed.");
        return new double[6];
    }

    public int[] getJointState() {
        // Without a selection this returns six Poweroff codes. A selected slot holds six Idle
        // codes from the RobotInfo constructor until joint_mode on topic 2 replaces them with an
        // int array as long as the reply.
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX)
                ? info[robotIndex].jointMode
                : new int[]{JointStateType.Poweroff.getCode(), JointStateType.Poweroff.getCode(), JointStateType.Poweroff.getCode(),
                JointStateType.Poweroff.getCode(), JointStateType.Poweroff.getCode(), JointStateType.Poweroff.getCode()};
    }

    public JointServoModeType[] getJointServoMode() {
        log.debug("RealtimeRobotState::getJointServoMode is not yet completed.");
        JointServoModeType[] arr = new JointServoModeType[6];
        Arrays.fill(arr, JointServoModeType.values()[0]);
        return arr;
    }

    public double[] getJointPositions() {
        // actualQ is replaced on each topic 1 update of actual_q, with as many entries as the
        // controller sends.
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].actualQ : new double[6];
    }

    public double[] getJointSpeeds() {
        log.debug("RealtimeRobotState::getJointSpeeds is not yet completed.");
        return new double[6];
    }

    public double[] getJointAccelerations() {
        log.debug("RealtimeRobotState::getJointAccelerations is not yet completed.");
        return new double[6];
    }

    public double[] getJointTorqueSensors() {
        log.debug("RealtimeRobotState::getJointTorqueSensors is not yet completed.");
        return new double[6];
    }

    public double[] getBaseForceSensor() {
        log.debug("RealtimeRobotState::getBaseForceSensor is not yet completed.");
        return new double[6];
    }

    public double[] getTcpForceSensors() {
        log.debug("RealtimeRobotState::getTcpForceSensors is not yet completed.");
        return new double[6];
    }

    public double[] getJointCurrents() {
        // The current comes from actual_current on topic 1, while voltages and temperatures below
        // come from topic 2 at its own rate.
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].actualCurrent : new double[6];
    }

    public double[] getJointVoltages() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].jointVoltages : new double[6];
    }

    public double[] getJointTemperatures() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].jointTemperatures : new double[6];
    }

    public double[] getJointFirmwareVersions() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].jointFw : new double[6];
    }

    public double[] getJointHardwareVersions() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].jointHw : new double[6];
    }

    public String getToolUniqueId() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].toolUuid : "";
    }

    public String getMasterBoardUniqueId() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].mbUuid : "";
    }

    public String getSlaveBoardUniqueId() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].sbUuid : "";
    }

    public String getPedestalUniqueId() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].pedestalUuid : "";
    }

    public String[] getJointUniqueIds() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].jointUuids : new String[6];
    }

    public double getMasterBoardFirmwareVersion() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].mIfbFw : 0;
    }

    public double getMasterBoardHardwareVersion() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].mIfbHw : 0;
    }

    public double getSlaveBoardFirmwareVersion() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].sIfbFw : 0;
    }

    public double getSlaveBoardHardwareVersion() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].sIfbHw : 0;
    }

    public double getToolFirmwareVersion() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].toolFw : 0;
    }

    public double getToolHardwareVersion() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].toolHw : 0;
    }

    public double getPedestalFirmwareVersion() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].pedestalFw : 0;
    }

    public double getPedestalHardwareVersion() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].pedestalHw : 0;
    }

    public Map<String, double[]> getRealDHParam() {
        // The selected slot's realDh starts as an empty map with no keys, while the no-selection
        // fallback from initEmptyDh has five keys of six zeros each. Callers that index by key
        // should allow for both shapes.
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].realDh : initEmptyDh();
    }

    public Map<String, double[]> getTheoryDHParam() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].theoryDh : initEmptyDh();
    }

    public double[] getJointTargetPositions() {
        log.debug("RealtimeRobotState::getJointTargetPositions is not yet completed.");
        return new double[6];
    }

    public double[] getJointTargetSpeeds() {
        log.debug("RealtimeRobotState::getJointTargetSpeeds is not yet completed.");
        return new double[6];
    }

    public double[] getJointTargetAccelerations() {
        log.debug("RealtimeRobotState::getJointTargetAccelerations is not yet completed.");
        return new double[6];
    }

    public double[] getJointTargetTorques() {
        log.debug("RealtimeRobotState::getJointTargetTorques is not yet completed.");
        return new double[6];
    }

    public double[] getJointTargetCurrents() {
        log.debug("RealtimeRobotState::getJointTargetCurrents is not yet completed.");
        return new double[6];
    }

    public double[] getJointMaxPositions() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].jointMaxPositions : new double[6];
    }

    public double[] getJointMinPositions() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].jointMinPositions : new double[6];
    }

    public double[] getJointMaxSpeeds() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].jointMaxSpeeds : new double[6];
    }

    public double[] getJointMaxAccelerations() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].jointMaxAccelerations : new double[6];
    }

    public double[] getTcpMaxSpeeds() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].tcpMaxSpeeds : new double[6];
    }

    public double[] getTcpMaxAccelerations() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].tcpMaxAccelerations : new double[6];
    }

    public double getControlBoxTemperature() {
        // The temperature is filled from the masterboard_temperature field on topic 3, and
        // humidity from controlbox_humidity.
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].cbTemperature : 0;
    }

    public double getControlBoxHumidity() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].cbHumidity : 0;
    }

    public double getMainVoltage() {
        // actualMainVoltage comes from actual_main_voltage on topic 2.
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].actualMainVoltage : 0;
    }

    public double getMainCurrent() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].actualRobotCurrent : 0;
    }

    public double getCollisionLevel() {
        // collisionLevel is written from collision_level on topic 3.
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].collisionLevel : 0;
    }

    public double getRobotVoltage() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].actualRobotVoltage : 0;
    }

    public double getRobotCurrent() {
        // The value comes from actual_robot_current on topic 2 for the selected robot.
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].actualRobotCurrent : 0;
    }

    public int getStandardDigitalInputNum() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].standardDigitalInputNum : 0;
    }

    public int getToolDigitalInputNum() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].toolDigitalInputNum : 0;
    }

    public int getConfigurableDigitalInputNum() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].configurableDigitalInputNum : 0;
    }

    public int getStandardDigitalOutputNum() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].standardDigitalOutputNum : 0;
    }

    public int getToolDigitalOutputNum() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].toolDigitalOutputNum : 0;
    }

    public int getConfigurableDigitalOutputNum() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].configurableDigitalOutputNum : 0;
    }

    public int getStandardAnalogInputNum() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].standardAnalogInputNum : 0;
    }

    public int getToolAnalogInputNum() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].toolAnalogInputNum : 0;
    }

    public int getStandardAnalogOutputNum() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].standardAnalogOutputNum : 0;
    }

    public int getToolAnalogOutputNum() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].toolAnalogOutputNum : 0;
    }

    public SafetyInputAction getConfigurableInputAction(int index) {
        log.debug("RealtimeRobotState::getConfigurableInputAction is not yet completed.");
        return SafetyInputAction.Unassigned;
    }

    public SafetyOutputRunState getConfigurableOutputRunstate(int index) {
        log.debug("RealtimeRobotState::getConfigurableOutputRunstate is not yet completed.");
        return SafetyOutputRunState.Unassigned;
    }

    public int setStandardDigitalInputAction(int index, StandardInputAction action) {
        log.debug("RealtimeRobotState::setStandardDigitalInputAction is not yet completed.");
        return -1;
    }

    public int setToolDigitalInputAction(int index, StandardInputAction action) {
        log.debug("RealtimeRobotState::setToolDigitalInputAction is not yet completed.");
        return -1;
    }

    public int setConfigurableDigitalInputAction(int index, StandardInputAction action) {
        log.debug("RealtimeRobotState::setConfigurableDigitalInputAction is not yet completed.");
        return -1;
    }

    public StandardInputAction getStandardDigitalInputAction(int index) {
        log.debug("RealtimeRobotState::getStandardDigitalInputAction is not yet completed.");
        return StandardInputAction.Default;
    }

    public StandardInputAction getToolDigitalInputAction(int index) {
        log.debug("RealtimeRobotState::getToolDigitalInputAction is not yet completed.");
        return StandardInputAction.Default;
    }

    public StandardInputAction getConfigurableDigitalInputAction(int index) {
        log.debug("RealtimeRobotState::getConfigurableDigitalInputAction is not yet completed.");
        return StandardInputAction.Default;
    }

    public int setStandardDigitalOutputRunstate(int index, StandardOutputRunState runstate) {
        log.debug("RealtimeRobotState::setStandardDigitalOutputRunstate is not yet completed.");
        return -1;
    }

    public int setToolDigitalOutputRunstate(int index, StandardOutputRunState runstate) {
        log.debug("RealtimeRobotState::setToolDigitalOutputRunstate is not yet completed.");
        return -1;
    }

    public int setConfigurableDigitalOutputRunstate(int index, StandardOutputRunState runstate) {
        log.debug("RealtimeRobotState::setConfigurableDigitalOutputRunstate is not yet completed.");
        return -1;
    }

    public StandardOutputRunState getStandardDigitalOutputRunstate(int index) {
        log.debug("RealtimeRobotState::getStandardDigitalOutputRunstate is not yet completed.");
        return StandardOutputRunState.None;
    }

    public StandardOutputRunState getToolDigitalOutputRunstate(int index) {
        log.debug("RealtimeRobotState::getToolDigitalOutputRunstate is not yet completed.");
        return StandardOutputRunState.None;
    }

    public StandardOutputRunState getConfigurableDigitalOutputRunstate(int index) {
        log.debug("RealtimeRobotState::getConfigurableDigitalOutputRunstate is not yet completed.");
        return StandardOutputRunState.None;
    }

    public int setStandardAnalogOutputRunstate(int index, StandardOutputRunState runstate) {
        log.debug("RealtimeRobotState::setStandardAnalogOutputRunstate is not yet completed.");
        return -1;
    }

    public int setToolAnalogOutputRunstate(int index, StandardOutputRunState runstate) {
        log.debug("RealtimeRobotState::setToolAnalogOutputRunstate is not yet completed.");
        return -1;
    }

    public StandardOutputRunState getStandardAnalogOutputRunstate(int index) {
        log.debug("RealtimeRobotState::getStandardAnalogOutputRunstate is not yet completed.");
        return StandardOutputRunState.None;
    }

    public StandardOutputRunState getToolAnalogOutputRunstate(int index) {
        log.debug("RealtimeRobotState::getToolAnalogOutputRunstate is not yet completed.");
        return StandardOutputRunState.None;
    }

    public int setStandardAnalogInputDomain(int index, int domain) {
        log.debug("RealtimeRobotState::setStandardAnalogInputDomain is not yet completed.");
        return -1;
    }

    public int setToolAnalogInputDomain(int index, int domain) {
        log.debug("RealtimeRobotState::setToolAnalogInputDomain is not yet completed.");
        return -1;
    }

    public int getStandardAnalogInputDomain(int index) {
        log.debug("RealtimeRobotState::getStandardAnalogInputDomain is not yet completed.");
        return -1;
    }

    public int getToolAnalogInputDomain(int index) {
        log.debug("RealtimeRobotState::getToolAnalogInputDomain is not yet completed.");
        return -1;
    }

    public int setStandardAnalogOutputDomain(int index, int domain) {
        log.debug("RealtimeRobotState::setStandardAnalogOutputDomain is not yet completed.");
        return -1;
    }

    public int setToolAnalogOutputDomain(int index, int domain) {
        log.debug("RealtimeRobotState::setToolAnalogOutputDomain is not yet completed.");
        return -1;
    }

    public int getStandardAnalogOutputDomain(int index) {
        log.debug("RealtimeRobotState::getStandardAnalogOutputDomain is not yet completed.");
        return -1;
    }

    public int getToolAnalogOutputDomain(int index) {
        log.debug("RealtimeRobotState::getToolAnalogOutputDomain is not yet completed.");
        return -1;
    }

    public int setStandardDigitalOutput(int index, boolean value) {
        log.debug("RealtimeRobotState::setStandardDigitalOutput is not yet completed.");
        return -1;
    }

    public int setToolDigitalOutput(int index, boolean value) {
        log.debug("RealtimeRobotState::setToolDigitalOutput is not yet completed.");
        return -1;
    }

    public int setConfigurableDigitalOutput(int index, boolean value) {
        log.debug("RealtimeRobotState::setConfigurableDigitalOutput is not yet completed.");
        return -1;
    }

    public int setStandardAnalogOutput(int index, double value) {
        log.debug("RealtimeRobotState::setStandardAnalogOutput is not yet completed.");
        return -1;
    }

    public int setToolAnalogOutput(int index, double value) {
        log.debug("RealtimeRobotState::setToolAnalogOutput is not yet completed.");
        return -1;
    }

    public boolean getStandardDigitalInput(int index) {
        // Only the upper bound is checked, against the length of the bit array (64 after a topic 3
        // update), so callers must pass index >= 0. Example: a reported value of 5 gives true at
        // 0, false at 1 and true at 2.
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX)
                ? (index < info[robotIndex].standardDigitalInputData.length)
                ? info[robotIndex].standardDigitalInputData[index]
                : false
                : false;
    }

    public boolean getToolDigitalInput(int index) {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX)
                ? (index < info[robotIndex].toolDigitalInputData.length)
                ? info[robotIndex].toolDigitalInputData[index]
                : false
                : false;
    }

    public boolean getConfigurableDigitalInput(int index) {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX)
                ? (index < info[robotIndex].configurableDigitalInputData.length)
                ? info[robotIndex].configurableDigitalInputData[index]
                : false
                : false;
    }

    public boolean getStandardDigitalOutput(int index) {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX)
                ? (index < info[robotIndex].standardDigitalOutputData.length)
                ? info[robotIndex].standardDigitalOutputData[index]
                : false
                : false;
    }

    public boolean getToolDigitalOutput(int index) {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX)
                ? (index < info[robotIndex].toolDigitalOutputData.length)
                ? info[robotIndex].toolDigitalOutputData[index]
                : false
                : false;
    }

    public boolean getConfigurableDigitalOutput(int index) {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX)
                ? (index < info[robotIndex].configurableDigitalOutputData.length)
                ? info[robotIndex].configurableDigitalOutputData[index]
                : false
                : false;
    }

    public double getStandardAnalogInput(int index) {
        // The analog arrays start with length 0, so every index yields 0 until topic 3 delivers
        // standard_analog_input_values. After that the bound is the length of that reply.
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX)
                ? (index < info[robotIndex].standardAnalogInputData.length)
                ? info[robotIndex].standardAnalogInputData[index]
                : 0
                : 0;
    }

    public double getToolAnalogInput(int index) {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX)
                ? (index < info[robotIndex].toolAnalogInputData.length)
                ? info[robotIndex].toolAnalogInputData[index]
                : 0
                : 0;
    }

    public double getStandardAnalogOutput(int index) {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX)
                ? (index < info[robotIndex].standardAnalogOutputData.length)
                ? info[robotIndex].standardAnalogOutputData[index]
                : 0
                : 0;
    }

    public double getToolAnalogOutput(int index) {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX)
                ? (index < info[robotIndex].toolAnalogOutputData.length)
                ? info[robotIndex].toolAnalogOutputData[index]
                : 0
                : 0;
    }

    public int getHandleIoStatus() {
        // The value is the handle_status number from topic 1, truncated to int.
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].handleIoStatus : 0;
    }

    public int getStaticLinkInputNum() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].staticLinkInputNum : 0;
    }

    public int getStaticLinkOutputNum() {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX) ? info[robotIndex].staticLinkOutputNum : 0;
    }

    public boolean getStaticLinkInput(int index) {
        // The bound here is the count staticLinkInputNum, not the length of linkDigitalInputData.
        // With the count at its initial 0, every index yields false.
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX)
                ? (index < info[robotIndex].staticLinkInputNum)
                ? info[robotIndex].linkDigitalInputData[index]
                : false
                : false;
    }

    public boolean getStaticLinkOutput(int index) {
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX)
                ? (index < info[robotIndex].staticLinkOutputNum)
                ? info[robotIndex].linkDigitalOutputData[index]
                : false
                : false;
    }

    private boolean[] toVec(int value, int bits) {
        boolean[] vec = new boolean[bits];
        for (int i = 0; i < bits; i++) {
            vec[i] = (value & (1 << i)) != 0;
        }
        return vec;
    }

    /**
     * Values arrive by position, not by name: data.get(i) goes to the i-th callback of that
     * channel's list. The callback lists must stay in the same order, and have the same length, as
     * the name lists subscribed in configSubscribe. A reply longer than the callback list throws
     * IndexOutOfBoundsException. Channels other than the three topic channels are ignored. Rtde
     * passes JSON arrays on as JsonArray; they are turned into the Object[] of numbers that the
     * callbacks read.
     */
    private void rtdeMsgCallback(int channel, List<Object> data) {
        // Gson maps each JSON number inside an array to a Double by default, so the callbacks read
        // numbers through Number rather than a fixed boxed type.
        data = data.stream().map(v -> v instanceof JsonArray ? GSON.fromJson((JsonArray) v, Object[].class) : v)
                .collect(Collectors.toList());
        if (channel == TOPIC1_CHANNEL) {
            for (int i = 0; i < data.size(); i++) {
                topic1Callbacks.get(i).accept(data.get(i));
            }
        } else if (channel == TOPIC2_CHANNEL) {
            for (int i = 0; i < data.size(); i++) {
                topic2Callbacks.get(i).accept(data.get(i));
            }
        } else if (channel == TOPIC3_CHANNEL) {
            for (int i = 0; i < data.size(); i++) {
                topic3Callbacks.get(i).accept(data.get(i));
            }
        }
    }

    /**
     * Registering again replaces any earlier listener. A non-null thisObj routes calls through
     * invokeCallbackWithThis, which catches listener exceptions; with null the listener is called
     * directly, so its exceptions propagate into rtdeMsgCallback. thisObj itself is never passed
     * to the callback.
     */
    public void registerSigRuntimeStateChangedEvent(Consumer<RuntimeState> callback, Object thisObj) {
        this.sigRuntimeStateChangedEvent = new RuntimeStateChangedEvent(callback, thisObj);
    }

    public void registerJointVersionInfoUpdatedEvent(Consumer<Object> callback, Object thisObj) {
        this.jointVersionInfoUpdatedEvent = new VersionInfoEvent(callback, thisObj);
    }

    public void registerInterfaceBoardVersionInfoUpdatedEvent(Consumer<Object> callback, Object thisObj) {
        this.interfaceBoardVersionInfoUpdatedEvent = new VersionInfoEvent(callback, thisObj);
    }

    /**
     * Runs on the common ForkJoinPool through supplyAsync and completes with 0 on success or -1 on
     * failure. Every robot in getRobotNames is subscribed, not just the selected one, so changing
     * the selection later needs no new subscription. Names and callbacks must be appended in the
     * same order, fixed fields first and then per-robot fields in loop order.
     */
    public CompletableFuture<Integer> configSubscribe() {
        return CompletableFuture.supplyAsync(() -> {
            if (robotIndex < 0 || robotIndex >= MAX_ROBOT_INDEX) {
                log.info("Please select a robot arm before subscribing");
                return -1;
            }

            // Example with two robots: topic 1 gets 2 + 2×13 = 28 names, topic 2 gets 2×6 = 12 and
            // topic 3 gets 2 + 2×15 = 32, prefixed R1_ and R2_.
            int robotNum = rpcClient.getRobotNames().size();
            // Clearing first stops a repeated call from appending a second copy of each name and
            // callback, which would break the position pairing that rtdeMsgCallback relies on.
            topic1Names.clear();
            topic2Names.clear();
            topic3Names.clear();
            topic1Callbacks.clear();
            topic2Callbacks.clear();
            topic3Callbacks.clear();

            // 添加主题1回调
            topic1Names.add(RtdeRecipe.TopicOutputPoolEnum.runtime_state.name());
            topic1Names.add(RtdeRecipe.TopicOutputPoolEnum.line_number.name());
            // The listener fires only when the parsed state differs from the cached one. The cache
            // is updated after the listener returns, so during the listener call getRuntimeState
            // still reports the old state while the argument carries the new one.
            topic1Callbacks.add((Object runtimeState) -> {
                RuntimeState runtime = parseRuntimeState(runtimeState.toString());
                if (runtime != this.runtimeState && sigRuntimeStateChangedEvent != null) {
                    if (sigRuntimeStateChangedEvent.thisObj != null) {
                        invokeCallbackWithThis(sigRuntimeStateChangedEvent.callback, sigRuntimeStateChangedEvent.thisObj, runtime);
                    } else {
                        sigRuntimeStateChangedEvent.callback.accept(runtime);
                    }
                }
                this.runtimeState = runtime;
            });
            // The line number arrives as a JSON number (a Double from Gson), so it is read through
            // Number.intValue.
            topic1Callbacks.add((Object line_number) -> this.line = ((Number) line_number).intValue());

            // 添加主题3回调
            topic3Names.add(RtdeRecipe.TopicOutputPoolEnum.modbus_signals.name());
            topic3Names.add(RtdeRecipe.TopicOutputPoolEnum.modbus_signals_errors.name());
            // Each update replaces modbusSignals with a new list built from the reply array.
            topic3Callbacks.add((Object modbus_signals) -> this.modbusSignals = convertToDoubleList((Object[]) modbus_signals));
            topic3Callbacks.add((Object modbus_signals_errors) -> this.modbusSignalsErrors = convertToDoubleList((Object[]) modbus_signals_errors));

            // 为每个机器人添加字段
            for (int i = 0; i < robotNum; i++) {
                // A lambda may capture only an effectively final local and i changes every
                // iteration, so each robot's callbacks capture their own copy here.
                int robotIdx = i;

                // 主题1字段
                addTopic1Field(i, RtdeRecipe.TopicOutputPoolEnum.is_simulation_enabled.name(),
                        (Object simulation_enabled) -> info[robotIdx].simulationEnabled = (Boolean) simulation_enabled);
                addTopic1Field(i, RtdeRecipe.TopicOutputPoolEnum.target_speed_fraction.name(),
                        (Object target_speed_fraction) -> info[robotIdx].speedFraction = ((Number) target_speed_fraction).doubleValue());
                addTopic1Field(i, RtdeRecipe.TopicOutputPoolEnum.actual_payload.name(),
                        (Object actual_payload) -> info[robotIdx].actualPayload = ((Number) actual_payload).doubleValue());
                addTopic1Field(i, RtdeRecipe.TopicOutputPoolEnum.actual_q.name(),
                        (Object actual_q) -> info[robotIdx].actualQ = convertToDoubleArray((Object[]) actual_q));
                addTopic1Field(i, RtdeRecipe.TopicOutputPoolEnum.actual_current.name(),
                        (Object actual_current) -> info[robotIdx].actualCurrent = convertToDoubleArray((Object[]) actual_current));
                // The mode text is matched against RobotModeType constant names, and unknown text
                // becomes Disconnected.
                addTopic1Field(i, RtdeRecipe.TopicOutputPoolEnum.robot_mode.name(),
                        (Object robot_mode) -> info[robotIdx].robotMode = parseRobotMode(robot_mode.toString()));
                addTopic1Field(i, RtdeRecipe.TopicOutputPoolEnum.safety_mode.name(),
                        (Object safety_mode) -> info[robotIdx].safetyMode = parseSafetyMode(safety_mode.toString()));
                addTopic1Field(i, RtdeRecipe.TopicOutputPoolEnum.actual_TCP_pose.name(),
                        (Object actual_TCP_pose) -> info[robotIdx].actualTcpPose = convertToDoubleArray((Object[]) actual_TCP_pose));
                addTopic1Field(i, RtdeRecipe.TopicOutputPoolEnum.actual_TCP_speed.name(),
                        (Object actual_TCP_speed) -> info[robotIdx].actualTcpSpeed = convertToDoubleArray((Object[]) actual_TCP_speed));
                addTopic1Field(i, RtdeRecipe.TopicOutputPoolEnum.actual_tool_pose.name(),
                        (Object actual_tool_pose) -> info[robotIdx].actualToolPose = convertToDoubleArray((Object[]) actual_tool_pose));
                addTopic1Field(i, RtdeRecipe.TopicOutputPoolEnum.handle_status.name(),
                        (Object handle_status) -> info[robotIdx].handleIoStatus = ((Number) handle_status).intValue());
                addTopic1Field(i, RtdeRecipe.TopicOutputPoolEnum.actual_TCP_force.name(),
                        (Object actual_TCP_force) -> info[robotIdx].actualTcpForce = convertToDoubleArray((Object[]) actual_TCP_force));
                addTopic1Field(i, RtdeRecipe.TopicOutputPoolEnum.actual_TCP_force_sensor.name(),
                        (Object actual_TCP_force_sensor) -> info[robotIdx].actualTcpForceSensor = convertToDoubleArray((Object[]) actual_TCP_force_sensor));

                // 主题2字段
                addTopic2Field(i, RtdeRecipe.TopicOutputPoolEnum.actual_joint_voltage.name(),
                        (Object actual_joint_voltage) -> info[robotIdx].jointVoltages = convertToDoubleArray((Object[]) actual_joint_voltage));
                addTopic2Field(i, RtdeRecipe.TopicOutputPoolEnum.joint_temperatures.name(),
                        (Object joint_temperatures) -> info[robotIdx].jointTemperatures = convertToDoubleArray((Object[]) joint_temperatures));
                addTopic2Field(i, RtdeRecipe.TopicOutputPoolEnum.joint_mode.name(),
                        (Object joint_mode) -> info[robotIdx].jointMode = convertToIntArray((Object[]) joint_mode));
                addTopic2Field(i, RtdeRecipe.TopicOutputPoolEnum.actual_main_voltage.name(),
                        (Object actual_main_voltage) -> info[robotIdx].actualMainVoltage = ((Number) actual_main_voltage).doubleValue());
                addTopic2Field(i, RtdeRecipe.TopicOutputPoolEnum.actual_robot_voltage.name(),
                        (Object actual_robot_voltage) -> info[robotIdx].actualRobotVoltage = ((Number) actual_robot_voltage).doubleValue());
                addTopic2Field(i, RtdeRecipe.TopicOutputPoolEnum.actual_robot_current.name(),
                        (Object actual_robot_current) -> info[robotIdx].actualRobotCurrent = ((Number) actual_robot_current).doubleValue());

                // 主题3字段
                addTopic3Field(i, RtdeRecipe.TopicOutputPoolEnum.collision_level.name(),
                        (Object collision_level) -> info[robotIdx].collisionLevel = ((Number) collision_level).doubleValue());
                addTopic3Field(i, RtdeRecipe.TopicOutputPoolEnum.masterboard_temperature.name(),
                        (Object masterboard_temperature) -> info[robotIdx].cbTemperature = ((Number) masterboard_temperature).doubleValue());
                addTopic3Field(i, RtdeRecipe.TopicOutputPoolEnum.controlbox_humidity.name(),
                        (Object controlbox_humidity) -> info[robotIdx].cbHumidity = ((Number) controlbox_humidity).doubleValue());
                // Bit i of the reported number becomes element i of a 64-element array. Example: a
                // value of 6 gives false, true, true and then false for the rest.
                addTopic3Field(i, RtdeRecipe.TopicOutputPoolEnum.standard_digital_input_bits.name(),
                        (Object standard_digital_input_bits) -> info[robotIdx].standardDigitalInputData = toBooleanVector(((Number) standard_digital_input_bits).longValue(), 64));
                addTopic3Field(i, RtdeRecipe.TopicOutputPoolEnum.tool_digital_input_bits.name(),
                        (Object tool_digital_input_bits) -> info[robotIdx].toolDigitalInputData = toBooleanVector(((Number) tool_digital_input_bits).longValue(), 64));
                addTopic3Field(i, RtdeRecipe.TopicOutputPoolEnum.configurable_digital_input_bits.name(),
                        (Object configurable_digital_input_bits) -> info[robotIdx].configurableDigitalInputData = toBooleanVector(((Number) configurable_digital_input_bits).longValue(), 64));
                // Link bit masks are expanded to 32 entries, which replaces the 64-entry array
                // that RobotInfo starts with.
                addTopic3Field(i, RtdeRecipe.TopicOutputPoolEnum.link_digital_input_bits.name(),
                        (Object link_digital_input_bits) -> info[robotIdx].linkDigitalInputData = toBooleanVector(((Number) link_digital_input_bits).longValue(), 32));
                addTopic3Field(i, RtdeRecipe.TopicOutputPoolEnum.standard_digital_output_bits.name(),
                        (Object standard_digital_output_bits) -> info[robotIdx].standardDigitalOutputData = toBooleanVector(((Number) standard_digital_output_bits).longValue(), 64));
                addTopic3Field(i, RtdeRecipe.TopicOutputPoolEnum.tool_digital_output_bits.name(),
                        (Object tool_digital_output_bits) -> info[robotIdx].toolDigitalOutputData = toBooleanVector(((Number) tool_digital_output_bits).longValue(), 64));
                addTopic3Field(i, RtdeRecipe.TopicOutputPoolEnum.configurable_digital_output_bits.name(),
                        (Object configurable_digital_output_bits) -> info[robotIdx].configurableDigitalOutputData = toBooleanVector(((Number) configurable_digital_output_bits).longValue(), 64));
                addTopic3Field(i, RtdeRecipe.TopicOutputPoolEnum.link_digital_output_bits.name(),
                        (Object link_digital_output_bits) -> info[robotIdx].linkDigitalOutputData = toBooleanVector(((Number) link_digital_output_bits).longValue(), 32));
                // Analog arrays take the length of the reply, which sets the bound used by
                // getStandardAnalogInput and the other analog getters.
                addTopic3Field(i, RtdeRecipe.TopicOutputPoolEnum.standard_analog_input_values.name(),
                        (Object standard_analog_input_values) -> info[robotIdx].standardAnalogInputData = convertToDoubleArray((Object[]) standard_analog_input_values));
                addTopic3Field(i, RtdeRecipe.TopicOutputPoolEnum.tool_analog_input_values.name(),
                        (Object tool_analog_input_values) -> info[robotIdx].toolAnalogInputData = convertToDoubleArray((Object[]) tool_analog_input_values));
                addTopic3Field(i, RtdeRecipe.TopicOutputPoolEnum.standard_analog_output_values.name(),
                        (Object standard_analog_output_values) -> info[robotIdx].standardAnalogOutputData = convertToDoubleArray((Object[]) standard_analog_output_values));
                addTopic3Field(i, RtdeRecipe.TopicOutputPoolEnum.tool_analog_output_values.name(),
                        (Object tool_analog_output_values) -> info[robotIdx].toolAnalogOutputData = convertToDoubleArray((Object[]) tool_analog_output_values));
            }

            // The three channels are subscribed in order, and an exception from a later call
            // leaves the earlier channels subscribed. The message callback is registered only
            // after all three calls return.
            try {
                // 订阅主题
                rtdeClient.subscribeTopicWithChannel(Arrays.asList(topic1Names.toArray(new String[0])),
                        TOPIC1_FREQUENCY, TOPIC1_CHANNEL);
                rtdeClient.subscribeTopicWithChannel(Arrays.asList(topic2Names.toArray(new String[0])),
                        TOPIC2_FREQUENCY, TOPIC2_CHANNEL);
                rtdeClient.subscribeTopicWithChannel(Arrays.asList(topic3Names.toArray(new String[0])),
                        TOPIC3_FREQUENCY, TOPIC3_CHANNEL);

                // 注册回调
                rtdeClient.registeredRealtimeRobotStateMsgCallBack(this::rtdeMsgCallback);

            } catch (Exception e) {
                log.error("Configuration of subscriptions failed: {}", e.getMessage());
                return -1;
            }

            return 0;
        });
    }

    /**
     * Builds the wire name from the zero-based index plus one: index 0 and "joint_mode" become
     * "R1_joint_mode". The name and the callback are appended together so their positions stay
     * aligned.
     */
    private void addTopic2Field(int robotIndex, String fieldName, Consumer<Object> callback) {
        String fullFieldName = "R" + (robotIndex + 1) + "_" + fieldName;
        topic2Names.add(fullFieldName);
        topic2Callbacks.add(callback);
    }

    /**
     * Works the same way as addTopic2Field but for channel 93.
     */
    private void addTopic3Field(int robotIndex, String fieldName, Consumer<Object> callback) {
        String fullFieldName = "R" + (robotIndex + 1) + "_" + fieldName;
        topic3Names.add(fullFieldName);
        topic3Callbacks.add(callback);
    }

    /**
     * Works the same way as addTopic2Field but for channel 91.
     */
    private void addTopic1Field(int robotIndex, String fieldName, Consumer<Object> callback) {
        String fullFieldName = "R" + (robotIndex + 1) + "_" + fieldName;
        topic1Names.add(fullFieldName);
        topic1Callbacks.add(callback);
    }

    /**
     * Catches and logs any exception from the listener. The rest of rtdeMsgCallback's loop still
     * runs, and runtimeState is still updated after the notification.
     */
    private void invokeCallbackWithThis(Consumer<RuntimeState> callback, Object thisObj, RuntimeState state) {
        try {
            callback.accept(state);
        } catch (Exception e) {
            log.error("Callback call error: " + e.getMessage());
        }
    }

    /**
     * Text is matched against the enum constant names as the controller spells them ("Stopped").
     * Anything with no match becomes Stopped instead of throwing, so one bad value does not abort
     * the update.
     */
    private RuntimeState parseRuntimeState(String stateStr) {
        try {
            return RuntimeState.valueOf(stateStr);
        } catch (IllegalArgumentException e) {
            return RuntimeState.Stopped;
        }
    }

    /**
     * Unknown or misspelled text becomes Disconnected instead of throwing.
     */
    private RobotModeType parseRobotMode(String modeStr) {
        try {
            return RobotModeType.valueOf(modeStr);
        } catch (IllegalArgumentException e) {
            return RobotModeType.Disconnected;
        }
    }

    /**
     * Unknown text becomes Normal rather than Undefined, which is the value getSafetyModeType
     * reports with no robot selected.
     */
    private SafetyModeType parseSafetyMode(String modeStr) {
        try {
            return SafetyModeType.valueOf(modeStr);
        } catch (IllegalArgumentException e) {
            return SafetyModeType.Normal;
        }
    }

    /**
     * The i < 64 guard matters because Java takes a long shift distance modulo 64, so i = 64 would
     * read bit 0 again; any slots beyond 64 stay false. Example: value 5 with length 4 gives true,
     * false, true, false.
     */
    private boolean[] toBooleanVector(long value, int length) {
        boolean[] result = new boolean[length];
        for (int i = 0; i < length && i < 64; i++) {
            result[i] = ((value >> i) & 1L) == 1L;
        }
        return result;
    }

    /**
     * A null array gives an empty result, and non-Number entries stay 0. intValue truncates toward
     * zero, so 2.7 becomes 2 and -2.7 becomes -2.
     */
    private int[] convertToIntArray(Object[] array) {
        if (array == null) return new int[0];
        int[] result = new int[array.length];
        for (int i = 0; i < array.length; i++) {
            if (array[i] instanceof Number) {
                result[i] = ((Number) array[i]).intValue();
            }
        }
        return result;
    }

    /**
     * There is no null or type check. A null array raises NullPointerException and a non-Number
     * entry raises ClassCastException, either of which propagates out of rtdeMsgCallback.
     */
    private double[] convertToDoubleArray(Object[] array) {
        double[] result = new double[array.length];
        for (int i = 0; i < array.length; i++) {
            result[i] = ((Number) array[i]).doubleValue();
        }
        return result;
    }

    /**
     * Returns a new list each time with one Double per entry. An empty array gives an empty list,
     * and null throws as in convertToDoubleArray.
     */
    private List<Double> convertToDoubleList(Object[] array) {
        List<Double> result = new ArrayList<>();
        for (Object obj : array) {
            result.add(((Number) obj).doubleValue());
        }
        return result;
    }

    /**
     * The channels are unsubscribed in order, and a SubscribeException from one call skips the
     * remaining ones. The name and callback lists and the registered message callback are left as
     * they are.
     */
    public void cancelSubscribe() throws SubscribeException {
        rtdeClient.unsubscribeChannel(TOPIC1_CHANNEL);
        rtdeClient.unsubscribeChannel(TOPIC2_CHANNEL);
        rtdeClient.unsubscribeChannel(TOPIC3_CHANNEL);
    }

    /**
     * Completes synchronously. It returns -1 when the index is outside the current robot list and
     * 0 when it is already selected or was stored. It does not resubscribe, because
     * configSubscribe already covers every robot, so only the slot the getters read changes.
     */
    public CompletableFuture<Integer> selectRobot(int index) {
        if (index >= rpcClient.getRobotNames().size() || index < 0) {
            return CompletableFuture.completedFuture(-1);
        }
        if (index == robotIndex) {
            return CompletableFuture.completedFuture(0);
        }

        name = rpcClient.getRobotNames().get(index);
        robotIndex = index;
        return CompletableFuture.completedFuture(0);
    }

    public List<String> getRobotNames() {
        return rpcClient.getRobotNames();
    }

    public int getRobotIndex() {
        return robotIndex;
    }

    public String getRobotName() {
        return name;
    }

    public CompletableFuture<Integer> updateRobotInformationOnLogin() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return 0;
            } catch (Exception e) {
                log.error("update Robot Information On Login Error: {}", e.getMessage());
                return -1;
            }
        });
    }

    public CompletableFuture<Integer> updateRobotInformationOnRobotPoweron(int index) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return 0;
            } catch (Exception e) {
                log.error("update Robot Information On Robot Poweron Error: {}", e.getMessage());
                return -1;
            }
        });
    }

    /**
     * Clears the selection so the getters fall back to defaults, while the cached slots keep their
     * last values. If the state was not Stopped, the listener is called directly without
     * invokeCallbackWithThis, so its exceptions reach the caller. Subscriptions stay active, so
     * the next topic 1 reply sets runtimeState again.
     */
    public void reset() {
        robotIndex = -1;
        name = "";
        if (runtimeState != RuntimeState.Stopped) {
            runtimeState = RuntimeState.Stopped;
            if (sigRuntimeStateChangedEvent != null) {
                sigRuntimeStateChangedEvent.callback.accept(runtimeState);
            }
        }
    }

    /**
     * Runs on the common pool and does nothing unless the RPC client reports a login. On failure
     * the error is logged and the previous names are kept, which is an empty list before the first
     * success.
     */
    public CompletableFuture<Void> updateModbusSignalNames() {
        return CompletableFuture.runAsync(() -> {
            if (rpcClient.hasLogined()) {
                try {
                    this.modbusNames = rpcClient.getRegisterControl().modbusGetSignalNames();
                } catch (Exception e) {
                    log.error("Error updating modbus signal names: {}", e.getMessage());
                }
            }
        });
    }

    public List<String> getModbusSignalNames() {
        // Returns the stored list itself, so a later update replaces it without affecting a list a
        // caller already holds.
        return modbusNames;
    }

    public List<Double> getModbusSignalValues() {
        return modbusSignals;
    }

    public List<Double> getModbusSignalErrors() {
        return modbusSignalsErrors;
    }

    public double[] getGravity() {
        // Both the fallback and a fresh slot use {0, 0, -9.81}, so the result is the same whether
        // or not a robot is selected until something writes gravity.
        return (robotIndex >= 0 && robotIndex < MAX_ROBOT_INDEX)
                ? info[robotIndex].gravity
                : new double[]{0.0, 0.0, -9.81};
    }

    public CompletableFuture<Integer> updateGravity(int robotIndex) {
        return CompletableFuture.completedFuture(0);
    }

    /**
     * Builds a new map on each call with five keys, each mapped to six zeros, so callers may
     * change the result without affecting later calls.
     */
    private Map<String, double[]> initEmptyDh() {
        Map<String, double[]> emptyDh = new HashMap<>();
        emptyDh.put("a", new double[6]);
        emptyDh.put("d", new double[6]);
        emptyDh.put("alpha", new double[6]);
        emptyDh.put("theta", new double[6]);
        emptyDh.put("beta", new double[6]);
        return emptyDh;
    }

    /**
     * Pairs the runtime-state listener with the optional object that decides which call path is
     * used.
     */
    private static class RuntimeStateChangedEvent {
        Consumer<RuntimeState> callback;
        Object thisObj;

        RuntimeStateChangedEvent(Consumer<RuntimeState> callback, Object thisObj) {
            this.callback = callback;
            this.thisObj = thisObj;
        }
    }

    private static class VersionInfoEvent {
        Consumer<Object> callback;
        Object thisObj;

        VersionInfoEvent(Consumer<Object> callback, Object thisObj) {
            this.callback = callback;
            this.thisObj = thisObj;
        }
    }

    /**
     * The per-robot cache. Its fields are package-private and overwritten whole by the
     * subscription callbacks, and the getters read them through info[robotIndex].
     */
    public static class RobotInfo {
        String operationalMode = "Disabled";
        boolean linkModeEnabled = false;
        boolean freedriveEnabled = false;
        String robotType = "";
        String robotSubtype = "";
        String cbType = "";

        double[] actualQ = new double[6];
        double[] actualCurrent = new double[6];
        double[] actualTcpPose = new double[6];
        double[] actualTcpSpeed = new double[6];
        double[] actualToolPose = new double[6];
        double[] actualTcpForce = new double[6];
        double[] actualTcpForceSensor = new double[6];
        double[] jointVoltages = new double[6];
        double[] jointTemperatures = new double[6];
        /**
         * Filled with the Idle code by the constructor, so the selected robot reports Idle joints
         * before topic 2 first sends joint_mode.
         */
        int[] jointMode = new int[6];
        RobotModeType robotMode = RobotModeType.NoController;
        SafetyModeType safetyMode = SafetyModeType.Normal;

        double actualMainVoltage = 0.0;
        double actualRobotVoltage = 0.0;
        double actualRobotCurrent = 0.0;
        double cbTemperature = 0.0;
        double cbHumidity = 0.0;
        double collisionLevel = 0.0;
        double slowDownLevel = 0.0;

        String toolUuid = "";
        String mbUuid = "";
        String sbUuid = "";
        String pedestalUuid = "";
        String[] jointUuids = new String[6];
        double[] jointFw = new double[6];
        double[] jointHw = new double[6];
        double toolFw = 0.0;
        double toolHw = 0.0;
        double mIfbFw = 0.0;
        double mIfbHw = 0.0;
        double sIfbFw = 0.0;
        double sIfbHw = 0.0;
        double pedestalFw = 0.0;
        double pedestalHw = 0.0;

        int standardDigitalInputNum = 0;
        int toolDigitalInputNum = 0;
        int configurableDigitalInputNum = 0;
        int standardDigitalOutputNum = 0;
        int toolDigitalOutputNum = 0;
        int configurableDigitalOutputNum = 0;
        int standardAnalogInputNum = 0;
        int toolAnalogInputNum = 0;
        int standardAnalogOutputNum = 0;
        int toolAnalogOutputNum = 0;
        int staticLinkInputNum = 0;
        int staticLinkOutputNum = 0;

        int dof = 6;

        Map<String, double[]> realDh = new HashMap<>();
        Map<String, double[]> theoryDh = new HashMap<>();

        /**
         * These start at 64 entries. Topic 3 replaces them with 64-entry arrays, or 32 entries for
         * the link arrays.
         */
        boolean[] standardDigitalInputData = new boolean[64];
        boolean[] toolDigitalInputData = new boolean[64];
        boolean[] configurableDigitalInputData = new boolean[64];
        boolean[] linkDigitalInputData = new boolean[64];
        boolean[] standardDigitalOutputData = new boolean[64];
        boolean[] toolDigitalOutputData = new boolean[64];
        boolean[] configurableDigitalOutputData = new boolean[64];
        boolean[] linkDigitalOutputData = new boolean[64];

        /**
         * These stay empty until topic 3 delivers analog values, so the analog getters return 0
         * for every index until then.
         */
        double[] standardAnalogInputData = new double[0];
        double[] toolAnalogInputData = new double[0];
        double[] standardAnalogOutputData = new double[0];
        double[] toolAnalogOutputData = new double[0];

        int handleIoStatus = 0;

        double actualPayload = 0.0;

        double[] jointMaxPositions = new double[6];
        double[] jointMinPositions = new double[6];
        double[] jointMaxSpeeds = new double[6];
        double[] jointMaxAccelerations = new double[6];
        double[] tcpMaxSpeeds = new double[6];
        double[] tcpMaxAccelerations = new double[6];
        double[] gravity = {0.0, 0.0, -9.81};

        boolean simulationEnabled = false;
        double speedFraction = 0.0;

        /**
         * Fills jointMode with Idle codes and jointUuids with empty strings, so getJointUniqueIds
         * never returns null entries for a fresh slot.
         */
        public RobotInfo() {
            Arrays.fill(jointMode, JointStateType.Idle.getCode());
            Arrays.fill(jointUuids, "");
        }
    }
}
