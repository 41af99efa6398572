// Part of the shop's server stand-in (see ShopServer): the profile, password, order PIN, two-step
// verification, Telegram pairing, login security and e-mail preferences of the signed-in account,
// as ProfileActivity and EmailPreferenceActivity use them.
package com.zenvorix.stub;

import static com.zenvorix.stub.ShopServer.fail;
import static com.zenvorix.stub.ShopServer.ok;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Collator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class ProfileEndpoints {

    /** The bot that ProfileActivity opens (its tg:// link names it too). */
    static final String BOT = "sample_service_bot";

    private static final String[] PROFILE_FIELDS = {"first_name", "last_name", "phone", "language",
            "address1", "address2", "country", "state", "city", "zip"};
    private static final String[] EMAIL_KINDS = {"imeiorder", "fileorder", "serverorder", "remoteorder",
            "shoporder", "priceupdate"};
    private static final String IP = "\\d{1,3}(\\.\\d{1,3}){3}(/\\d{1,2})?";

    public static void register(ShopServer server) {
        // Form tokens handed out with the two-step setup and the Telegram settings, each good once
        // and only for the account it was given to; the two-step one also holds its new secret.
        Map<String, JSONObject> forms = new HashMap<>();
        // Telegram pairing codes, each naming the account that the bot pairs when its link is visited.
        Map<String, JSONObject> pairings = new HashMap<>();

        server.signedIn("profile.php", r -> {
            JSONObject profile = new JSONObject()
                    .put("username", r.account.optString("username"))
                    .put("email", r.account.optString("email"))
                    // The low-balance alert; the account's credit_limit is the shop's to set.
                    .put("credit_limit", AccountEndpoints.money(r.account.optDouble("min_balance", 0)))
                    .put("newsletter", r.account.optBoolean("newsletter"));
            for (String field : PROFILE_FIELDS) {
                profile.put(field, r.account.optString(field));
            }
            return ok().put("profile", profile);
        });

        server.signedIn("profile_save.php", r -> {
            if (r.param("first_name").trim().isEmpty() || r.param("last_name").trim().isEmpty()) {
                return fail("First name and last name are required");
            }
            double minBalance;
            try {
                minBalance = r.param("credit_limit").isEmpty() ? 0 : Double.parseDouble(r.param("credit_limit"));
            } catch (NumberFormatException e) {
                return fail("Minimum balance must be a number");
            }
            for (String field : PROFILE_FIELDS) {
                r.account.put(field, r.param(field));
            }
            r.account.put("min_balance", minBalance).put("newsletter", r.body.optBoolean("newsletter"));
            return ok();
        });

        server.signedIn("change_password.php", r -> {
            String password = r.param("password");
            if (!r.param("current").equals(r.account.optString("password"))) {
                return fail("Current password is incorrect");
            }
            if (!password.equals(r.param("confirmation"))) {
                return fail("The new passwords do not match");
            }
            String weakness = weakness(password);
            if (weakness != null) {
                return fail(weakness);
            }
            r.account.put("password", password);
            return ok();
        });

        server.signedIn("change_pin.php", r -> {
            if (!r.param("current").equals(r.account.optString("order_pin"))) {
                return fail("Current PIN is incorrect");
            }
            if (!r.param("pin").matches("[0-9]{4}")) {
                return fail("The PIN must be 4 digits");
            }
            if (!r.param("pin").equals(r.param("confirmation"))) {
                return fail("The new PINs do not match");
            }
            r.account.put("order_pin", r.param("pin"));
            return ok();
        });

        // While two-step is off every load makes a new secret; it is kept with the form token until
        // a right code from it turns two-step on.
        server.signedIn("two_step.php", r -> {
            if (r.account.optBoolean("two_step_enabled")) {
                return ok().put("enabled", true);
            }
            String secret = Totp.newSecret();
            String token = form(forms, r.account).put("secret", secret).getString("token");
            return ok().put("enabled", false).put("secret", secret).put("form_token", token)
                    .put("qr_url", ShopServer.BASE + "/two_step_qr.png?token=" + token);
        });

        server.page("/two_step_qr.png", r -> {
            JSONObject form = forms.get(r.query.getOrDefault("token", ""));
            if (form == null) {
                return new ShopServer.Response(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
            return new ShopServer.Response(200, "image/png", QrImageService.png(otpauth(form), 240));
        });

        server.signedIn("two_step_activate.php", r -> {
            JSONObject form = forms.get(r.param("form_token"));
            if (form == null || form.opt("account") != r.account || !form.has("secret")) {
                return fail("The page expired. Please reload it.");
            }
            if (!Totp.verify(form.getString("secret"), r.param("otp"))) {
                return fail("Wrong OTP. Please enter the current 6-digit code.");
            }
            forms.remove(r.param("form_token"));
            r.account.put("two_step_enabled", true).put("two_step_secret", form.getString("secret"));
            return ok();
        });

        server.signedIn("two_step_disable.php", r -> {
            r.account.put("two_step_enabled", false).remove("two_step_secret");
            return ok();
        });

        server.signedIn("telegram.php", r -> {
            JSONObject answer = ok().put("bot_username", BOT);
            if (r.account.optBoolean("telegram_paired")) {
                return answer.put("connected", true)
                        .put("place_order_enabled", r.account.optBoolean("telegram_place_order"))
                        .put("form_token", form(forms, r.account).getString("token"));
            }
            String code = UUID.randomUUID().toString().replace("-", "").substring(0, 12);
            pairings.put(code, r.account);
            return answer.put("connected", false)
                    .put("telegram_url", ShopServer.BASE + "/telegram/pair?start=" + code);
        });

        // Telegram's side: the bot pairs the account whose code its link carries.
        server.page("/telegram/pair", r -> {
            // Here a plain GET of this link pairs the account at once. With Telegram itself, the
            // start code reaches the bot only as the payload of a /start message, sent when the
            // user presses Start in the bot's chat.
            JSONObject account = pairings.remove(r.query.getOrDefault("start", ""));
            if (account == null) {
                return new ShopServer.Response(404, "text/html; charset=utf-8",
                        "<p>This pairing link is not valid.</p>".getBytes(StandardCharsets.UTF_8));
            }
            account.put("telegram_paired", true);
            return new ShopServer.Response(200, "text/html; charset=utf-8",
                    ("<p>@" + BOT + " is now paired with " + account.optString("username") + ".</p>")
                            .getBytes(StandardCharsets.UTF_8));
        });

        server.signedIn("telegram_settings_save.php", r -> {
            if (!r.param("pin").equals(r.account.optString("order_pin"))) {
                return fail("The order PIN is incorrect");
            }
            if (!used(forms, r)) {
                return fail("The page expired. Please reload it.");
            }
            r.account.put("telegram_place_order", r.body.optBoolean("place_order"));
            return ok();
        });

        server.signedIn("telegram_unpair.php", r -> {
            if (!used(forms, r)) {
                return fail("The page expired. Please reload it.");
            }
            r.account.remove("telegram_paired");
            r.account.remove("telegram_place_order");
            return ok();
        });

        // Allowed countries are kept as codes; the list offered is every ISO country.
        server.signedIn("login_security.php", r -> {
            JSONArray allowed = r.account.optJSONArray("login_countries");
            JSONArray countries = new JSONArray();
            for (Map.Entry<String, String> country : countries().entrySet()) {
                countries.put(new JSONObject().put("code", country.getValue()).put("name", country.getKey()));
            }
            return ok().put("ip_range", r.account.optString("login_ip_range"))
                    .put("selected_country_code", allowed == null ? "" : allowed.getString(allowed.length() - 1))
                    .put("countries", countries);
        });

        server.signedIn("login_security_save.php", r -> {
            String range = r.param("ip_range").trim();
            if (!range.isEmpty() && !range.matches(IP + "(\\s*,\\s*" + IP + ")*")) {
                return fail("Invalid IP range");
            }
            r.account.put("login_ip_range", range);
            return ok();
        });

        server.signedIn("login_country_add.php", r -> {
            String code = r.param("country").toUpperCase(Locale.US);
            if (!countries().containsValue(code)) {
                return fail("Unknown country");
            }
            if (!r.account.has("login_countries")) {
                r.account.put("login_countries", new JSONArray());
            }
            JSONArray allowed = r.account.getJSONArray("login_countries");
            for (int i = 0; i < allowed.length(); i++) {
                if (allowed.getString(i).equals(code)) {
                    return ok();
                }
            }
            allowed.put(code);
            return ok();
        });

        server.signedIn("login_security_reset.php", r -> {
            r.account.remove("login_ip_range");
            r.account.remove("login_countries");
            return ok();
        });

        // Every kind of e-mail is on until the account turns it off.
        server.signedIn("email_preference.php", r -> {
            JSONObject preferences = r.account.optJSONObject("email_preferences");
            if (preferences == null) {
                preferences = new JSONObject();
                for (String kind : EMAIL_KINDS) {
                    preferences.put(kind, true);
                }
            }
            if (r.method.equals("POST")) {
                for (String kind : EMAIL_KINDS) {
                    preferences.put(kind, r.body.optBoolean(kind));
                }
                r.account.put("email_preferences", preferences);
                return ok();
            }
            return ok().put("preferences", preferences);
        });
    }

    private static JSONObject form(Map<String, JSONObject> forms, JSONObject account) throws JSONException {
        String token = UUID.randomUUID().toString().replace("-", "");
        JSONObject form = new JSONObject().put("token", token).put("account", account);
        forms.put(token, form);
        return form;
    }

    /** Takes the request's form token if it was given to this account for the Telegram settings. */
    private static boolean used(Map<String, JSONObject> forms, ShopServer.Request r) {
        JSONObject form = forms.get(r.param("form_token"));
        if (form == null || form.opt("account") != r.account || form.has("secret")) {
            return false;
        }
        forms.remove(r.param("form_token"));
        return true;
    }

    /** Why the password is too weak, or null. */
    private static String weakness(String password) {
        if (password.length() < 8) {
            return "Password is too short";
        }
        if (!password.matches(".*[A-Z].*")) {
            return "Password must include at least one uppercase letter";
        }
        if (!password.matches(".*[a-z].*")) {
            return "Password must include at least one lowercase letter";
        }
        if (!password.matches(".*[0-9].*")) {
            return "Password must include at least one number";
        }
        if (!password.matches(".*[^A-Za-z0-9].*")) {
            return "Password must include at least one special character";
        }
        return null;
    }

    /** English country name to ISO code, sorted by name. */
    private static Map<String, String> countries() {
        Map<String, String> countries = new TreeMap<>(Collator.getInstance(Locale.US));
        for (String code : Locale.getISOCountries()) {
            countries.put(new Locale("", code).getDisplayCountry(Locale.US), code);
        }
        return countries;
    }

    /** The key URI that authenticator apps read from the QR code. */
    private static String otpauth(JSONObject form) throws Exception {
        String label = "ZenvoRix:" + ((JSONObject) form.get("account")).optString("username");
        return "otpauth://totp/" + URLEncoder.encode(label, "UTF-8").replace("+", "%20")
                + "?secret=" + form.getString("secret") + "&issuer=ZenvoRix";
    }
}
