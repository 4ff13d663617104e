/*
 * Forwards a fixed set of robot operations to a remote service through one shared RPC client. Each
 * public method puts its parameters, in declared order, into an Object array. It passes that array
 * to the client together with a method name built from the robot name and the segment
 * "RobotAlgorithm", plus the Class the reply should be read as. Nothing is computed, validated or
 * cached locally. The two fields set in the constructor are the only state, and each call is
 * independent, so any order between calls, such as starting a job and later checking it, is up to
 * the caller.
 */
package cn.galritra.aubo_sdk.aubo.robot;

import cn.galritra.aubo_sdk.aubo.entity.ConveyorCalibResult;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * A thin proxy that keeps no results between calls, so two instances built with the same client
 * and robot name behave the same.
 */
public class RobotAlgorithm {

    /**
     * Carries every request and is assigned only in the constructor. If it is null, the first call
     * fails with NullPointerException before anything is sent.
     */
    private Rpc.RpcRemote rpcClient;
    /**
     * Prefix of every remote method name: with "rob1", forwardKinematics targets
     * "rob1.RobotAlgorithm.forwardKinematics". A null value is not rejected; Java string
     * concatenation turns it into the text "null".
     */
    private String robotName;

    /**
     * Stores both references as given and checks neither.
     */
    public RobotAlgorithm(Rpc.RpcRemote rpcClient, String robotName) {
        this.rpcClient = rpcClient;
        this.robotName = robotName;
    }


    
    /**
     * The two lists go out as the first and second remote arguments by position alone, so swapping
     * forces and poses would put them in the wrong slots with no local error. The reply is read as
     * plain Object, leaving its structure to the caller.
     */
    public  Object calibrateTcpForceSensor(List<List<Double>> forces, List<List<Double>> poses) throws ExecutionException, InterruptedException

    {
        // The array order is the argument order the remote method receives, so it must match that
        // method's parameter list.
        Object[] os = { forces, poses };
        return rpcClient.request(robotName + ".RobotAlgorithm.calibrateTcpForceSensor", os, Object.class);
    }
    
    /**
     * Has the same two-argument shape as calibrateTcpForceSensor; the two calls differ only in the
     * remote method name string.
     */
    public  Object calibrateTcpForceSensor2(List<List<Double>> forces, List<List<Double>> poses) throws ExecutionException, InterruptedException

    {
        Object[] os = { forces, poses };
        return rpcClient.request(robotName + ".RobotAlgorithm.calibrateTcpForceSensor2", os, Object.class);
    }
    
    /**
     * Appends mass and cog as the third and fourth arguments. A null mass is sent as a null
     * element rather than being filled in with a default.
     */
    public  Object calibrateTcpForceSensor3(List<List<Double>> forces, List<List<Double>> poses,  Double mass,  List<Double> cog) throws ExecutionException, InterruptedException

    {
        Object[] os = { forces, poses, mass, cog };
        return rpcClient.request(robotName + ".RobotAlgorithm.calibrateTcpForceSensor3", os, Object.class);
    }
    
    /**
     * The only method here whose reply is read as ConveyorCalibResult, so any mapping into that
     * entity happens inside request and not in this class.
     */
    public  ConveyorCalibResult calibConveyorTrack(Integer type, List<List<Double>> poses, List<Integer> ticks, Integer start_tick) throws ExecutionException, InterruptedException

    {
        Object[] os = { type, poses, ticks, start_tick };
        // Passing ConveyorCalibResult.class is what lets the method return that type without a
        // cast.
        return rpcClient.request(robotName + ".RobotAlgorithm.calibConveyorTrack", os, ConveyorCalibResult.class);
    }
    
    public  Object calibPayloadWithJointSensor(List<List<Double>> joint_pos, List<List<Double>> torq_sensor) throws ExecutionException, InterruptedException

    {
        Object[] os = { joint_pos, torq_sensor };
        return rpcClient.request(robotName + ".RobotAlgorithm.calibPayloadWithJointSensor", os, Object.class);
    }
    
    /**
     * Both strings are sent unchanged, and the Integer reply is returned with no local
     * interpretation of its value.
     */
    public  Integer payloadIdentify(final String data_no_payload,  final String data_with_payload) throws ExecutionException, InterruptedException

