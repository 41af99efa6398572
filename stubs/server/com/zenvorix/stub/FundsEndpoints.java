// Part of the shop's server stand-in (see ShopServer): adding funds through the SD gateway or a
// Bankak transfer, and credit transfers between accounts. The gateways' limits, charges and the
// Bankak account are the shop's settings in seed.json ("gateways").
package com.zenvorix.stub;

import static com.zenvorix.stub.AccountEndpoints.money;
import static com.zenvorix.stub.ShopServer.fail;
import static com.zenvorix.stub.ShopServer.ok;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class FundsEndpoints {

    public static void register(ShopServer server) throws Exception {
        SdGateway gateway = SdGateway.start(server);

        server.signedIn("add_funds.php", request -> {
            JSONArray gateways = server.data.getJSONArray("gateways");
            JSONArray list = new JSONArray();
            double minimum = Double.MAX_VALUE;
            double maximum = 0;
            for (int i = 0; i < gateways.length(); i++) {
                JSONObject g = gateways.getJSONObject(i);
                minimum = Math.min(minimum, g.getDouble("minimum"));
                maximum = Math.max(maximum, g.getDouble("maximum"));
                list.put(new JSONObject().put("name", g.getString("name")).put("value", g.getString("value")));
            }
            // The screen shows one range: the lowest minimum and the highest maximum of all gateways.
            return ok().put("balance", money(request.account.optDouble("balance")))
                    .put("minimum_deposit", money(minimum)).put("maximum_deposit", money(maximum))
                    .put("gateways", list);
        });

        server.signedIn("add_funds_calculate.php", request ->
                quote(server, request.account, request.param("gateway"), request.param("amount")));

        server.signedIn("add_funds_continue.php", request -> {
            JSONObject quote = quote(server, request.account, request.param("gateway"), request.param("amount"));
            if (!quote.getBoolean("success")) {
                return quote;
            }
            JSONObject g = gateway(server, request.param("gateway"));
            double amount = Double.parseDouble(quote.getString("amount"));
            double charges = Double.parseDouble(quote.getString("total")) - amount;
            int id = server.nextId("invoices");
            JSONArray items = new JSONArray().put(new JSONObject()
                    .put("description", "Add Funds (" + g.getString("name") + ")")
                    .put("quantity", 1).put("amount", money(amount)));
            if (charges > 0.001) {
                items.put(new JSONObject().put("description", "Gateway charges and tax")
                        .put("quantity", 1).put("amount", money(charges)));
            }
            JSONObject invoice = new JSONObject().put("id", id).put("invoice_id", String.valueOf(id))
                    .put("username", request.account.getString("username"))
                    .put("reference", String.valueOf(id))
                    .put("view_hash", UUID.randomUUID().toString().replace("-", ""))
                    .put("status", "Unpaid").put("amount", amount).put("total", quote.getString("total"))
                    .put("gateway", g.getString("name")).put("date", ShopServer.now()).put("paid_date", "")
                    .put("items", items).put("transactions", new JSONArray());
            server.data.getJSONArray("invoices").put(invoice);

            // The amount the customer pays is the invoice's total, charges included.
            JSONObject answer = ok().put("invoice_reference", invoice.getString("reference"))
                    .put("invoice_hash", invoice.getString("view_hash")).put("amount", invoice.getString("total"));
            // Only the SD gateway is paid online: the shop opens the payment at the gateway, which
            // the app then talks to with the token. A Bankak transfer is paid outside and proven by
            // its receipt, so it has neither.
            if (g.getString("value").equals("sdgateway")) {
                String token = gateway.open(invoice);
                answer.put("gateway_token", token)
                        .put("payment_url", SdGateway.BASE + "mobile_payment.php?token=" + token);
            }
            return answer;
        });

        server.signedIn("bankak_payment.php", request -> {
            JSONObject invoice = null;
            JSONArray mine = server.owned("invoices", request.account);
            for (int i = 0; i < mine.length(); i++) {
                if (mine.getJSONObject(i).getString("view_hash").equals(request.param("invoice_hash"))) {
                    invoice = mine.getJSONObject(i);
                }
            }
            if (invoice == null || !invoice.getString("reference").equals(request.param("invoice_reference"))) {
                return fail("Invoice not found");
            }
            if (!invoice.getString("status").equals("Unpaid")) {
                return fail("This invoice is not awaiting a payment");
            }
            if (request.param("receipt_base64").isEmpty()) {
                return fail("Please select the receipt image first");
            }
            // The receipt waits for the shop to check the transfer by hand: no credit until then.
            server.data.getJSONArray("receipts").put(new JSONObject().put("id", server.nextId("receipts"))
                    .put("username", request.account.getString("username")).put("invoice_id", invoice.getInt("id"))
                    .put("name", request.param("receipt_name")).put("receipt_base64", request.param("receipt_base64"))
                    .put("date", ShopServer.now()));
            invoice.put("status", "Pending");
            return ok().put("message", "Receipt received. Your payment is awaiting review.");
        });

        server.signedIn("credit_transfer.php", request -> {
            JSONObject sender = request.account;
            JSONObject recipient = server.account(request.param("username"));
            // The recipient is named twice (username or e-mail, and e-mail) so that a typo cannot
            // send the credit to a stranger: both must name the same account.
            if (recipient == null || !recipient.getString("email").equalsIgnoreCase(request.param("email").trim())) {
                return fail("Wrong User to transfer Credit");
            }
            if (recipient.getString("username").equals(sender.getString("username"))) {
                return fail("You can not transfer to your own account");
            }
            double amount;
            try {
                amount = cents(Double.parseDouble(request.param("credit").trim()));
            } catch (NumberFormatException e) {
                return fail("Enter a valid amount");
            }
            if (amount <= 0) {
                return fail("Enter a valid amount");
            }
            if (amount > sender.optDouble("balance")) {
                return fail("You have not enough credit limit");
            }
            sender.put("balance", cents(sender.optDouble("balance") - amount));
            recipient.put("balance", cents(recipient.optDouble("balance") + amount));
            String from = sender.getString("username");
            String to = recipient.getString("username");
            server.statement(sender, "debit", amount, "Credit transfer to " + to, null);
            server.statement(recipient, "credit", amount, "Credit transfer from " + from, null);
            server.notify(sender, "credit_transfer_sent", "Credit Transfer Sent",
                    "$" + money(amount) + " was transferred successfully to " + to + ".", null);
            server.notify(recipient, "credit_transfer_received", "Credit Transfer Received",
                    "You received $" + money(amount) + " from " + from + ".", null);
            return ok().put("message", "Credit transferred successfully");
        });
    }

    /** The shop's invoice with the given id (the SD gateway reads the one it is paid for). */
    static JSONObject invoice(ShopServer server, int id) throws JSONException {
        JSONArray invoices = server.data.getJSONArray("invoices");
        for (int i = 0; i < invoices.length(); i++) {
            if (invoices.getJSONObject(i).getInt("id") == id) {
                return invoices.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The SD gateway's word that the invoice is paid: the deposit is credited to its account once
     * (statement, notification, mail) and the invoice becomes Paid with the gateway's transaction.
     */
    static void invoicePaid(ShopServer server, int id, String transactionId) throws JSONException {
        JSONObject invoice = invoice(server, id);
        if (invoice.getString("status").equals("Paid")) {
            return;
        }
        JSONObject account = server.account(invoice.getString("username"));
        double amount = invoice.getDouble("amount");
        String number = invoice.getString("invoice_id");
        account.put("balance", cents(account.optDouble("balance") + amount));
        invoice.put("status", "Paid").put("paid_date", ShopServer.now());
        invoice.getJSONArray("transactions").put(new JSONObject().put("date", invoice.getString("paid_date"))
                .put("transaction_id", transactionId).put("amount", invoice.getString("total")));
        server.statement(account, "credit", amount, "Add Funds - Invoice #" + number,
                new JSONObject().put("action_type", "invoice").put("rid", number)
                        .put("invoice_hash", invoice.getString("view_hash")));
        server.notify(account, "credit_added", "Credit Added",
                money(amount) + "$ has been added to your account successfully.",
                new JSONObject().put("reference_type", "invoice").put("reference_id", number)
                        .put("invoice_number", number).put("payment_method", invoice.getString("gateway")));
        server.mail(account, "Payment received for invoice #" + number,
                "Hello " + account.optString("first_name") + ",\n\nWe received your payment of $"
                        + invoice.getString("total") + " for invoice #" + number + " through "
                        + invoice.getString("gateway") + ". $" + money(amount)
                        + " has been added to your balance, which is now $"
                        + money(account.optDouble("balance")) + ".");
    }

    /**
     * The charges, tax and total of a deposit through a gateway, from the gateway's settings; a
     * failure answer when the gateway is unknown or the amount is outside its limits.
     */
    private static JSONObject quote(ShopServer server, JSONObject account, String value, String amountText)
            throws JSONException {
        JSONObject g = gateway(server, value);
        if (g == null) {
            return fail("Please select a payment gateway");
        }
        double amount;
        try {
            amount = cents(Double.parseDouble(amountText.trim()));
        } catch (NumberFormatException e) {
            return fail("Please enter a valid amount");
        }
        if (amount < g.getDouble("minimum")) {
            return fail("The minimum deposit for " + g.getString("name") + " is $" + money(g.getDouble("minimum")));
        }
        if (amount > g.getDouble("maximum")) {
            return fail("The maximum deposit for " + g.getString("name") + " is $" + money(g.getDouble("maximum")));
        }
        double tax = cents(amount * g.getDouble("tax_percent") / 100);
        double fixedCharge = g.getDouble("fixed_charge");
        JSONObject answer = ok().put("amount", money(amount))
                .put("tax", money(tax)).put("tax_name", g.getString("tax_name"))
                .put("fixed_charge", money(fixedCharge))
                .put("total", money(amount + tax + fixedCharge))
                .put("balance_after", money(account.optDouble("balance") + amount))
                .put("gateway_info", g.optString("info"));
        if (g.has("bankak")) {
            answer.put("bankak", bankak(g));
        }
        return answer;
    }

    private static JSONObject bankak(JSONObject g) throws JSONException {
        JSONObject b = g.getJSONObject("bankak");
        return new JSONObject().put("account_number", b.getString("account_number"))
                .put("account_name", b.getString("account_name")).put("branch", b.getString("branch"))
                .put("instructions", b.getString("instructions"))
                .put("exchange_rate", g.getString("exchange_rate"))
                .put("minimum_charge", money(g.getDouble("minimum")));
    }

    private static JSONObject gateway(ShopServer server, String value) throws JSONException {
        JSONArray gateways = server.data.getJSONArray("gateways");
        for (int i = 0; i < gateways.length(); i++) {
            if (gateways.getJSONObject(i).getString("value").equals(value)) {
                return gateways.getJSONObject(i);
            }
        }
        return null;
    }

    private static double cents(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
