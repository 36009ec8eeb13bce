// Stand-in for the app's server, used by the tests and the start command: its in-memory state.
package com.privonix.touch.android.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * The data file's tree plus what the server adds while it runs (sessions, codes, pictures,
 * searches, socket users). Every access holds this object's lock: the server's handlers run under
 * it, and tests look and change through {@link #with}.
 */
public class StubState {

    private final Path dataFile;
    private JsonObject data;
    final Map<String, Integer> sessions = new HashMap<>();
    /** Keys given to users who must reset their password; they open only the reset calls. */
    final Set<String> resetKeys = new HashSet<>();
    final Map<String, Integer> codes = new HashMap<>();
    final Set<String> verified = new HashSet<>();
    final Map<Integer, byte[]> pictures = new HashMap<>();
    final Map<Integer, List<Integer>> searches = new HashMap<>();
    final Map<UUID, Integer> socketUsers = new HashMap<>();
    private final List<String> calls = new ArrayList<>();
    /** Paths whose service is down: their calls are answered 503 until it is up again. */
    private final Set<String> down = new HashSet<>();
    private final SecureRandom random = new SecureRandom();

    StubState(Path dataFile) throws IOException {
        this.dataFile = dataFile;
        reset();
    }

    /** Loads the data file again and forgets all that was added while running, open sockets aside. */
    public synchronized void reset() throws IOException {
        sessions.clear();
        resetKeys.clear();
        codes.clear();
        verified.clear();
        pictures.clear();
        searches.clear();
        calls.clear();
        down.clear();
        try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonObject location : objs(arr(org(), "locations")))
            fillLocation(location);
    }

    /** Runs the function under the state's lock with the data tree, to read it or change it. */
    public synchronized <T> T with(Function<JsonObject, T> function) {
        return function.apply(data);
    }

    /** The last code made for a kind ("email", "sms" or "reset") and a record, or null. */
    public synchronized Integer verificationCode(String kind, int recordId) {
        return codes.get(kind + ":" + recordId);
    }

    public synchronized byte[] picture(int userId) {
        return pictures.get(userId);
    }

    /** Ends every session, as when keys expire: a call with an old key gets 401. */
    public synchronized void endSessions() {
        sessions.clear();
    }

    public synchronized boolean hasSession(int recordId) {
        return sessions.containsValue(recordId);
    }

    /** The calls answered since the start or reset, oldest first, as "METHOD path status". */
    public synchronized List<String> calls() {
        return new ArrayList<>(calls);
    }

    /** Takes the service of a path (e.g. "tokenRegister") down or up again, as an outage does. */
    public synchronized void setDown(String path, boolean isDown) {
        if (isDown)
            down.add(path);
        else
            down.remove(path);
    }

    synchronized boolean isDown(String path) {
        return down.contains(path);
    }

    synchronized void logCall(String call) {
        calls.add(call);
    }

    /** Ids of the users with an open socket.io connection. */
    public synchronized Set<Integer> connectedUsers() {
        return new HashSet<>(socketUsers.values());
    }

    synchronized void socketConnected(UUID client, int userId) {
        socketUsers.put(client, userId);
    }

    synchronized void socketDisconnected(UUID client) {
        socketUsers.remove(client);
    }

    JsonObject org() {
        return obj(data, "organisation");
    }

    JsonArray list(String name) {
        return arr(data, name);
    }

    JsonObject user(int recordId) {
        return find(list("users"), "recordID", recordId);
    }

    String newKey(int recordId) {
        String key = UUID.randomUUID().toString();
        sessions.put(key, recordId);
        return key;
    }

    int newCode(String kind, int recordId) {
        int code = 100000 + random.nextInt(900000);
        codes.put(kind + ":" + recordId, code);
        return code;
    }

    /** Every location of the organisation, nested ones after their parent. */
    List<JsonObject> allLocations() {
        List<JsonObject> all = new ArrayList<>();
        addLocations(all, arr(org(), "locations"));
        return all;
    }

    private static void addLocations(List<JsonObject> all, JsonArray locations) {
        for (JsonObject location : objs(locations)) {
            all.add(location);
            addLocations(all, arr(location, "locations"));
        }
    }

    /** The first location, parents before their children, with a polygon around the point, as the app picks its geofence; or null. */
    JsonObject geofenceAt(double lat, double lon) {
        for (JsonObject location : allLocations())
            if (inside(location, lat, lon))
                return location;
        return null;
    }

    private static void fillLocation(JsonObject location) {
        arr(location, "wkts");
        for (JsonObject child : objs(arr(location, "locations")))
            fillLocation(child);
    }

    // ---- geometry: WKT as the app reads it ("POLYGON ((lon lat, lon lat, ...))", longitude first)

    static List<double[]> coordinates(String wkt) {
        List<double[]> points = new ArrayList<>();
        String inner = wkt.substring(wkt.lastIndexOf('(') + 1, wkt.indexOf(')'));
        for (String pair : inner.split(", ")) {
            String[] parts = pair.trim().split(" ");
            points.add(new double[] { Double.parseDouble(parts[1]), Double.parseDouble(parts[0]) });
        }
        return points;
    }

    static String point(double lat, double lon) {
        return "POINT (" + lon + " " + lat + ")";
    }

    static boolean inside(JsonObject location, double lat, double lon) {
        for (JsonObject wkt : objs(arr(location, "wkts"))) {
            if (i(wkt, "type") != 2)
                continue;
            List<double[]> polygon = coordinates(s(wkt, "wkt"));
            boolean in = false;
            for (int a = 0, b = polygon.size() - 1; a < polygon.size(); b = a++) {
                double[] p = polygon.get(a), q = polygon.get(b);
                if ((p[1] > lon) != (q[1] > lon) && lat < (q[0] - p[0]) * (lon - p[1]) / (q[1] - p[1]) + p[0])
                    in = !in;
            }
            if (in)
                return true;
        }
        return false;
    }

    // ---- JSON helpers

    static JsonArray arr(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonArray()) {
            element = new JsonArray();
            object.add(name, element);
        }
        return element.getAsJsonArray();
    }

    static JsonObject obj(JsonObject object, String name) {
        JsonElement element = object.get(name);
        if (element == null || !element.isJsonObject()) {
            element = new JsonObject();
            object.add(name, element);
        }
        return element.getAsJsonObject();
    }

    static List<JsonObject> objs(JsonArray array) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement element : array)
            list.add(element.getAsJsonObject());
        return list;
    }

    static List<Integer> ints(JsonArray array) {
        List<Integer> list = new ArrayList<>();
        if (array != null)
            for (JsonElement element : array)
                list.add(element.getAsInt());
        return list;
    }

    public static JsonObject find(JsonArray array, String name, int value) {
        for (JsonObject object : objs(array))
            if (i(object, name) == value)
                return object;
        return null;
    }

    static int nextId(Iterable<JsonObject> objects, String name) {
        int max = 0;
        for (JsonObject object : objects)
            max = Math.max(max, i(object, name));
        return max + 1;
    }

    static boolean has(JsonObject object, String name) {
        return object != null && object.has(name) && !object.get(name).isJsonNull();
    }

    static int i(JsonObject object, String name) {
        return has(object, name) ? object.get(name).getAsInt() : 0;
    }

    static double d(JsonObject object, String name) {
        return has(object, name) ? object.get(name).getAsDouble() : 0;
    }

    static String s(JsonObject object, String name) {
        return has(object, name) ? object.get(name).getAsString() : null;
    }

    /** True for JSON true or a positive number, as the app's own reading of flags. */
    static boolean b(JsonObject object, String name) {
        if (!has(object, name))
            return false;
        JsonElement element = object.get(name);
        return element.getAsJsonPrimitive().isBoolean() ? element.getAsBoolean() : element.getAsInt() > 0;
    }
}
