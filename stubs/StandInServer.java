/*
 * Stand-in server, run with `java stubs/StandInServer.java [port]` (port 80 by default), on
 * loopback. It stands in for the download host: a GET of any path answers a few megabytes of
 * random bytes with their Content-Length. It also stands in for the ad-switch server, an ad
 * service, with a plain answer: /api/v1/util/ad_switch/ answers {"code":0,"enable":1}.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.Executors;

public class StandInServer {
    private static final int DOWNLOAD_BYTES = 4 * 1024 * 1024;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[DOWNLOAD_BYTES];
            new Random().nextBytes(body);
            send(exchange, "application/octet-stream", body);
        });
        server.createContext("/api/v1/util/ad_switch/", exchange ->
                send(exchange, "application/json", "{\"code\":0,\"enable\":1}".getBytes(StandardCharsets.UTF_8)));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("stand-in server on port " + port);
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
