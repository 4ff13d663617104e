package cn.galritra.aubo_sdk.aubo.robot;

import cn.galritra.aubo_sdk.aubo.enums.OperationalModeType;
import cn.galritra.aubo_sdk.aubo.enums.RobotControlModeType;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * 管理机器人状态
 */
public class RobotManage {

    /**
     * Only the constructor assigns these two fields, and every call below uses this client and
     * this name.
     */
    private Rpc.RpcRemote rpcClient;
    private String robotName;

    /**
     * Nothing is checked here. A null robotName becomes the text "null" in every method name
     * through Java string concatenation, for example "null.RobotManage.poweron".
     */
    public RobotManage(Rpc.RpcRemote rpcClient, String robotName) {
        this.rpcClient = rpcClient;
        this.robotName = robotName;
    }

    /**
     *上机器人电，电弧指示灯呈常亮状态。上电过程是从初始化的状态变成就绪状态。机器人需在就绪状态才能做任何有效的运动，并需要上电、开机、解自动抱闸后才能进行运动。
     */
    public Integer poweron() throws ExecutionException, InterruptedException {
        // Each method name is robotName + ".RobotManage." + the Java method name, so robotName
        // "rob1" sends "rob1.RobotManage.poweron". Calls without arguments pass null, not an empty
        // array. Any exception from request reaches the caller unchanged, since nothing here
        // catches or retries.
        return rpcClient.request(robotName + ".RobotManage.poweron", null, Integer.class);
    }

