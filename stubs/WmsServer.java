// Stand-in for the WMS HTTP server, which can't be had here; not the real server.
// Keeps each device_id's work status in memory (0 at first) and answers the two calls the app makes:
// POST api/device/work (device_id) answers the status; POST api/device/setwork (device_id, action_id)
// applies the action and answers the new status. Run: java stubs/WmsServer.java [port] (8080 by default).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WmsServer {
    static final Map<String, Integer> STATUS = new ConcurrentHashMap<>();
    static final Map<String, Integer> ACTIONS = Map.of("start_work", 1, "start_break", 3, "end_break", 1, "end_work", 0);

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/api/device/work", exchange -> {
            String deviceId = form(exchange).get("device_id");
            if (deviceId == null) answer(exchange, 400, "no device_id");
            else answer(exchange, 200, String.valueOf(STATUS.getOrDefault(deviceId, 0)));
        });
        server.createContext("/api/device/setwork", exchange -> {
            Map<String, String> form = form(exchange);
            String deviceId = form.get("device_id");
            Integer status = ACTIONS.get(form.getOrDefault("action_id", ""));
            if (deviceId == null || status == null) {
                answer(exchange, 400, "no device_id or unknown action_id");
                return;
            }
            STATUS.put(deviceId, status);
            answer(exchange, 200, String.valueOf(status));
        });
        server.start();
        System.out.println("WMS stand-in on port " + port);
    }

    static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static void answer(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