    {
        Object[] os = { data_no_payload, data_with_payload };
        return rpcClient.request(robotName + ".RobotAlgorithm.payloadIdentify", os, Integer.class);
    }
    
    /**
     * Takes a single string, where payloadIdentify takes two; they are separate remote methods,
     * not overloads of each other.
     */
    public  Integer payloadIdentify1(final String file_name) throws ExecutionException, InterruptedException

    {
        Object[] os = { file_name };
        return rpcClient.request(robotName + ".RobotAlgorithm.payloadIdentify1", os, Integer.class);
    }
    
    /**
     * Has no parameters, so it passes null in place of an argument array rather than an empty
     * array. Every zero-argument method in this class does the same.
     */
    public  Integer payloadCalculateFinished() throws ExecutionException, InterruptedException

    {
        return rpcClient.request(robotName + ".RobotAlgorithm.payloadCalculateFinished", null, Integer.class);
    }
    
    /**
     * Nothing here ties this read to an earlier payloadIdentify or payloadIdentify1 call, because
     * the wrapper keeps no record of started work.
     */
    public  Object getPayloadIdentifyResult() throws ExecutionException, InterruptedException

    {
        return rpcClient.request(robotName + ".RobotAlgorithm.getPayloadIdentifyResult", null, Object.class);
    }
    
    /**
     * trajConfig is typed Object, so the compiler accepts any value here. Whether it can be sent
     * is decided only when request runs.
     */
    public  Integer generatePayloadIdentifyTraj(final String name,  final Object trajConfig) throws ExecutionException, InterruptedException

    {
        Object[] os = { name, trajConfig };
        return rpcClient.request(robotName + ".RobotAlgorithm.generatePayloadIdentifyTraj", os, Integer.class);
    }
    
    public  Integer payloadIdentifyTrajGenFinished() throws ExecutionException, InterruptedException

    {
        return rpcClient.request(robotName + ".RobotAlgorithm.payloadIdentifyTrajGenFinished", null, Integer.class);
    }
    
    /**
     * Sends four matrices in the order q, qd, qdd, temp. The Boolean reply is returned boxed and
     * is not unboxed in this method.
     */
    public  Boolean frictionModelIdentify(List<List<Double>> q,  List<List<Double>> qd, List<List<Double>> qdd,  List<List<Double>> temp) throws ExecutionException, InterruptedException

    {
        Object[] os = { q, qd, qdd, temp };
        return rpcClient.request(robotName + ".RobotAlgorithm.frictionModelIdentify", os, Boolean.class);
    }
    
    /**
     * type is forwarded as given, with no range check here.
     */
    public  Object calibWorkpieceCoordinatePara(List<List<Double>> q,  Integer type) throws ExecutionException, InterruptedException

    {
        Object[] os = { q, type };
        return rpcClient.request(robotName + ".RobotAlgorithm.calibWorkpieceCoordinatePara", os, Object.class);
    }
    
    /**
     * Takes single vectors as List<Double>, unlike the calibration methods, which take lists of
     * vectors.
     */
    public  Object forwardDynamics(List<Double> q,  List<Double> torqs) throws ExecutionException, InterruptedException

    {
        Object[] os = { q, torqs };
        return rpcClient.request(robotName + ".RobotAlgorithm.forwardDynamics", os, Object.class);
    }
    
    public  Object forwardKinematics(List<Double> q) throws ExecutionException, InterruptedException

    {
        Object[] os = { q };
        return rpcClient.request(robotName + ".RobotAlgorithm.forwardKinematics", os, Object.class);
    }
    
    /**
     * axis_q is sent last, after q.
     */
    public  Object forwardKinematicsWithAxisGroup(List<Double> q,  List<Double> axis_q) throws ExecutionException, InterruptedException

    {
        Object[] os = { q, axis_q };
        return rpcClient.request(robotName + ".RobotAlgorithm.forwardKinematicsWithAxisGroup", os, Object.class);
    }
    
    public  Object forwardKinematicsAll(List<Double> q) throws ExecutionException, InterruptedException

    {
        Object[] os = { q };
        return rpcClient.request(robotName + ".RobotAlgorithm.forwardKinematicsAll", os, Object.class);
    }
    
    public  Object forwardToolKinematics(List<Double> q) throws ExecutionException, InterruptedException

