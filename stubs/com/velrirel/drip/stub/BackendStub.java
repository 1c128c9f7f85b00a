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
        // account
        on("POST", "user/signin", (ids, body) -> {
            JSONObject user = findOne("user", "mobileCountryCode", body.getString("mobileCountryCode"),
                    "mobileNumber", body.getString("mobileNumber"));
            if (user == null || !user.getString("password").equals(body.getString("password"))) {
                return fail(401, "Invalid mobile number or password");
            }
            JSONObject regDetails = new JSONObject(user.toString()).put("macAddress", body.optString("macAddress"))
                    .put("deviceToken", body.optString("deviceToken"));
            regDetails.remove("password");
            return ok("Signed in successfully", new JSONObject().put("regDetails", regDetails)
                    .put("groupDetails", find("cluster", "userId", user.getString("userId"))));
        });
        on("POST", "user/{}/signout", (ids, body) -> ok("Signed out successfully", null));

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
        programRoutes();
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

    // ---- dealers: calls and chat (registered with the routes above; "admin" as partner id is the admin user) ----
    {
        on("GET", "user/{}/dealer", (ids, body) -> {
            JSONArray dealers = new JSONArray();
            JSONArray users = find("user", "userType", "2");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                dealers.put(new JSONObject().put("userId", user.getString("userId")).put("userName", user.getString("userName"))
                        .put("mobileNumber", user.getString("mobileNumber")).put("mobileCountryCode", user.getString("mobileCountryCode")));
            }
            return ok("Dealers found", dealers);
        });
        on("GET", "user/{}/chat", (ids, body) -> {
            JSONArray partners = new JSONArray();
            JSONArray users = collection("user");
            for (int i = 0; i < users.length(); i++) {
                JSONObject user = users.getJSONObject(i);
                if (!user.getString("userType").equals("3")) {
                    partners.put(new JSONObject().put("dealerId", user.getString("userId")).put("dealerName", user.getString("userName"))
                            .put("mobileNumber", user.getString("mobileNumber")).put("mobileCountryCode", user.getString("mobileCountryCode"))
                            .put("unReadStatus", String.valueOf(find("chat", "senderId", user.getString("userId"),
                                    "receiverId", ids[0], "unread", "1").length())));
                }
            }
            return ok("Chat list found", partners);
        });
        on("GET", "user/{}/chat/{}", (ids, body) -> {
            String partner = chatPartner(ids[1]);
            if (partner == null) {
                return fail(404, "User not found");
            }
            JSONArray days = new JSONArray();
            JSONObject day = null;
            JSONArray chats = collection("chat");
            for (int i = 0; i < chats.length(); i++) {
                JSONObject chat = chats.getJSONObject(i);
                boolean sent = matches(chat, "senderId", ids[0], "receiverId", partner);
                if (sent || matches(chat, "senderId", partner, "receiverId", ids[0])) {
                    if (!sent) {
                        chat.put("unread", "0");
                    }
                    if (day == null || !day.getString("chatDate").equals(chat.getString("date"))) {
                        day = new JSONObject().put("chatDate", chat.getString("date")).put("chatList", new JSONArray());
                        days.put(day);
                    }
                    day.getJSONArray("chatList").put(new JSONObject(chat.toString()).put("chatFlag", sent ? "sender" : "receiver"));
                }
            }
            return ok("Messages found", days);
        });
        on("POST", "user/{}/chat/{}", (ids, body) -> {
            String partner = chatPartner(ids[1]);
            if (partner == null) {
                return fail(404, "User not found");
            }
            java.util.Date now = new java.util.Date();
            String senderName = body.optString("senderName");
            String receiverName = body.optString("receiverName");
            add("chat", new JSONObject().put("chatId", nextId("chat", "chatId")).put("senderId", ids[0]).put("receiverId", partner)
                    .put("senderName", senderName.isEmpty() ? findOne("user", "userId", ids[0]).getString("userName") : senderName)
                    .put("receiverName", receiverName.isEmpty() ? findOne("user", "userId", partner).getString("userName") : receiverName)
                    .put("message", body.getString("message"))
                    .put("date", new java.text.SimpleDateFormat("dd-MM-yyyy").format(now))
                    .put("time", new java.text.SimpleDateFormat("hh:mm a").format(now)).put("unread", "1"));
            return ok("Message sent", null);
        });
    }

    /** The user id of a chat partner ("admin": the admin user), or null when there is no such user. */
    private String chatPartner(String id) throws JSONException {
        JSONObject user = id.equals("admin") ? findOne("user", "userType", "3") : findOne("user", "userId", id);
        return user == null ? null : user.getString("userId");
    }

    // ---- sub-users: fixed slots per user ("subUser"), the user's controllers ("userDevice") and
    // the controllers shared through each filled slot ("subUserController") ----

    {
        // registered with the other routes when the stand-in is built
        subUserRoutes();
    }

    private void subUserRoutes() {
        on("GET", "user/{}/subuser", (ids, body) -> {
            JSONArray slots = find("subUser", "userId", ids[0]);
            JSONArray list = new JSONArray();
            for (int i = 0; i < slots.length(); i++) {
                JSONObject slot = slots.getJSONObject(i);
                list.put(new JSONObject().put("userName", slot.getString("userName"))
                        .put("mobileNumber", slot.getString("mobileNumber"))
                        .put("subUserCode", slot.getString("subUserCode"))
                        .put("sharedUserId", slot.getString("shareUserId")));
            }
            return ok("Sub users found", new JSONObject().put("subUserList", list));
        });
        on("GET", "subuser/trace/{}", (ids, body) -> {
            JSONObject user = findOne("user", "mobileNumber", ids[0]);
            return user == null ? fail(502, "This mobile number is not registered")
                    : ok("User found", new JSONObject().put("userName", user.getString("userName"))
                    .put("subUserId", user.getString("userId")));
        });
        on("GET", "user/{}/subuser-controller", (ids, body) -> {
            JSONArray devices = find("userDevice", "userId", ids[0]);
            JSONArray list = new JSONArray();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                list.put(new JSONObject().put("userDeviceId", device.getString("userDeviceId"))
                        .put("deviceName", device.getString("deviceName")).put("simNumber", device.getString("simNumber")));
            }
            return ok("Controllers found", null).put("controllerList", list);
        });
        on("POST", "subuser", (ids, body) -> {
            String userId = body.getString("userId");
            if (findOne("subUser", "userId", userId, "subUserId", body.getString("subUserId")) != null) {
                return fail(409, "Sub user already exists");
            }
            JSONObject slot = findOne("subUser", "userId", userId, "subUserCode", body.getString("subUserCode"));
            if (slot == null) {
                return fail(404, "Sub user slot not found");
            }
            slot.put("shareUserId", String.valueOf(nextId("subUser", "shareUserId")));
            fillSubUserSlot(slot, body);
            return ok("Sub user added successfully", new JSONObject()
                    .put("shareUserDetails", new JSONObject().put("userName", slot.getString("userName"))
                            .put("shareUserId", slot.getString("shareUserId")).put("subUserCode", slot.getString("subUserCode")))
                    .put("controllerList", new JSONArray()));
        });
        on("GET", "user/{}/subuser/{}", (ids, body) -> {
            JSONObject slot = findOne("subUser", "userId", ids[0], "subUserCode", ids[1]);
            if (slot == null || slot.getString("shareUserId").isEmpty()) {
                return fail(404, "Sub user not found");
            }
            JSONArray devices = find("userDevice", "userId", ids[0]);
            JSONArray list = new JSONArray();
            for (int i = 0; i < devices.length(); i++) {
                JSONObject device = devices.getJSONObject(i);
                JSONObject shared = findOne("subUserController", "shareUserId", slot.getString("shareUserId"),
                        "userDeviceId", device.getString("userDeviceId"));
                list.put(new JSONObject().put("userDeviceId", device.getString("userDeviceId"))
                        .put("deviceName", device.getString("deviceName")).put("simNumber", device.getString("simNumber"))
                        .put("deviceId", device.getString("deviceId"))
                        .put("dndStatus", shared == null ? "0" : shared.getString("dndStatus"))
                        .put("shareFlag", shared == null ? "0" : "1"));
            }
            return ok("Sub user found", new JSONObject().put("shareUserDetails", new JSONObject()
                    .put("userName", slot.getString("userName")).put("subUserCode", slot.getString("subUserCode"))
                    .put("mobileNumber", slot.getString("mobileNumber")).put("mobCountryCode", slot.getString("mobCountryCode"))
                    .put("shareUserId", slot.getString("shareUserId"))
                    .put("subuserId", slot.getString("subUserId")).put("subUserId", slot.getString("subUserId")))
                    .put("controllerList", list));
        });
        on("PUT", "subuser", (ids, body) -> {
            JSONObject slot = findOne("subUser", "userId", body.getString("userId"),
                    "subUserCode", body.getString("subUserCode"), "shareUserId", body.getString("shareUserId"));
            if (slot == null) {
                return fail(404, "Sub user not found");
            }
            fillSubUserSlot(slot, body);
            return ok("Sub user updated successfully", null);
        });
        on("DELETE", "user/{}/subuser/{}", (ids, body) -> {
            JSONObject slot = findOne("subUser", "userId", ids[0], "shareUserId", ids[1]);
            if (slot == null) {
                return fail(404, "Sub user not found");
            }
            for (String key : new String[]{"shareUserId", "subUserId", "userName", "mobileNumber", "mobCountryCode"}) {
                slot.put(key, "");
            }
            remove("subUserController", "shareUserId", ids[1]);
            return ok("Sub user deleted successfully", null);
        });
    }

    /** Puts the posted sub-user (a "user" record) into the slot and stores the controllers shared with them as posted. */
    private void fillSubUserSlot(JSONObject slot, JSONObject body) throws JSONException {
        JSONObject user = findOne("user", "userId", body.getString("subUserId"));
        slot.put("subUserId", user.getString("userId")).put("userName", user.getString("userName"))
                .put("mobileNumber", user.getString("mobileNumber")).put("mobCountryCode", user.getString("mobileCountryCode"));
        remove("subUserController", "shareUserId", slot.getString("shareUserId"));
        JSONArray controllers = body.getJSONArray("controllerList");
        for (int i = 0; i < controllers.length(); i++) {
            JSONObject controller = controllers.getJSONObject(i);
            add("subUserController", new JSONObject(controller.toString()).put("shareUserId", slot.getString("shareUserId"))
                    .put("userDeviceId", controller.getString("userDeviceId"))
                    .put("dndStatus", controller.optString("dndStatus", body.optString("dndStatus"))));
        }
    }

    // ---- programs, zones, zone sets, valve and node status, standalone, program names ----

    private static final String[] CATEGORIES = {"Valves", "Moisture sensors", "Level sensors"};
    /** The keys of the categories in the add-zone reply and in posted zones. */
    private static final String[] CATEGORY_KEYS = {"Valves", "MoistureSensors", "LevelSensors"};
    private static final String CONTROLLER = "user/{}/controller/{}/";

    private void programRoutes() {
        on("GET", CONTROLLER + "program", (ids, body) -> {
            JSONArray programs = new JSONArray();
            for (JSONObject program : list(find("controllerProgram", "userId", ids[0], "controllerId", ids[1]))) {
                JSONArray zones = new JSONArray();
                for (JSONObject zone : zonesOf(ids, program.getString("programId"))) {
                    JSONArray valves = zone.getJSONArray("Valves");
                    zones.put(new JSONObject().put("zoneId", zone.get("zoneId")).put("zoneName", "ZONE" + zone.getString("zoneNumber"))
                            .put("nodeId", valves.length() == 0 ? "0" : valves.getString(0)));
                }
                programs.put(new JSONObject().put("programId", program.getString("programId"))
                        .put("programName", program.getString("programName")).put("zoneList", zones));
            }
            return ok("Programs found", programs.put(new JSONObject().put("COMMON ID SETTINGS", "1")));
        });
        on("GET", CONTROLLER + "program/{}/node", (ids, body) -> {
            int last = 0;
            for (JSONObject zone : zonesOf(ids, ids[2])) {
                last = Math.max(last, zone.getInt("zoneNumber"));
            }
            JSONObject data = new JSONObject().put("zoneNumber", "ZONE" + (last + 1));
            for (int i = 0; i < CATEGORIES.length; i++) {
                data.put(CATEGORY_KEYS[i], new JSONArray().put(new JSONObject().put("categoryId", String.valueOf(i + 1))
                        .put("nodeList", nodeList(ids, freeNodes(ids, CATEGORIES[i])))));
            }
            return ok("Nodes found", data);
        });
        on("POST", CONTROLLER + "program/{}/zone", (ids, body) -> {
            JSONObject zone = new JSONObject().put("userId", ids[0]).put("controllerId", ids[1]).put("programId", ids[2])
                    .put("zoneId", nextId("programZone", "zoneId")).put("zoneNumber", body.getString("zoneNumber"))
                    .put("zoneColour", "#9E9E9E").put("zoneDuration", "00:00:00").put("zoneFlow", "0");
            add("programZone", setNodes(zone, body));
            sent(ids, body.getString("sms"));
            return ok("Zone created successfully", null);
        });
        on("GET", CONTROLLER + "program/{}/zone/{}", (ids, body) -> {
            JSONObject zone = zone(ids);
            if (zone == null) {
                return fail(404, "Zone not found");
            }
            JSONObject mapped = new JSONObject();
            JSONObject unMapped = new JSONObject();
            for (String category : CATEGORIES) {
                JSONArray nodeIds = zone.getJSONArray(category);
                mapped.put(category, new JSONArray().put(new JSONObject().put("nodeList", nodeList(ids, nodeIds))));
                unMapped.put(category, new JSONArray().put(new JSONObject().put("nodeList", nodeList(ids, freeNodes(ids, category)))));
            }
            return ok("Zone found", new JSONObject().put("mappedNodes", mapped).put("unMappedNodes", unMapped));
        });
        on("PUT", CONTROLLER + "program/{}/zone/{}", (ids, body) -> {
            JSONObject zone = zone(ids);
            if (zone == null) {
                return fail(404, "Zone not found");
            }
            setNodes(zone, body);
            sent(ids, body.getString("sms"));
            return ok("Zone updated successfully", null);
        });
        on("POST", CONTROLLER + "program/{}/zone/{}/reset", (ids, body) -> {
            if (!remove("programZone", "userId", ids[0], "controllerId", ids[1], "programId", ids[2], "zoneNumber", ids[3])) {
                return fail(404, "Zone not found");
            }
            sent(ids, body.getString("sms"));
            return ok("Zone reset successfully", null);
        });
        on("POST", CONTROLLER + "sms", (ids, body) -> {
            sent(ids, body.getString("sms"));
            return ok("Command sent to the controller", null);
        });
        on("GET", CONTROLLER + "setting/{}/{}", (ids, body) -> {
            JSONObject setting = setting(ids);
            return setting == null ? fail(404, "Setting not found")
                    : ok("Settings found", new JSONArray().put(copy(setting, "userId", "controllerId")));
        });
        on("PUT", CONTROLLER + "setting/{}/{}", (ids, body) -> {
            JSONObject setting = setting(ids);
            if (setting == null) {
                return fail(404, "Setting not found");
            }
            setting.put("sendData", body.getString("sendData")).put("receivedData", body.getString("receivedData"));
            sent(ids, body.getString("sms"));
            return ok("Setting updated successfully", null);
        });
        on("GET", CONTROLLER + "program/{}/zoneset", (ids, body) -> {
            JSONArray zoneSets = new JSONArray();
            for (JSONObject zoneSet : list(find("programZoneSet", "userId", ids[0], "controllerId", ids[1], "programId", ids[2]))) {
                zoneSets.put(copy(zoneSet, "userId", "controllerId", "programId"));
            }
            return ok("Zone sets found", zoneSets);
        });
        on("GET", CONTROLLER + "nodestatus", (ids, body) -> {
            JSONArray nodes = new JSONArray();
            for (JSONObject node : list(find("programNode", "userId", ids[0], "controllerId", ids[1]))) {
                String zoneNumber = "";
                for (JSONObject zone : list(find("programZone", "userId", ids[0], "controllerId", ids[1]))) {
                    for (String category : CATEGORIES) {
                        if (zone.getJSONArray(category).toString().contains("\"" + node.getString("nodeId") + "\"")) {
                            zoneNumber = "ZONE " + zone.getString("zoneNumber");
                        }
                    }
                }
                nodes.put(new JSONObject().put("nodeId", node.getInt("nodeId")).put("nodeName", node.getString("nodeName"))
                        .put("nodeType", node.getString("category")).put("zoneNumber", zoneNumber)
                        .put("nodeColour", node.getString("nodeColour")).put("nodeValue", node.getString("nodeValue"))
                        .put("nodeSerialNumber", node.getString("serialNo")));
            }
            JSONObject program = findOne("controllerProgram", "userId", ids[0], "controllerId", ids[1]);
            return ok("Nodes found", new JSONObject().put("currentProgramId", program == null ? "" : program.getString("programId"))
                    .put("currentProgram", program == null ? "" : program.getString("programName")).put("nodeList", nodes));
        });
        on("GET", CONTROLLER + "program/{}/zonestatus", (ids, body) -> {
            JSONArray zones = new JSONArray();
            for (JSONObject zone : zonesOf(ids, ids[2])) {
                JSONObject status = new JSONObject().put("zoneNumber", "ZONE " + zone.getString("zoneNumber"))
                        .put("zoneFlow", zone.getString("zoneFlow")).put("zoneDuration", zone.getString("zoneDuration"))
                        .put("zoneColour", zone.getString("zoneColour"));
                for (String category : CATEGORIES) {
                    JSONArray nodes = new JSONArray();
                    for (int i = 0; i < zone.getJSONArray(category).length(); i++) {
                        JSONObject node = findOne("programNode", "userId", ids[0], "controllerId", ids[1],
                                "nodeId", zone.getJSONArray(category).getString(i));
                        nodes.put(copy(node, "userId", "controllerId", "category", "categoryId", "QRCode"));
                    }
                    status.put(category, new JSONArray().put(new JSONObject().put("nodeList", nodes)));
                }
                zones.put(status);
            }
            return ok("Zones found", zones);
        });
        on("GET", CONTROLLER + "standalone", (ids, body) -> {
            JSONObject standalone = findOne("programStandalone", "userId", ids[0], "controllerId", ids[1]);
            return standalone == null ? fail(404, "No zones found") : ok("Zones found", copy(standalone, "userId", "controllerId"));
        });
        on("GET", CONTROLLER + "programname", (ids, body) -> {
            JSONArray names = new JSONArray();
            for (JSONObject program : list(find("controllerProgram", "userId", ids[0], "controllerId", ids[1]))) {
                names.put(new JSONObject().put("programName", program.getString("programName"))
                        .put("programId", program.getString("programId")));
            }
            return ok("Programs found", names);
        });
        on("PUT", CONTROLLER + "programname/{}", (ids, body) -> {
            JSONObject program = findOne("controllerProgram", "userId", ids[0], "controllerId", ids[1], "programId", ids[2]);
            if (program == null) {
                return fail(404, "Program not found");
            }
            program.put("programName", body.getString("programName"));
            return ok("Program name updated successfully", null);
        });
    }

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private List<JSONObject> zonesOf(String[] ids, String programId) throws JSONException {
        return list(find("programZone", "userId", ids[0], "controllerId", ids[1], "programId", programId));
    }

    private JSONObject zone(String[] ids) throws JSONException {
        return findOne("programZone", "userId", ids[0], "controllerId", ids[1], "programId", ids[2], "zoneNumber", ids[3]);
    }

    private JSONObject setting(String[] ids) throws JSONException {
        return findOne("programSetting", "userId", ids[0], "controllerId", ids[1], "referenceId", ids[2], "menuSettingId", ids[3]);
    }

    /** The ids of the controller's nodes of a category that no zone of the program (ids[2]) uses. */
    private JSONArray freeNodes(String[] ids, String category) throws JSONException {
        JSONArray free = new JSONArray();
        for (JSONObject node : list(find("programNode", "userId", ids[0], "controllerId", ids[1], "category", category))) {
            boolean used = false;
            for (JSONObject zone : zonesOf(ids, ids[2])) {
                used |= zone.getJSONArray(category).toString().contains("\"" + node.getString("nodeId") + "\"");
            }
            if (!used) {
                free.put(node.getString("nodeId"));
            }
        }
        return free;
    }

    private JSONArray nodeList(String[] ids, JSONArray nodeIds) throws JSONException {
        JSONArray nodes = new JSONArray();
        for (int i = 0; i < nodeIds.length(); i++) {
            JSONObject node = findOne("programNode", "userId", ids[0], "controllerId", ids[1], "nodeId", nodeIds.getString(i));
            nodes.put(new JSONObject().put("nodeId", node.getString("nodeId")).put("serialNo", node.getString("serialNo"))
                    .put("QRCode", node.getString("QRCode")).put("nodeName", node.getString("nodeName")));
        }
        return nodes;
    }

    /** Sets a zone's node ids per category from a posted zone body. */
    private static JSONObject setNodes(JSONObject zone, JSONObject body) throws JSONException {
        for (int i = 0; i < CATEGORIES.length; i++) {
            zone.put(CATEGORIES[i], body.getJSONArray(CATEGORY_KEYS[i]));
        }
        return zone;
    }

    /** Keeps the command text the server was asked to send to the controller. */
    private void sent(String[] ids, String sms) throws JSONException {
        add("controllerSms", new JSONObject().put("userId", ids[0]).put("controllerId", ids[1]).put("sms", sms));
    }

    private static JSONObject copy(JSONObject record, String... without) throws JSONException {
        JSONObject copy = new JSONObject(record.toString());
        for (String key : without) {
            copy.remove(key);
        }
        return copy;
    }

    // ---- settings screens: the nodes of a controller with their calibration values ----

    {
        // registered with the other routes when the stand-in is built
        on("GET", "user/{}/controller/{}/calibration", (ids, body) -> {
            JSONArray nodes = new JSONArray();
            for (JSONObject node : list(find("programNode", "userId", ids[0], "controllerId", ids[1]))) {
                nodes.put(new JSONObject().put("nodeName", node.getString("nodeName")).put("nodeId", node.getInt("nodeId"))
                        .put("serialNo", node.getString("serialNo")).put("nodeValue", node.getString("nodeValue"))
                        .put("QRCode", node.getString("QRCode")));
            }
            return ok("Nodes found", nodes);
        });
    }
}
