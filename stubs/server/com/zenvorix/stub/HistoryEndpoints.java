// Part of the shop's server stand-in (see ShopServer): the account's order history, one order's
// details, its notifications and the e-mails the shop sent it, all read from server.data.
package com.zenvorix.stub;

import static com.zenvorix.stub.ShopServer.fail;
import static com.zenvorix.stub.ShopServer.ok;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HistoryEndpoints {

    /** Orders on one page of order_history.php. */
    static final int PAGE_SIZE = 10;

    public static void register(ShopServer server) {
        // The app sends server=0 both for the IMEI history and for every type (its -1), so 0 can
        // only mean every type here; 1 and 2 pick the server and remote orders.
        server.signedIn("order_history.php", request -> {
            List<JSONObject> orders = orders(server, request);
            int page = Math.max(1, parseInt(request.param("page")));
            int totalPages = Math.max(1, (orders.size() + PAGE_SIZE - 1) / PAGE_SIZE);
            JSONArray shown = new JSONArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(orders.size(), page * PAGE_SIZE); i++) {
                shown.put(view(orders.get(i)));
            }
            return ok().put("orders", shown).put("page", page).put("total_pages", totalPages)
                    .put("total", orders.size());
        });

        // The same type and status filters, unpaged; q is the order's id (with or without "#")
        // or a part of its data (the IMEI or serial the order was placed for).
        server.signedIn("order_search.php", request -> {
            String q = request.param("q").trim().toLowerCase(Locale.US);
            String id = q.startsWith("#") ? q.substring(1) : q;
            JSONArray found = new JSONArray();
            for (JSONObject order : orders(server, request)) {
                if (order.optString("id").equals(id)
                        || order.optString("data").toLowerCase(Locale.US).contains(q)) {
                    found.put(view(order));
                }
            }
            return ok().put("orders", found);
        });

        // Order ids are unique across the types here, so the type NotificationsActivity adds is
        // not needed to find the order.
        server.signedIn("order_details.php", request -> {
            JSONArray mine = server.owned("orders", request.account);
            for (int i = 0; i < mine.length(); i++) {
                if (mine.getJSONObject(i).optString("id").equals(request.param("id").trim())) {
                    return ok().put("order", view(mine.getJSONObject(i)));
                }
            }
            return fail("Order not found");
        });

        server.signedIn("notifications.php", request -> {
            JSONArray mine = server.owned("notifications", request.account);
            if (!request.method.equals("POST")) {
                return ok().put("notifications", newestFirst(mine));
            }
            String action = request.param("action");
            if (action.equals("mark_all_read")) {
                for (int i = 0; i < mine.length(); i++) {
                    mine.getJSONObject(i).put("is_read", true);
                }
                return ok();
            }
            if (action.equals("mark_read")) {
                for (int i = 0; i < mine.length(); i++) {
                    if (mine.getJSONObject(i).optString("id").equals(request.param("notification_id"))) {
                        mine.getJSONObject(i).put("is_read", true);
                        return ok();
                    }
                }
                return fail("Notification not found");
            }
            return fail("Unknown action");
        });

        server.signedIn("my_mail.php", request ->
                ok().put("mails", newestFirst(server.owned("mails", request.account))));
    }

    /** The account's orders that pass the request's server and status filters, newest first. */
    private static List<JSONObject> orders(ShopServer server, ShopServer.Request request)
            throws JSONException {
        int type = parseInt(request.param("server"));
        String filter = request.param("status");
        JSONArray mine = newestFirst(server.owned("orders", request.account));
        List<JSONObject> orders = new ArrayList<>();
        for (int i = 0; i < mine.length(); i++) {
            JSONObject order = mine.getJSONObject(i);
            if ((type == 0 || order.optInt("server_type") == type)
                    && (filter.equals("all") || statusGroup(order).equals(filter))) {
                orders.add(order);
            }
        }
        return orders;
    }

    /**
     * The history filter an order falls in: as in me.php's counts, an order neither available nor
     * rejected ("Pending", "In Process") is pending.
     */
    private static String statusGroup(JSONObject order) {
        String status = order.optString("status").toLowerCase(Locale.US);
        return status.equals("available") || status.equals("rejected") ? status : "pending";
    }

    /** The order as the history list and OrderDetailsActivity read it. */
    private static JSONObject view(JSONObject order) throws JSONException {
        int type = order.optInt("server_type");
        JSONObject view = new JSONObject()
                .put("id", order.optInt("id"))
                .put("server", type)
                .put("type_label", type == 1 ? "Server Orders"
                        : type == 2 ? "Remote Orders" : "IMEI Orders")
                .put("service", order.optString("service"))
                .put("data", order.optString("data"))
                .put("status", order.optString("status"))
                .put("credit", AccountEndpoints.money(order.optDouble("price", 0)))
                .put("submitted_on", order.optString("submitted_on"))
                .put("replied_on", order.optString("replied_on"))
                .put("replied_in", repliedIn(order))
                .put("response", order.optString("response"));
        if (order.has("quantity")) {
            view.put("quantity", order.optString("quantity"));
        }
        return view;
    }

    /** The time from submission to reply, as the shop words it ("5 Minutes"); "" before a reply. */
    private static String repliedIn(JSONObject order) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            long minutes = (format.parse(order.optString("replied_on")).getTime()
                    - format.parse(order.optString("submitted_on")).getTime()) / 60000;
            return minutes < 60 ? minutes + " Minutes"
                    : minutes < 1440 ? minutes / 60 + " Hours" : minutes / 1440 + " Days";
        } catch (Exception notReplied) {
            return "";
        }
    }

    /** Entries are appended as they happen, so the highest id is the newest. */
    private static JSONArray newestFirst(JSONArray entries) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            list.add(entries.getJSONObject(i));
        }
        list.sort((a, b) -> Integer.compare(b.optInt("id"), a.optInt("id")));
        return new JSONArray(list);
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
