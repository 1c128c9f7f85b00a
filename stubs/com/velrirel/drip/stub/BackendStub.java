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
        nodeRoutes();
    }

    // ---- nodes: products, the user's nodes, nodes mapped to a controller, common ID settings ----
    // A node is "new" (unmapped) while its controllerId is ""; the commands the server would send
    // to a controller go to the collection "controllerCommand".

    private void nodeRoutes() {
        on("GET", "product/{}", (ids, body) -> {
            JSONObject product = findOne("product", "QRCode", ids[0]);
            if (product == null) {
                return fail(404, "Invalid device ID");
            }
            JSONObject dealer = findOne("user", "userId", product.getString("dealerId"));
            return ok("Device found", new JSONObject().put("productId", product.getString("productId"))
                    .put("modelName", product.getString("modelName"))
                    .put("categoryName", categoryName(product.getString("categoryId")))
                    .put("dealerId", product.getString("dealerId"))
                    .put("dateManufacture", product.getString("dateManufacture"))
                    .put("dealerName", dealer.getString("userName")).put("mobileNumber", dealer.getString("mobileNumber")));
        });
        on("POST", "user/{}/node", (ids, body) -> {
            JSONObject product = findOne("product", "productId", body.getString("productId"));
            if (product == null) {
                return fail(404, "Product not found");
            }
            add("node", new JSONObject().put("nodeId", String.valueOf(nextId("node", "nodeId"))).put("userId", ids[0])
                    .put("QRCode", product.getString("QRCode")).put("nodeName", body.getString("nodeName"))
                    .put("categoryId", product.getString("categoryId")).put("modelName", product.getString("modelName"))
                    .put("dateManufacture", product.getString("dateManufacture"))
                    .put("dealerId", body.getString("dealerId")).put("controllerId", "").put("serialNo", "")
                    .put("serialNoList", new JSONArray()).put("orderNumber", "0"));
            return ok("Node added successfully", null);
        });
        on("GET", "user/{}/node", (ids, body) -> {
            JSONArray categories = new JSONArray();
            JSONArray all = collection("nodeCategory");
            for (int i = 0; i < all.length(); i++) {
                String categoryId = all.getJSONObject(i).getString("categoryId");
                categories.put(new JSONObject().put("categoryName", all.getJSONObject(i).getString("categoryName"))
                        .put("categoryId", categoryId)
                        .put("nodeList", nodeReplies(find("node", "userId", ids[0], "categoryId", categoryId, "controllerId", ""))));
            }
            return ok("Nodes found", categories);
        });
        on("GET", "user/{}/node/{}", (ids, body) -> {
            JSONObject node = findOne("node", "userId", ids[0], "nodeId", ids[1]);
            if (node == null) {
                return fail(404, "Node not found");
            }
            JSONObject reply = nodeReply(node);
            return ok("Node found", new JSONObject().put("nodeName", reply.get("nodeName"))
                    .put("modelName", reply.get("modelName")).put("categoryName", reply.get("categoryName"))
                    .put("dateManufacture", reply.get("dateManufacture")).put("dealerName", reply.get("userName"))
                    .put("mobileNumber", reply.get("mobileNumber")));
        });
        on("PUT", "user/{}/node/{}", (ids, body) -> renameNode(findOne("node", "userId", ids[0], "nodeId", ids[1]), body));
        on("DELETE", "user/{}/node/{}", (ids, body) ->
                remove("node", "userId", ids[0], "nodeId", ids[1]) ? ok("Node deleted successfully", null)
                        : fail(404, "Node not found"));
        on("GET", "user/{}/controller/{}/node", (ids, body) -> {
            JSONArray groups = new JSONArray().put(new JSONObject()
                    .put("Mapped Nodes", nodeReplies(find("node", "userId", ids[0], "controllerId", ids[1]))));
            JSONArray all = collection("nodeCategory");
            for (int i = 0; i < all.length(); i++) {
                JSONArray nodes = nodeReplies(find("node", "userId", ids[0],
                        "categoryId", all.getJSONObject(i).getString("categoryId"), "controllerId", ""));
                groups.put(new JSONObject().put("categoryName", all.getJSONObject(i).getString("categoryName"))
                        .put("count", String.valueOf(nodes.length())).put("nodeList", nodes));
            }
            return ok("Nodes found", groups);
        });
        on("GET", "user/{}/controller/{}/node/{}", (ids, body) ->
                ok("Node found", nodeReplies(find("node", "userId", ids[0], "controllerId", ids[1], "nodeId", ids[2]))));
        on("PUT", "user/{}/controller/{}/node/{}", (ids, body) ->
                renameNode(findOne("node", "userId", ids[0], "controllerId", ids[1], "nodeId", ids[2]), body));
        on("POST", "user/{}/controller/{}/node/{}/unmap", (ids, body) -> {
            JSONObject node = findOne("node", "userId", ids[0], "controllerId", ids[1], "nodeId", ids[2]);
            if (node == null) {
                return fail(404, "Node not mapped to this controller");
            }
            node.put("controllerId", "").put("serialNo", "");
            return command(ids, body, "Node unmapped successfully");
        });
        on("POST", "user/{}/controller/{}/status", (ids, body) -> command(ids, body, "Status request sent to the controller"));
        on("POST", "user/{}/controller/{}/resend", (ids, body) -> command(ids, body, "ID set command sent to the controller"));
        on("GET", "user/{}/controller/{}/commonid", (ids, body) -> {
            JSONArray groups = new JSONArray();
            JSONArray settings = find("commonId", "controllerId", ids[1]);
            for (int i = 0; i < settings.length(); i++) {
                JSONObject setting = settings.getJSONObject(i);
                List<JSONObject> nodes = new ArrayList<>();
                for (int j = 0; j < setting.getJSONArray("categoryIds").length(); j++) {
                    JSONArray found = find("node", "userId", ids[0], "controllerId", ids[1],
                            "categoryId", setting.getJSONArray("categoryIds").getString(j));
                    for (int k = 0; k < found.length(); k++) {
                        nodes.add(found.getJSONObject(k));
                    }
                }
                nodes.sort((a, b) -> Integer.compare(a.optInt("orderNumber"), b.optInt("orderNumber")));
                JSONArray nodeList = new JSONArray();
                for (JSONObject node : nodes) {
                    nodeList.put(new JSONObject().put("nodeName", node.getString("nodeName"))
                            .put("categoryName", categoryName(node.getString("categoryId")))
                            .put("nodeId", node.getString("nodeId")).put("categoryId", node.getString("categoryId"))
                            .put("serialNoList", node.getJSONArray("serialNoList")).put("serialNo", node.getString("serialNo"))
                            .put("QRCode", node.getString("QRCode")).put("orderNumber", node.getString("orderNumber")));
                }
                groups.put(new JSONObject().put("categoryName", setting.getString("categoryName"))
                        .put("smsFormat", setting.getJSONObject("smsFormat")).put("nodeList", nodeList));
            }
            return ok("Common ID settings found", groups);
        });
        on("PUT", "user/{}/controller/{}/commonid", (ids, body) -> {
            setOrder(ids, body.getJSONArray("nodeList"), false);
            return command(ids, body, "Common ID settings updated");
        });
        on("POST", "user/{}/controller/{}/commonid/reset", (ids, body) -> {
            setOrder(ids, body.getJSONArray("nodeList"), true);
            return command(ids, body, "Common ID settings reset");
        });
    }

    private String categoryName(String categoryId) throws JSONException {
        JSONObject category = findOne("nodeCategory", "categoryId", categoryId);
        return category == null ? "" : category.getString("categoryName");
    }

    /** A node as the app reads it; userName and mobileNumber are its dealer's. */
    private JSONObject nodeReply(JSONObject node) throws JSONException {
        JSONObject dealer = findOne("user", "userId", node.getString("dealerId"));
        return new JSONObject().put("QRCode", node.getString("QRCode")).put("nodeName", node.getString("nodeName"))
                .put("nodeId", node.getString("nodeId")).put("categoryId", node.getString("categoryId"))
                .put("categoryName", categoryName(node.getString("categoryId")))
                .put("userName", dealer.getString("userName")).put("mobileNumber", dealer.getString("mobileNumber"))
                .put("modelName", node.getString("modelName")).put("dateManufacture", node.getString("dateManufacture"))
                .put("controllerId", node.getString("controllerId")).put("serialNo", node.getString("serialNo"));
    }

    private JSONArray nodeReplies(JSONArray nodes) throws JSONException {
        JSONArray replies = new JSONArray();
        for (int i = 0; i < nodes.length(); i++) {
            replies.put(nodeReply(nodes.getJSONObject(i)));
        }
        return replies;
    }

    private static JSONObject renameNode(JSONObject node, JSONObject body) throws JSONException {
        if (node == null) {
            return fail(404, "Node not found");
        }
        node.put("nodeName", body.getString("nodeName"));
        return ok("Node name updated successfully", null);
    }

    /** Keeps the command the server sends the controller (body "sms") and answers with the message. */
    private JSONObject command(String[] ids, JSONObject body, String message) throws JSONException {
        add("controllerCommand", new JSONObject().put("userId", ids[0]).put("controllerId", ids[1])
                .put("sms", body.getString("sms")));
        return ok(message, null);
    }

    /** The nodes' orderNumber from the posted nodeList, or "0" on a reset. */
    private void setOrder(String[] ids, JSONArray nodeList, boolean reset) throws JSONException {
        for (int i = 0; i < nodeList.length(); i++) {
            JSONObject node = findOne("node", "userId", ids[0], "controllerId", ids[1],
                    "nodeId", nodeList.getJSONObject(i).getString("nodeId"));
            if (node != null) {
                node.put("orderNumber", reset ? "0" : nodeList.getJSONObject(i).getString("orderNumber"));
            }
        }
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