    {
        Object[] os = { q };
        return rpcClient.request(robotName + ".RobotAlgorithm.forwardToolKinematics", os, Object.class);
    }
    
    /**
     * Works like forwardDynamics but appends tcp_offset as the third argument. The "1" suffix
     * selects a different remote method, not an optional parameter.
     */
    public  Object forwardDynamics1(List<Double> q,  List<Double> torqs,  List<Double> tcp_offset) throws ExecutionException, InterruptedException

    {
        Object[] os = { q, torqs, tcp_offset };
        return rpcClient.request(robotName + ".RobotAlgorithm.forwardDynamics1", os, Object.class);
    }
    
    /**
     * Same as forwardKinematics, with tcp_offset sent as the second argument.
     */
    public  Object forwardKinematics1(List<Double> q,  List<Double> tcp_offset) throws ExecutionException, InterruptedException

    {
        Object[] os = { q, tcp_offset };
        return rpcClient.request(robotName + ".RobotAlgorithm.forwardKinematics1", os, Object.class);
    }
    
    /**
     * qnear is placed before pose in the array, whereas inverseKinematicsAll sends pose alone.
     */
    public  Object inverseKinematics(List<Double> qnear,  List<Double> pose) throws ExecutionException, InterruptedException

    {
        Object[] os = { qnear, pose };
        return rpcClient.request(robotName + ".RobotAlgorithm.inverseKinematics", os, Object.class);
    }
    
    /**
     * Here axis_q sits between qnear and pose. In forwardKinematicsWithAxisGroup it comes last, so
     * the two methods do not share an argument layout.
     */
    public  Object inverseKinematicsWithAxisGroup(List<Double> qnear,  List<Double> axis_q,  List<Double> pose) throws ExecutionException, InterruptedException

    {
        Object[] os = { qnear, axis_q, pose };
        return rpcClient.request(robotName + ".RobotAlgorithm.inverseKinematicsWithAxisGroup", os, Object.class);
    }
    
    public  Object inverseKinematicsAll(List<Double> pose) throws ExecutionException, InterruptedException

    {
        Object[] os = { pose };
        return rpcClient.request(robotName + ".RobotAlgorithm.inverseKinematicsAll", os, Object.class);
    }
    
    public  Object inverseKinematics1(List<Double> qnear,  List<Double> pose,  List<Double> tcp_offset) throws ExecutionException, InterruptedException

    {
        Object[] os = { qnear, pose, tcp_offset };
        return rpcClient.request(robotName + ".RobotAlgorithm.inverseKinematics1", os, Object.class);
    }
    
    /**
     * Has the same parameters and order as inverseKinematics; only the remote name differs.
     */
    public  Object inverseKinematics2(List<Double> qnear,  List<Double> pose) throws ExecutionException, InterruptedException

    {
        Object[] os = { qnear, pose };
        return rpcClient.request(robotName + ".RobotAlgorithm.inverseKinematics2", os, Object.class);
    }
    
    /**
     * Mirrors inverseKinematicsAll, with tcp_offset appended as the second argument.
     */
    public  Object inverseKinematicsAll1(List<Double> pose,  List<Double> tcp_offset) throws ExecutionException, InterruptedException

    {
        Object[] os = { pose, tcp_offset };
        return rpcClient.request(robotName + ".RobotAlgorithm.inverseKinematicsAll1", os, Object.class);
    }
    
    
    public  Object inverseToolKinematics(List<Double> qnear,  List<Double> pose) throws ExecutionException, InterruptedException

    {
        Object[] os = { qnear, pose };
        return rpcClient.request(robotName + ".RobotAlgorithm.inverseToolKinematics", os, Object.class);
    }
    
    /**
     * Sends pose alone, like inverseKinematicsAll, but targets a separate remote method.
     */
    public  Object inverseToolKinematicsAll(List<Double> pose) throws ExecutionException, InterruptedException

    {
        Object[] os = { pose };
        return rpcClient.request(robotName + ".RobotAlgorithm.inverseToolKinematicsAll", os, Object.class);
    }
    
    public  Object getRobotConfiguration(List<Double> q) throws ExecutionException, InterruptedException

    {
        Object[] os = { q };
        return rpcClient.request(robotName + ".RobotAlgorithm.getRobotConfiguration", os, Object.class);
    }
    
