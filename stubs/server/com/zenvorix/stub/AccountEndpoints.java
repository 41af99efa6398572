// Part of the shop's server stand-in (see ShopServer): sign-in and the signed-in account.
package com.zenvorix.stub;

import static com.zenvorix.stub.ShopServer.fail;
import static com.zenvorix.stub.ShopServer.ok;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

public class AccountEndpoints {

    public static void register(ShopServer server) {
        server.on("login.php", request -> {
            JSONObject account = server.account(request.param("username"));
            if (account == null || !account.optString("password").equals(request.param("password"))) {
                return fail("Invalid username or password");
            }
            // Login security: the address must be in one of the allowed ranges and the country
            // among the allowed ones, where the account sets them.
            if (!inRanges(request.ip, account.optString("login_ip_range"))) {
                return fail("Sign-in from this IP address is not allowed for this account");
            }
            JSONArray countries = account.optJSONArray("login_countries");
            if (countries != null && !holds(countries, account.optString("country"))) {
                return fail("Sign-in from this country is not allowed for this account");
            }
            // Two-step sign-in: the authenticator's code of the account's secret, unless this
            // device was trusted when a code was last given on it.
            if (account.optBoolean("two_step_enabled")
                    && !holds(account.optJSONArray("trusted_devices"), request.param("device_id"))) {
                String otp = request.param("otp");
                if (otp.isEmpty()) {
                    // No message: the app shows its own prompt for the code.
                    return new JSONObject().put("success", false).put("otp_required", true);
                }
                if (!Totp.verify(account.optString("two_step_secret"), otp)) {
                    return fail("Invalid OTP code").put("otp_required", true);
                }
                if (request.param("trust_device").equals("true")) {
                    if (!account.has("trusted_devices")) {
                        account.put("trusted_devices", new JSONArray());
                    }
                    account.getJSONArray("trusted_devices").put(request.param("device_id"));
                }
            }
            account.put("last_login", new JSONObject().put("time", ShopServer.now())
                    .put("ip", request.ip).put("country", account.optString("country")));
            return ok().put("token", server.newSession(account));
        });

        server.signedIn("me.php", request -> ok().put("user", me(server, request.account)));
    }

    /** True when the list holds the value (a device trusted when its code was given, an allowed country). */
    private static boolean holds(JSONArray list, String value) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (list.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    /** True when no ranges are set or the IPv4 address is in one of them (a.b.c.d or a.b.c.d/bits). */
    private static boolean inRanges(String ip, String ranges) {
        if (ranges.trim().isEmpty()) {
            return true;
        }
        for (String range : ranges.trim().split("\\s*,\\s*")) {
            String[] parts = range.split("/");
            int bits = parts.length > 1 ? Integer.parseInt(parts[1]) : 32;
            long mask = (0xffffffffL << (32 - bits)) & 0xffffffffL;
            if ((address(ip) & mask) == (address(parts[0]) & mask)) {
                return true;
            }
        }
        return false;
    }

    private static long address(String ip) {
        long value = 0;
        for (String part : ip.split("\\.")) {
            value = value << 8 | Integer.parseInt(part);
        }
        return value;
    }

    /** Amounts go out as plain numbers with two decimals; the app adds the currency sign. */
    public static String money(double value) {
        return String.format(Locale.US, "%.2f", value);
    }

    private static JSONObject me(ShopServer server, JSONObject account) throws JSONException {
        int successful = 0, inProcess = 0, failed = 0;
        JSONArray orders = server.owned("orders", account);
        for (int i = 0; i < orders.length(); i++) {
            String status = orders.getJSONObject(i).optString("status").toLowerCase(Locale.US);
            if (status.equals("available")) {
                successful++;
            } else if (status.equals("rejected")) {
                failed++;
            } else {
                inProcess++;
            }
        }
        double receipts = 0;
        JSONArray invoices = server.owned("invoices", account);
        for (int i = 0; i < invoices.length(); i++) {
            if (invoices.getJSONObject(i).optString("status").equals("Paid")) {
                receipts += invoices.getJSONObject(i).optDouble("amount", 0);
            }
        }
        return new JSONObject()
                .put("username", account.optString("username"))
                .put("email", account.optString("email"))
                .put("first_name", account.optString("first_name"))
                .put("last_name", account.optString("last_name"))
                .put("membership", account.optString("membership"))
                .put("balance", money(account.optDouble("balance", 0)))
                .put("locked_amount", money(account.optDouble("locked_amount", 0)))
                .put("credit", money(account.optDouble("credit_limit", 0)))
                .put("total_orders", orders.length())
                .put("successful_orders", successful)
                .put("in_process_orders", inProcess)
                .put("failed_orders", failed)
                .put("total_receipts", money(receipts));
    }
}
