package discord;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Discord's webhook endpoint, which cannot be reached from here. Point
 * {@code discord.webhookUrl} at it: every posted message is printed on one line and answered as
 * Discord answers a webhook execute without {@code ?wait}, with 204 No Content.
 */
public final class WebhookReceiver {

    private WebhookReceiver() {
    }

    /** Listens on 127.0.0.1 at the port in {@code args[0]} (default 8090) until killed. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WebhookReceiver::handle);
        server.start();
        System.out.println("Discord webhook stand-in listening on http://127.0.0.1:" + port + "/");
        System.out.flush();
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Allow", "POST");
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("Discord webhook " + exchange.getRequestURI().getPath() + ": " + body);
            System.out.flush();
            // Every path and body gets 204 here, whereas Discord answers an invalid message body
            // with 400.
            exchange.sendResponseHeaders(204, -1);
        } finally {
            exchange.close();
        }
    }
}
