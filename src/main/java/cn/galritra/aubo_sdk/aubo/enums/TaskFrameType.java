package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Frame in which a force-control task is expressed. This program uses only the type, so no constant is listed; a value the
 * controller sends that matches none decodes to null.
 */
public enum TaskFrameType {
}
