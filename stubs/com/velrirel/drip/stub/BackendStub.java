package com.velrirel.drip.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the drip backend server (which commands the controllers and is not rebuilt here).
 * A small HTTP server on loopback that answers the paths the app calls, in the app's envelope
 * {"code":200,"message":"...","data":...} (another code with a message on failure). It starts
 * from the records in seed.json and keeps in memory what the app posts, so a list shows what
 * was added, changed or deleted. No logic beyond storing and finding records by the ids in the path.
 */
public class BackendStub {

    public static final String API_PATH = "/api/v1/";

    /** Answers one request: the ids taken from the path, and the JSON body (empty when none). */
    interface Handler {
        JSONObject handle(String[] ids, JSONObject body) throws JSONException;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.pattern = Pattern.compile(path.replace("{}", "([^/]+)"));
            this.handler = handler;
        }
    }

    private final List<Route> mRoutes = new ArrayList<>();
    private final JSONObject mRecords;
    private HttpServer mServer;

    public BackendStub() throws IOException, JSONException {
        try (InputStream in = BackendStub.class.getResourceAsStream("seed.json")) {
            mRecords = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        }
        routes();
    }

    private void routes() {
        // groups ("cluster" on the server)
        on("GET", "user/{}/cluster", (ids, body) -> ok("Groups found", find("cluster", "userId", ids[0])));
        on("POST", "user/{}/cluster", (ids, body) -> {
            JSONObject group = new JSONObject().put("userId", ids[0])
                    .put("userGroupId", nextId("cluster", "userGroupId")).put("groupName", body.getString("groupName"));
            add("cluster", group);
            return ok("Group added successfully", groupReply(group));
        });
        on("PUT", "user/{}/cluster/{}", (ids, body) -> {
            JSONObject group = findOne("cluster", "userId", ids[0], "userGroupId", ids[1]);
            if (group == null) {
                return fail(404, "Group not found");
            }
            group.put("groupName", body.getString("groupName"));
            return ok("Group updated successfully", groupReply(group));
        });
        on("DELETE", "user/{}/cluster/{}", (ids, body) ->
                remove("cluster", "userId", ids[0], "userGroupId", ids[1]) ? ok("Group deleted successfully", null)
                        : fail(404, "Group not found"));

        // my devices: a user's controllers by group and all of them, controllers shared with the
        // user by their owners, motor on/off, and a controller's message log
        on("GET", "controller/user/{}/cluster", (ids, body) -> ok("Groups found", find("cluster", "userId", ids[0])));
        on("GET", "user/{}/cluster/{}/controller", (ids, body) ->
                ok("Controllers found", find("controller", "userId", ids[0], "userGroupId", ids[1])));
        on("GET", "user/{}/controller", (ids, body) -> ok("Controllers found", find("controller", "userId", ids[0])));
        on("PUT", "user/{}/subuser/{}/controller/{}/status", (ids, body) -> {
            JSONObject controller = findOne("controller", "userDeviceId", ids[2]);
            if (controller == null) {
                return fail(404, "Controller not found");
            }
            String status = body.getString("status");
            controller.put("status", status);
            java.util.Date now = new java.util.Date();
            add("controllerSms", new JSONObject().put("userDeviceId", controller.getInt("userDeviceId"))
                    .put("msgType", "send").put("ctrlMsg", body.getString("smsBody"))
                    .put("date", new java.text.SimpleDateFormat("yyyy-MM-dd").format(now))
                    .put("time", new java.text.SimpleDateFormat("HH:mm:ss").format(now))
                    .put("ctrlDesc", "1".equals(status) ? "Motor ON" : "Motor OFF"));
            return ok("Motor status updated", null);
        });
        on("GET", "user/{}/share", (ids, body) -> {
            JSONArray owners = new JSONArray();
            JSONArray shares = find("share", "userId", ids[0]);
            for (int i = 0; i < shares.length(); i++) {
                String owner = shares.getJSONObject(i).getString("shareUserId");
                boolean listed = false;
                for (int j = 0; j < owners.length(); j++) {
                    listed |= owners.getJSONObject(j).getString("shareUserId").equals(owner);
                }
                if (!listed) {
                    owners.put(new JSONObject().put("shareUserId", owner)
                            .put("userName", shares.getJSONObject(i).getString("userName")));
                }
            }
            return ok("Shared users found", owners);
        });
        on("GET", "user/{}/share/{}/controller", (ids, body) -> {
            JSONArray controllers = new JSONArray();
            JSONArray shares = find("share", "userId", ids[0], "shareUserId", ids[1]);
            for (int i = 0; i < shares.length(); i++) {
                JSONObject controller = findOne("controller", "userDeviceId", shares.getJSONObject(i).getString("userDeviceId"));
                controllers.put(new JSONObject(controller.toString()).put("subUserId", shares.getJSONObject(i).getString("subUserId")));
            }
            return ok("Shared controllers found", controllers);
        });
        on("GET", "user/{}/subuser/{}/controller/{}/report", (ids, body) ->
                findOne("controller", "userDeviceId", ids[2]) == null ? fail(404, "Controller not found")
                        : ok("Messages found", find("controllerSms", "userDeviceId", ids[2])));
    }

    private static JSONObject groupReply(JSONObject group) throws JSONException {
        return new JSONObject().put("groupName", group.getString("groupName")).put("groupId", group.getInt("userGroupId"));
    }

    // ---- records ----

    /** The records of a collection whose fields equal the given key, value pairs. */
    public JSONArray find(String collection, String... keyValues) throws JSONException {
        JSONArray all = collection(collection);
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (matches(all.getJSONObject(i), keyValues)) {
                found.put(all.getJSONObject(i));
            }
        }
        return found;
    }

    public JSONObject findOne(String collection, String... keyValues) throws JSONException {
        JSONArray found = find(collection, keyValues);
        return found.length() == 0 ? null : found.getJSONObject(0);
    }

    void add(String collection, JSONObject record) throws JSONException {
        collection(collection).put(record);
    }

    boolean remove(String collection, String... keyValues) throws JSONException {
        JSONArray all = collection(collection);
        boolean removed = false;
        for (int i = all.length() - 1; i >= 0; i--) {
            if (matches(all.getJSONObject(i), keyValues)) {
                all.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    int nextId(String collection, String idKey) throws JSONException {
        JSONArray all = collection(collection);
        int max = 0;
        for (int i = 0; i < all.length(); i++) {
            max = Math.max(max, all.getJSONObject(i).optInt(idKey));
        }
        return max + 1;
    }

    private JSONArray collection(String name) throws JSONException {
        if (!mRecords.has(name)) {
            mRecords.put(name, new JSONArray());
        }
        return mRecords.getJSONArray(name);
    }

    private static boolean matches(JSONObject record, String... keyValues) {
        for (int i = 0; i < keyValues.length; i += 2) {
            if (!keyValues[i + 1].equals(record.optString(keyValues[i]))) {
                return false;
            }
        }
        return true;
    }

    // ---- envelope ----

    static JSONObject ok(String message, Object data) throws JSONException {
        JSONObject reply = new JSONObject().put("code", 200).put("message", message);
        return data == null ? reply : reply.put("data", data);
    }

    static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    // ---- server ----

    void on(String method, String path, Handler handler) {
        mRoutes.add(new Route(method, path, handler));
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext(API_PATH, this::serve);
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    /** The base URL to give the app (VelrirelApi.BASE_URL). */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + API_PATH;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(API_PATH.length());
        JSONObject reply;
        try {
            reply = dispatch(exchange.getRequestMethod(), path, readAll(exchange.getRequestBody()));
        } catch (JSONException | RuntimeException e) {
            reply = new JSONObject();
            try {
                reply.put("code", 400).put("message", String.valueOf(e.getMessage()));
            } catch (JSONException ignored) {
                // cannot happen with these values
            }
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject dispatch(String method, String path, byte[] body) throws JSONException {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        JSONObject json = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        for (Route route : mRoutes) {
            Matcher matcher = route.pattern.matcher(path);
            if (route.method.equals(method) && matcher.matches()) {
                String[] ids = new String[matcher.groupCount()];
                for (int i = 0; i < ids.length; i++) {
                    ids[i] = java.net.URLDecoder.decode(matcher.group(i + 1), StandardCharsets.UTF_8);
                }
                return route.handler.handle(ids, json);
            }
        }
        return fail(404, "No such service: " + method + " " + path);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
