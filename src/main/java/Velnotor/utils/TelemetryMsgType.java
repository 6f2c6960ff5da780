/*
 * Telemetry.sendMessage puts this name before the text, as in "Info: ...".
 */
package Velnotor.utils;

public enum TelemetryMsgType {
    Info,
    Exception
}
