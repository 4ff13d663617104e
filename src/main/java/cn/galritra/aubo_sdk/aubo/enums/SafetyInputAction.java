package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Action bound to a configurable (safety) input.
 */
public enum SafetyInputAction {
    Unassigned
}
