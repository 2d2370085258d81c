// Stand-in for the portal that server_url names: serves the files in data/, registers devices on
// first sight, writes uploads to uploads/; users in users.properties. Run: java stubs/portal/PortalServer.java
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

public class PortalServer {

    static final Path DIR = Paths.get("stubs/portal");
    static final Path DATA = DIR.resolve("data").toAbsolutePath();
    static final Path UPLOADS = DIR.resolve("uploads");
    static final Properties USERS = new Properties();
    /** device id: pin, admin mark, connect token, web token */
    static final Map<String, String[]> DEVICES = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        try (FileReader users = new FileReader(DIR.resolve("users.properties").toFile())) {
            USERS.load(users);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(8088), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                    send(exchange, 500, "text/plain", e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("portal stand-in on http://localhost:8088/");
    }

    static void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath().substring(1);
        String method = exchange.getRequestMethod();
        System.out.println(method + " " + path);
        String[] user = user(exchange);
        if (user == null) {
            send(exchange, 401, "text/plain", "wrong credentials");
        } else if (path.equals("deviceInfo")) {
            String deviceId = exchange.getRequestHeaders().getFirst("Device");
            String[] device = DEVICES.computeIfAbsent(deviceId, id -> new String[] {
                    String.valueOf(ThreadLocalRandom.current().nextInt(1000, 10000)), "false",
                    UUID.randomUUID().toString(), UUID.randomUUID().toString()});
            if (user[1].endsWith(",admin")) {
                device[1] = "true";
            }
            send(exchange, 200, "application/json", String.format("{\"deviceId\":\"%s\",\"pin\":\"%s\",\"adminDevice\":%s,"
                    + "\"connectToken\":\"%s\",\"webToken\":{\"tokenValue\":\"%s\"}}", deviceId, device[0], device[1], device[2], device[3]));
        } else {
            // configureV2/{groupId}/{locale}: one specification a group, whatever the locale
            String name = path.startsWith("configureV2/") ? path.substring(0, path.lastIndexOf('/'))
                    : path.startsWith("upload/") ? "component/" + path.substring(7) : path;
            Path file = DATA.resolve(name + ".json").normalize();
            if (!file.startsWith(DATA) || !Files.isRegularFile(file)) {
                send(exchange, 404, "text/plain", "unknown: " + path);
            } else if (method.equals("POST") && path.startsWith("upload/")) {
                upload(exchange, path.substring(7));
            } else {
                send(exchange, 200, "application/json", Files.readString(file));
            }
        }
    }

    // the caller's name and entry, or null for wrong credentials
    static String[] user(HttpExchange exchange) {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        String entry = USERS.getProperty(credentials[0]);
        return entry != null && credentials.length == 2 && entry.split(",")[0].equals(credentials[1])
                ? new String[] {credentials[0], entry} : null;
    }

    // the image and a text file of its fields
    static void upload(HttpExchange exchange, String componentRef) throws Exception {
        Files.createDirectories(UPLOADS);
        String name = componentRef + "-" + System.currentTimeMillis();
        Files.write(UPLOADS.resolve(name + ".jpg"), exchange.getRequestBody().readAllBytes());
        String query = exchange.getRequestURI().getRawQuery();
        Files.writeString(UPLOADS.resolve(name + ".txt"), URLDecoder.decode(query == null ? "" : query.replace('&', '\n'), StandardCharsets.UTF_8));
        send(exchange, 200, "application/json", "{}");
    }

    static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
