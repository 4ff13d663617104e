package cn.galritra.aubo_sdk.aubo;

import cn.galritra.aubo_sdk.aubo.enums.TraceLevel;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Thin client for the controller's Trace service. Every call is sent as
 * "<robotName>.Trace.<method>", so one Rpc client can address several robots.
 */
public class Trace {
    private Rpc.RpcRemote rpcClient;
    private String robotName;

    public Trace(Rpc.RpcRemote rpcClient, String rname) {
        this.rpcClient = rpcClient;
        this.robotName = rname;
    }

    /**
     * 产生一个有编号的事件报警，报警的描述存放在国际化文件中。
     *
     * @param level 报警级别。
     * @param code  报警代号，在国际化文件中定义。
     * @param args  国际化字符串中的变量需要的参数。
     * @return 如果成功返回大于0的消息ID，失败返回小于0的错误码
     */
    public Integer alarm(TraceLevel level, Integer code, List<String> args) throws ExecutionException, InterruptedException {
        // Arguments are positional, so this order must match the remote signature: level, code,
        // args.
        Object[] os = new Object[]{level, code, args};
        // The robot name comes from the constructor and is not checked here. A null name still
        // yields a method string ("null.Trace.alarm").
        return rpcClient.request(this.robotName + ".Trace.alarm", os, Integer.class);
    }

    /**
     * 将文本消息弹出到设置屏上
     *
     * @param level 报警级别。
     * @param title 弹窗标题。
     * @param msg   弹窗内容。
     * @param mode  弹窗模式。
     * @return 如果成功返回大于0的消息ID，失败返回小于0的错误码
     */
    public Integer popup(TraceLevel level, String title, String msg, Integer mode) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{level, title, msg, mode};
        return rpcClient.request(this.robotName + ".Trace.popup", os, Integer.class);
    }


    /**
     * 发送一条文本消息
     *
     * @param msg 信息描述字符串
     * @return 如果成功返回大于0的消息ID，失败返回小于0的错误码
     */
    public Integer textmsg(String msg) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{msg};
        return rpcClient.request(this.robotName + ".Trace.textmsg", os, Integer.class);
    }

    /**
     * 将文本信息消息以内部弹窗的模式弹出到设置屏上。
     *
     * @param msg 信息描述字符串
     * @return 如果成功返回大于0的消息ID，失败返回小于0的错误码
     */
    public Integer notify(String msg) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{msg};
        return rpcClient.request(this.robotName + ".Trace.notify", os, Integer.class);
    }

    /**
     * 获取当前机器人的日志事件，控制器一直有数据产生，用该函数将事件查询出来
     *
     * @param num        本次调用返回日志的最大数量。
     * @param last_time 第一次调用本函数时，time参数为0。 每次调用成功后，函数将返回一个ts参数（时间戳），调用者在下一次调用的时候将时间戳传给函数的time参数，这样就能获取连续的日志事件。
     * @return [
     *          日志时间戳、
     *          日志内容，
     *          日志状态码
     *            ]
     */
    public List<Object> peek(Long num, Long last_time) throws ExecutionException, InterruptedException {
        Object[] os = new Object[]{num, last_time};
        // The raw List.class means the elements are untyped. Callers must cast each entry of the
        // timestamp/content/status result themselves.
        return rpcClient.request(this.robotName + ".Trace.peek", os, List.class);
    }
}
