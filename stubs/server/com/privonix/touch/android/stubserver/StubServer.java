// Stand-in for the app's server, used by the tests and the start command: HTTP and socket.io endpoints.
package com.privonix.touch.android.stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the app's REST calls (relative paths of api/volo/RequestService, avatar pictures included,
 * and the root paths of api/volo_chat/RequestService) on one local port and a socket.io endpoint on
 * another. Start with {@link #start(Path)}.
 */
public class StubServer {

    static final String HOST = "127.0.0.1";
    /** Who may call a route: anyone, a session or reset key, or only a full session key. */
    static final int OPEN = 0, RESET = 1, USER = 2;

    interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** A status other than 200 with an optional JSON body, or raw bytes with their type. */
    static class Response {
        final int status;
        final byte[] body;
        final String type;

        Response(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    static class Request {
        Matcher path;
        Map<String, List<String>> query = new HashMap<>();
        byte[] body;
        String key;
        int userId;

        int p(int group) {
            return Integer.parseInt(path.group(group));
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        <T> T json(Class<T> type) {
            return new Gson().fromJson(text(), type);
        }
    }

    private static class Route {
        String method;
        Pattern path;
        int access;
        Handler handler;
    }

    private final StubState state;
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SocketIOServer socket;
    private final int socketPort;

    private StubServer(Path dataFile, int httpPort, int socketPort) throws IOException {
        state = new StubState(dataFile);
        new StubApi(this, state);
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        http.createContext("/", this::serve);
        http.setExecutor(executor);
        if (socketPort == 0) {
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
                socketPort = probe.getLocalPort();
            }
        }
        this.socketPort = socketPort;
        Configuration configuration = new Configuration();
        configuration.setHostname(HOST);
        configuration.setPort(socketPort);
        socket = new SocketIOServer(configuration);
        new StubChat(this, state);
        socket.addConnectListener(client -> {
            String userId = client.getHandshakeData().getSingleUrlParam("userId");
            Integer id = userId != null && userId.matches("\\d+") ? Integer.valueOf(userId) : null;
            if (id != null && state.with(data -> state.user(id) != null))
                state.socketConnected(client.getSessionId(), id);
            else
                client.disconnect();
        });
        socket.addDisconnectListener(client -> state.socketDisconnected(client.getSessionId()));
    }

    /** Starts both servers on free ports with the state loaded from the data file. */
    public static StubServer start(Path dataFile) throws IOException {
        return start(dataFile, 0, 0);
    }

    public static StubServer start(Path dataFile, int httpPort, int socketPort) throws IOException {
        StubServer server = new StubServer(dataFile, httpPort, socketPort);
        server.http.start();
        server.socket.start();
        return server;
    }

    public void stop() {
        socket.stop();
        http.stop(0);
        executor.shutdownNow();
    }

    public StubState state() {
        return state;
    }

    /** The socket.io server, which carries the chat events. */
    public SocketIOServer socketServer() {
        return socket;
    }

    public String apiUrl() {
        return "http://" + HOST + ":" + http.getAddress().getPort() + "/";
    }

    public String pictureUrl() {
        return apiUrl() + "UserPicture/";
    }

    public String socketUrl() {
        return "http://" + HOST + ":" + socketPort + "/?userId=";
    }

    void route(String method, String path, int access, Handler handler) {
        Route route = new Route();
        route.method = method;
        route.path = Pattern.compile(path);
        route.access = access;
        route.handler = handler;
        routes.add(route);
    }

    private void serve(HttpExchange exchange) throws IOException {
        Response response;
        try {
            response = dispatch(exchange);
        } catch (RuntimeException e) {
            // unreadable bodies and numbers end here
            response = new Response(400, new byte[0], null);
        } catch (Exception e) {
            response = new Response(500, new byte[0], null);
        }
        state.logCall(exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath().substring(1) + " " + response.status);
        if (response.type != null)
            exchange.getResponseHeaders().set("Content-Type", response.type);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private Response dispatch(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getRawPath().substring(1);
        if (state.isDown(path))
            return new Response(503, new byte[0], null);
        for (Route route : routes) {
            Matcher matcher = route.path.matcher(path);
            if (!route.method.equals(exchange.getRequestMethod()) || !matcher.matches())
                continue;
            Request request = new Request();
            request.path = matcher;
            request.body = readAll(exchange.getRequestBody());
            request.key = exchange.getRequestHeaders().getFirst("SessionKey");
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    request.query.computeIfAbsent(nameValue[0], k -> new ArrayList<>())
                            .add(nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                }
            }
            Object result;
            synchronized (state) {
                Integer userId = request.key == null ? null : state.sessions.get(request.key);
                boolean resetOnly = userId != null && state.resetKeys.contains(request.key);
                if (route.access == RESET && userId == null || route.access == USER && (userId == null || resetOnly))
                    return new Response(401, new byte[0], null);
                request.userId = userId == null ? 0 : userId;
                result = route.handler.handle(request);
            }
            if (result instanceof Response)
                return (Response) result;
            if (result == null)
                return new Response(200, new byte[0], null);
            return json(200, (JsonElement) result);
        }
        return new Response(404, new byte[0], null);
    }

    static Response json(int status, JsonElement body) {
        return new Response(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static Response status(int status) {
        return new Response(status, new byte[0], null);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    /** Starts the server from the data file named first; optional HTTP and socket.io ports follow. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: StubServer <data file> [http port] [socket.io port]");
            System.exit(2);
        }
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        int socketPort = args.length > 2 ? Integer.parseInt(args[2]) : 0;
        StubServer server = start(Paths.get(args[0]), httpPort, socketPort);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("api:     " + server.apiUrl());
        System.out.println("picture: " + server.pictureUrl());
        System.out.println("socket:  " + server.socketUrl());
    }
}