    /**
     * q1, r1, q2, r2 and d are interleaved so that each point is followed by its radius. The raw
     * List class is passed as the reply type, so this method does not verify the nested Double
     * shape in its return type.
     */
    public  List<List<Double>> pathMovej(List<Double> q1,  Double r1,  List<Double> q2,  Double r2,  Double d) throws ExecutionException, InterruptedException

    {
        Object[] os = { q1, r1, q2, r2, d };
        return rpcClient.request(robotName + ".RobotAlgorithm.pathMovej", os, List.class);
    }
    
    /**
     * Takes a type code followed by three points, then r and d. The type value is forwarded
     * without any local check.
     */
    public  List<List<Double>> pathBlend3Points(Integer type,  List<Double> q_start, List<Double> q_via,  List<Double> q_to,  Double r,  Double d) throws ExecutionException, InterruptedException

    {
        Object[] os = { type, q_start, q_via, q_to, r, d };
        return rpcClient.request(robotName + ".RobotAlgorithm.pathBlend3Points", os, List.class);
    }
    
    /**
     * Has the same six arguments in the same order as pathBlend3Points; only the remote name
     * differs.
     */
    public  List<List<Double>> pathBlend3Points1(Integer type,  List<Double> q_start, List<Double> q_via,  List<Double> q_to,  Double r,  Double d) throws ExecutionException, InterruptedException

    {
        Object[] os = { type, q_start, q_via, q_to, r, d };
        return rpcClient.request(robotName + ".RobotAlgorithm.pathBlend3Points1", os, List.class);
    }
    
    /**
     * base_or_end is sent boxed, so a null value passes through as a null element.
     */
    public  Object calcJacobian(List<Double> q, Boolean base_or_end) throws ExecutionException, InterruptedException

    {
        Object[] os = { q, base_or_end };
        return rpcClient.request(robotName + ".RobotAlgorithm.calcJacobian", os, Object.class);
    }
    
    /**
     * Like pathMovej, the reply is requested with the raw List class.
     */
    public  List<List<Double>> pathMoveS(List<List<Double>> qs, Double d) throws ExecutionException, InterruptedException

    {
        Object[] os = { qs, d };
        return rpcClient.request(robotName + ".RobotAlgorithm.pathMoveS", os, List.class);
    }
    
    /**
     * Sends six arguments: five matrices followed by the tool_offset vector.
     */
    public  Object calibVibrationParams(List<List<Double>> q,  List<List<Double>> qd, List<List<Double>> target_q,  List<List<Double>> target_qd, List<List<Double>> target_qdd,  List<Double> tool_offset) throws ExecutionException, InterruptedException

    {
        Object[] os = { q, qd, target_q, target_qd, target_qdd, tool_offset };
        return rpcClient.request(robotName + ".RobotAlgorithm.calibVibrationParams", os, Object.class);
    }
    
    /**
     * Takes a cache name string in place of calibVibrationParams' five matrices, keeping
     * tool_offset as the last argument.
     */
    public  Object calibVibrationParams1(final String record_cache_name,  List<Double> tool_offset) throws ExecutionException, InterruptedException

    {
        Object[] os = { record_cache_name, tool_offset };
        return rpcClient.request(robotName + ".RobotAlgorithm.calibVibrationParams1", os, Object.class);
    }
    
    /**
     * param1 and param2 are typed Object, so values returned by calibVibrationParams or
     * calibVibrationParams1 can be passed back without conversion. threshold goes in third.
     */
    public  Integer needVibrationRecalib(Object param1,  Object param2,  Double threshold) throws ExecutionException, InterruptedException

    {
        Object[] os = { param1, param2, threshold };
        return rpcClient.request(robotName + ".RobotAlgorithm.needVibrationRecalib", os, Integer.class);
    }
    
    /**
     * sizes and poses are sent as separate lists, and nothing here checks that their lengths
     * match.
     */
    public  Integer addCollisionBox(final String name,  final String link_name, List<List<Double>> sizes,  List<List<Double>> poses) throws ExecutionException, InterruptedException

    {
        Object[] os = { name, link_name, sizes, poses };
        return rpcClient.request(robotName + ".RobotAlgorithm.addCollisionBox", os, Integer.class);
    }
    
