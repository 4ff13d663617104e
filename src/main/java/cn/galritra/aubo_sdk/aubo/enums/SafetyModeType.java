package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Safety mode of a robot.
 */
public enum SafetyModeType {
    Undefined,
    Normal
}
