/*
 * Keeps one RPC client and exposes typed wrappers that all send their calls through it. init must
 * run first: it stores the client and builds the system, runtime, math, serial, socket, register
 * and gripper wrappers. updateRobotNames then asks the controller for robot and axis names, builds
 * one RobotInterface or AxisInterface per name and sets the login flag. getRobotInterface and
 * getAxisInterface look those up by name, and logout empties the lists and maps and clears the
 * flag.
 */
package cn.galritra.aubo_sdk.aubo;

import cn.galritra.aubo_sdk.aubo.exceptions.RobotException;
import cn.galritra.aubo_sdk.aubo.exceptions.RobotNotLoggedException;
import cn.galritra.aubo_sdk.aubo_sdk.Rpc;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class AuboApi {
    private Rpc.RpcRemote client;
    /**
     * Read through hasLogined(). It is set only at the end of a completed updateRobotNames and
     * cleared by logout.
     */
    private Boolean hasLogin = false;
    private List<String> robotNames = Lists.newArrayList();
    /**
     * Stays null until updateRobotNames or logout assigns it, so getAxisNames returns null before
     * either runs.
     */
    private List<String> axisNames;
    /**
     * Keyed by the names the controller reported. updateRobotNames fills it, and logout replaces
     * it with an empty map.
     */
    private Map<String, RobotInterface> robotInterfaces = Maps.newHashMap();
    private Map<String, AxisInterface> axisInterfaces = Maps.newHashMap();
    private SystemInfo systemInfo;
    private RuntimeMachine runtimeMachine;
    /**
     * Math resolves to this package's own class, which takes precedence over the implicitly
     * imported java.lang.Math.
     */
    private Math math;
    private Serial serial;
    private Socket socket;
    private RegisterControl registerControl;
    private GripperInterface gripperInterface;


    public List<String> getRobotNames() {
        return this.robotNames;
    }

    public List<String> getAxisNames() {
        return this.axisNames;
    }

    /**
     * Only the seven wrappers are built here; the robot and axis maps stay as they are until
     * updateRobotNames runs.
     */
    public void init(Rpc.RpcRemote client) {
        this.client = client;

        this.systemInfo = new SystemInfo(client);


        this.runtimeMachine = new RuntimeMachine(client);
        this.math = new Math(client);
        this.serial = new Serial(client);
        this.socket = new Socket(client);
        this.registerControl = new RegisterControl(client);
        this.gripperInterface = new GripperInterface(client);


    }



    public SystemInfo getSystemInfo() {
        return systemInfo;
    }


    public RuntimeMachine getRuntimeMachine() {
        return runtimeMachine;
    }


    public RegisterControl getRegisterControl() {
        return registerControl;
    }

    public Math getMath() {
        return math;
    }

    public Socket getSocket() {
        return socket;
    }

    public Serial getSerial() {
        return serial;
    }


    public GripperInterface getGripperInterface() {
        return gripperInterface;
    }


    /**
     * Throws RobotNotLoggedException for a name that updateRobotNames has not loaded, including
     * every name after logout.
     */
    public AxisInterface getAxisInterface(String axisName) throws RobotNotLoggedException {
        if (Objects.isNull(axisInterfaces) || !axisInterfaces.containsKey(axisName)) {
            throw new RobotNotLoggedException("Cannot find AxisInterfaces for " + axisName);
        } else {
            return axisInterfaces.get(axisName);
        }
    }


    public RobotInterface getRobotInterface(String robotName) throws RobotNotLoggedException {
        if (Objects.isNull(robotInterfaces) || !robotInterfaces.containsKey(robotName)) {
            throw new RobotNotLoggedException("Cannot find RobotInterfaces for " + robotName);
        } else {
            return robotInterfaces.get(robotName);
        }
    }


    /**
     * Returns an empty list instead of calling the controller when init has not run. The reply is
     * decoded with the raw List class, so its elements are not checked as strings here.
     */
    public List<String> getRobotNamesFromControl() throws ExecutionException, InterruptedException {
        if (client != null) {
            return client.request("getRobotNames", null, List.class);
        } else {
            return Lists.newArrayList();
        }
    }


    public List<String> getAxisNamesFromControl() throws ExecutionException, InterruptedException {
        if (client != null) {
            return client.request("getAxisNames", null, List.class);
        } else {
            return Lists.newArrayList();
        }
    }

    /**
     * hasLogin is set only once both name lists have been read, so it stays false when this
     * throws. The name lists are replaced, but map entries from earlier calls stay. A repeated
     * name keeps the wrapper created last.
     */
    public boolean updateRobotNames() throws IOException, RobotException, ExecutionException, InterruptedException {
        if (Objects.isNull(client)) {
            throw new RobotException("current Api not init");
        } else {
            // The robot list is fetched and its wrappers stored before the axis names are
            // requested, so a failing axis request leaves the new robot entries in place.
            this.robotNames = getRobotNamesFromControl();

            for (int i = 0; i < this.robotNames.size(); ++i) {
                RobotInterface ri = new RobotInterface(this.client, this.robotNames.get(i));
                this.robotInterfaces.put(this.robotNames.get(i), ri);
            }

            this.axisNames = getAxisNamesFromControl();

            for (int i = 0; i < this.axisNames.size(); ++i) {
                AxisInterface ai = new AxisInterface(this.client, this.axisNames.get(i));
                this.axisInterfaces.put(this.axisNames.get(i), ai);
            }

            hasLogin = true;
            return true;
        }
    }


    public boolean hasLogined() {
        return hasLogin;
    }


    /**
     * The robot and axis names and interfaces are reset and hasLogin is cleared, so hasLogined()
     * returns false until the next login.
     */
    public boolean logout() {
        this.robotInterfaces = Maps.newHashMap();
        this.robotNames = Lists.newArrayList();
        this.axisInterfaces = Maps.newHashMap();
        this.axisNames = Lists.newArrayList();
        hasLogin = false;
        return true;
    }
}
