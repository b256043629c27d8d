// Stand-in for the game's analytics server, which this project can't have.
// It answers the SDK's form-encoded POST /api/v1 as Reporter sends it: action=register gets
// {"pid":N}, N counting up from 1; action=event gets a small JSON object. It prints one line
// per request with the fields it received. Run: java stubs/RqGameServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RqGameServer {

    public static void main(String[] args) throws IOException {
        AtomicInteger pids = new AtomicInteger();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/v1", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> fields = new LinkedHashMap<>();
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String answer = "register".equals(fields.get("action"))
                    ? "{\"pid\":" + pids.incrementAndGet() + "}" : "{\"ec\":0}";
            System.out.println(fields + " -> " + answer);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("RqGameServer listening on " + server.getAddress());
    }
}