    /**
     *机器人在就绪状态时才能做任何有效的运动，并需要上电、开机、解自动抱闸后才能进行运动。
     */
    public Integer startup() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotManage.startup", null, Integer.class);
    }

    /**
     *该指令尽量在机器人处于暂停状态时执行。该接口主要在机器人本体线接入外部控制使用。这么做能有效避免时序问题，影响机器人的有效性。
     */
    public Integer releaseRobotBrake() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotManage.releaseRobotBrake", null, Integer.class);
    }

    /**
     * \~chinese
     * 锁死抱闸.
     * <p>
     * 该指令尽量在机器人处于暂停状态时执行。该接口主要在机器人本体线接入外部控制使用。这么做能有效避免时序问题，影响机器人的有效性。
     *     @return Integer 函数的返回值
     */
    public Integer lockRobotBrake() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotManage.lockRobotBrake", null, Integer.class);
    }

    /**
     *主要在终止机器人时使用。断电后，灯熄灭，机器人无法进行任何操作。
     */
    public Integer poweroff() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotManage.poweroff", null, Integer.class);
    }

    /**
     *方便机器人位置调整时使用。
     */
    public Integer backdrive(Boolean enable) throws ExecutionException, InterruptedException {
        // The array always holds exactly one element, and a null enable is stored in it as is.
        Object[] os = {enable};
        return rpcClient.request(robotName + ".RobotManage.backdrive", os, Integer.class);
    }

    /**
     *机器人上电并成功解自动抱闸后才能进行拖动操作。
     */
    public Integer freedrive(Boolean enable) throws ExecutionException, InterruptedException {
        Object[] os = {enable};
        return rpcClient.request(robotName + ".RobotManage.freedrive", os, Integer.class);
    }

    /**
     * \~chinese
     * 设置手动编程参数.
     *
     * @param  freeAxes 自由度。
     * @param  feature 坐标系。
     *     @return Integer 函数的返回值
     */
    public Integer setHandguideParams(List<Integer> freeAxes, List<Double> feature) throws ExecutionException, InterruptedException {
        // Arguments are placed in the array in parameter order, freeAxes first and then feature.
        // handguideMode uses the same order, so keep the two in step.
        Object[] os = {freeAxes, feature};
        return rpcClient.request(robotName + ".RobotManage.setHandguideParams", os, Integer.class);
    }

    /**
     * \~chinese
     * 获得手动编程模式下的自由度参数.
     *     @return List&lt;Integer&gt; 手动编程模式拖动轴。
     */
    public List<Integer> getHandguideFreeAxes() throws ExecutionException, InterruptedException {
        // List.class carries no element type, so this call does not check that the elements are
        // Integer. Reading an element as Integer depends on how the reply was decoded.
        return rpcClient.request(robotName + ".RobotManage.getHandguideFreeAxes", null, List.class);
    }

    /**
     * \~chinese
     * 获得手动编程模式下的坐标系.
     *     @return List&lt;Double&gt; 笛卡尔空间中的6个数字。
     */
    public List<Double> getHandguideFeature() throws ExecutionException, InterruptedException {
        // As with getHandguideFreeAxes, this call does not check that the elements are Double.
        return rpcClient.request(robotName + ".RobotManage.getHandguideFeature", null, List.class);
    }

    /**
     * \~chinese
     * 手动编程模式.
     *
     * @param  freeAxes 自由度。
     * @param  feature 坐标系。
     *     @return Integer 函数的返回值
     */
    public Integer handguideMode(List<Integer> freeAxes, List<Double> feature) throws ExecutionException, InterruptedException {
        Object[] os = {freeAxes, feature};
        return rpcClient.request(robotName + ".RobotManage.handguideMode", os, Integer.class);
    }

    /**
     * \~chinese
     * 退出手动编程模式.
     *     @return Integer 函数的返回值
     */
    public Integer exitHandguideMode() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotManage.exitHandguideMode", null, Integer.class);
    }

    /**
     * \~chinese
     * 获得手动编程模式状态.
     *
     *     @return Integer 模式状态：0 disable 1enable 2force_enable
     */
    public Integer getHandguideStatus() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotManage.getHandguideStatus", null, Integer.class);
    }

    /**
     * \~chinese
     * 获得手动编程模式触发器.
     *
     * 触发器包括: 0无1小按钮2大按钮3type_3.
     *     @return Integer 触发器-整型值
     */
    public Integer getHandguideTrigger() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotManage.getHandguideTrigger", null, Integer.class);
    }

    /**
     * \~chinese
     * 检测是否拖动使能.
     *     @return z 是否拖动使能。
     */
    public Boolean isHandguideEnabled() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotManage.isHandguideEnabled", null, Boolean.class);
    }

    /**
     * \~chinese
     * 设置机器人模式是否为仿真模式.
     *
     * @param  enable 是否启用仿真模式
     *     @return Integer 机器人设置情况
     */
    public Integer setSim(Boolean enable) throws ExecutionException, InterruptedException {
        Object[] os = {enable};
        return rpcClient.request(robotName + ".RobotManage.setSim", os, Integer.class);
    }

    /**
     *设置操作模式（用于智能拖动器）。
     */
    public Integer setOperationalMode(OperationalModeType mode) throws ExecutionException, InterruptedException {
        // The enum constant itself goes into the argument array, and rpcClient decides how it is
        // encoded.
        Object[] os = {mode};
        return rpcClient.request(robotName + ".RobotManage.setOperationalMode", os, Integer.class);
    }

    /**
     *获取操作模式 (用于智能拖动器).
     *     @return OperationalModeType STAND_ALONE（用于智能拖动器） COOPERATIVE（用于智能拖动器）
     */
    public OperationalModeType getOperationalMode() throws ExecutionException, InterruptedException {
        // The reply is requested as OperationalModeType.class, and rpcClient decides how it is
        // converted to the enum.
        return rpcClient.request(robotName + ".RobotManage.getOperationalMode", null, OperationalModeType.class);
    }

    /**
     *获得机器人模式.
     *     @return RobotControlModeType Robot mode result.
     */
    public RobotControlModeType getRobotControlMode() throws ExecutionException, InterruptedException {
        // As with getOperationalMode, rpcClient turns the reply into a RobotControlModeType.
        return rpcClient.request(robotName + ".RobotManage.getRobotControlMode", null, RobotControlModeType.class);
    }

    /**
     *检查模拟模式是否启用.
     *     @return z 启用模拟模式
     */
    public Boolean isSimulationEnabled() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotManage.isSimulationEnabled", null, Boolean.class);
    }

    /**
     *检查自由拖动模式是否启用
     *     @return z 启用free驱动模式
     */
    public Boolean isFreedriveEnabled() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotManage.isFreedriveEnabled", null, Boolean.class);
    }

    /**
     *检查反向拖动模式是否启用。
     *     @return z 启用反向驱动模式.
     */
    public Boolean isBackdriveEnabled() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotManage.isBackdriveEnabled", null, Boolean.class);
    }

    /**
     * \~chinese
     * 解锁保护停止.
     *     @return Integer 解锁保护模式的返回值
     */
    public Integer setUnlockProtectiveStop() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotManage.setUnlockProtectiveStop", null, Integer.class);
    }

    /**
     * \~chinese
     * 文件录制.
     *
     * @param name  文件名
     *     @return 一个integer，参数为0表示设置成功;不为0则设置失败
     */
    public Integer recordCacheFree(String name) throws ExecutionException, InterruptedException {
        Object[] os = {name};
        return rpcClient.request(robotName + ".RobotManage.recordCacheFree", os, Integer.class);
    }


    /**
     * \~chinese
     * 开始记录机器人轨迹.
     *
     * @param  name 路径文件名称。注：不带后缀名
     *     @return Integer 函数返回值
     * <table>
     * <tr><th>调用状态    <th>说明
     * <tr><td> 0       <td> 调用成功
     * <tr><td> 1080    <td> 缺少文件名称
     * </table>
     */
    public Integer startRecordCache(String name) throws ExecutionException, InterruptedException {
        // The name goes out as given, with no check for null or empty here. A code such as 1080 in
        // the table above is returned by request, not produced by this method.
        Object[] os = {name};
        return rpcClient.request(robotName + ".RobotManage.startRecordCache", os, Integer.class);
    }

    /**
     * \~chinese
     * 结束记录机器人轨迹.
     *     @return Integer 函数返回值
     * <table>
     * <tr><th>调用状态    <th>说明
     * <tr><td> 0       <td> 调用成功
     * <tr><td> 1080    <td> 路径文件未创建
     * </table>
     */
    public Integer stopRecordCache() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotManage.stopRecordCache", null, Integer.class);
    }

    /**
     * \~chinese
     * 暂停记录机器人轨迹.
     *
     * 当轨迹记录在暂停状态时不会查询机器人的当前位姿，对系统性能的影响更低。
     *
     * @param pause 记录轨迹的暂停状态<br>0：暂停状态<br>1：准备状态
     *     @return Integer 函数返回值
     * <table>
     * <tr><th>调用状态    <th>说明
     * <tr><td> 0       <td> 调用成功
     * <tr><td> 1081    <td> 运动状态传参错误
     * <tr><td> 1082    <td> 路径文件未开启记录
     * </table>
     */
    public Integer pauseRecordCache(Boolean pause) throws ExecutionException, InterruptedException {
        Object[] os = {pause};
        return rpcClient.request(robotName + ".RobotManage.pauseRecordCache", os, Integer.class);
    }

    /**
     * \~chinese
     * 开始记录机器人轨迹.
     *
     * @param  fileName 记录轨迹的文件名称
     *     @return Integer 函数返回值
     * <table>
     * <tr><th>调用状态   <th>说明
     * <tr><td> 0       <td> 调用成功
     * <tr><td> 1080    <td> 传参数据缺失
     * </table>
     */
    public Integer startRecord(String fileName) throws ExecutionException, InterruptedException {
        Object[] os = {fileName};
        return rpcClient.request(robotName + ".RobotManage.startRecord", os, Integer.class);
    }

    /**
     * \~chinese
     * 结束机器人轨迹记录.
     *     @return Integer 函数返回值
     * <table>
     * <tr><th>调用状态    <th>说明
     * <tr><td> 0       <td> 调用成功
     * <tr><td> 1082    <td> 路径文件未打开
     * </table>
     */
    public Integer stopRecord() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotManage.stopRecord", null, Integer.class);
    }

    /**
     * \~chinese
     * 暂停记录机器人轨迹.
     *
     * 当轨迹记录在暂停状态时不会查询机器人的当前位姿，对系统性能的影响更低。
     *
     * @param pause 记录轨迹的暂停状态
     * <table>
     * <tr><th>参数值 <th>说明
     * <tr><td> 0  <td> 暂停状态
     * <tr><td> 1  <td> 记录状态
     * </table>
     * @return Integer 函数返回值
     * <table>
     *  <tr><th>调用状态   <th>说明
     *  <tr><td> 0       <td> 调用成功
     *  <tr><td> 1082    <td> 路径未打开，无法暂停
     * </table>
     */
    public Integer pauseRecord(Boolean pause) throws ExecutionException, InterruptedException {
        Object[] os = {pause};
        return rpcClient.request(robotName + ".RobotManage.pauseRecord", os, Integer.class);
    }

    /**
     * \~chinese
     * 重启接口板卡.
     *     @return 一个int参数，参数为0表示设置成功;不为0则设置失败。
     */
    public Integer restartInterfaceBoard() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotManage.restartInterfaceBoard", null, Integer.class);
    }

    /**
     * \~chinese
     * 设置安全访问模式.
     *
     * @param  enable 是否启用安全访问模式
     *     @return Integer 函数返回值
     */
    public Integer setLinkModeEnable(Boolean enable) throws ExecutionException, InterruptedException {
        Object[] os = {enable};
        return rpcClient.request(robotName + ".RobotManage.setLinkModeEnable", os, Integer.class);
    }

    /**
     *检查是否安全访问模式启用。
     *
     *     @return z 启用链接模式
     */
    public Boolean isLinkModeEnabled() throws ExecutionException, InterruptedException {
        return rpcClient.request(robotName + ".RobotManage.isLinkModeEnabled", null, Boolean.class);
    }

    /**
     *生成诊断文件。指定原因是必要的；文件名是运行时生成的。
     */
    public Integer generateDiagnoseFile(String reason) throws ExecutionException, InterruptedException {
        // The reason goes out as given, null included, and nothing on this side requires one.
        Object[] os = {reason};
        return rpcClient.request(robotName + ".RobotManage.generateDiagnoseFile", os, Integer.class);
    }
}
