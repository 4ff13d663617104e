package cn.galritra.aubo_sdk.aubo.robot;

import cn.galritra.aubo_sdk.aubo.enums.RobotModeType;
import cn.galritra.aubo_sdk.aubo.enums.SafetyModeType;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Reads the state of one robot. Each call sends robotName + ".RobotState." + the method name,
 * e.g. "rob1.RobotState.getRobotModeType". These are the values RealtimeRobotState keeps from
 * RTDE, asked for once.
 */
public class RobotState {

    private Rpc.RpcRemote rpcClient;
    private String robotName;

    public RobotState(Rpc.RpcRemote rpcClient, String robotName) {
        this.rpcClient = rpcClient;
        this.robotName = robotName;
    }

    /**
     * The reply is decoded into RobotModeType by rpcClient.
     */
    public RobotModeType getRobotModeType() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotState.getRobotModeType", null, RobotModeType.class);
    }

    public SafetyModeType getSafetyModeType() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotState.getSafetyModeType", null, SafetyModeType.class);
    }

    /**
     * List.class is a raw type; the elements are whatever rpcClient decodes (Double for numbers).
     */
    public List<Double> getJointPositions() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotState.getJointPositions", null, List.class);
    }

    public List<Double> getTcpPose() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotState.getTcpPose", null, List.class);
    }
}
