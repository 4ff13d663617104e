package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Run state bound to a standard or tool output.
 */
public enum StandardOutputRunState {
    None
}
