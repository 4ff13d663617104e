package cn.galritra.aubo_sdk.aubo.robot;

import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.concurrent.ExecutionException;

/**
 * Motion settings of one robot. Each call sends robotName + ".MotionControl." + the method name.
 */
public class MotionControl {

    private Rpc.RpcRemote rpcClient;
    private String robotName;

    public MotionControl(Rpc.RpcRemote rpcClient, String robotName) {
        this.rpcClient = rpcClient;
        this.robotName = robotName;
    }

    /**
     * fraction is the speed slider value, 0 to 1. It is sent as given.
     */
    public Integer setSpeedFraction(Double fraction) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{fraction};
        return rpcClient.request(robotName + ".MotionControl.setSpeedFraction", os, Integer.class);
    }

    public Double getSpeedFraction() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".MotionControl.getSpeedFraction", null, Double.class);
    }
}
