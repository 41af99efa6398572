// Part of the shop's server stand-in (see ShopServer): the account's statement and invoices, read
// from the entries that ShopServer.statement(...) records as money moves and the invoices that
// adding funds creates.
package com.zenvorix.stub;

import static com.zenvorix.stub.AccountEndpoints.money;
import static com.zenvorix.stub.ShopServer.fail;
import static com.zenvorix.stub.ShopServer.ok;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatementEndpoints {

    public static void register(ShopServer server) {
        // Newest first; the app's spinner sends filter=1/2/3/4/8, no parameter for all.
        server.signedIn("my_statement.php", request -> {
            String filter = request.param("filter");
            JSONArray entries = server.owned("statement", request.account);
            JSONArray statement = new JSONArray();
            for (int i = entries.length() - 1; i >= 0; i--) {
                JSONObject entry = entries.getJSONObject(i);
                if (!filter.isEmpty() && !filter.equals(filterOf(entry))) {
                    continue;
                }
                statement.put(new JSONObject()
                        .put("statement_id", entry.optString("statement_id"))
                        .put("date", entry.optString("date"))
                        .put("description", entry.optString("description"))
                        .put("amount", entry.optString("amount"))
                        .put("balance", entry.optString("balance"))
                        .put("type", entry.optString("type").equals("credit") ? "CR" : "DR")
                        .put("action_type", entry.optString("action_type"))
                        .put("rid", entry.optString("rid"))
                        .put("invoice_hash", entry.optString("invoice_hash")));
            }
            return ok().put("statement", statement);
        });

        // An order's entry shows the order as it stands now; any other entry only its description.
        server.signedIn("statement_details.php", request -> {
            JSONObject entry = find(server.owned("statement", request.account), "statement_id",
                    request.param("id"));
            if (entry == null) {
                return fail("Statement entry not found");
            }
            JSONObject order = entry.optString("action_type").equals("order")
                    ? find(server.owned("orders", request.account), "id", entry.optString("rid")) : null;
            if (order == null) {
                return ok().put("service", entry.optString("description")).put("status", "completed");
            }
            String status = order.optString("status");
            return ok().put("service", order.optString("service"))
                    // The orders' "Available" is a finished order: the details screen calls it success.
                    .put("status", status.equals("Available") ? "success" : status)
                    .put("details", order.optString("data"))
                    .put("reply", order.optString("response"))
                    .put("reply_date", order.optString("replied_on"));
        });

        // The "pending" tab holds the invoices still waiting for money, Unpaid or Pending.
        server.signedIn("my_invoices.php", request -> {
            String type = request.param("type");
            JSONArray all = server.owned("invoices", request.account);
            JSONArray invoices = new JSONArray();
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject invoice = all.getJSONObject(i);
                String status = invoice.optString("status");
                if (status.equalsIgnoreCase(type)
                        || (type.equals("pending") && status.equals("Unpaid"))) {
                    invoices.put(new JSONObject()
                            .put("invoice_id", invoice.optString("invoice_id"))
                            .put("status", status)
                            .put("total", invoice.optString("total"))
                            .put("date", invoice.optString("date"))
                            .put("paid_date", invoice.optString("paid_date"))
                            .put("view_hash", invoice.optString("view_hash")));
                }
            }
            return ok().put("invoices", invoices);
        });

        // By view hash (list, statement) or by number (a notification, digits only).
        server.signedIn("invoice_details.php", request -> {
            JSONArray all = server.owned("invoices", request.account);
            String hash = request.param("hash");
            String id = request.param("id");
            for (int i = 0; i < all.length(); i++) {
                JSONObject invoice = all.getJSONObject(i);
                if (hash.isEmpty() ? invoice.optString("id").equals(id)
                        || invoice.optString("invoice_id").replaceAll("[^0-9]", "").equals(id)
                        : invoice.optString("view_hash").equals(hash)) {
                    return ok().put("invoice", details(invoice, request.account));
                }
            }
            return fail("Invoice not found");
        });
    }

    /**
     * The spinner's filter number of an entry, from the action_type its maker gave: paid deposits
     * ("invoice") are Add Funds, orders and their refunds ("order") New Order, and the rest (credit
     * transfers in and out) Sell Credit.
     */
    private static String filterOf(JSONObject entry) {
        switch (entry.optString("action_type")) {
            case "invoice":
                return "1";
            case "order":
                return "3";
            default:
                return "8";
        }
    }

    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(key).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The invoice as InvoiceDetailsActivity reads it; the bill goes to the account holder. */
    private static JSONObject details(JSONObject invoice, JSONObject account) throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray stored = invoice.optJSONArray("items");
        for (int i = 0; stored != null && i < stored.length(); i++) {
            JSONObject item = stored.getJSONObject(i);
            items.put(new JSONObject().put("description", item.optString("description"))
                    .put("quantity", item.optString("quantity"))
                    .put("amount", money(item.optDouble("amount"))));
        }
        JSONArray transactions = new JSONArray();
        stored = invoice.optJSONArray("transactions");
        for (int i = 0; stored != null && i < stored.length(); i++) {
            JSONObject transaction = stored.getJSONObject(i);
            transactions.put(new JSONObject().put("date", transaction.optString("date"))
                    .put("transaction_id", transaction.optString("transaction_id"))
                    .put("amount", money(transaction.optDouble("amount"))));
        }
        boolean paid = invoice.optString("status").equals("Paid");
        return new JSONObject()
                .put("invoice_id", invoice.optString("invoice_id"))
                .put("status", invoice.optString("status"))
                .put("date", invoice.optString("date"))
                .put("paid_date", invoice.optString("paid_date"))
                .put("bill_name", account.optString("first_name") + " " + account.optString("last_name"))
                .put("bill_address", account.optString("email") + "\n" + account.optString("country"))
                .put("items", items)
                .put("sub_total", money(invoice.optDouble("amount")))
                .put("credit", money(0))
                .put("shipping", money(0))
                .put("total", invoice.optString("total"))
                // What is still owed: nothing once paid.
                .put("balance", paid ? money(0) : invoice.optString("total"))
                .put("transactions", transactions);
    }
}
