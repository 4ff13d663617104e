package cn.galritra.aubo_sdk.aubo;

import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Client for the controller's "RegisterControl" service: the general purpose bit, integer and
 * double registers, and the modbus signal names. Calls carry no robot prefix, as in
 * RuntimeMachine. Arguments are packed positionally, and calls without arguments pass null.
 */
public class RegisterControl {
    private Rpc.RpcRemote rpcClient;

    public RegisterControl(Rpc.RpcRemote client) {
        this.rpcClient = client;
    }

    public Boolean getBoolInput(Integer address) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{address};
        return rpcClient.request("RegisterControl.getBoolInput", os, Boolean.class);
    }

    public Integer setBoolInput(Integer address, Boolean value) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{address, value};
        return rpcClient.request("RegisterControl.setBoolInput", os, Integer.class);
    }

    public Integer getInt32Input(Integer address) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{address};
        return rpcClient.request("RegisterControl.getInt32Input", os, Integer.class);
    }

    public Integer setInt32Input(Integer address, Integer value) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{address, value};
        return rpcClient.request("RegisterControl.setInt32Input", os, Integer.class);
    }

    public Double getDoubleInput(Integer address) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{address};
        return rpcClient.request("RegisterControl.getDoubleInput", os, Double.class);
    }

    public Integer setDoubleInput(Integer address, Double value) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{address, value};
        return rpcClient.request("RegisterControl.setDoubleInput", os, Integer.class);
    }

    /**
     * List.class carries no element type; the names are whatever the reply decodes to.
     */
    public List<String> modbusGetSignalNames() throws ExecutionException, InterruptedException {
        return rpcClient.request("RegisterControl.modbusGetSignalNames", null, List.class);
    }
}
