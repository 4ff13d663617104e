/*
 * Pose and frame arithmetic is done through the same Rpc.RpcRemote client pattern: each method
 * sends "Math." plus its own name, with its arguments packed positionally, and computes nothing
 * locally. Poses and vectors are passed as List<Double>, and results come back as List, Double,
 * Boolean or plain Object, depending on the class given to request. Only the client field is kept,
 * so the class holds no pose state between calls.
 */
package cn.galritra.aubo_sdk.aubo;

import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Within this package the simple name Math resolves to this class rather than java.lang.Math, so
 * code here that needs the standard library must write java.lang.Math.
 */
public class Math {
    /**
     * Set once by the constructor and shared by every method; a null client fails only when a
     * method is first called.
     */
    private Rpc.RpcRemote rpcClient;

    public Math(Rpc.RpcRemote client) {
        this.rpcClient = client;
    }

    public List<Double> poseAdd(List<Double> p1, List<Double> p2) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{p1, p2};
        return rpcClient.request("Math.poseAdd", os, List.class);
    }

    /**
     * p1 is sent first and p2 second; the array order is the only thing telling the two operands
     * apart.
     */
    public List<Double> poseSub(List<Double> p1, List<Double> p2) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{p1, p2};
        return rpcClient.request("Math.poseSub", os, List.class);
    }

    /**
     * alpha is sent as the third element with no range check here, so a value outside 0 to 1
     * reaches request unchanged.
     */
    public List<Double> interpolatePose(List<Double> p1, List<Double> p2, Double alpha) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{p1, p2, alpha};
        return rpcClient.request("Math.interpolatePose", os, List.class);
    }

    public List<Double> poseTrans(List<Double> pose_from, List<Double> pose_from_to) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{pose_from, pose_from_to};
        return rpcClient.request("Math.poseTrans", os, List.class);
    }

    /**
     * Same two-list layout as poseTrans; only the method name in the request string differs.
     */
    public List<Double> poseTransInv(List<Double> pose_from, List<Double> pose_to_from) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{pose_from, pose_to_from};
        return rpcClient.request("Math.poseTransInv", os, List.class);
    }

    public List<Double> poseInverse(List<Double> pose) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{pose};
        return rpcClient.request("Math.poseInverse", os, List.class);
    }

    public Double poseDistance(List<Double> p1, List<Double> p2) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{p1, p2};
        return rpcClient.request("Math.poseDistance", os, Double.class);
    }

    public Double poseAngleDistance(List<Double> p1, List<Double> p2) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{p1, p2};
        return rpcClient.request("Math.poseAngleDistance", os, Double.class);
    }

    /**
     * eps is forwarded as given; a null eps is not replaced by a default in this method.
     */
    public Boolean poseEqual(List<Double> p1, List<Double> p2, Double eps) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{p1, p2, eps};
        return rpcClient.request("Math.poseEqual", os, Boolean.class);
    }

    /**
     * type is an Integer selector sent as the third element; its allowed values are not checked
     * here.
     */
    public List<Double> transferRefFrame(List<Double> F_b_a_old, List<Double> V_in_a, Integer type) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{F_b_a_old, V_in_a, type};
        return rpcClient.request("Math.transferRefFrame", os, List.class);
    }

    public List<Double> poseRotation(List<Double> pose, List<Double> rotv) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{pose, rotv};
        return rpcClient.request("Math.poseRotation", os, List.class);
    }

    public List<Double> rpyToQuaternion(List<Double> rpy) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{rpy};
        return rpcClient.request("Math.rpyToQuaternion", os, List.class);
    }

    public List<Double> quaternionToRpy(List<Double> quant) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{quant};
        return rpcClient.request("Math.quaternionToRpy", os, List.class);
    }

    /**
     * poses is a list of lists, so it is sent as one nested element at index 0 instead of being
     * spread across the array.
     */
    public Object tcpOffsetIdentify(List<List<Double>> poses) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{poses};
        return rpcClient.request("Math.tcpOffsetIdentify", os, Object.class);
    }

    public Object calibrateCoordinate(List<List<Double>> poses, Integer type) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{poses, type};
        return rpcClient.request("Math.calibrateCoordinate", os, Object.class);
    }

    /**
     * Four positional slots: the three points in order, then mode. The result is Object because no
     * narrower class is requested.
     */
    public Object calculateCircleFourthPoint(List<Double> p1, List<Double> p2, List<Double> p3, Integer mode) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{p1, p2, p3, mode};
        return rpcClient.request("Math.calculateCircleFourthPoint", os, Object.class);
    }

    public List<Double> forceTrans(List<Double> pose_a_in_b, List<Double> force_in_a) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{pose_a_in_b, force_in_a};
        return rpcClient.request("Math.forceTrans", os, List.class);
    }

    /**
     * The distances list comes first, then three boxed Doubles; any of them may be null without
     * failing before request is called.
     */
    public List<Double> getDeltaPoseBySensorDistance(List<Double> distances, Double position, Double radius, Double track_scale) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{distances, position, radius, track_scale};
        return rpcClient.request("Math.getDeltaPoseBySensorDistance", os, List.class);
    }

    public List<Double> deltaPoseTrans(List<Double> pose_a_in_b, List<Double> ft_in_a) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{pose_a_in_b, ft_in_a};
        return rpcClient.request("Math.deltaPoseTrans", os, List.class);
    }

    /**
     * Like deltaPoseTrans, the pose goes in slot 0 and the second list in slot 1, and the List
     * result's element type is not checked here.
     */
    public List<Double> deltaPoseAdd(List<Double> pose_a_in_b, List<Double> v_in_b) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{pose_a_in_b, v_in_b};
        return rpcClient.request("Math.deltaPoseAdd", os, List.class);
    }
}
