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
            // Two-step sign-in: the authenticator's code of the account's secret, unless this
            // device was trusted when a code was last given on it.
            if (account.optBoolean("two_step_enabled") && !trusted(account, request.param("device_id"))) {
                String otp = request.param("otp");
                if (otp.isEmpty()) {
                    return fail("Enter the six-digit code from your authenticator app")
                            .put("otp_required", true);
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

    /** True when a code was given on this device with "trust this device" ticked. */
    private static boolean trusted(JSONObject account, String deviceId) throws JSONException {
        JSONArray devices = account.optJSONArray("trusted_devices");
        for (int i = 0; devices != null && i < devices.length(); i++) {
            if (devices.getString(i).equals(deviceId)) {
                return true;
            }
        }
        return false;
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
