/*
 * Exposes the force-control functions of one named robot as Java methods, each of which forwards
 * its call through a shared RPC client and returns the reply as the type it asks for. Every method
 * builds the remote method name by joining the robot name, the fixed text ".ForceControl." and a
 * literal operation name. It packs its parameters, in declared order, into an Object array, or
 * passes null when it takes none. Apart from the client and robot name set in the constructor, the
 * class keeps no state, and it imposes no order on its calls.
 */
package cn.galritra.aubo_sdk.aubo.robot;

import cn.galritra.aubo_sdk.aubo.enums.TaskFrameType;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class ForceControl {

  /**
   * Client used by every method; nothing here checks it for null, so a null client first shows up
   * as a NullPointerException on the first request.
   */
  private Rpc.RpcRemote rpcClient;
  /**
   * Prefix of each remote method name: with robotName "rob1", fcEnable sends
   * "rob1.ForceControl.fcEnable". By Java string rules, a null robotName is joined as the text
   * "null".
   */
  private String robotName;

  /**
   * Stores both references as given, without checks; one instance can serve any number of calls to
   * the same robot.
   */
  public ForceControl(Rpc.RpcRemote rpcClient, String robotName) {
    this.rpcClient = rpcClient;
    this.robotName = robotName;
  }


  /**
   * Passes null in place of an argument array and asks for the reply as an Integer;
   * ExecutionException and InterruptedException come from the request call and propagate
   * unchanged.
   */
  public Integer fcEnable() throws ExecutionException, InterruptedException {
    return rpcClient.request(robotName + ".ForceControl.fcEnable", null, Integer.class);
  }

  public Integer fcDisable() throws ExecutionException, InterruptedException {
    return rpcClient.request(robotName + ".ForceControl.fcDisable", null, Integer.class);
  }

  public Boolean isFcEnabled() throws ExecutionException, InterruptedException {
    return rpcClient.request(robotName + ".ForceControl.isFcEnabled", null, Boolean.class);
  }

  /**
   * The five values travel as positions in the array in exactly this order: feature, compliance,
   * wrench, limits, type. Reordering the array changes which value lands in each slot. The lists
   * go in as-is, and this method does not check their lengths.
   */
  public Integer setTargetForce(List<Double> feature, List<Boolean> compliance, List<Double> wrench, List<Double> limits, TaskFrameType type) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{feature, compliance, wrench, limits, type};
    return rpcClient.request(robotName + ".ForceControl.setTargetForce", os, Integer.class);
  }

  /**
   * Even a single list is wrapped in a one-element array, so it is sent as one positional argument
   * that is itself a list.
   */
  public Integer fcSetSensorThresholds(List<Double> thresholds) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{thresholds};
    return rpcClient.request(robotName + ".ForceControl.fcSetSensorThresholds", os, Integer.class);
  }

  public Integer fcSetSensorLimits(List<Double> limits) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{limits};
    return rpcClient.request(robotName + ".ForceControl.fcSetSensorLimits", os, Integer.class);
  }

  /**
   * The reply is requested as the raw List class and returned as List<Double> through an unchecked
   * conversion, so the compiler does not verify the element types. A non-Double element would only
   * fail, with a ClassCastException, when it is read as a Double.
   */
  public List<Double> getFcSensorThresholds() throws ExecutionException, InterruptedException {
    return rpcClient.request(robotName + ".ForceControl.getFcSensorThresholds", null, List.class);
  }

  public List<Double> getFcSensorLimits() throws ExecutionException, InterruptedException {
    return rpcClient.request(robotName + ".ForceControl.getFcSensorLimits", null, List.class);
  }

  public Integer setDynamicModel1(List<Double> env_stiff, List<Double> damp_scale, List<Double> stiff_scale) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{env_stiff, damp_scale, stiff_scale};
    return rpcClient.request(robotName + ".ForceControl.setDynamicModel1", os, Integer.class);
  }

  /**
   * Takes the same three lists, in the same order, as setDynamicModel1 and setDynamicModelContact,
   * but reads the reply as plain Object, so callers must inspect its runtime type.
   */
  public Object fcCalDynamicModel(List<Double> env_stiff, List<Double> damp_scale, List<Double> stiff_scale) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{env_stiff, damp_scale, stiff_scale};
    return rpcClient.request(robotName + ".ForceControl.fcCalDynamicModel", os, Object.class);
  }

  public Integer setDynamicModelSearch(List<Double> damp_scale, List<Double> stiff_scale) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{damp_scale, stiff_scale};
    return rpcClient.request(robotName + ".ForceControl.setDynamicModelSearch", os, Integer.class);
  }

  public Integer setDynamicModelInsert(List<Double> damp_scale, List<Double> stiff_scale) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{damp_scale, stiff_scale};
    return rpcClient.request(robotName + ".ForceControl.setDynamicModelInsert", os, Integer.class);
  }

  public Integer setDynamicModelContact(List<Double>env_stiff, List<Double> damp_scale, List<Double> stiff_scale) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{env_stiff, damp_scale, stiff_scale};
    return rpcClient.request(robotName + ".ForceControl.setDynamicModelContact", os, Integer.class);
  }

  /**
   * Sends m, d and k positionally in that order; getDynamicModel below sends no arguments and
   * returns its reply as an untyped Object.
   */
  public Integer setDynamicModel(List<Double>m, List<Double> d, List<Double> k) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{m, d, k};
    return rpcClient.request(robotName + ".ForceControl.setDynamicModel", os, Integer.class);
  }

  public Object getDynamicModel() throws ExecutionException, InterruptedException {
    return rpcClient.request(robotName + ".ForceControl.getDynamicModel", null, Object.class);
  }

  /**
   * The Boolean and Double parameters are boxed, so callers can pass null, which goes into the
   * array like any other value.
   */
  public Integer setCondForce(List<Double> min, List<Double> max, Boolean outside, Double timeout) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{min, max, outside, timeout};
    return rpcClient.request(robotName + ".ForceControl.setCondForce", os, Integer.class);
  }

  public Integer setCondOrient(List<Double> frame, Double max_angle, Double max_rot, Boolean outside, Double timeout) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{frame, max_angle, max_rot, outside, timeout};
    return rpcClient.request(robotName + ".ForceControl.setCondOrient", os, Integer.class);

  }

  public Integer setCondPlane(List<Double> plane, Double timeout) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{plane, timeout};
    return rpcClient.request(robotName + ".ForceControl.setCondPlane", os, Integer.class);

  }

  public Integer setCondCylinder(List<Double> axis, Double radius, Boolean outside, Double timeout) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{axis, radius, outside, timeout};
    return rpcClient.request(robotName + ".ForceControl.setCondCylinder", os, Integer.class);
  }

  public Integer setCondSphere(List<Double> center, Double radius, Boolean outside, Double timeout) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{center, radius, outside, timeout};
    return rpcClient.request(robotName + ".ForceControl.setCondSphere", os, Integer.class);
  }

  /**
   * Uses the same min, max, outside, timeout layout as setCondForce; only the literal operation
   * name differs, so the two are easy to mix up when editing.
   */
  public Integer setCondTcpSpeed(List<Double> min, List<Double> max, Boolean outside, Double timeout) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{min, max, outside, timeout};
    return rpcClient.request(robotName + ".ForceControl.setCondTcpSpeed", os, Integer.class);
  }


  /**
   * Sends only the operation name setCondActive with no arguments, unlike the condition setters
   * above, which each send their own parameters.
   */
  public Integer setCondActive() throws ExecutionException, InterruptedException {
    return rpcClient.request(robotName + ".ForceControl.setCondActive", null, Integer.class);
  }

  public Integer setCondDistance(Double distance, Double timeout) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{distance, timeout};
    return rpcClient.request(robotName + ".ForceControl.setCondDistance", os, Integer.class);
  }

  /**
   * The condition type goes as a string in the first slot, ahead of its argument list and timeout;
   * this class passes the string through without checking it.
   */
  public Integer setCondAdvanced(String type, List<Double> args, Double timeout) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{type, args, timeout};
    return rpcClient.request(robotName + ".ForceControl.setCondAdvanced", os, Integer.class);
  }


  /**
   * The remote name is the literal "isCondFullfiled", written separately from the Java method
   * name, so the literal and the method name must be kept matching by hand.
   */
  public Boolean isCondFullfiled() throws ExecutionException, InterruptedException {
    return rpcClient.request(robotName + ".ForceControl.isCondFullfiled", null, Boolean.class);
  }

  /**
   * setSupvForce, setSupvOrient and the three position-shape setters send no timeout, while
   * setSupvReoriSpeed and setSupvTcpSpeed further down add outside and timeout after the speed
   * list.
   */
  public Integer setSupvForce(List<Double> min, List<Double> max) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{min, max};
    return rpcClient.request(robotName + ".ForceControl.setSupvForce", os, Integer.class);
  }

  public Integer setSupvOrient(List<Double> frame, Double max_angle, Double max_rot, Boolean outside) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{frame, max_angle, max_rot, outside};
    return rpcClient.request(robotName + ".ForceControl.setSupvOrient", os, Integer.class);
  }

  public Integer setSupvPosBox(List<Double> frame, List<Double> box) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{frame, box};
    return rpcClient.request(robotName + ".ForceControl.setSupvPosBox", os, Integer.class);
  }

  public Integer setSupvPosCylinder(List<Double> frame, List<Double> cylinder) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{frame, cylinder};
    return rpcClient.request(robotName + ".ForceControl.setSupvPosCylinder", os, Integer.class);
  }

  public Integer setSupvPosSphere(List<Double> frame, List<Double> sphere) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{frame, sphere};
    return rpcClient.request(robotName + ".ForceControl.setSupvPosSphere", os, Integer.class);
  }

  public Integer setSupvReoriSpeed(List<Double> speed_limit, Boolean outside, Double timeout) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{speed_limit, outside, timeout};
    return rpcClient.request(robotName + ".ForceControl.setSupvReoriSpeed", os, Integer.class);
  }

  public Integer setSupvTcpSpeed(List<Double> speed_limit, Boolean outside, Double timeout) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{speed_limit, outside, timeout};
    return rpcClient.request(robotName + ".ForceControl.setSupvTcpSpeed", os, Integer.class);
  }

  /**
   * The cutoff list is sent as the single argument; resetLpFilter below sends none.
   */
  public Integer setLpFilter(List<Double> cutoff_freq) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{cutoff_freq};
    return rpcClient.request(robotName + ".ForceControl.setLpFilter", os, Integer.class);
  }

  public Integer resetLpFilter() throws ExecutionException, InterruptedException {
    return rpcClient.request(robotName + ".ForceControl.resetLpFilter", null, Integer.class);
  }

  /**
   * speed_levels (an Integer) and speed_ratio_min (a Double) fill the two slots in that order.
   */
  public Integer speedChangeTune(Integer speed_levels, Double speed_ratio_min) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{speed_levels, speed_ratio_min};
    return rpcClient.request(robotName + ".ForceControl.speedChangeTune", os, Integer.class);
  }

  /**
   * Sends only ref_force; speedChangeDisable takes no arguments, and any tuning from
   * speedChangeTune is sent as a separate call.
   */
  public Integer speedChangeEnable(Double ref_force) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{ref_force};
    return rpcClient.request(robotName + ".ForceControl.speedChangeEnable", os, Integer.class);
  }

  public Integer speedChangeDisable() throws ExecutionException, InterruptedException {
    return rpcClient.request(robotName + ".ForceControl.speedChangeDisable", null, Integer.class);
  }

  /**
   * Sends the damping list followed by ramp_time; resetDamping below takes no arguments.
   */
  public Integer setDamping(List<Double>damping, Double ramp_time) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{damping, ramp_time};
    return rpcClient.request(robotName + ".ForceControl.setDamping", os, Integer.class);
  }

  public Integer resetDamping() throws ExecutionException, InterruptedException {
    return rpcClient.request(robotName + ".ForceControl.resetDamping", null, Integer.class);
  }

  /**
   * softFloatEnable, softFloatDisable and isSoftFloatEnabled each send only their operation name;
   * the parameters go through setSoftFloatParams.
   */
  public Integer softFloatEnable() throws ExecutionException, InterruptedException {
    return rpcClient.request(robotName + ".ForceControl.softFloatEnable", null, Integer.class);
  }

  public Integer softFloatDisable() throws ExecutionException, InterruptedException {
    return rpcClient.request(robotName + ".ForceControl.softFloatDisable", null, Integer.class);
  }

  public Boolean isSoftFloatEnabled() throws ExecutionException, InterruptedException {
    return rpcClient.request(robotName + ".ForceControl.isSoftFloatEnabled", null, Boolean.class);
  }

  /**
   * Six values in declared order: joint_space, select, stiff_percent, stiff_damp_ratio,
   * force_threshold, force_limit. The signature wraps onto two lines, but the array must still
   * follow the declaration order.
   */
  public Integer setSoftFloatParams(Boolean joint_space, List<Boolean> select, List<Double> stiff_percent,
                                    List<Double>stiff_damp_ratio, List<Double> force_threshold, List<Double> force_limit) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{joint_space, select, stiff_percent, stiff_damp_ratio, force_threshold, force_limit};
    return rpcClient.request(robotName + ".ForceControl.setSoftFloatParams", os, Integer.class);
  }

  /**
   * The direction list of Booleans is sent as a single argument, and the reply is read as an
   * Integer.
   */
  public Integer toolContact(List<Boolean> direction) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{direction};
    return rpcClient.request(robotName + ".ForceControl.toolContact", os, Integer.class);
  }

  /**
   * steps is sent as a single Integer argument. As with the sensor getters, the reply comes back
   * as a raw List returned as List<Double>, with no check on its elements.
   */
  public List<Double> getActualJointPositionsHistory(Integer steps) throws ExecutionException, InterruptedException {
    Object[] os = new Object[]{steps};
    return rpcClient.request(robotName + ".ForceControl.getActualJointPositionsHistory", os, List.class);
  }


}
