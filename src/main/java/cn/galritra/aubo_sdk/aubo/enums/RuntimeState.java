package cn.galritra.aubo_sdk.aubo.enums;

/**
 * State of the controller's program runtime.
 */
public enum RuntimeState {
    Stopped
}