    /**
     * Takes the same kind of name string as addCollisionBox's first argument.
     */
    public  Integer removeCollisionObject(final String name) throws ExecutionException, InterruptedException

    {
        Object[] os = { name };
        return rpcClient.request(robotName + ".RobotAlgorithm.removeCollisionObject", os, Integer.class);
    }
    
    /**
     * Argument order is type, start, r1, end, r2, d, so each point is followed by its own radius.
     */
    public  Integer validatePath(Integer type,  List<Double> start,  Double r1, List<Double> end,  Double r2,  Double d) throws ExecutionException, InterruptedException

    {
        Object[] os = { type, start, r1, end, r2, d };
        return rpcClient.request(robotName + ".RobotAlgorithm.validatePath", os, Integer.class);
    }
    
    /**
     * Same as validatePath, with check_external_collision appended as the seventh argument.
     */
    public  Integer validatePath1(Integer type,  List<Double> start,  Double r1, List<Double> end,  Double r2,  Double d, Boolean check_external_collision) throws ExecutionException, InterruptedException

    {
        Object[] os = { type, start, r1, end, r2, d, check_external_collision };
        return rpcClient.request(robotName + ".RobotAlgorithm.validatePath1", os, Integer.class);
    }
    
    /**
     * pose and type are sent in that order; type is not range-checked here.
     */
    public  Object calibRemoteFeatureFrame(List<List<Double>> pose,  Integer type) throws ExecutionException, InterruptedException

    {
        Object[] os = { pose, type };
        return rpcClient.request(robotName + ".RobotAlgorithm.calibRemoteFeatureFrame", os, Object.class);
    }
    
    public  Object calibEndFeatureOriInFlange(List<List<Double>> pose,  Integer type) throws ExecutionException, InterruptedException

    {
        Object[] os = { pose, type };
        return rpcClient.request(robotName + ".RobotAlgorithm.calibEndFeatureOriInFlange", os, Object.class);
    }
    
    /**
     * Takes only the pose list, while calibEndFeatureOriInFlange also sends a type.
     */
    public  Object calibEndFeaturePosInFlange(List<List<Double>> pose) throws ExecutionException, InterruptedException

    {
        Object[] os = { pose };
        return rpcClient.request(robotName + ".RobotAlgorithm.calibEndFeaturePosInFlange", os, Object.class);
    }
    
    /**
     * min_segment_length is forwarded as given, with no local check for zero, negative or null
     * values.
     */
    public  Object mergeDenseWaypoints(Integer type,  List<List<Double>> points,  Double min_segment_length) throws ExecutionException, InterruptedException

    {
        Object[] os = { type, points, min_segment_length };
        return rpcClient.request(robotName + ".RobotAlgorithm.mergeDenseWaypoints", os, Object.class);
    }
    
    public  Object calibLinearAxisInBase(List<List<Double>> poses) throws ExecutionException, InterruptedException

    {
        Object[] os = { poses };
        return rpcClient.request(robotName + ".RobotAlgorithm.calibLinearAxisInBase", os, Object.class);
    }
    
    /**
     * poses and axis_positions are sent separately, and nothing here relates their lengths.
     */
    public  Object calibRotaryAxisInBase(List<List<Double>> poses,  List<Double> axis_positions) throws ExecutionException, InterruptedException

    {
        Object[] os = { poses, axis_positions };
        return rpcClient.request(robotName + ".RobotAlgorithm.calibRotaryAxisInBase", os, Object.class);
    }
    
    /**
     * The two pose lists are sent in parameter order, so swapping them changes which list arrives
     * first.
     */
    public  Object calibDualBase(List<List<Double>> poses_in_base1,  List<List<Double>> poses_in_base2) throws ExecutionException, InterruptedException

    {
        Object[] os = { poses_in_base1, poses_in_base2 };
        return rpcClient.request(robotName + ".RobotAlgorithm.calibDualBase", os, Object.class);
    }
    
    /**
     * point_in is followed by alpha. As with the other methods, the Object reply is returned
     * without inspection.
     */
    public  Object calculateSearchPoint(List<List<Double>> point_in, Double alpha) throws ExecutionException, InterruptedException

    {
        Object[] os = { point_in, alpha };
        return rpcClient.request(robotName + ".RobotAlgorithm.calculateSearchPoint", os, Object.class);
    }
}
