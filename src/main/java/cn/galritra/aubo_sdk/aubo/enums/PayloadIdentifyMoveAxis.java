package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Axes moved during payload identification. This program uses only the type, so no constant is listed; a value the
 * controller sends that matches none decodes to null.
 */
public enum PayloadIdentifyMoveAxis {
}
