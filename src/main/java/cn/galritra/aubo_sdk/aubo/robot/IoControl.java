/*
 * Wraps the standard digital IO requests of one robot: the input and output counts, reading one
 * input or output, and setting one output. Each method packs its arguments by position into an
 * Object array, or passes null when there are none. It then waits on the shared RPC client for a
 * reply decoded to the declared type.
 */
package cn.galritra.aubo_sdk.aubo.robot;

import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.concurrent.ExecutionException;

/**
 * Standard digital IO of one robot. Each call sends robotName + ".IoControl." + the method name.
 * Indexes start at 0 and are sent as given.
 */
public class IoControl {

    private Rpc.RpcRemote rpcClient;
    private String robotName;

    public IoControl(Rpc.RpcRemote rpcClient, String robotName) {
        this.rpcClient = rpcClient;
        this.robotName = robotName;
    }

    /**
     * No method here checks an index against these counts; range checks happen only on the
     * controller.
     */
    public Integer getStandardDigitalInputNum() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".IoControl.getStandardDigitalInputNum", null, Integer.class);
    }

    public Integer getStandardDigitalOutputNum() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".IoControl.getStandardDigitalOutputNum", null, Integer.class);
    }

    public Boolean getStandardDigitalInput(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(robotName + ".IoControl.getStandardDigitalInput", os, Boolean.class);
    }

    public Boolean getStandardDigitalOutput(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index};
        return rpcClient.request(robotName + ".IoControl.getStandardDigitalOutput", os, Boolean.class);
    }

    /**
     * The index goes first and the value second; they are matched by position, so swapping them
     * changes the call. The Integer reply is returned as it comes.
     */
    public Integer setStandardDigitalOutput(Integer index, Boolean value) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{index, value};
        return rpcClient.request(robotName + ".IoControl.setStandardDigitalOutput", os, Integer.class);
    }
}
