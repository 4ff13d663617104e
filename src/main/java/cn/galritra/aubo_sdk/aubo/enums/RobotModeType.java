package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Mode of a robot as the controller reports it. The power states follow RobotManage: poweroff
 * leaves the robot in PowerOff, poweron brings it to Idle (ready), startup with the brakes
 * released lets it run.
 */
public enum RobotModeType {
    NoController,
    Disconnected,
    PowerOff,
    Idle,
    Running
}
