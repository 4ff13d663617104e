package cn.galritra.aubo_sdk.aubo.enums;

/**
 * State of one joint. The code is the number the controller reports per joint (RTDE joint_mode).
 */
public enum JointStateType {
    Poweroff(0),
    Idle(1);

    private final int code;

    JointStateType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
