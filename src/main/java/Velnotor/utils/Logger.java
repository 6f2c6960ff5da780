package Velnotor.utils;

public class Logger {

    public static void log(String msg) {
        System.out.println(msg);
    }

    /**
     * Prints the line and sends it to the telemetry server.
     */
    public static void log(String msg, TelemetryMsgType type) {
        log(msg);
        Telemetry.sendMessage(type, msg);
    }
}
