package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Run state bound to a configurable (safety) output.
 */
public enum SafetyOutputRunState {
    Unassigned
}
