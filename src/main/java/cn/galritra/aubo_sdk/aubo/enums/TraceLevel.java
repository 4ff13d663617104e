package cn.galritra.aubo_sdk.aubo.enums;

/**
 * Level of a trace alarm or popup. This program uses only the type, so no constant is listed; a value the
 * controller sends that matches none decodes to null.
 */
public enum TraceLevel {
}
