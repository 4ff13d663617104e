package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Operational mode of a robot (used with the smart drag device), as RobotManage documents it.
 */
public enum OperationalModeType {
    Disabled,
    STAND_ALONE,
    COOPERATIVE
}
