package cn.galritra.aubo_sdk.aubo.robot;

import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.concurrent.ExecutionException;

/**
 * Configuration of one robot. Each call sends robotName + ".RobotConfig." + the method name.
 */
public class RobotConfig {

    private Rpc.RpcRemote rpcClient;
    private String robotName;

    public RobotConfig(Rpc.RpcRemote rpcClient, String robotName) {
        this.rpcClient = rpcClient;
        this.robotName = robotName;
    }

    public String getName() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotConfig.getName", null, String.class);
    }

    /**
     * Degrees of freedom, the number of joints.
     */
    public Integer getDof() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotConfig.getDof", null, Integer.class);
    }
}
