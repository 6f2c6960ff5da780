// Stand-in for the licence and telemetry server, which is outside code and not rebuilt here.
// It refuses every licence request (403) and prints each telemetry line it receives.
// Run: java stubs/VelnotorServer.java PORT, then start Velnotor with -Dvelnotor.server=http://127.0.0.1:PORT

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class VelnotorServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/license/", exchange -> answer(exchange, 403, "refused"));
        server.createContext("/telemetry", exchange -> {
            System.out.println("telemetry: " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            answer(exchange, 200, "ok");
        });
        server.start();
        System.out.println("VelnotorServer stand-in listening on port " + args[0]);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
