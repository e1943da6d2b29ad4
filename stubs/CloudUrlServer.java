/*
 * Stand-in for the cloud server that hands out remote ping addresses (the "getctphttpurl"
 * targets), which is not to be had here. A single-file program:
 *
 *     java stubs/CloudUrlServer.java PORT ADDRESS [ADDRESS ...]
 *
 * It listens on 127.0.0.1:PORT only. A request path is read the way
 * OTSCTPEncryptionUtil.encodeUrl writes it; a getctphttpurl request is answered with the next of
 * the given addresses, in turn, written the way OTSCTPEncryptionUtil.encode writes content. Any
 * other path gets 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudUrlServer {
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/CloudUrlServer.java PORT ADDRESS [ADDRESS ...]");
            System.exit(2);
        }
        AtomicInteger next = new AtomicInteger();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String request = decode(exchange.getRequestURI().getRawPath().substring(1));
            if (request.contains("getctphttpurl")) {
                String address = args[1 + Math.floorMod(next.getAndIncrement(), args.length - 1)];
                System.out.println(request + " -> " + address);
                answer(exchange, 200, encode(address));
            } else {
                answer(exchange, 404, "not found");
            }
        });
        server.start();
        System.out.println("listening on 127.0.0.1:" + args[0]);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Base64, its first three characters moved to the end, then "=". */
    static String encode(String content) {
        String base64 = Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.UTF_8));
        return base64.substring(3) + base64.substring(0, 3) + "=";
    }

    /** The reverse of encode; text that is no such encoding gives "". */
    static String decode(String content) {
        try {
            String body = content.substring(0, content.length() - 1);
            int cut = body.length() - 3;
            return new String(Base64.getDecoder().decode(body.substring(cut) + body.substring(0, cut)),
                    StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            return "";
        }
    }
}
