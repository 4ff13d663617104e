/*
 * Reads the controller software's version code, its full version text and the interface version
 * code through the shared RPC client. Each request has no arguments (null params), and its reply
 * is decoded to the declared return type.
 */
package cn.galritra.aubo_sdk.aubo;

import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.concurrent.ExecutionException;

/**
 * Client for the controller's "SystemInfo" service. Calls carry no robot prefix.
 */
public class SystemInfo {
    private Rpc.RpcRemote rpcClient;

    public SystemInfo(Rpc.RpcRemote client) {
        this.rpcClient = client;
    }

    /**
     * The request's ExecutionException or InterruptedException reaches the caller unchanged;
     * nothing here retries.
     */
    public Integer getControlSoftwareVersionCode() throws ExecutionException, InterruptedException {
        return rpcClient.request("SystemInfo.getControlSoftwareVersionCode", null, Integer.class);
    }

    public String getControlSoftwareFullVersion() throws ExecutionException, InterruptedException {
        return rpcClient.request("SystemInfo.getControlSoftwareFullVersion", null, String.class);
    }

    public Integer getInterfaceVersionCode() throws ExecutionException, InterruptedException {
        return rpcClient.request("SystemInfo.getInterfaceVersionCode", null, Integer.class);
    }
}
