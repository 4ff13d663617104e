/*
 * Each public method here turns one gripper call into a request on a single Rpc.RpcRemote client,
 * named "GripperInterface." plus the method's own name. Arguments go into an Object array in
 * parameter order, or null is passed when the method takes none. The result class given to request
 * decides the Java type handed back. The class keeps no state besides the client, checks nothing
 * and catches nothing, so ExecutionException and InterruptedException from request reach the
 * caller unchanged. It enforces no order between calls.
 */
package cn.galritra.aubo_sdk.aubo;

import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class GripperInterface {
    /**
     * Set once in the constructor and read by every method; no method reassigns it.
     */
    private Rpc.RpcRemote rpcClient;

    /**
     * Stores the client as given, without a null check, so a null client throws
     * NullPointerException on the first method call rather than here.
     */
    public GripperInterface(Rpc.RpcRemote client) {
        this.rpcClient = client;
    }

    /**
     * Passes null instead of an empty array because there are no arguments. The raw List.class
     * fixes only the outer type, so the String element type is not checked by this call; under
     * erasure a mismatch would surface only when an element is read.
     */
    public List<String> gripperGetSupportedModels() throws ExecutionException, InterruptedException {
        return rpcClient.request("GripperInterface.gripperGetSupportedModels", null, List.class);
    }

    /**
     * The result class is Object.class, so the caller gets an untyped value and must inspect or
     * cast it.
     */
    public Object gripperScanDevices(String model, String device_name) throws ExecutionException, InterruptedException {
        // The array is positional: model goes in slot 0 and device_name in slot 1, and swapping
        // them would send each value in the other's place.
        Object[] os = new Object[]{model, device_name};
        return rpcClient.request("GripperInterface.gripperScanDevices", os, Object.class);
    }

    public List<String> gripperGetNames() throws ExecutionException, InterruptedException {
        return rpcClient.request("GripperInterface.gripperGetNames", null, List.class);
    }

    /**
     * The Integer comes back exactly as request yields it for Integer.class; this class never
     * interprets it.
     */
    public Integer gripperAdd(String name, String model) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, model};
        return rpcClient.request("GripperInterface.gripperAdd", os, Integer.class);
    }

    public Integer gripperDelete(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperDelete", os, Integer.class);
    }

    /**
     * Same no-argument form as gripperGetSupportedModels, with null rather than new Object[0]
     * going to request.
     */
    public Integer gripperDeleteAll() throws ExecutionException, InterruptedException {
        return rpcClient.request("GripperInterface.gripperDeleteAll", null, Integer.class);
    }

    public Integer gripperRename(String name, String new_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, new_name};
        return rpcClient.request("GripperInterface.gripperRename", os, Integer.class);
    }

    public Integer gripperConnect(String name, String device_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, device_name};
        return rpcClient.request("GripperInterface.gripperConnect", os, Integer.class);
    }

    public Integer gripperDisconnect(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperDisconnect", os, Integer.class);
    }

    public Boolean gripperIsConnected(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperIsConnected", os, Boolean.class);
    }

    /**
     * work_mode is boxed, so a null value is put into the array as is instead of failing here.
     */
    public Integer gripperSetWorkMode(String name, Integer work_mode) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, work_mode};
        return rpcClient.request("GripperInterface.gripperSetWorkMode", os, Integer.class);
    }

    public Integer gripperGetWorkMode(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetWorkMode", os, Integer.class);
    }

    /**
     * The three values fill slots 0 to 2 in parameter order, and pose is placed in the array as
     * the caller's own List object, since this method makes no copy.
     */
    public Integer gripperSetMountPose(String name, List<Double> pose, Boolean enable_collision) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, pose, enable_collision};
        return rpcClient.request("GripperInterface.gripperSetMountPose", os, Integer.class);
    }

    /**
     * As with the other List results, the Double element type is unchecked at this point.
     */
    public List<Double> gripperGetMountPose(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetMountPose", os, List.class);
    }

    public Integer gripperEnable(String name, Boolean enable) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, enable};
        return rpcClient.request("GripperInterface.gripperEnable", os, Integer.class);
    }

    public Boolean gripperIsEnabled(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperIsEnabled", os, Boolean.class);
    }

    /**
     * The setters from here through gripperEnableRotation share one shape: name in slot 0, one
     * boxed value in slot 1, and an Integer result passed back untouched.
     */
    public Integer gripperSetPosition(String name, Double position) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, position};
        return rpcClient.request("GripperInterface.gripperSetPosition", os, Integer.class);
    }

    public Integer gripperSetVelocity(String name, Double velocity_percent) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, velocity_percent};
        return rpcClient.request("GripperInterface.gripperSetVelocity", os, Integer.class);
    }

    public Integer gripperSetForce(String name, Double force) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, force};
        return rpcClient.request("GripperInterface.gripperSetForce", os, Integer.class);
    }

    public Integer gripperSetAngle(String name, Double angle) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, angle};
        return rpcClient.request("GripperInterface.gripperSetAngle", os, Integer.class);
    }

    public Integer gripperSetRVelocity(String name, Double r_velocity_percent) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, r_velocity_percent};
        return rpcClient.request("GripperInterface.gripperSetRVelocity", os, Integer.class);
    }

    public Integer gripperSetTorque(String name, Double torque_percent) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, torque_percent};
        return rpcClient.request("GripperInterface.gripperSetTorque", os, Integer.class);
    }

    public Integer gripperEnableRotation(String name, Boolean enable) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, enable};
        return rpcClient.request("GripperInterface.gripperEnableRotation", os, Integer.class);
    }

    /**
     * Sends only the name; no position, velocity or force travels with this request.
     */
    public Integer gripperMove(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperMove", os, Integer.class);
    }

    public Integer gripperStop(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperStop", os, Integer.class);
    }

    /**
     * Version getters send only the name and ask request for a String.
     */
    public String gripperGetHardwareVersion(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetHardwareVersion", os, String.class);
    }

    public String gripperGetSoftwareVersion(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetSoftwareVersion", os, String.class);
    }

    /**
     * The getters through gripperGetTemperature send only the name and return the boxed type named
     * in the call; since nothing here unboxes the result, a null from request reaches the caller
     * as null.
     */
    public Double gripperGetPosition(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetPosition", os, Double.class);
    }

    public Double gripperGetVelocity(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetVelocity", os, Double.class);
    }

    public Double gripperGetForce(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetForce", os, Double.class);
    }

    public Double gripperGetAngle(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetAngle", os, Double.class);
    }

    public Double gripperGetRVelocity(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetRVelocity", os, Double.class);
    }

    public Double gripperGetTorque(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetTorque", os, Double.class);
    }

    /**
     * Boolean results are returned boxed, so callers testing them directly in an if would throw
     * NullPointerException on a null result.
     */
    public Boolean gripperGetObjectDetection(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetObjectDetection", os, Boolean.class);
    }

    public Boolean gripperGetMotionState(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetMotionState", os, Boolean.class);
    }

    public Double gripperGetVoltage(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetVoltage", os, Double.class);
    }

    public Double gripperGetTemperature(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetTemperature", os, Double.class);
    }

    /**
     * slave_id takes slot 1 after name, the same two-element layout as the setters.
     */
    public Integer gripperResetSlaveId(String name, Integer slave_id) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name, slave_id};
        return rpcClient.request("GripperInterface.gripperResetSlaveId", os, Integer.class);
    }

    /**
     * The status code is an Integer returned as received; this class assigns no meaning to its
     * values.
     */
    public Integer gripperGetStatusCode(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperGetStatusCode", os, Integer.class);
    }

    /**
     * This method adds no loop, delay or timeout of its own; it returns once request returns.
     */
    public Integer gripperWaitEnableFinished(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperWaitEnableFinished", os, Integer.class);
    }

    /**
     * Sends only the name, like gripperMove and gripperStop.
     */
    public Integer gripperHoming(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{name};
        return rpcClient.request("GripperInterface.gripperHoming", os, Integer.class);
    }
}
