/*
 * Wraps remote calls named under the RuntimeMachine prefix, all sent through the one Rpc.RpcRemote
 * given to the constructor. Each public method copies its parameters into an Object array in
 * declaration order. It passes that array, a fixed method name and the expected result class to
 * request, then returns what request gives back. Methods without parameters pass null instead of
 * an empty array. Besides the client, no state is kept here, so the meaning of the returned
 * Integer codes and the required call order rest with the remote side. ExecutionException and
 * InterruptedException from request are not caught and reach the caller.
 */
package cn.galritra.aubo_sdk.aubo;

import cn.galritra.aubo_sdk.aubo.enums.RuntimeState;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class RuntimeMachine {
    /**
     * Set once in the constructor and never reassigned, so every call from one instance goes
     * through the same client.
     */
    private Rpc.RpcRemote rpcClient;

    /**
     * The client is stored as given; a null client is not rejected here and would only fail with a
     * NullPointerException at the first call.
     */
    public RuntimeMachine(Rpc.RpcRemote client) {
        rpcClient = client;
    }

    /**
     * The Boolean goes into slot 0 unchanged, so a null daemon reaches request as a null element
     * rather than a default value.
     */
    public Integer newTask(Boolean daemon) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = daemon;
        return rpcClient.request("RuntimeMachine.newTask",os,Integer.class);
    }

    /**
     * deleteTask, detachTask, getTaskQueueSize and switchTask each send the tid as their only
     * positional argument and expect an Integer back; only the method name differs among them.
     */
    public Integer deleteTask(Integer tid) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = tid;
        return rpcClient.request("RuntimeMachine.deleteTask",os,Integer.class);
    }

    public Integer detachTask(Integer tid) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = tid;
        return rpcClient.request("RuntimeMachine.detachTask",os,Integer.class);
    }

    /**
     * The result is decoded as Boolean, unlike the Integer results of the task methods around it.
     */
    public Boolean isTaskAlive(Integer tid) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = tid;
        return rpcClient.request("RuntimeMachine.isTaskAlive",os,Boolean.class);
    }

    public Integer getTaskQueueSize(Integer tid) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = tid;
        return rpcClient.request("RuntimeMachine.getTaskQueueSize",os,Integer.class);
    }

    /**
     * Passes null as the parameter array, as every parameterless method in this class does, and
     * expects an Integer.
     */
    public Integer nop() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.nop",null,Integer.class);
    }

    public Integer switchTask(Integer tid) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = tid;
        return rpcClient.request("RuntimeMachine.switchTask",os,Integer.class);
    }

    /**
     * Here lineno is a String, unlike the Integer lineno of setPlanContext and gotoLine. It goes
     * into slot 1 after the tid, and swapping the two would hand each value to the wrong remote
     * parameter.
     */
    public Integer setLabel(Integer tid, String lineno) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = tid;
        os[1] = lineno;
        return rpcClient.request("RuntimeMachine.setLabel",os,Integer.class);
    }

    /**
     * Three positional slots, tid, lineno and comment, in that order.
     */
    public Integer setPlanContext(Integer tid, Integer lineno, String comment) throws ExecutionException, InterruptedException {
        Object[] os = new Object[3];
        os[0] = tid;
        os[1] = lineno;
        os[2] = comment;
        return rpcClient.request("RuntimeMachine.setPlanContext",os,Integer.class);
    }

    public Integer gotoLine(Integer lineno) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = lineno;
        return rpcClient.request("RuntimeMachine.gotoLine",os,Integer.class);
    }

    /**
     * Decoded only as Object, so callers must cast or inspect the returned value themselves;
     * getPlanContext and both execution-status methods follow the same pattern.
     */
    public Object getAdvancePlanContext(Integer tid) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = tid;
        return rpcClient.request("RuntimeMachine.getAdvancePlanContext",os,Object.class);
    }

    /**
     * getAdvancePtr, getMainPtr and getInterpPtr differ only in the remote name; each sends the
     * tid alone and expects an Integer.
     */
    public Integer getAdvancePtr(Integer tid) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = tid;
        return rpcClient.request("RuntimeMachine.getAdvancePtr",os,Integer.class);
    }

    public Integer getMainPtr(Integer tid) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = tid;
        return rpcClient.request("RuntimeMachine.getMainPtr",os,Integer.class);
    }

    public Integer getInterpPtr(Integer tid) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = tid;
        return rpcClient.request("RuntimeMachine.getInterpPtr",os,Integer.class);
    }

    public Object getPlanContext(Integer tid) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = tid;
        return rpcClient.request("RuntimeMachine.getPlanContext",os,Object.class);
    }

    public Object getExecutionStatus() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.getExecutionStatus",null,Object.class);
    }

    /**
     * getExecutionStatus1 is a separate remote name, not an overload; it shares
     * getExecutionStatus's shape of null parameters and an Object result.
     */
    public Object getExecutionStatus1() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.getExecutionStatus1",null,Object.class);
    }

    /**
     * The whole program is sent as one String argument; nothing here checks or splits it.
     */
    public Integer loadProgram(String program) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = program;
        return rpcClient.request("RuntimeMachine.loadProgram",os,Integer.class);
    }

    /**
     * index goes before program in the array. getPreloadProgram reads back by the same Integer
     * index as a String, and clearPreloadPrograms takes no arguments at all.
     */
    public Integer preloadProgram(Integer index, String program) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = index;
        os[1] = program;
        return rpcClient.request("RuntimeMachine.preloadProgram",os,Integer.class);
    }

    public String getPreloadProgram(Integer index) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = index;
        return rpcClient.request("RuntimeMachine.getPreloadProgram",os,String.class);
    }

    public Integer clearPreloadPrograms() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.clearPreloadPrograms",null,Integer.class);
    }

    /**
     * From runProgram through arbitraryResume, only setResumeWait and enterCritical carry a value;
     * the other control calls send null parameters and return an Integer.
     */
    public Integer runProgram() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.runProgram",null,Integer.class);
    }

    public Integer start() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.start",null,Integer.class);
    }

    public Integer stop() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.stop",null,Integer.class);
    }

    public Integer abort() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.abort",null,Integer.class);
    }

    public Integer pause() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.pause",null,Integer.class);
    }

    public Integer step() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.step",null,Integer.class);
    }

    public Integer setResumeWait(Boolean wait) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = wait;
        return rpcClient.request("RuntimeMachine.setResumeWait",os,Integer.class);
    }

    public Integer resume() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.resume",null,Integer.class);
    }

    /**
     * The Double timeout is the only argument, passed as is; exitCritical, its counterpart by
     * name, sends none.
     */
    public Integer enterCritical(Double timeout) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = timeout;
        return rpcClient.request("RuntimeMachine.enterCritical",os,Integer.class);
    }

    public Integer exitCritical() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.exitCritical",null,Integer.class);
    }

    public Integer arbitraryResume() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.arbitraryResume",null,Integer.class);
    }

    /**
     * The result is decoded directly as the RuntimeState enum class; getRuntimeState uses the same
     * decoding under a different remote name.
     */
    public RuntimeState getStatus() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.getStatus",null,RuntimeState.class);
    }

    public RuntimeState getRuntimeState() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.getRuntimeState",null,RuntimeState.class);
    }

    /**
     * setBreakPoint and removeBreakPoint take an Integer line number, while clearBreakPoints sends
     * null parameters.
     */
    public Integer setBreakPoint(Integer lineno) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = lineno;
        return rpcClient.request("RuntimeMachine.setBreakPoint",os,Integer.class);
    }

    public Integer removeBreakPoint(Integer lineno) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = lineno;
        return rpcClient.request("RuntimeMachine.removeBreakPoint",os,Integer.class);
    }

    public Integer clearBreakPoints() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.clearBreakPoints",null,Integer.class);
    }

    /**
     * The timer methods identify a timer only by its name String; getTimer alone returns a Double
     * instead of an Integer.
     */
    public Integer timerStart(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = name;
        return rpcClient.request("RuntimeMachine.timerStart",os,Integer.class);
    }

    public Integer timerStop(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = name;
        return rpcClient.request("RuntimeMachine.timerStop",os,Integer.class);
    }

    public Integer timerReset(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = name;
        return rpcClient.request("RuntimeMachine.timerReset",os,Integer.class);
    }

    public Integer timerDelete(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = name;
        return rpcClient.request("RuntimeMachine.timerDelete",os,Integer.class);
    }

    public Double getTimer(String name) throws ExecutionException, InterruptedException {
        Object[] os = new Object[1];
        os[0] = name;
        return rpcClient.request("RuntimeMachine.getTimer",os,Double.class);
    }

    /**
     * distance goes into slot 0 and delay into slot 1; triggInterrupt uses the same two-slot
     * layout under its own name.
     */
    public Integer triggBegin(Double distance,Double delay) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = distance;
        os[1] = delay;
        return rpcClient.request("RuntimeMachine.triggBegin",os,Integer.class);
    }

    public Integer triggEnd() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.triggEnd",null,Integer.class);
    }

    public Integer triggInterrupt(Double distance,Double delay) throws ExecutionException, InterruptedException {
        Object[] os = new Object[2];
        os[0] = distance;
        os[1] = delay;
        return rpcClient.request("RuntimeMachine.triggInterrupt",os,Integer.class);
    }

    /**
     * Only the raw List class is passed to request, so nothing at this layer confirms that the
     * elements are Integer; a different element type would only surface where an element is used.
     */
    public List<Integer> getTriggInterrupts() throws ExecutionException, InterruptedException {
        return rpcClient.request("RuntimeMachine.getTriggInterrupts",null,List.class);
    }

}
