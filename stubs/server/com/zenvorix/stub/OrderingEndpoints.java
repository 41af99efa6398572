// Part of the shop's server stand-in (see ShopServer): the catalogue of services (groups of each
// server type, their services and order forms, from stubs/server/catalogue.json), placing an order,
// the ChimeraTool verification some services need, and the older server-* screens' endpoints.
package com.zenvorix.stub;

import static com.zenvorix.stub.ShopServer.fail;
import static com.zenvorix.stub.ShopServer.ok;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.regex.Pattern;

public class OrderingEndpoints {

    /** server_type 0, 1 and 2, as notifications and order_details.php name them. */
    private static final String[] ORDER_TYPES = {"imei", "server", "remote"};

    public static void register(ShopServer server) throws Exception {
        // The catalogue goes into the state, so each fresh server starts from the file again.
        server.data.put("catalogue", new JSONObject(new String(
                Files.readAllBytes(Paths.get("stubs/server/catalogue.json")), StandardCharsets.UTF_8)));
        server.data.put("chimera", new JSONObject());
        // Each service learns its group's server type, which the endpoints below check it against.
        JSONArray groups = server.data.getJSONObject("catalogue").getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray services = groups.getJSONObject(i).getJSONArray("services");
            for (int j = 0; j < services.length(); j++) {
                services.getJSONObject(j).put("server_type", groups.getJSONObject(i).getInt("server_type"));
            }
        }

        server.signedIn("groups.php", r -> {
            int type = Integer.parseInt(r.param("server"));
            // An account may be kept out of a section; the app then clears the list and shows this.
            if (!allowed(r.account, type)) {
                return ok().put("allowed", false)
                        .put("message", "This service section is not available for your account");
            }
            return ok().put("allowed", true).put("groups", groups(server, type));
        });

        server.signedIn("services.php", r -> {
            JSONObject group = group(server, Integer.parseInt(r.param("group_id")));
            if (group == null || group.getInt("server_type") != Integer.parseInt(r.param("server"))) {
                return fail("Group not found");
            }
            return ok().put("pricing", new JSONObject()
                            .put("client_group", r.account.optString("membership"))
                            .put("currency", new JSONObject().put("code", "USD")))
                    .put("services", list(group));
        });

        server.signedIn("service.php", r -> {
            JSONObject service = service(server, Integer.parseInt(r.param("id")));
            if (service == null || service.getInt("server_type") != Integer.parseInt(r.param("server"))) {
                return fail("Service not found");
            }
            return ok().put("service", new JSONObject()
                    .put("id", service.getInt("id"))
                    .put("name", service.getString("name"))
                    .put("price", AccountEndpoints.money(service.getDouble("price")))
                    .put("delivery_time", service.optString("delivery_time"))
                    .put("info", service.optString("info"))
                    .put("accept_terms", service.optBoolean("accept_terms"))
                    .put("chimera_verification_required", service.optBoolean("chimera_verification_required"))
                    .put("order_fields", service.getJSONArray("order_fields")));
        });

        server.signedIn("place_order.php", r -> placeOrder(server, r));

        // ChimeraTool's own sign-in is played by a page of the stand-in: visiting the redirect URL
        // stands for the user signing in to ChimeraTool there, which verifies the hash.
        server.signedIn("chimera_init.php", r -> {
            JSONObject service = service(server, Integer.parseInt(r.param("service_id")));
            if (service == null || !service.optBoolean("chimera_verification_required")) {
                return fail("This service does not need ChimeraTool verification");
            }
            String hash = UUID.randomUUID().toString().replace("-", "");
            server.data.getJSONObject("chimera").put(hash, new JSONObject()
                    .put("username", r.account.optString("username"))
                    .put("chimera_username", r.param("chimera_username"))
                    .put("verified", false));
            return ok().put("hash", hash)
                    .put("redirect_url", ShopServer.BASE + "/chimera/verify?hash=" + hash);
        });

