// Stand-in for the tracking server (HTTP), which can't be had here: see the class comment and README.
package ec.com.ubicar.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the tracking server, which can't be had here: a small HTTP server on 127.0.0.1
 * that takes the position requests the app sends (ProtocolFormatter.formatRequest), answers 200
 * and records the query fields of each one. Run it alone with
 * {@code java stubs/java/ec/com/ubicar/stubs/TrackingServerStub.java [port]}: it prints one line
 * per request. Point the app's "url" setting at http://127.0.0.1:port/.
 */
public class TrackingServerStub {

    private final HttpServer server;
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final boolean print;

    public TrackingServerStub(int port, boolean print) throws IOException {
        this.print = print;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        synchronized (requests) {
            requests.add(fields);
            requests.notifyAll();
        }
        if (print) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + fields);
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /**
     * The requests received so far, each as its query fields.
     */
    public List<Map<String, String>> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /**
     * Waits up to timeoutMillis for at least count requests; returns those received.
     */
    public List<Map<String, String>> awaitRequests(int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (requests) {
            while (requests.size() < count && System.currentTimeMillis() < end) {
                requests.wait(Math.max(1, end - System.currentTimeMillis()));
            }
            return new ArrayList<>(requests);
        }
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5055;
        TrackingServerStub stub = new TrackingServerStub(port, true);
        System.out.println("Tracking server stand-in listening on " + stub.url());
    }
}
