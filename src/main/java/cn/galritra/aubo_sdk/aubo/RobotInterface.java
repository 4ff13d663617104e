/*
 * Bundles the per-robot service clients of one robot behind one object. The constructor builds all
 * nine wrappers in one pass, and each getter returns the instance made there, never a new one.
 * Callers therefore share one wrapper per service. Because the fields are final, a robot with
 * another name needs its own RobotInterface.
 */
package cn.galritra.aubo_sdk.aubo;

import cn.galritra.aubo_sdk.aubo.robot.ForceControl;
import cn.galritra.aubo_sdk.aubo.robot.IoControl;
import cn.galritra.aubo_sdk.aubo.robot.MotionControl;
import cn.galritra.aubo_sdk.aubo.robot.RobotAlgorithm;
import cn.galritra.aubo_sdk.aubo.robot.RobotConfig;
import cn.galritra.aubo_sdk.aubo.robot.RobotManage;
import cn.galritra.aubo_sdk.aubo.robot.RobotState;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

/**
 * All the per-robot services of one robot. Each wrapper is built here with the same client and
 * robot name, so every call it makes is sent as "<robotName>.<Service>.<method>".
 */
public class RobotInterface {
    /**
     * Only getRobotName reads this field; each wrapper got the name in its constructor, so this
     * field does not route their calls.
     */
    private final String robotName;
    private final RobotManage robotManage;
    private final RobotState robotState;
    private final RobotConfig robotConfig;
    private final MotionControl motionControl;
    private final IoControl ioControl;
    private final ForceControl forceControl;
    private final RobotAlgorithm robotAlgorithm;
    private final SyncMove syncMove;
    private final Trace trace;

    /**
     * IoControl, MotionControl and RobotConfig only store the client and name, so building them
     * sends no request. A null client is stored as well and shows up only as an exception on their
     * first call.
     */
    public RobotInterface(Rpc.RpcRemote rpcClient, String robotName) {
        this.robotName = robotName;
        this.robotManage = new RobotManage(rpcClient, robotName);
        this.robotState = new RobotState(rpcClient, robotName);
        this.robotConfig = new RobotConfig(rpcClient, robotName);
        this.motionControl = new MotionControl(rpcClient, robotName);
        this.ioControl = new IoControl(rpcClient, robotName);
        this.forceControl = new ForceControl(rpcClient, robotName);
        this.robotAlgorithm = new RobotAlgorithm(rpcClient, robotName);
        this.syncMove = new SyncMove(rpcClient, robotName);
        this.trace = new Trace(rpcClient, robotName);
    }

    public String getRobotName() {
        return robotName;
    }

    /**
     * Hands out the constructor's instance, so anything a caller sets on it is seen by every other
     * caller of this getter.
     */
    public RobotManage getRobotManage() {
        return robotManage;
    }

    public RobotState getRobotState() {
        return robotState;
    }

    public RobotConfig getRobotConfig() {
        return robotConfig;
    }

    public MotionControl getMotionControl() {
        return motionControl;
    }

    public IoControl getIoControl() {
        return ioControl;
    }

    public ForceControl getForceControl() {
        return forceControl;
    }

    public RobotAlgorithm getRobotAlgorithm() {
        return robotAlgorithm;
    }

    public SyncMove getSyncMove() {
        return syncMove;
    }

    public Trace getTrace() {
        return trace;
    }
}