        server.page("/chimera/verify", r -> {
            JSONObject attempt = server.data.getJSONObject("chimera").optJSONObject(r.param("hash"));
            if (attempt == null) {
                return new ShopServer.Response(404, "text/html",
                        "<p>Unknown verification</p>".getBytes(StandardCharsets.UTF_8));
            }
            attempt.put("verified", true);
            return new ShopServer.Response(200, "text/html; charset=utf-8",
                    ("<p>Signed in to ChimeraTool as " + attempt.getString("chimera_username")
                            + ". You may close this window.</p>").getBytes(StandardCharsets.UTF_8));
        });

        server.signedIn("chimera_check.php", r -> {
            JSONObject attempt = server.data.getJSONObject("chimera").optJSONObject(r.param("hash"));
            if (attempt == null || !attempt.getString("username").equals(r.account.optString("username"))) {
                return fail("Unknown verification");
            }
            return ok().put("verified", attempt.getBoolean("verified")).put("has_error", false);
        });

        // The status page covers the IMEI (0) and server (1) sections, every service with its status.
        server.signedIn("service_status.php", r -> {
            int type = r.param("type").equals("server") ? 1 : 0;
            JSONArray all = server.data.getJSONObject("catalogue").getJSONArray("groups");
            JSONArray shown = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject group = all.getJSONObject(i);
                if (group.getInt("server_type") != type) {
                    continue;
                }
                JSONArray services = new JSONArray();
                for (int j = 0; j < group.getJSONArray("services").length(); j++) {
                    JSONObject service = group.getJSONArray("services").getJSONObject(j);
                    services.put(new JSONObject().put("name", service.getString("name"))
                            .put("price", AccountEndpoints.money(service.getDouble("price")))
                            .put("status", service.getString("status")));
                }
                shown.put(new JSONObject().put("name", group.getString("name")).put("services", services));
            }
            return ok().put("groups", shown);
        });

        // The older plain screens: server services only (server type 1).
        server.signedIn("server-groups.php", r -> ok().put("groups", groups(server, 1)));

        server.signedIn("server-services.php", r -> {
            JSONObject group = group(server, Integer.parseInt(r.param("group_id")));
            if (group == null || group.getInt("server_type") != 1) {
                return fail("Group not found");
            }
            return ok().put("services", list(group));
        });

        server.signedIn("server-service.php", r -> {
            JSONObject service = service(server, Integer.parseInt(r.param("id")));
            if (service == null || service.getInt("server_type") != 1) {
                return fail("Service not found");
            }
            return ok().put("service", new JSONObject()
                    .put("name", service.getString("name"))
                    .put("price", AccountEndpoints.money(service.getDouble("price")))
                    .put("delivery_time", service.optString("delivery_time"))
                    .put("info", service.optString("info")));
        });
    }

    /** The sections an account may use are listed in its allowed_servers. */
    private static boolean allowed(JSONObject account, int type) {
        JSONArray servers = account.optJSONArray("allowed_servers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            if (servers.optInt(i) == type) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject placeOrder(ShopServer server, ShopServer.Request r) throws Exception {
        JSONObject service = service(server, Integer.parseInt(r.param("service_id")));
        if (service == null || !"active".equals(service.optString("status"))) {
            return fail("Service unavailable");
        }
        int type = service.getInt("server_type");
        JSONObject sent = r.body.optJSONObject("fields");
        if (sent == null) {
            sent = new JSONObject();
        }

        // The form is checked against the service's own fields, under the names the app sends.
        StringBuilder data = new StringBuilder();
        // Only a form with a quantity field stores a quantity (a null one is left out of the order).
        Integer quantity = null;
        String username = "";
        JSONArray fields = service.getJSONArray("order_fields");
        for (int i = 0; i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            String value = sent.optString(field.optString("submit_key", field.getString("key")), "").trim();
            String label = field.getString("label");
            if (value.isEmpty()) {
                if (field.optBoolean("required")) {
                    return fail("Required " + label + " field");
                }
                continue;
            }
            if (!field.optString("regex").isEmpty() && !Pattern.matches(field.getString("regex"), value)) {
                return fail("Invalid " + label);
            }
            if (field.getString("key").equals("quantity")) {
                quantity = Integer.parseInt(value);
                continue;
            }
            if (field.getString("key").equals("username")) {
                username = value;
            }
            data.append(data.length() == 0 ? "" : ", ").append(value);
        }
        if (service.optBoolean("accept_terms") && !sent.optString("accept").equals("on")) {
            return fail("Please accept the terms");
        }

        // A verification counts only for the account and the ChimeraTool user it was made for.
        if (service.optBoolean("chimera_verification_required")) {
            JSONObject attempt = server.data.getJSONObject("chimera").optJSONObject(r.param("chimera_hash"));
            if (attempt == null || !attempt.getBoolean("verified")
                    || !attempt.getString("username").equals(r.account.optString("username"))
                    || !attempt.getString("chimera_username").equals(username)) {
                return fail("ChimeraTool verification is required");
            }
        }

        double price = service.getDouble("price") * (quantity == null ? 1 : quantity);
        if (r.account.optDouble("balance") < price) {
            return fail("You have not enough credit");
        }
        r.account.put("balance", r.account.optDouble("balance") - price);

        int id = server.nextId("orders");
        String name = service.getString("name");
        server.data.getJSONArray("orders").put(new JSONObject()
                .put("id", id)
                .put("username", r.account.optString("username"))
                .put("server_type", type)
                .put("service", name)
                .put("data", data.toString())
                .put("quantity", quantity)
                .put("price", price)
                .put("status", "Pending")
                .put("submitted_on", ShopServer.now())
                .put("replied_on", "")
                .put("response", ""));

        server.statement(r.account, "debit", price, "Order #" + id + " - " + name,
                new JSONObject().put("action_type", "order").put("rid", String.valueOf(id)));
        server.notify(r.account, "order_created", "Order Submitted",
                name + "\nOrder #" + id + " has been submitted.",
                new JSONObject().put("reference_type", "order").put("reference_id", String.valueOf(id))
                        .put("order_type", ORDER_TYPES[type]));
        server.mail(r.account, "Order #" + id + " received",
                "We received your order #" + id + " for " + name + " (" + data + "). Price: $"
                        + AccountEndpoints.money(price) + ".");

        return ok().put("message", "Order placed successfully").put("order_id", String.valueOf(id));
    }

    /** The groups of one server type, with how many services each has. */
    private static JSONArray groups(ShopServer server, int type) throws JSONException {
        JSONArray all = server.data.getJSONObject("catalogue").getJSONArray("groups");
        JSONArray groups = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject group = all.getJSONObject(i);
            if (group.getInt("server_type") == type) {
                groups.put(new JSONObject().put("id", group.getInt("id")).put("name", group.getString("name"))
                        .put("services_count", group.getJSONArray("services").length()));
            }
        }
        return groups;
    }

    /** A group's services as the lists show them. */
    private static JSONArray list(JSONObject group) throws JSONException {
        JSONArray services = group.getJSONArray("services");
        JSONArray list = new JSONArray();
        for (int i = 0; i < services.length(); i++) {
            JSONObject service = services.getJSONObject(i);
            list.put(new JSONObject().put("id", service.getInt("id")).put("name", service.getString("name"))
                    .put("price", AccountEndpoints.money(service.getDouble("price")))
                    .put("delivery_time", service.optString("delivery_time")));
        }
        return list;
    }

    private static JSONObject group(ShopServer server, int id) throws JSONException {
        JSONArray all = server.data.getJSONObject("catalogue").getJSONArray("groups");
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) {
                return all.getJSONObject(i);
            }
        }
        return null;
    }

    private static JSONObject service(ShopServer server, int id) throws JSONException {
        JSONArray all = server.data.getJSONObject("catalogue").getJSONArray("groups");
        for (int i = 0; i < all.length(); i++) {
            JSONArray services = all.getJSONObject(i).getJSONArray("services");
            for (int j = 0; j < services.length(); j++) {
                if (services.getJSONObject(j).getInt("id") == id) {
                    return services.getJSONObject(j);
                }
            }
        }
        return null;
    }
}
