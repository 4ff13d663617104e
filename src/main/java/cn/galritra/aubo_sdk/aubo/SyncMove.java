/*
 * Forwards synchronized-motion, frame and axis-group calls for one named robot through the
 * Rpc.RpcRemote given at construction. Each remote method name is built at call time as robotName
 * + ".SyncMove." + the operation. With robotName "rob1", syncMoveOn therefore sends
 * "rob1.SyncMove.syncMoveOn", so the name fixed in the constructor decides the target of every
 * call. Parameters go into an Object array in declaration order, and parameterless calls send
 * null. Results are decoded as Integer, Boolean, String or a raw List. No frame, group or sync
 * state is cached here, so each query goes to the remote side.
 */
package cn.galritra.aubo_sdk.aubo;

import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;

public class SyncMove {
    /**
     * Shared by every call; never reassigned after construction.
     */
    private Rpc.RpcRemote rpcClient;
    /**
     * Prefix of every remote method name. A null robotName is concatenated as the text "null",
     * giving names such as "null.SyncMove.isSyncMoveOn".
     */
    private String robotName;

    /**
     * Neither argument is checked; both are kept for the object's lifetime, since nothing else
     * here assigns them.
     */
    public SyncMove(Rpc.RpcRemote rpcClient, String robotName) {
        this.rpcClient = rpcClient;
        this.robotName = robotName;
    }

