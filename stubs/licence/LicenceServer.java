/*
 * Stand-in for the product-ID web database (the licence server) that ActivityBuy's activation asks:
 * an HTTP server on this machine that refuses every request, as the real one does for an unknown
 * product ID. Run it with `java stubs/licence/LicenceServer.java [port]`; a test starts it in-process.
 */
package licence;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceServer {
    // the port of the app's web_database_url
    public static final int DEFAULT_PORT = 8085;
    static final String REFUSAL = "{\"errorCode\":0,\"message\":\"Product ID not found\",\"productCode\":0}";

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = REFUSAL.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Licence server stand-in on http://localhost:" + port + "/products, refusing every request");
    }
}
