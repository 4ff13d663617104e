package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Result codes of the SDK calls. Callers return AUBO_OK's code for success and the negated code
 * of an error, for example -AUBO_BAD_STATE.getCode().
 */
public enum AuboErrorCodes {
    AUBO_OK(0),
    AUBO_BAD_STATE(1);

    private final int code;

    AuboErrorCodes(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
