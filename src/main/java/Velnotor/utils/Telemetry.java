package Velnotor.utils;

import Velnotor.smells.models.DesignSmell;
import Velnotor.smells.models.ImplementationSmell;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Sends one text line per record to the server that the system property velnotor.server names.
 * Without the property nothing is sent, and a failed post is ignored.
 */
public class Telemetry {

    private static final HttpClient client = HttpClient.newHttpClient();

    public static void sendSmellTelemetryRecord(DesignSmell smell) {
        post("/telemetry", "Design smell: " + smell.getSmellName());
    }

    public static void sendSmellTelemetryRecord(ImplementationSmell smell) {
        post("/telemetry", "Implementation smell: " + smell.getSmellName());
    }

    public static void sendMessage(TelemetryMsgType type, String msg) {
        post("/telemetry", type + ": " + msg);
    }

    /**
     * Returns the server's answer, or null without the property or when the post fails.
     */
    public static HttpResponse<String> post(String path, String body) {
        String server = System.getProperty("velnotor.server");
        if (server == null)
            return null;
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(server + path))
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build();
            return client.send(request, HttpResponse.BodyHandlers.ofString());
        } catch (IOException | IllegalArgumentException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
