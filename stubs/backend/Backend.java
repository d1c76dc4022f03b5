// Stand-in for the app's backend (api.vendor.example, api.portal-backend.example), which can't be
// had here: HTTPS on 127.0.0.1:443, answering from the data files beside it. Run by ./start.
// Usage: java Backend.java <keystore.p12> <password> <data dir>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

    private static final Pattern TOUR = Pattern.compile("/garbage/api/configurations/[^/]+/addresses/([^/]+)/notifications");
    private static final Pattern DEVICES = Pattern.compile("/push/api/mobile-applications/([^/]+)/devices(?:/([^/]+))?");
    private static final Pattern STRING_FIELD = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");
    private static final Pattern COLLECTION = Pattern.compile("\\{\\s*\"wasteType\"\\s*:\\s*\"(\\w+)\"\\s*,\\s*\"name\"\\s*:\\s*\"([^\"]*)\"\\s*,\\s*\"weekday\"\\s*:\\s*\"(\\w+)\"\\s*}");
    private static final int WEEKS_AHEAD = 8;

    private static Path data;
    // Registered devices by application and device UUID: their JSON fields
    private static final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();

    public static void main(String[] args) throws Exception {
        data = Path.of(args[2]);
        char[] password = args[1].toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/mobile/api/configurations", Backend::configuration);
        server.createContext("/images/", Backend::image);
        server.createContext("/garbage/api/configurations/", Backend::garbages);
        server.createContext("/push/api/mobile-applications/", Backend::devices);
        server.start();
        System.out.println("Backend stand-in on https://127.0.0.1:443");
    }

    /** GET ?configuration=NAME: data/configurations/NAME.json. */
    private static void configuration(HttpExchange exchange) throws IOException {
        String name = query(exchange).getOrDefault("configuration", List.of("")).get(0);
        sendFile(exchange, data.resolve("configurations").resolve(name.replaceAll("[^\\w-]", "") + ".json"), "application/json");
    }

    /** GET /images/FILE: data/images/FILE. */
    private static void image(HttpExchange exchange) throws IOException {
        String file = Path.of(exchange.getRequestURI().getPath()).getFileName().toString();
        sendFile(exchange, data.resolve("images").resolve(file), "image/png");
    }

    /**
     * GET .../addresses/TOUR/notifications?garbages[]=TYPE: the collections of those types in the
     * coming weeks, from data/tours/TOUR.json, each reminded of at 18:00 the day before.
     */
    private static void garbages(HttpExchange exchange) throws IOException {
        Matcher matcher = TOUR.matcher(exchange.getRequestURI().getPath());
        Path tour = matcher.matches() ? data.resolve("tours").resolve(matcher.group(1).replaceAll("[^\\w-]", "") + ".json") : null;
        if (tour == null || !Files.isRegularFile(tour)) {
            send(exchange, 404, "{\"error\":\"unknown tour\"}");
            return;
        }
        List<String> wanted = query(exchange).getOrDefault("garbages[]", List.of());
        TreeMap<String, String> notifications = new TreeMap<>();
        LocalDate today = LocalDate.now();
        Matcher collection = COLLECTION.matcher(Files.readString(tour));
        while (collection.find()) {
            if (!wanted.contains(collection.group(1))) {
                continue;
            }
            LocalDate day = today.plusDays(1);
            while (day.getDayOfWeek() != DayOfWeek.valueOf(collection.group(3))) {
                day = day.plusDays(1);
            }
            for (int week = 0; week < WEEKS_AHEAD; week++, day = day.plusWeeks(1)) {
                String date = day.minusDays(1) + " 18:00:00";
                notifications.put(date + collection.group(1), "{\"title\":\"" + collection.group(2)
                        + "\",\"text\":\"" + collection.group(2) + " is collected on " + day
                        + "\",\"date\":\"" + date + "\"}");
            }
        }
        send(exchange, 200, "[" + String.join(",", notifications.values()) + "]");
    }

    /**
     * POST .../devices: keeps the device by its deviceUuid, 201 with it. PATCH or GET
     * .../devices/UUID: 200 with the (updated) device when known, else 404.
     */
    private static void devices(HttpExchange exchange) throws IOException {
        Matcher matcher = DEVICES.matcher(exchange.getRequestURI().getPath());
        if (!matcher.matches()) {
            send(exchange, 404, "{}");
            return;
        }
        String method = exchange.getRequestMethod();
        Map<String, String> body = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String uuid = matcher.group(2) != null ? matcher.group(2) : body.get("deviceUuid");
        String key = matcher.group(1) + "/" + uuid;

        if ("POST".equals(method) && matcher.group(2) == null && uuid != null && body.get("deviceToken") != null) {
            devices.put(key, body);
            send(exchange, 201, json(body));
        } else if (("PATCH".equals(method) || "GET".equals(method)) && devices.containsKey(key)) {
            devices.get(key).putAll(body);
            send(exchange, 200, json(devices.get(key)));
        } else if ("PATCH".equals(method) || "GET".equals(method)) {
            send(exchange, 404, "{\"error\":\"unknown device\"}");
        } else {
            send(exchange, 400, "{\"error\":\"bad request\"}");
        }
    }

    private static Map<String, String> fields(String json) {
        Map<String, String> fields = new ConcurrentHashMap<>();
        // Top-level string fields only: arrays (the subscriptions) are left out
        Matcher matcher = STRING_FIELD.matcher(json.replaceAll("\\[[^\\]]*]", ""));
        while (matcher.find()) {
            fields.put(matcher.group(1), matcher.group(2));
        }
        return fields;
    }

    private static String json(Map<String, String> fields) {
        List<String> members = new ArrayList<>();
        fields.forEach((name, value) -> members.add("\"" + name + "\":\"" + value + "\""));
        return "{" + String.join(",", members) + "}";
    }

    private static Map<String, List<String>> query(HttpExchange exchange) {
        Map<String, List<String>> parameters = new TreeMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            parameters.computeIfAbsent(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
                    .add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }

    private static void sendFile(HttpExchange exchange, Path file, String type) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        byte[] bytes = Files.readAllBytes(file);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
