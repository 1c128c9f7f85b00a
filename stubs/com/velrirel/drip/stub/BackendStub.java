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

        // controllers: add (customer), register and sell (dealer), customers' devices, service
        // requests, live status. "product" holds the manufactured devices (status "new", then
        // "unsold" in a dealer's stock, then "sold"), "userDevice" the controllers users added.
        on("GET", "device/{}/trace", (ids, body) -> {
            JSONObject product = findOne("product", "deviceId", ids[0]);
            JSONObject dealer = product == null ? null : findOne("user", "userId", product.getString("dealerId"));
            if (dealer == null) {
                return fail(404, "Invalid device ID");
            }
            return ok("Device traced", new JSONObject().put("userName", dealer.getString("userName"))
                    .put("mobileNumber", dealer.getString("mobileNumber")).put("city", dealer.getString("city"))
                    .put("productId", product.getString("productId")).put("dealerId", product.getString("dealerId")));
        });
        on("POST", "user/{}/simverification", (ids, body) -> ok("SIM number verified", null));
        on("POST", "user/{}/controller", (ids, body) -> {
            if (findOne("userDevice", "userId", ids[0], "deviceName", body.getString("deviceName")) != null) {
                return fail(409, "This Controller name already exists");
            }
            JSONObject product = findOne("product", "productId", body.getString("productId"));
            JSONObject group = findOne("cluster", "userId", ids[0], "userGroupId", body.getString("groupId"));
            add("userDevice", new JSONObject().put("userDeviceId", String.valueOf(nextId("userDevice", "userDeviceId")))
                    .put("userId", ids[0]).put("productId", product.getString("productId"))
                    .put("deviceId", product.getString("deviceId")).put("deviceName", body.getString("deviceName"))
                    .put("simNumber", body.getString("simNumber")).put("mobileCountryCode", body.getString("mobileCountryCode"))
                    .put("groupId", body.getString("groupId")).put("groupName", group == null ? "" : group.getString("groupName"))
                    .put("dealerId", body.getString("dealerId")).put("activeCode", body.getString("activeCode"))
                    .put("status", "0").put("operationMode", "1").put("mobCctv", "").put("gprsMode", "5").put("dndStatus", "0")
                    .put("subUserId", "0").put("ctrlStatusFlag", "0").put("wapIp", "").put("wapPort", "").put("wpsIp", "")
                    .put("wpsPort", "").put("programName", "").put("zoneNo", "").put("ZoneRunTime", "")
                    .put("zoneRemainingTime", "").put("setFlow", "").put("remFlow", ""));
            return ok("Controller added successfully", null);
        });
        on("GET", "user/{}/devicetrace/{}", (ids, body) -> {
            JSONObject product = findOne("product", "deviceId", ids[1]);
            return product == null ? fail(404, "Invalid device ID") : ok("Device traced", new JSONObject()
                    .put("productId", product.getString("productId")).put("modelId", product.getString("modelId"))
                    .put("categoryId", product.getString("categoryId")).put("dateManufacture", product.getString("dateManufacture")));
        });
        on("POST", "user/{}/stock", (ids, body) -> {
            JSONObject product = findOne("product", "productId", body.getString("productId"), "status", "new");
            if (product == null) {
                return fail(409, "This device is already registered");
            }
            product.put("dealerId", ids[0]).put("status", "unsold");
            return ok("Device added to your stock", null);
        });
        on("GET", "category", (ids, body) -> ok("Categories", find("category")));
        on("GET", "user/{}/stock/category/{}", (ids, body) -> {
            JSONArray units = new JSONArray();
            JSONArray products = find("product", "dealerId", ids[0], "categoryId", ids[1], "status", "unsold");
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                units.put(new JSONObject().put("deviceId", product.getString("deviceId"))
                        .put("productId", product.getString("productId")).put("modelId", product.getString("modelId"))
                        .put("modelName", product.getString("modelName")).put("categoryId", product.getString("categoryId")));
            }
            return ok("Unsold devices", units);
        });
        on("GET", "user/{}/usertype/{}/mobile/{}", (ids, body) -> {
            JSONObject user = findOne("user", "userType", ids[1], "mobileNumber", ids[2]);
            return user == null ? fail(404, "No user of this type has this mobile number")
                    : ok("User found", new JSONObject().put("userName", user.getString("userName")));
        });
        on("POST", "user/{}/sell", (ids, body) -> {
            String userType = body.getString("userType");
            JSONObject buyer = userType.equals("4") ? findOne("user", "userId", ids[0])
                    : findOne("user", "userType", userType, "mobileNumber", body.getString("mobileNumber"));
            if (buyer == null) {
                return fail(404, "No user of this type has this mobile number");
            }
            JSONArray sold = body.getJSONArray("productList");
            for (int i = 0; i < sold.length(); i++) {
                JSONObject product = findOne("product", "productId", sold.getJSONObject(i).getString("productId"),
                        "dealerId", ids[0], "status", "unsold");
                if (product == null) {
                    return fail(404, "Device not in your stock");
                }
                if (userType.equals("2")) {
                    product.put("dealerId", buyer.getString("userId"));
                } else {
                    product.put("status", "sold").put("soldTo", buyer.getString("userId"));
                }
            }
            return ok("Devices sold to " + buyer.getString("userName"), null);
        });
        on("GET", "user/{}/stock/{}", (ids, body) -> {
            JSONObject product = findOne("product", "deviceId", ids[1], "dealerId", ids[0]);
            return product == null ? fail(404, "Device not found in your stock") : ok("Device details", new JSONObject()
                    .put("modelId", product.getString("modelId")).put("categoryId", product.getString("categoryId"))
                    .put("dateManufacture", product.getString("dateManufacture")));
        });
        on("GET", "user/{}/customer", (ids, body) -> {
            JSONArray customers = new JSONArray();
            java.util.Set<String> seen = new java.util.HashSet<>();
            JSONArray devices = find("userDevice", "dealerId", ids[0]);
            for (int i = 0; i < devices.length(); i++) {
                JSONObject user = findOne("user", "userId", devices.getJSONObject(i).getString("userId"));
                if (seen.add(user.getString("userId"))) {
                    customers.put(new JSONObject().put("userId", user.getString("userId"))
                            .put("userName", user.getString("userName")).put("mobileNumber", user.getString("mobileNumber")));
                }
            }
            return customers.length() == 0 ? fail(404, "No customer devices") : ok("Customers", customers);
        });
        on("GET", "user/{}/customer/{}/controller", (ids, body) ->
                ok("Customer devices", find("userDevice", "dealerId", ids[0], "userId", ids[1])));
        on("POST", "user/{}/controller/{}/motor", (ids, body) -> {
            JSONObject device = findOne("userDevice", "userDeviceId", ids[1]);
            if (device == null) {
                return fail(404, "Controller not found");
            }
            device.put("status", body.getString("status"));
            return ok(body.getString("sms") + " sent to the controller", null);
        });
        on("GET", "user/{}/servicerequest", (ids, body) -> {
            JSONObject user = findOne("user", "userId", ids[0]);
            JSONArray requests = "3".equals(user.getString("userType")) ? find("serviceRequest")
                    : find("serviceRequest", "dealerId", ids[0]);
            return requests.length() == 0 ? fail(404, "No service requests") : ok("Service requests", requests);
        });
        on("PUT", "user/{}/servicerequest/{}", (ids, body) -> {
            JSONObject request = findOne("serviceRequest", "serviceRequestId", ids[1]);
            if (request == null) {
                return fail(404, "Service request not found");
            }
            String step = body.getString("serviceStatus").equals("3") ? "closed" : "inProg";
            java.time.LocalDateTime now = java.time.LocalDateTime.now();
            request.put("serviceStatus", body.getString("serviceStatus"))
                    .put(step + "User", findOne("user", "userId", ids[0]).getString("userName"))
                    .put(step + "Date", now.toLocalDate().toString()).put(step + "Time", now.toLocalTime().withNano(0).toString())
                    .put(step + "Remark", body.getString("remark"));
            return ok("Service request updated successfully", null);
        });
        on("GET", "user/{}/controller/{}/subuser/{}", (ids, body) -> {
            JSONObject device = findOne("userDevice", "userDeviceId", ids[1]);
            if (device == null) {
                return fail(404, "Controller not found");
            }
            JSONObject product = findOne("product", "productId", device.getString("productId"));
            JSONObject dealer = findOne("user", "userId", device.getString("dealerId"));
            JSONObject owner = findOne("user", "userId", device.getString("userId"));
            JSONObject category = findOne("category", "categoryId", product.getString("categoryId"));
            JSONObject details = new JSONObject(device.toString()).put("groupId", Integer.parseInt(device.getString("groupId")))
                    .put("serviceDealerId", device.getString("dealerId")).put("serviceDealerName", dealer.getString("userName"))
                    .put("serviceDealerMobileNumber", dealer.getString("mobileNumber"))
                    .put("productDesc", product.getString("modelName")).put("modelName", product.getString("modelName"))
                    .put("dateOfManufacture", product.getString("dateManufacture"))
                    .put("categoryName", category.getString("categoryName")).put("manualStatus", device.getString("status"))
                    .put("motorStatus", device.getString("status").equals("1") ? "ON" : "OFF").put("msgDesc", "")
                    .put("cctvStatusFlag", device.getString("mobCctv").isEmpty() ? 0 : 1)
                    .put("appSmsMode", device.optString("appSmsMode", "7"))
                    .put("customerName", owner.getString("userName")).put("cutomerNumber", owner.getString("mobileNumber"));
            JSONArray groups = new JSONArray();
            JSONArray clusters = find("cluster", "userId", device.getString("userId"));
            for (int i = 0; i < clusters.length(); i++) {
                groups.put(new JSONObject().put("userGroupId", clusters.getJSONObject(i).getInt("userGroupId"))
                        .put("userId", Integer.parseInt(device.getString("userId")))
                        .put("groupName", clusters.getJSONObject(i).getString("groupName")));
            }
            return ok("Controller details", new JSONObject().put("controllerDetails", details).put("groupDetails", groups));
        });
        on("PUT", "user/{}/controller/{}", (ids, body) -> {
            JSONObject device = findOne("userDevice", "userDeviceId", ids[1]);
            if (device == null) {
                return fail(404, "Controller not found");
            }
            JSONObject sameName = findOne("userDevice", "userId", device.getString("userId"), "deviceName", body.getString("deviceName"));
            if (sameName != null && sameName != device) {
                return fail(409, "This Controller name already exists");
            }
            JSONObject group = findOne("cluster", "userId", device.getString("userId"), "userGroupId", body.getString("groupId"));
            device.put("mobileCountryCode", body.getString("mobileCountryCode")).put("simNumber", body.getString("simNumber"))
                    .put("deviceName", body.getString("deviceName")).put("groupId", body.getString("groupId"))
                    .put("groupName", group == null ? device.getString("groupName") : group.getString("groupName"))
                    .put("operationMode", body.getString("operationMode")).put("gprsMode", body.getString("gprsMode"))
                    .put("appSmsMode", body.getString("appSmsMode"));
            return ok("Controller updated successfully", null);
        });
        on("DELETE", "user/{}/controller/{}", (ids, body) -> remove("userDevice", "userDeviceId", ids[1], "userId", ids[0])
                ? ok("Controller deleted successfully", null) : fail(404, "Controller not found"));
        on("POST", "user/{}/controller/{}/dnd", (ids, body) -> {
            JSONObject device = findOne("userDevice", "userDeviceId", ids[1]);
            if (device == null) {
                return fail(404, "Controller not found");
            }
            device.put("dndStatus", body.getString("status"));
            return ok(body.getString("sms").trim() + " sent to the controller", null);
        });
        on("POST", "user/{}/controller/{}/mode", (ids, body) -> {
            JSONObject device = findOne("userDevice", "userDeviceId", ids[1]);
            if (device == null) {
                return fail(404, "Controller not found");
            }
            String code = body.getString("operationMode");
            device.put(code.equals("5") || code.equals("6") ? "gprsMode" : code.equals("7") || code.equals("8") ? "appSmsMode"
                    : "operationMode", code);
            return ok(body.getString("sms").trim() + " sent to the controller", new JSONArray().put(new JSONObject().put("appMode", code)));
        });
        on("GET", "user/{}/controller/{}/replacetrace/{}", (ids, body) -> {
            JSONObject product = findOne("product", "deviceId", ids[2]);
            return product == null ? fail(404, "Invalid device ID")
                    : ok("Device traced", new JSONObject().put("productId", product.getString("productId")));
        });
        on("POST", "user/{}/controller/{}/replace", (ids, body) -> {
            JSONObject device = findOne("userDevice", "userDeviceId", ids[1]);
            JSONObject product = findOne("product", "productId", body.getString("newProductId"));
            if (device == null || product == null) {
                return fail(404, "Controller or device not found");
            }
            device.put("productId", product.getString("productId")).put("deviceId", product.getString("deviceId"))
                    .put("simNumber", body.getString("simNumber"));
            return ok("Controller replaced successfully", null);
        });
        on("POST", "user/{}/servicerequest", (ids, body) -> {
            JSONObject device = findOne("userDevice", "userDeviceId", body.getString("userDeviceId"));
            JSONObject owner = findOne("user", "userId", ids[0]);
            JSONObject dealer = findOne("user", "userId", body.getString("dealerId"));
            if (device == null || dealer == null) {
                return fail(404, "Controller not found");
            }
            java.time.LocalDateTime now = java.time.LocalDateTime.now();
            add("serviceRequest", new JSONObject().put("serviceRequestId", String.valueOf(nextId("serviceRequest", "serviceRequestId")))
                    .put("userName", owner.getString("userName")).put("mobileNumber", owner.getString("mobileNumber"))
                    .put("countryCode", owner.getString("mobileCountryCode")).put("serviceDesc", body.getString("serviceDesc"))
                    .put("serviceStatus", "1").put("date", now.toLocalDate().toString())
                    .put("time", now.toLocalTime().withNano(0).toString()).put("userDeviceId", body.getString("userDeviceId"))
                    .put("QRCode", device.getString("deviceId")).put("dealerId", body.getString("dealerId"))
                    .put("dealerName", dealer.getString("userName")).put("userId", ids[0]).put("inProgDate", "")
                    .put("inProgTime", "").put("closedDate", "").put("closedTime", "").put("inProgUser", "")
                    .put("closedUser", "").put("inProgRemark", "").put("closedRemark", ""));
            return ok("Service request raised", null);
        });
        on("GET", "user/{}/controller/{}/graph", (ids, body) -> ok("Logged data", find("graph", "controllerId", ids[1])));
        on("GET", "user/{}/controller/{}/moisture", (ids, body) -> ok("Moisture readings", find("moisture", "controllerId", ids[1])));
        on("GET", "user/{}/controller/{}/livestatus/{}", (ids, body) -> {
            JSONObject device = findOne("userDevice", "userDeviceId", ids[1]);
            if (device == null) {
                return fail(404, "Controller not found");
            }
            JSONObject status = new JSONObject().put("manualStatus", device.getString("status"));
            for (String key : new String[]{"programName", "zoneNo", "ZoneRunTime", "zoneRemainingTime", "setFlow", "remFlow"}) {
                status.put(key, device.getString(key));
            }
            return ok("Live status", status);
        });
        on("POST", "user/{}/controller/{}/liveupdate", (ids, body) -> {
            JSONObject device = findOne("userDevice", "userDeviceId", ids[1]);
            if (device == null) {
                return fail(404, "Controller not found");
            }
            return ok(device.getString("deviceName") + ": MOTOR " + (device.getString("status").equals("1") ? "ON" : "OFF")
                    + ", PROGRAM " + device.getString("programName") + ", ZONE " + device.getString("zoneNo")
                    + ", REMAINING " + device.getString("zoneRemainingTime"), null);
        });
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
