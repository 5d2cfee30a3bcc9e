/*
 * Stand-in for the tracking server (remote config, events, audiences), which is the maker's and
 * can't be had here. A small working replacement that runs on this machine only:
 *
 *   java stubs/TrackingServer.java [http port, default 8085] [PKCS12 key store, default target/tls/server.p12]
 *
 * - GET  /mobile-sdk/config.json  a remote config whose eventEndpointUrl and profileAPIEndpoint
 *                                 point back at this server (pass its URL as Ope.start's customConfigUrl)
 * - POST .../v2/native/event      keeps and prints the event, answers 200
 * - GET  https://localhost/v1/targeting   (port 443, the key store's certificate) audiences computed
 *                                 from the request's url and consent parameters and the events received
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class TrackingServer {
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final List<String> events = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        String keyStore = args.length > 1 ? args[1] : "target/tls/server.p12";
        String base = "http://localhost:" + port;

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/mobile-sdk/config.json", exchange -> answer(exchange, 200, "{"
                + "\"consentType\":\"tcf2\","
                + "\"eventEndpointUrl\":\"" + base + "/app/v2/native/event\","
                + "\"profileAPIEndpoint\":\"localhost\","
                + "\"customIdentifierGeneratedUUID\":\"ope\","
                + "\"customIdentifiersHashingConfig\":{\"email\":true},"
                + "\"queueDispatchConfig\":{\"maxSize\":50,\"seconds\":60},"
                + "\"shouldDispatchPendingEventsOnAppSuspend\":true}"));
        http.createContext("/", TrackingServer::event);
        http.start();

        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
        https.createContext("/v1/targeting", TrackingServer::targeting);
        https.start();
        System.out.println("[stub] tracking server on " + base + " and https://localhost:443");
    }

    private static void event(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !path.endsWith("/v2/native/event")) {
            answer(exchange, 404, "{}");
            return;
        }
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        synchronized (events) {
            events.add(body);
        }
        System.out.println("[stub] event " + field(body, "ope_event_type") + " for user "
                + field(body, "ope_user_id") + ": " + body);
        answer(exchange, 200, "{}");
    }

    private static void targeting(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
            }
        }
        Set<String> audiences = new LinkedHashSet<>();
        int received;
        synchronized (events) {
            received = events.size();
            for (String event : events) {
                audiences.add("event:" + field(event, "ope_event_type"));
            }
        }
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : query.entrySet()) {
            json.append(quote(entry.getKey())).append(':').append(quote(entry.getValue())).append(',');
        }
        json.append("\"events_received\":").append(received).append(",\"audiences\":[");
        json.append(String.join(",", audiences.stream().map(TrackingServer::quote).toList()));
        json.append("]}");
        System.out.println("[stub] targeting " + query + " -> " + json);
        answer(exchange, 200, json.toString());
    }

    private static SSLContext sslContext(String keyStorePath) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The string or number value of a top-level field of an event's JSON. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[^,}]+)")
                .matcher(json);
        return !m.find() ? null : m.group(2) != null ? m.group(2) : m.group(1).trim();
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
