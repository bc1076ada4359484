// Stand-in for the tracking server's REST API, used by the tests and the README's start.
// Every answer is filtered from the sample data in stubs/data.json.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves an imitation of the tracking REST API on a loopback port from a JSON file read once at
 * construction, with requests run on four daemon threads until stop is called. A POST to
 * /api/session matches email and password against the users array, keeps the matched user in
 * memory under a random token and returns that token as a JSESSIONID cookie; every other listed
 * route then needs the cookie, and unlisted routes give 404 before any cookie is checked. Devices
 * are returned whole whatever the user, and reports keep items of the requested devices whose time
 * lies between from and to inclusive, sorted by that time. Commands are never forwarded: the
 * readonly flag and a device check decide the answer, and accepted bodies are only echoed back and
 * kept for getCommands.
 */
public class TrackingServer {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final JsonNode data;
    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, JsonNode> sessions = new ConcurrentHashMap<>();
    private final List<JsonNode> commands = new CopyOnWriteArrayList<>();

    /** Error answered as plain text with the given status. */
    @SuppressWarnings("serial")
    private static class HttpError extends Exception {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public TrackingServer(Path dataFile, int port) throws IOException {
        data = MAPPER.readTree(dataFile.toFile());
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "tracking-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public List<JsonNode> getCommands() {
        return List.copyOf(commands);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            if (route.equals("POST /api/session")) {
                signIn(ex);
                return;
            }
            if (!List.of("GET /api/devices", "GET /api/positions", "GET /api/reports/route",
                    "GET /api/reports/events", "GET /api/reports/stops", "POST /api/commands/send").contains(route)) {
                throw new HttpError(404, "Não encontrado");
            }
            JsonNode user = sessionUser(ex);
            Map<String, List<String>> q = parseForm(ex.getRequestURI().getRawQuery());
            switch (route) {
                case "GET /api/devices" -> sendJson(ex, 200, data.path("devices"));
                case "GET /api/positions" -> sendJson(ex, 200, filter("positions", q.get("deviceId"), q.get("id")));
                case "GET /api/reports/route" -> sendJson(ex, 200, report("positions", "fixTime", q));
                case "GET /api/reports/events" -> sendJson(ex, 200, report("events", "eventTime", q));
                case "GET /api/reports/stops" -> sendJson(ex, 200, report("stops", "startTime", q));
                default -> sendCommand(ex, user);
            }
        } catch (HttpError e) {
            sendText(ex, e.status, e.getMessage());
        } catch (Exception e) {
            sendText(ex, 500, "Erro interno: " + e);
        } finally {
            ex.close();
        }
    }

    private void signIn(HttpExchange ex) throws IOException, HttpError {
        Map<String, List<String>> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String email = first(form, "email");
        String password = first(form, "password");
        for (JsonNode user : data.path("users")) {
            if (user.path("email").asText().equals(email) && user.path("password").asText().equals(password)) {
                String token = UUID.randomUUID().toString().replace("-", "");
                sessions.put(token, user);
                ObjectNode answer = user.deepCopy();
                answer.remove("password");
                ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + token + "; Path=/");
                sendJson(ex, 200, answer);
                return;
            }
        }
        throw new HttpError(401, "Email ou senha incorretos");
    }

    private JsonNode sessionUser(HttpExchange ex) throws HttpError {
        for (String header : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String c = cookie.trim();
                if (c.startsWith("JSESSIONID=") && sessions.containsKey(c.substring(11))) {
                    return sessions.get(c.substring(11));
                }
            }
        }
        throw new HttpError(401, "Sessão inválida");
    }

    private void sendCommand(HttpExchange ex, JsonNode user) throws IOException, HttpError {
        byte[] body = ex.getRequestBody().readAllBytes();
        JsonNode command;
        try {
            command = MAPPER.readTree(body);
        } catch (IOException e) {
            throw new HttpError(400, "JSON inválido");
        }
        if (user.path("readonly").asBoolean()) {
            throw new HttpError(403, "Usuário sem permissão para enviar comandos");
        }
        if (command == null || !command.has("deviceId")
                || filter("devices", null, List.of(command.get("deviceId").asText())).isEmpty()) {
            throw new HttpError(400, "Dispositivo não encontrado");
        }
        commands.add(command);
        send(ex, 200, "application/json; charset=utf-8", body);
    }

    /** Items of the named array whose deviceId and id are among the given ones (null = any). */
    private ArrayNode filter(String array, List<String> deviceIds, List<String> ids) {
        ArrayNode result = MAPPER.createArrayNode();
        for (JsonNode item : data.path(array)) {
            if ((deviceIds == null || deviceIds.contains(item.path("deviceId").asText()))
                    && (ids == null || ids.contains(item.path("id").asText()))) {
                result.add(item);
            }
        }
        return result;
    }

    /** Items of the given devices whose time field lies in [from, to], sorted by it. */
    private ArrayNode report(String array, String timeField, Map<String, List<String>> q) throws HttpError {
        Instant from = instant(first(q, "from"), "from");
        Instant to = instant(first(q, "to"), "to");
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode item : filter(array, q.getOrDefault("deviceId", List.of()), null)) {
            Instant t = Instant.parse(item.path(timeField).asText());
            if (!t.isBefore(from) && !t.isAfter(to)) {
                found.add(item);
            }
        }
        found.sort(Comparator.comparing(item -> Instant.parse(item.path(timeField).asText())));
        return MAPPER.createArrayNode().addAll(found);
    }

    private static Instant instant(String value, String name) throws HttpError {
        if (value == null) {
            throw new HttpError(400, "Parâmetro '" + name + "' ausente");
        }
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException e) {
            throw new HttpError(400, "Parâmetro '" + name + "' inválido: " + value);
        }
    }

    /** Parses a query string or form body into name → values, URL-decoded. */
    private static Map<String, List<String>> parseForm(String raw) {
        Map<String, List<String>> result = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            result.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
        return result;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null ? null : values.get(0);
    }

    private static void sendJson(HttpExchange ex, int status, JsonNode body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", MAPPER.writeValueAsBytes(body));
    }

    private static void sendText(HttpExchange ex, int status, String text) throws IOException {
        send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }
}
