/*
 * Stand-in for the analytics collector (com.cocos.analytics uploads to it), which can't be had
 * here: a small HTTP server on 127.0.0.1, port as its argument (0 picks a free one). It takes
 * each posted batch, prints it, and answers 200.
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Collector {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("collector on http://127.0.0.1:" + server.getAddress().getPort() + "/collect");
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String batch = new String(PayServer.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            System.out.println("collector got " + batch);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        return server;
    }
}
