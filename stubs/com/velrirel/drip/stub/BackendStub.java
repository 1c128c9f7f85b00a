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

        // notification subscriptions: the message codes of a user's controller, each with its checkFlag
        on("GET", "user/{}/shareuser/{}/controller/{}/notification", (ids, body) -> {
            JSONArray codes = find("notification", "userId", ids[0], "controllerId", ids[2]);
            return codes.length() == 0 ? fail(404, "No notification settings for this controller") : ok("Notification settings", codes);
        });
        on("PUT", "user/{}/shareuser/{}/controller/{}/notification", (ids, body) -> {
            JSONArray list = body.getJSONArray("msgCodeList");
            for (int i = 0; i < list.length(); i++) {
                JSONObject code = findOne("notification", "userId", ids[0], "controllerId", ids[2],
                        "msgId", list.getJSONObject(i).getString("msgCode"));
                if (code == null) {
                    return fail(404, "No such message code");
                }
                code.put("checkFlag", list.getJSONObject(i).getString("checkStatus"));
            }
            return ok("Notification settings updated", null);
        });

        // accounts and profile: a new account is a customer (userType "1") that can then sign in
        on("POST", "user", (ids, body) -> {
            if (findOne("user", "mobileNumber", body.getString("mobileNumber")) != null) {
                return fail(409, "This mobile number is already registered");
            }
            JSONObject user = new JSONObject(body.toString())
                    .put("userId", String.valueOf(nextId("user", "userId"))).put("userType", "1");
            add("user", user);
            return ok("Account created successfully", new JSONObject().put("userId", user.getString("userId")));
        });
        on("POST", "user/password/reset", (ids, body) ->
                findOne("user", "mobileNumber", body.getString("mobileNumber")) != null
                        ? ok("A new password has been sent to your mobile number", null)
                        : fail(404, "This mobile number is not registered"));
        on("PUT", "user/{}/profile", (ids, body) -> {
            JSONObject user = findOne("user", "userId", ids[0]);
            if (user == null) {
                return fail(404, "User not found");
            }
            for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                user.put(key, body.get(key));
            }
            return ok("Profile updated successfully", null);
        });

        // controllers: add (customer), register and sell (dealer), customers' devices, service
        // requests, live status. "product" holds the manufactured devices (status "new", then
        // "unsold" in a dealer's stock, then "sold"), "controller" the controllers users added.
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
            if (findOne("controller", "userId", ids[0], "deviceName", body.getString("deviceName")) != null) {
                return fail(409, "This Controller name already exists");
            }
            JSONObject product = findOne("product", "productId", body.getString("productId"));
            JSONObject group = findOne("cluster", "userId", ids[0], "userGroupId", body.getString("groupId"));
            // The fields of the device lists' controller records, with the new controller's values.
            int groupId = Integer.parseInt(body.getString("groupId"));
            add("controller", new JSONObject().put("userDeviceId", nextId("controller", "userDeviceId"))
                    .put("userId", Integer.parseInt(ids[0])).put("userGroupId", groupId).put("groupId", groupId)
                    .put("groupName", group == null ? "" : group.getString("groupName")).put("deviceName", body.getString("deviceName"))
                    .put("deviceId", product.getString("deviceId")).put("simNumber", body.getString("simNumber"))
                    .put("status", "0").put("smsCount", 0).put("operationMode", "1").put("gprsMode", "5").put("dndStatus", "0")
                    .put("appSmsMode", "7").put("mobCctv", "").put("webCctv", "").put("wapIp", "").put("wapPort", "")
                    .put("wpsIp", "").put("wpsPort", "").put("ctrlLatestMsg", "").put("ctrlStatusFlag", "0")
                    .put("motorStatus", "").put("programNo", "").put("userProgramName", "").put("zoneNo", "")
                    .put("ZoneRunTime", "").put("zoneRemainingTime", "").put("setFlow", "").put("remFlow", "")
                    .put("flowRate", "").put("msgDesc", "").put("menuId", "1").put("referenceId", "1")
                    .put("productId", product.getString("productId")).put("mobileCountryCode", body.getString("mobileCountryCode"))
                    .put("dealerId", body.getString("dealerId")).put("subUserId", "0").put("activeCode", body.getString("activeCode")));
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
            JSONArray devices = find("controller", "dealerId", ids[0]);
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
                ok("Customer devices", find("controller", "dealerId", ids[0], "userId", ids[1])));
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
            JSONObject device = findOne("controller", "userDeviceId", ids[1]);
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
                    .put("programName", device.getString("userProgramName"))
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
            JSONObject device = findOne("controller", "userDeviceId", ids[1]);
            if (device == null) {
                return fail(404, "Controller not found");
            }
            JSONObject sameName = findOne("controller", "userId", device.getString("userId"), "deviceName", body.getString("deviceName"));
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
        on("DELETE", "user/{}/controller/{}", (ids, body) -> remove("controller", "userDeviceId", ids[1], "userId", ids[0])
                ? ok("Controller deleted successfully", null) : fail(404, "Controller not found"));
        on("POST", "user/{}/controller/{}/dnd", (ids, body) -> {
            JSONObject device = findOne("controller", "userDeviceId", ids[1]);
            if (device == null) {
                return fail(404, "Controller not found");
            }
            device.put("dndStatus", body.getString("status"));
            return ok(body.getString("sms").trim() + " sent to the controller", null);
        });
        on("POST", "user/{}/controller/{}/mode", (ids, body) -> {
            JSONObject device = findOne("controller", "userDeviceId", ids[1]);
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
            JSONObject device = findOne("controller", "userDeviceId", ids[1]);
            JSONObject product = findOne("product", "productId", body.getString("newProductId"));
            if (device == null || product == null) {
                return fail(404, "Controller or device not found");
            }
            device.put("productId", product.getString("productId")).put("deviceId", product.getString("deviceId"))
                    .put("simNumber", body.getString("simNumber"));
            return ok("Controller replaced successfully", null);
        });
        on("POST", "user/{}/servicerequest", (ids, body) -> {
            JSONObject device = findOne("controller", "userDeviceId", body.getString("userDeviceId"));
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
            JSONObject device = findOne("controller", "userDeviceId", ids[1]);
            if (device == null) {
                return fail(404, "Controller not found");
            }
            JSONObject status = new JSONObject().put("manualStatus", device.getString("status"))
                    .put("programName", device.getString("userProgramName"));
            for (String key : new String[]{"zoneNo", "ZoneRunTime", "zoneRemainingTime", "setFlow", "remFlow"}) {
                status.put(key, device.getString(key));
            }
            return ok("Live status", status);
        });
        on("POST", "user/{}/controller/{}/liveupdate", (ids, body) -> {
            JSONObject device = findOne("controller", "userDeviceId", ids[1]);
            if (device == null) {
                return fail(404, "Controller not found");
            }
            return ok(device.getString("deviceName") + ": MOTOR " + (device.getString("status").equals("1") ? "ON" : "OFF")
                    + ", PROGRAM " + device.getString("userProgramName") + ", ZONE " + device.getString("zoneNo")
                    + ", REMAINING " + device.getString("zoneRemainingTime"), null);
        });

        nodeRoutes();
        myDeviceRoutes();
        programRoutes();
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

    private void myDeviceRoutes() {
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
        mServer.createContext(API_PATH + "report/", this::serveReport);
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

    // ---- reports ----

    /**
     * A report page, GET report/userId/subUserId/controllerId/fromDate/toDate/type: the "report"
     * records of that user, controller and type dated from..to, as a plain HTML table.
     */
    private synchronized void serveReport(HttpExchange exchange) throws IOException {
        String[] ids = exchange.getRequestURI().getPath().substring((API_PATH + "report/").length()).split("/", -1);
        StringBuilder head = new StringBuilder();
        StringBuilder rows = new StringBuilder();
        try {
            JSONArray records = ids.length == 6
                    ? find("report", "userId", ids[0], "userDeviceId", ids[2], "type", ids[5]) : new JSONArray();
            for (int i = 0; i < records.length(); i++) {
                JSONObject record = records.getJSONObject(i);
                String date = record.getString("date");
                if (date.compareTo(ids[3]) >= 0 && date.compareTo(ids[4]) <= 0) {
                    head.setLength(0);
                    rows.append("<tr>");
                    JSONArray columns = record.names();
                    for (int c = 0; c < columns.length(); c++) {
                        String column = columns.getString(c);
                        if (!column.equals("userId") && !column.equals("userDeviceId") && !column.equals("type")) {
                            head.append("<th>").append(column).append("</th>");
                            rows.append("<td>").append(record.getString(column)).append("</td>");
                        }
                    }
                    rows.append("</tr>");
                }
            }
        } catch (JSONException e) {
            rows.append("<tr><td>").append(e.getMessage()).append("</td></tr>");
        }
        String html = "<html><body><table border=\"1\"><tr>" + head + "</tr>"
                + (rows.length() == 0 ? "<tr><td>No records</td></tr>" : rows) + "</table></body></html>";
        byte[] bytes = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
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
        JSONObject setting = findOne("programSetting", "userId", ids[0], "controllerId", ids[1], "referenceId", ids[2], "menuSettingId", ids[3]);
        return setting != null ? setting : findOne("settingMenu", "userId", ids[0], "controllerId", ids[1], "referenceId", ids[2], "menuSettingId", ids[3]);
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
        add("controllerCommand", new JSONObject().put("userId", ids[0]).put("controllerId", ids[1]).put("sms", sms));
    }

    private static JSONObject copy(JSONObject record, String... without) throws JSONException {
        JSONObject copy = new JSONObject(record.toString());
        for (String key : without) {
            copy.remove(key);
        }
        return copy;
    }

    // ---- settings menus: the controller's settings tree ("settingMenu", one record per entry and
    // user; hiddenFlag "1" = shown), program entries named as in "controllerProgram" ----
    {
        on("GET", CONTROLLER + "settingmenu/{}", (ids, body) -> {
            JSONArray menus = new JSONArray();
            for (JSONObject menu : list(find("settingMenu", "userId", ids[0], "controllerId", ids[1], "referenceId", ids[2]))) {
                JSONObject program = menu.getString("programId").isEmpty() || !menu.getString("referenceId").equals("2") ? null
                        : findOne("controllerProgram", "userId", ids[0], "controllerId", ids[1], "programId", menu.getString("programId"));
                JSONObject row = copy(menu, "userId", "controllerId");
                menus.put(program == null ? row : row.put("menuItem", program.getString("programName")));
            }
            return menus.length() == 0 ? fail(404, "No settings found") : ok("Settings found", menus);
        });
        on("PUT", CONTROLLER + "settingmenu/{}/hide", (ids, body) -> setHiddenFlag(ids, body, "0"));
        on("PUT", CONTROLLER + "settingmenu/{}/unhide", (ids, body) -> setHiddenFlag(ids, body, "1"));
    }

    private JSONObject setHiddenFlag(String[] ids, JSONObject body, String hiddenFlag) throws JSONException {
        JSONArray menuIds = body.getJSONArray("menuSettingId");
        for (int i = 0; i < menuIds.length(); i++) {
            JSONObject menu = findOne("settingMenu", "userId", ids[0], "controllerId", ids[1], "referenceId", ids[2],
                    "menuSettingId", menuIds.getString(i));
            if (menu == null) {
                return fail(404, "Setting not found");
            }
            menu.put("hiddenFlag", hiddenFlag);
        }
        return ok("Menu updated successfully", null);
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
