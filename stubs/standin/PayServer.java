/*
 * Stand-in for the game's pay server, which can't be had here: a small HTTP server on 127.0.0.1,
 * port as its argument (0 picks a free one). It reads the POST body data=<Base64 JSON> and
 * answers Base64 JSON:
 *   1040 -> {"result":1000,"out_trade_no":<a new order id>}, keeping the order's productId;
 *   1041 -> {"result":1000,"productId":<that order's productId>} for a known order;
 *   1042 -> {"result":1000} for a known order;
 *   an unknown order or command -> {"result":1001,"retmsg":...}.
 * Each request and answer is printed.
 */
package standin;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PayServer {
    private final Map<String, String> mOrders = new ConcurrentHashMap<>();
    private final AtomicLong mNextOrder = new AtomicLong(System.currentTimeMillis());

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("pay server on http://127.0.0.1:" + server.getAddress().getPort() + "/pay");
    }

    public static HttpServer start(int port) throws IOException {
        final PayServer payServer = new PayServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            JSONObject answer;
            try {
                String data = body.startsWith("data=") ? body.substring(5) : body;
                JSONObject request = JSONObject.parseObject(new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8));
                System.out.println("pay server got " + request);
                answer = payServer.answer(request);
            } catch (RuntimeException e) {
                answer = failure("bad request: " + e.getMessage());
            }
            System.out.println("pay server answers " + answer);
            byte[] out = Base64.getEncoder().encode(answer.toJSONString().getBytes(StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return server;
    }

    private JSONObject answer(JSONObject request) {
        int cmd = request.getIntValue("cmd");
        JSONObject answer = new JSONObject();
        if (cmd == 1040) {
            String orderId = "T" + mNextOrder.incrementAndGet();
            mOrders.put(orderId, request.getString("productId"));
            answer.put("result", 1000);
            answer.put("out_trade_no", orderId);
            return answer;
        }
        String productId = mOrders.get(String.valueOf(request.getString("out_trade_no")));
        if (productId == null) {
            return failure("unknown order " + request.getString("out_trade_no"));
        }
        if (cmd == 1041) {
            answer.put("result", 1000);
            answer.put("productId", productId);
            return answer;
        }
        if (cmd == 1042) {
            answer.put("result", 1000);
            return answer;
        }
        return failure("unknown cmd " + cmd);
    }

    private static JSONObject failure(String message) {
        JSONObject answer = new JSONObject();
        answer.put("result", 1001);
        answer.put("retmsg", message);
        return answer;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }
}
