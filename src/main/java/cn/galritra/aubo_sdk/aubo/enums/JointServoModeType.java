package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Servo mode of a joint.
 */
public enum JointServoModeType {
    None
}
