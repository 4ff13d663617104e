/*
 * Wraps the remote calls for one external axis on the controller. Every method builds the remote
 * method name by prefixing the stored axis name to ".AxisInterface." and the call name. It packs
 * its arguments into an Object array in parameter order, or passes null when there are none, and
 * lets the shared RPC client decode the reply into the requested class. For axisName "A",
 * moveExtJoint(1.0, 0.5, 0.2, 0.0) sends "A.AxisInterface.moveExtJoint" with [1.0, 0.5, 0.2, 0.0].
 * AuboApi gives each axis its own instance over the same client.
 */
package cn.galritra.aubo_sdk.aubo;

import cn.galritra.aubo_sdk.aubo.enums.AxisModeType;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class AxisInterface {
    private Rpc.RpcRemote rpcClient;
    /**
     * Used verbatim as the prefix of each remote method name. It is whatever name was passed to
     * the constructor and is not checked against the controller here.
     */
    private String axisName;
    public AxisInterface(Rpc.RpcRemote rpcClient, String axisName) {
        this.rpcClient = rpcClient;
        this.axisName = axisName;
    }
    /**
     * Sends no parameters and returns the controller's Integer reply unchanged. The power, enable,
     * zero, stop-follow and clear-error calls follow the same pattern.
     */
    public Integer poweronExtAxis() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.poweronExtAxis", null, Integer.class);
    }

    public Integer poweroffExtAxis() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.poweroffExtAxis", null, Integer.class);
    }

    public Integer enableExtAxis() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.enableExtAxis", null, Integer.class);
    }

    /**
     * The pose list is wrapped as one array element, so the controller receives a single list
     * parameter rather than its entries spread out as separate arguments.
     */
    public Integer setExtAxisMountingPose(List<Double> pose) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{pose};
        return this.rpcClient.request(axisName+".AxisInterface.setExtAxisMountingPose", os, Integer.class);
    }

    /**
     * The four values are sent positionally as pos, v, a, duration. Swapping arguments at a call
     * site changes their meaning on the controller, since no names travel with them.
     */
    public Integer moveExtJoint(Double pos, Double v, Double a, Double duration) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{pos, v, a, duration};
        return this.rpcClient.request(axisName+".AxisInterface.moveExtJoint", os, Integer.class);
    }

    /**
     * Same positional packing as moveExtJoint but without a target position: v, a and duration, in
     * that order.
     */
    public Integer speedExtJoint(Double v, Double a, Double duration) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{v, a, duration};
        return this.rpcClient.request(axisName+".AxisInterface.speedExtJoint", os, Integer.class);
    }

    public Integer stopExtJoint(Double a) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{a};
        return this.rpcClient.request(axisName+".AxisInterface.stopExtJoint", os, Integer.class);
    }

    /**
     * The client maps the reply onto the AxisModeType enum, so how a reply becomes a constant
     * depends on that client's decoding.
     */
    public AxisModeType getAxisModeType() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getAxisModeType", null, AxisModeType.class);
    }

    /**
     * getExtAxisType and setExtAxisType exchange the type as a plain Integer, not an enum, unlike
     * getAxisModeType.
     */
    public Integer getExtAxisType() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtAxisType", null, Integer.class);
    }

    public Integer setExtAxisType(Integer type) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{type};
        return this.rpcClient.request(axisName+".AxisInterface.setExtAxisType", os, Integer.class);
    }

    /**
     * Both pose getters decode with the raw List class, so the Double element type is not checked
     * at this point.
     */
    public List<Double> getExtAxisMountingPose() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtAxisMountingPose", null, List.class);
    }

    public List<Double> getExtAxisPose() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtAxisPose", null, List.class);
    }

    /**
     * Single-value reads such as position, velocity, current, temperature and bus readings each
     * return the decoded Double as is, with no unit conversion in this class.
     */
    public Double getExtAxisPosition() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtAxisPosition", null, Double.class);
    }

    public Double getExtAxisVelocity() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtAxisVelocity", null, Double.class);
    }

    /**
     * Each setter returns the controller's Integer reply. This class does not inspect it, so the
     * caller decides what a given value means.
     */
    public Integer setExtAxisVelocity(Double velocity) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{velocity};
        return this.rpcClient.request(axisName+".AxisInterface.setExtAxisVelocity", os, Integer.class);
    }

    public Double getExtAxisAcceleration() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtAxisAcceleration", null, Double.class);
    }

    public Integer setExtAxisAcceleration(Double acc) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{acc};
        return this.rpcClient.request(axisName+".AxisInterface.setExtAxisAcceleration", os, Integer.class);
    }

    public Double getExtAxisCurrent() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtAxisCurrent", null, Double.class);
    }

    public Double getExtAxisTemperature() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtAxisTemperature", null, Double.class);
    }

    public Double getExtAxisBusVoltage() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtAxisBusVoltage", null, Double.class);
    }

    public Double getExtAxisBusCurrent() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtAxisBusCurrent", null, Double.class);
    }

    public Double getExtAxisMaxPosition() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtAxisMaxPosition", null, Double.class);
    }

    public Integer setExtAxisMaxPositionLimit(Double q) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{q};
        return this.rpcClient.request(axisName+".AxisInterface.setExtAxisMaxPositionLimit", os, Integer.class);
    }

    public Double getExtAxisMaxPositionLimit() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtAxisMaxPositionLimit", null, Double.class);
    }

    /**
     * Named getExtMinPosition, without "Axis", and the remote name carries the same spelling.
     */
    public Double getExtMinPosition() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtMinPosition", null, Double.class);
    }

    /**
     * setExtAxisMinPositionLimit and setExtMinPositionLimit send the same single-value payload,
     * but each reaches the controller under its own spelling of the remote name.
     */
    public Integer setExtAxisMinPositionLimit(Double q) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{q};
        return this.rpcClient.request(axisName+".AxisInterface.setExtAxisMinPositionLimit", os, Integer.class);
    }

    public Integer setExtMinPositionLimit(Double q) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{q};
        return this.rpcClient.request(axisName+".AxisInterface.setExtMinPositionLimit", os, Integer.class);
    }

    public Double getExtMinPositionLimit() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtMinPositionLimit", null, Double.class);
    }

    public Double getExtAxisMaxVelocity() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtAxisMaxVelocity", null, Double.class);
    }

    public Integer setExtAxisMaxVelocityLimit(Double velocity) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{velocity};
        return this.rpcClient.request(axisName+".AxisInterface.setExtAxisMaxVelocityLimit", os, Integer.class);
    }

    public Double getExtAxisMaxVelocityLimit() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtAxisMaxVelocityLimit", null, Double.class);
    }

    public Double getExtAxisMaxAcceleration() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtAxisMaxAcceleration", null, Double.class);
    }

    public Integer setExtAxisMaxAccelerationLimit(Double acc) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{acc};
        return this.rpcClient.request(axisName+".AxisInterface.setExtAxisMaxAccelerationLimit", os, Integer.class);
    }

    public Double getExtAxisMaxAccelerationLimit() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getExtAxisMaxAccelerationLimit", null, Double.class);
    }

    /**
     * The target axis is identified by its name string, sent first, followed by phase and err. No
     * AxisInterface for the target is needed.
     */
    public Integer followAnotherAxis(String target_name, Double phase, Double err) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{target_name, phase, err};
        return this.rpcClient.request(axisName+".AxisInterface.followAnotherAxis", os, Integer.class);
    }

    public Integer stopFollowAnotherAxis() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.stopFollowAnotherAxis", null, Integer.class);
    }

    /**
     * getErrorCode returns the axis error code as reported. clearAxisError is a separate call with
     * no parameters.
     */
    public Integer getErrorCode() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getErrorCode", null, Integer.class);
    }

    public Integer clearAxisError() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.clearAxisError", null, Integer.class);
    }

    public Integer setExtAxisZero() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.setExtAxisZero", null, Integer.class);
    }

    /**
     * The ratio goes out as the only parameter. getReductionRatio reads it back through its own
     * remote call, since nothing is stored in this class.
     */
    public Integer setReductionRatio( Double ratio) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{ratio};
        return this.rpcClient.request(axisName+".AxisInterface.setReductionRatio", os, Integer.class);
    }

    public Double getReductionRatio() throws ExecutionException, InterruptedException {
        return this.rpcClient.request(axisName+".AxisInterface.getReductionRatio", null, Double.class);
    }
}
