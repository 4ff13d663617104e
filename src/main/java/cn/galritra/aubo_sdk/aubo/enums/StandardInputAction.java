package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Action bound to a standard or tool digital input.
 */
public enum StandardInputAction {
    Default
}
