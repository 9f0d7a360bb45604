/*
 * Stand-in for the parking service's public REST API (/public_api/v1), which cannot be reached
 * here. Spaces come from spaces.json; a search finds those within the radius (metres) around a
 * position that are free for the whole window, priced per started hour. Bookings are created,
 * fetched and cancelled in memory. Bad requests get the service's error shape
 * {"error":{"code":N,"message":"..."}} with that status.
 */
package stubs.parkpnp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParkPnPServer {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
    static final Pattern SPACE = Pattern.compile("/public_api/v1/parking_spaces/(\\d+)");
    static final Pattern BOOKING = Pattern.compile("/public_api/v1/bookings/([^/]+)(/actions/cancel)?");

    record Booking(String id, JsonNode space, LocalDateTime start, LocalDateTime end, int price, boolean cancelled) {}

    /** A refused request: its status and the message the service gives. */
    static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private final ObjectMapper json = new ObjectMapper();
    private final Map<Integer, JsonNode> spaces = new HashMap<>();
    private final Map<String, Booking> bookings = new ConcurrentHashMap<>();
    private final AtomicInteger nextId = new AtomicInteger(5001);
    private final HttpServer http;

    private ParkPnPServer(int port) throws IOException {
        for (JsonNode s : json.readTree(ParkPnPServer.class.getResource("/spaces.json"))) {
            spaces.put(s.get("id").asInt(), s);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts the service on 127.0.0.1 (port 0 picks a free one). */
    public static ParkPnPServer start(int port) throws IOException {
        return new ParkPnPServer(port);
    }

    /** The base address to give the client (its parkpnp.url setting). */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            body = Map.of("data", answer(ex));
        } catch (Refused r) {
            status = r.status;
            body = Map.of("error", Map.of("code", r.status, "message", r.getMessage()));
        }
        byte[] out = json.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private Object answer(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        boolean get = ex.getRequestMethod().equals("GET");
        Matcher m;
        if (get && path.equals("/public_api/v1/parking_spaces")) {
            LocalDateTime start = time(q, "start_time"), end = time(q, "end_time");
            double lat = number(q, "lat"), lng = number(q, "lng"), radius = number(q, "around_radius");
            window(start, end);
            ArrayNode found = json.createArrayNode();
            spaces.values().stream().filter(s -> metres(s, lat, lng) <= radius && free(s, start, end))
                    .sorted((a, b) -> Double.compare(metres(a, lat, lng), metres(b, lat, lng)))
                    .forEach(s -> found.add(priced(s, start, end)));
            return Map.of("spaces", found);
        }
        if (get && (m = SPACE.matcher(path)).matches()) {
            return priced(space(m.group(1)), time(q, "start_time"), time(q, "end_time"));
        }
        if (!get && path.equals("/public_api/v1/bookings")) {
            return Map.of("booking", view(book(json.readTree(ex.getRequestBody()))));
        }
        if ((m = BOOKING.matcher(path)).matches() && get == (m.group(2) == null)) {
            Booking b = bookings.get(m.group(1));
            if (b == null) throw new Refused(404, "Booking not found: " + m.group(1));
            if (get) return Map.of("booking", view(b));
            if (b.cancelled()) throw new Refused(422, "Booking is already cancelled");
            bookings.put(b.id(), new Booking(b.id(), b.space(), b.start(), b.end(), b.price(), true));
            return Map.of("booking", view(b));
        }
        throw new Refused(404, "Not found: " + ex.getRequestMethod() + " " + path);
    }

    private synchronized Booking book(JsonNode r) {
        JsonNode space = space(r.path("parking_space_id").asText());
        LocalDateTime start = time(r.path("start_time").asText()), end = time(r.path("end_time").asText());
        if (r.path("vehicle_plate").asText().isBlank()) throw new Refused(422, "vehicle_plate is required");
        if (r.path("customer_email").asText().isBlank()) throw new Refused(422, "customer_email is required");
        JsonNode policy = null;
        for (JsonNode p : space.get("cancellation_policies")) {
            if (p.get("id").asText().equals(r.path("cancellation_policy_id").asText())) policy = p;
        }
        if (policy == null) throw new Refused(422, "Unknown cancellation policy: " + r.path("cancellation_policy_id").asText());
        if (!free(space, start, end)) throw new Refused(409, "Parking space is not available in this period");
        Booking b = new Booking(String.valueOf(nextId.getAndIncrement()), space, start, end,
                price(space, start, end) + policy.get("price").asInt(), false);
        bookings.put(b.id(), b);
        return b;
    }

    private ObjectNode view(Booking b) {
        ObjectNode n = json.createObjectNode();
        n.put("id", b.id());
        n.put("title", b.space().get("name").asText());
        n.put("start_time", TIME.format(b.start()));
        n.put("end_time", TIME.format(b.end()));
        n.put("price", b.price());
        n.put("driver_instructions", b.space().get("driver_instructions").asText());
        return n;
    }

    /** The space as the service shows it: its data without the stand-in's own fields, with the window's price. */
    private ObjectNode priced(JsonNode space, LocalDateTime start, LocalDateTime end) {
        ObjectNode n = space.deepCopy();
        n.remove("hourly_price");
        n.remove("driver_instructions");
        n.put("price", price(space, start, end));
        return n;
    }

    private static int price(JsonNode space, LocalDateTime start, LocalDateTime end) {
        window(start, end);
        long hours = (Duration.between(start, end).toMinutes() + 59) / 60;
        return (int) hours * space.get("hourly_price").asInt();
    }

    private static void window(LocalDateTime start, LocalDateTime end) {
        if (!start.isBefore(end)) throw new Refused(400, "end_time must be after start_time");
    }

    private boolean free(JsonNode space, LocalDateTime start, LocalDateTime end) {
        return bookings.values().stream().noneMatch(b -> !b.cancelled() && b.space() == space
                && b.start().isBefore(end) && start.isBefore(b.end()));
    }

    private JsonNode space(String id) {
        JsonNode s = id.matches("\\d+") ? spaces.get(Integer.parseInt(id)) : null;
        if (s == null) throw new Refused(404, "Parking space not found: " + id);
        return s;
    }

    private static double metres(JsonNode s, double lat, double lng) {
        double dLat = Math.toRadians(s.get("geoloc").get("lat").asDouble() - lat);
        double dLng = Math.toRadians(s.get("geoloc").get("lng").asDouble() - lng);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat))
                * Math.cos(Math.toRadians(s.get("geoloc").get("lat").asDouble())) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static LocalDateTime time(Map<String, String> q, String name) {
        return time(q.getOrDefault(name, ""));
    }

    private static LocalDateTime time(String s) {
        try {
            return LocalDateTime.parse(s, TIME);
        } catch (RuntimeException e) {
            throw new Refused(400, "Invalid time '" + s + "', expected dd/MM/yyyy HH:mm:ss");
        }
    }

    private static double number(Map<String, String> q, String name) {
        try {
            return Double.parseDouble(q.get(name));
        } catch (RuntimeException e) {
            throw new Refused(400, "Invalid or missing " + name);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String p : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = p.split("=", 2);
            q.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return q;
    }

    public static void main(String[] args) throws IOException {
        ParkPnPServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8091);
        System.out.println("Parking service stand-in at " + s.url());
    }
}
