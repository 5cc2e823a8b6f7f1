/*
 * Stand-in for the app's web API server and its socket.io chat server (and for the outside web
 * services the app calls by full URL: their requests arrive here with their own path). HTTP answers
 * each method + path from what the run or the test seeds, 404 `{}` for the rest, and records every
 * request; socket.io clients join the room named by each `...:join` event they emit, and every other
 * event they emit is relayed to the other clients of their rooms.
 */
package stubs.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.protocol.JacksonJsonSupport;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer implements AutoCloseable {

    /** One HTTP request as the server got it. */
    public static final class Request {
        public final String method, path, query, body, cookie;

        Request(String method, String path, String query, String body, String cookie) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.cookie = cookie;
        }

        @Override
        public String toString() {
            return method + " " + path + (query == null ? "" : "?" + query);
        }
    }

    /** One socket.io event a client emitted: its name, its data (an array when several) and the sender's rooms. */
    public static final class Event {
        public final String name;
        public final JsonNode data;
        public final List<String> rooms;

        Event(String name, JsonNode data, List<String> rooms) {
            this.name = name;
            this.data = data;
            this.rooms = rooms;
        }

        @Override
        public String toString() {
            return name + " " + data + " " + rooms;
        }
    }

    private static final class Answer {
        final int status;
        final String contentType;
        final byte[] body;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String JSON = "application/json; charset=utf-8";
    /** Every client event reaches the one listener under this name, carrying the event as it came. */
    private static final String ANY = "stub-any-event";

    private final Map<String, Answer> seeds = new ConcurrentHashMap<>();
    private final Map<String, Answer> onceSeeds = new ConcurrentHashMap<>();
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private final List<Event> events = new CopyOnWriteArrayList<>();
    private final HttpServer http;
    private final SocketIOServer socket;

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        try (ServerSocket free = new ServerSocket(0)) {
            config.setPort(free.getLocalPort());
        }
        config.setJsonSupport(new JacksonJsonSupport() {
            @Override
            protected void init(ObjectMapper mapper) {
                super.init(mapper);
                mapper.registerModule(new SimpleModule(ANY).addDeserializer(
                        com.corundumstudio.socketio.protocol.Event.class, new AnyEventReader()));
            }
        });
        socket = new SocketIOServer(config);
        socket.addEventListener(ANY, Object.class, (client, data, ack) ->
                onEvent(client, (com.corundumstudio.socketio.protocol.Event) data));
    }

    /** Starts both servers and points the app's settings at them. */
    public static StubServer start() throws IOException {
        StubServer server = new StubServer();
        server.http.start();
        server.socket.start();
        System.setProperty("naturapass.server", "http://127.0.0.1:" + server.http.getAddress().getPort() + "/");
        System.setProperty("naturapass.chat", "http://127.0.0.1:" + server.socket.getConfiguration().getPort());
        return server;
    }

    @Override
    public void close() {
        http.stop(0);
        new Thread(socket::stop).start(); // netty's graceful stop takes seconds: let it end behind
        System.clearProperty("naturapass.server");
        System.clearProperty("naturapass.chat");
    }

    /** Usage: StubServer [seed.json] — runs until stopped. */
    public static void main(String[] args) throws IOException {
        StubServer server = start();
        if (args.length > 0) {
            server.seedJson(args[0]);
        }
        System.out.println("naturapass.server=" + System.getProperty("naturapass.server"));
        System.out.println("naturapass.chat=" + System.getProperty("naturapass.chat"));
    }

    // --- HTTP seeding and records

    /** path has no leading slash; `path?query` matches that query only, a trailing `*` any path it starts. */
    public void seed(String method, String path, int status, String body) {
        seeds.put(method.toUpperCase() + " " + path, new Answer(status, JSON, body.getBytes(StandardCharsets.UTF_8)));
    }

    /** The next request of that method + exact path gets this answer, then the path answers as seeded (an expired session, then the retry). */
    public void seedOnce(String method, String path, int status, String body) {
        onceSeeds.put(method.toUpperCase() + " " + path, new Answer(status, JSON, body.getBytes(StandardCharsets.UTF_8)));
    }

    public void seedBytes(String method, String path, String contentType, byte[] body) {
        seeds.put(method.toUpperCase() + " " + path, new Answer(200, contentType, body));
    }

    /** Seeds from a JSON object {"GET path": {"status": 200, "body": any JSON or a string}, ...} in a file or a class path resource. */
    public void seedJson(String resourceOrFileJson) throws IOException {
        File file = new File(resourceOrFileJson);
        InputStream in = file.isFile() ? Files.newInputStream(file.toPath())
                : StubServer.class.getClassLoader().getResourceAsStream(resourceOrFileJson.replaceFirst("^/", ""));
        if (in == null) {
            throw new IOException("no seed file or resource " + resourceOrFileJson);
        }
        JsonNode root;
        try (InputStream json = in) {
            root = MAPPER.readTree(json);
        }
        for (Iterator<Map.Entry<String, JsonNode>> it = root.fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> e = it.next();
            String[] methodPath = e.getKey().split(" ", 2);
            JsonNode body = e.getValue().path("body");
            seed(methodPath[0], methodPath[1], e.getValue().path("status").asInt(200),
                    body.isTextual() ? body.asText() : body.isMissingNode() ? "" : body.toString());
        }
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The last request of that method whose path starts with pathPrefix, or null. */
    public Request last(String method, String pathPrefix) {
        List<Request> found = matching(method, pathPrefix);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public int count(String method, String pathPrefix) {
        return matching(method, pathPrefix).size();
    }

    private List<Request> matching(String method, String pathPrefix) {
        List<Request> found = new ArrayList<>();
        for (Request r : requests) {
            if (r.method.equalsIgnoreCase(method) && r.path.startsWith(pathPrefix)) {
                found.add(r);
            }
        }
        return found;
    }

    public void clearRequests() {
        requests.clear();
    }

    /** Forgets seeds, requests and events. */
    public void reset() {
        seeds.clear();
        onceSeeds.clear();
        requests.clear();
        events.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase();
        String path = exchange.getRequestURI().getRawPath().substring(1);
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(IOUtils.toByteArray(exchange.getRequestBody()), StandardCharsets.UTF_8);
        requests.add(new Request(method, path, query, body, exchange.getRequestHeaders().getFirst("Cookie")));

        Answer answer = onceSeeds.remove(method + " " + path);
        if (answer == null) {
            answer = find(method, path, query);
        }
        if (answer == null) {
            answer = new Answer(404, JSON, "{}".getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    /** Exact path and query, then exact path, then the longest seeded prefix. */
    private Answer find(String method, String path, String query) {
        String full = method + " " + path + (query == null ? "" : "?" + query);
        Answer answer = seeds.get(full);
        if (answer == null) {
            answer = seeds.get(method + " " + path);
        }
        if (answer != null) {
            return answer;
        }
        String best = null;
        for (String key : seeds.keySet()) {
            if (key.endsWith("*") && full.startsWith(key.substring(0, key.length() - 1))
                    && (best == null || key.length() > best.length())) {
                best = key;
            }
        }
        return best == null ? null : seeds.get(best);
    }

    // --- socket.io

    /** Sends an event to a room's clients as another user would; jsonData is JSON text, an org.json value or a plain object. */
    public void emitToRoom(String room, String event, Object jsonData) {
        socket.getRoomOperations(room).sendEvent(event, json(jsonData));
    }

    public List<Event> events() {
        return new ArrayList<>(events);
    }

    private void onEvent(SocketIOClient client, com.corundumstudio.socketio.protocol.Event event) {
        List<String> rooms = new ArrayList<>(client.getAllRooms());
        rooms.remove("");
        List<Object> args = event.getArgs();
        JsonNode data = args.isEmpty() ? null : args.size() == 1 ? (JsonNode) args.get(0) : MAPPER.valueToTree(args);
        events.add(new Event(event.getName(), data, rooms));
        if (event.getName().endsWith(":join") && data != null && data.isTextual()) {
            client.joinRoom(data.asText());
            return;
        }
        for (String room : rooms) {
            socket.getRoomOperations(room).sendEvent(event.getName(), client, args.toArray());
        }
    }

    private static JsonNode json(Object o) {
        String text = o instanceof String ? (String) o : o.getClass().getName().startsWith("org.json.") ? o.toString() : null;
        if (text == null) {
            return MAPPER.valueToTree(o);
        }
        try {
            return text.startsWith("{") || text.startsWith("[") ? MAPPER.readTree(text) : TextNode.valueOf(text);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads a client event [name, args...] with its args as JSON trees, wrapped as the one argument of ANY. */
    private static final class AnyEventReader extends JsonDeserializer<com.corundumstudio.socketio.protocol.Event> {
        @Override
        public com.corundumstudio.socketio.protocol.Event deserialize(JsonParser p, DeserializationContext ctx) throws IOException {
            JsonNode array = p.getCodec().readTree(p);
            List<Object> args = new ArrayList<>();
            for (int i = 1; i < array.size(); i++) {
                args.add(array.get(i));
            }
            return new com.corundumstudio.socketio.protocol.Event(ANY, Collections.<Object>singletonList(
                    new com.corundumstudio.socketio.protocol.Event(array.get(0).asText(), args)));
        }
    }
}
