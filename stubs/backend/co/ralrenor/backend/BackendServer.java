/*
 * Backend replacement: a small working stand-in for the SDK's backend, which can't be had here.
 * It serves `POST /auth` over HTTP and the beacon socket (socket.io, Engine.IO 3) from a data file
 * of developer keys with their organizations and of beacons with their attachments:
 * - auth answers a known key with one of its organizations by a fresh org token, anything else
 *   with 403;
 * - the socket takes `token` and `deviceId` from its query, answers each `observedBeacons` entry
 *   registered to the token's organization with a `notification` carrying that beacon, and sends
 *   `exception` to a connection with an unknown token.
 * Start it with the README's command; the SDK finds it through the system properties
 * co.ralrenor.api_url and co.ralrenor.socket_url.
 */
package co.ralrenor.backend;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class BackendServer {
    private static final String HOST = "127.0.0.1";

    private final ObjectMapper json = new ObjectMapper();
    /** Developer key to the organizations it may act for */
    private final Map<String, List<Integer>> developers = new HashMap<>();
    /** Eddystone UID to the beacon as the data file has it */
    private final Map<String, Map<String, Object>> beacons = new HashMap<>();
    /** Org tokens handed out by auth, to their organization */
    private final Map<String, Integer> orgTokens = new ConcurrentHashMap<>();
    private final HttpServer http;
    private final SocketIOServer socket;

    @SuppressWarnings("unchecked")
    private BackendServer(File dataFile, int apiPort, int socketPort) throws IOException {
        Map<String, Object> data = json.readValue(dataFile, Map.class);
        for (Map<String, Object> developer : (List<Map<String, Object>>) data.get("developers")) {
            developers.put((String) developer.get("key"), (List<Integer>) developer.get("organizations"));
        }
        for (Map<String, Object> beacon : (List<Map<String, Object>>) data.get("beacons")) {
            beacons.put(((String) beacon.get("eddystoneUID")).toLowerCase(), beacon);
        }

        http = HttpServer.create(new InetSocketAddress(HOST, apiPort), 0);
        http.createContext("/auth", this::authenticate);

        Configuration configuration = new Configuration();
        configuration.setHostname(HOST);
        configuration.setPort(socketPort);
        socket = new SocketIOServer(configuration);
        socket.addConnectListener(client -> {
            if (organizationOf(client) == null) {
                client.sendEvent("exception", "Invalid token");
            }
        });
        socket.addEventListener("observedBeacons", Object.class, (client, query, ack) -> observed(client, query));
    }

    /**
     * Starts both servers; a port of 0 is not accepted by the socket server, so give free ones.
     */
    public static BackendServer start(File dataFile, int apiPort, int socketPort) throws IOException {
        BackendServer server = new BackendServer(dataFile, apiPort, socketPort);
        server.http.start();
        server.socket.start();
        return server;
    }

    public String getApiUrl() {
        return "http://" + HOST + ":" + http.getAddress().getPort() + "/";
    }

    public String getSocketUrl() {
        return "http://" + HOST + ":" + socket.getConfiguration().getPort();
    }

    public void stop() {
        socket.stop();
        http.stop(0);
    }

    @SuppressWarnings("unchecked")
    private void authenticate(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String key = header != null && header.startsWith("Token ") ? header.substring("Token ".length()) : null;
        Object organization = null;
        try {
            organization = json.readValue(exchange.getRequestBody(), Map.class).get("organization");
        } catch (IOException e) {
            // An unreadable body names no organization
        }
        List<Integer> allowed = developers.get(key);
        if (!"POST".equals(exchange.getRequestMethod()) || allowed == null || !allowed.contains(organization)) {
            reply(exchange, 403, Collections.singletonMap("detail", "Invalid developer token or organization"));
            return;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        orgTokens.put(token, (Integer) organization);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ralreNorToken", token);
        body.put("organizations", Collections.singletonList(organization));
        reply(exchange, 200, body);
    }

    private void reply(HttpExchange exchange, int status, Object body) throws IOException {
        byte[] bytes = json.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Integer organizationOf(SocketIOClient client) {
        String token = client.getHandshakeData().getSingleUrlParam("token");
        return token == null ? null : orgTokens.get(token);
    }

    /**
     * The SDK sends the query as JSON text: {"observedBeacons": [beacon, …], "ignoreCache": …}.
     */
    @SuppressWarnings("unchecked")
    private void observed(SocketIOClient client, Object query) throws IOException {
        Integer organization = organizationOf(client);
        if (organization == null) {
            client.sendEvent("exception", "Invalid token");
            return;
        }
        Map<String, Object> request = query instanceof String ? json.readValue((String) query, Map.class) : (Map<String, Object>) query;
        Object observed = request.get("observedBeacons");
        if (!(observed instanceof List)) {
            return;
        }
        for (Object entry : (List<Object>) observed) {
            Object uid = entry instanceof Map ? ((Map<String, Object>) entry).get("eddystoneUID") : null;
            Map<String, Object> beacon = uid == null ? null : beacons.get(uid.toString().toLowerCase());
            if (beacon != null && organization.equals(beacon.get("organization"))) {
                Map<String, Object> notification = new LinkedHashMap<>(beacon);
                notification.remove("organization");
                client.sendEvent("notification", notification);
            }
        }
    }

    /**
     * Arguments: data file, API port, socket port (default stubs/backend-data.json 8000 8001).
     */
    public static void main(String[] args) throws IOException {
        File dataFile = new File(args.length > 0 ? args[0] : "stubs/backend-data.json");
        int apiPort = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
        int socketPort = args.length > 2 ? Integer.parseInt(args[2]) : 8001;
        BackendServer server = start(dataFile, apiPort, socketPort);
        System.out.println("Backend replacement serving " + dataFile);
        System.out.println("  auth:   " + server.getApiUrl() + "auth   (-Dco.ralrenor.api_url=" + server.getApiUrl() + ")");
        System.out.println("  socket: " + server.getSocketUrl() + "   (-Dco.ralrenor.socket_url=" + server.getSocketUrl() + ")");
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    }
}