    /**
     * syncident goes before the task Set, which is stored in slot 1 as the same reference;
     * waitSyncTasks uses the identical two-slot layout.
     */
    public Integer syncMoveOn(String syncident, Set<String> taskset) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = syncident;
        os[1] = taskset;
        return rpcClient.request(robotName+".SyncMove.syncMoveOn",os,Integer.class);
    }

    public Integer syncMoveSegment(Integer id) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = id;
        return rpcClient.request(robotName+".SyncMove.syncMoveSegment",os,Integer.class);
    }

    /**
     * Takes only the syncident, not the task set that syncMoveOn received.
     */
    public Integer syncMoveOff(String syncident) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = syncident;
        return rpcClient.request(robotName+".SyncMove.syncMoveOff",os,Integer.class);
    }

    /**
     * syncMoveUndo, isSyncMoveOn, syncMoveSuspend and syncMoveResume all send null parameters;
     * only isSyncMoveOn expects a Boolean.
     */
    public Integer syncMoveUndo() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName+".SyncMove.syncMoveUndo",null,Integer.class);
    }

    public Integer waitSyncTasks(String syncident, Set<String> taskset) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = syncident;
        os[1] = taskset;
        return rpcClient.request(robotName+".SyncMove.waitSyncTasks",os,Integer.class);
    }

    public Boolean isSyncMoveOn() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName+".SyncMove.isSyncMoveOn",null,Boolean.class);
    }

    public Integer syncMoveSuspend() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName+".SyncMove.syncMoveSuspend",null,Integer.class);
    }

    public Integer syncMoveResume() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName+".SyncMove.syncMoveResume",null,Integer.class);
    }

    /**
     * Layout is name, pose, ref_name. frameMove uses the identical layout, so the two differ only
     * in the remote name, and the pose list's length is not checked in either.
     */
    public Integer frameAdd(String name, List<Double> pose, String ref_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[3];
        os[0] = name;
        os[1] = pose;
        os[2] = ref_name;
        return rpcClient.request(robotName+".SyncMove.frameAdd",os,Integer.class);
    }

    public Integer frameAttach(String child, String parent) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = child;
        os[1] = parent;
        return rpcClient.request(robotName+".SyncMove.frameAttach",os,Integer.class);
    }

    /**
     * Sends null parameters, unlike frameDelete, which names a single frame.
     */
    public Integer frameDeleteAll() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName+".SyncMove.frameDeleteAll",null,Integer.class);
    }

    public Integer frameDelete(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = name;
        return rpcClient.request(robotName+".SyncMove.frameDelete",os,Integer.class);
    }

    public Integer frameMove(String name, List<Double> pose, String ref_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[3];
        os[0] = name;
        os[1] = pose;
        os[2] = ref_name;
        return rpcClient.request(robotName+".SyncMove.frameMove",os,Integer.class);
    }

    /**
     * Three frame names go in the order name, rel_frame, ref_frame. The result is decoded through
     * the raw List class, so the Double element type is not verified here.
     */
    public List<Double> frameGetPose(String name,String rel_frame, String ref_frame) throws ExecutionException, InterruptedException {
        Object[] os = new Object[3];
        os[0] = name;
        os[1] = rel_frame;
        os[2] = ref_frame;
        return rpcClient.request(robotName+".SyncMove.frameGetPose",os,List.class);
    }

    /**
     * pose comes first and the two frame names follow, the reverse of frameGetPose, where a frame
     * name leads.
     */
    public List<Double> frameConvertPose(List<Double> pose, String from_frame, String to_frame) throws ExecutionException, InterruptedException {
        Object[] os = new Object[3];
        os[0] = pose;
        os[1] = from_frame;
        os[2] = to_frame;
        return rpcClient.request(robotName+".SyncMove.frameConvertPose",os,List.class);
    }

    public Boolean frameExist(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = name;
        return rpcClient.request(robotName+".SyncMove.frameExist",os,Boolean.class);
    }

    public String frameGetParent(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = name;
        return rpcClient.request(robotName+".SyncMove.frameGetParent",os,String.class);
    }

    /**
     * Decoded through the raw List class, so the String element type is assumed rather than
     * checked.
     */
    public List<String> frameGetChildren(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = name;
        return rpcClient.request(robotName+".SyncMove.frameGetChildren",os,List.class);
    }

    /**
     * wobj is typed only as Object, so whatever the caller passes goes into slot 0 without any
     * shape check.
     */
    public Integer axisGroupSetWorkpiece(Object wobj) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = wobj;
        return rpcClient.request(robotName+".SyncMove.axisGroupSetWorkpiece",os,Integer.class);
    }

    /**
     * Same name, pose, reference-frame layout as frameAdd, sent under the axis-group name.
     */
    public Integer axisGroupAdd(String name, List<Double> pose, String ref_frame) throws ExecutionException, InterruptedException {
        Object[] os = new Object[3];
        os[0] = name;
        os[1] = pose;
        os[2] = ref_frame;
        return rpcClient.request(robotName+".SyncMove.axisGroupAdd",os,Integer.class);
    }

    public Integer axisGroupDelete(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = name;
        return rpcClient.request(robotName+".SyncMove.axisGroupDelete",os,Integer.class);
    }

    /**
     * Four slots: group_name, name, parent, pose. pose is last here, whereas axisGroupUpdateAxis
     * sends it second, after name alone.
     */
    public Integer axisGroupAddAxis(String group_name, String name, String parent, List<Double> pose) throws ExecutionException, InterruptedException {
        Object[] os = new Object[4];
        os[0] = group_name;
        os[1] = name;
        os[2] = parent;
        os[3] = pose;
        return rpcClient.request(robotName+".SyncMove.axisGroupAddAxis",os,Integer.class);
    }

    public Integer axisGroupUpdateAxis(String name, List<Double> pose) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = name;
        os[1] = pose;
        return rpcClient.request(robotName+".SyncMove.axisGroupUpdateAxis",os,Integer.class);
    }

    public Integer axisGroupDisable(String group_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = group_name;
        return rpcClient.request(robotName+".SyncMove.axisGroupDisable",os,Integer.class);
    }

    public Integer axisGroupEnable(String group_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = group_name;
        return rpcClient.request(robotName+".SyncMove.axisGroupEnable",os,Integer.class);
    }

    /**
     * axisGroupGetAxisIndex and axisGroupGetAxisName map in opposite directions, String to Integer
     * and Integer to String, and neither takes a group name.
     */
    public Integer axisGroupGetAxisIndex(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = name;
        return rpcClient.request(robotName+".SyncMove.axisGroupGetAxisIndex",os,Integer.class);
    }

    public String axisGroupGetAxisName(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = index;
        return rpcClient.request(robotName+".SyncMove.axisGroupGetAxisName",os,String.class);
    }

    /**
     * axisGroupGetTargetPositions and axisGroupGetActualPositions share this shape, and both
     * decode through the raw List class without checking elements.
     */
    public List<Double> axisGroupGetTargetPositions(String group_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = group_name;
        return rpcClient.request(robotName+".SyncMove.axisGroupGetTargetPositions",os,List.class);
    }

    public List<Double> axisGroupGetActualPositions(String group_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = group_name;
        return rpcClient.request(robotName+".SyncMove.axisGroupGetActualPositions",os,List.class);
    }

    public List<String> axisGroupGetAxisNames(String group_name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = group_name;
        return rpcClient.request(robotName+".SyncMove.axisGroupGetAxisNames",os,List.class);
    }

    /**
     * offset is a List<Double> sent after group_name; its length is not compared here with the
     * group's axis count.
     */
    public Integer axisGroupOffsetPositions(String group_name, List<Double> offset) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = group_name;
        os[1] = offset;
        return rpcClient.request(robotName+".SyncMove.axisGroupOffsetPositions",os,Integer.class);
    }
    /**
     * q, a and v follow group_name in that order; a null a or v is sent as a null element, not
     * replaced by a default.
     */
    public Integer axisGroupMoveJoint(String group_name, List<Double> q,Double a,Double v) throws ExecutionException, InterruptedException {
        Object[] os = new Object[4];
        os[0] = group_name;
        os[1] = q;
        os[2] = a;
        os[3] = v;
        return rpcClient.request(robotName+".SyncMove.axisGroupMoveJoint",os,Integer.class);
    }
    /**
     * Same four-slot shape as axisGroupMoveJoint, with qd in slot 1 and t in slot 3. The compiler
     * cannot catch swapped a and t arguments, since both are Double.
     */
    public Integer axisGroupSpeedJoint(String group_name, List<Double> qd,Double a,Double t) throws ExecutionException, InterruptedException {
        Object[] os = new Object[4];
        os[0] = group_name;
        os[1] = qd;
        os[2] = a;
        os[3] = t;
        return rpcClient.request(robotName+".SyncMove.axisGroupSpeedJoint",os,Integer.class);
    }
}
