// Part of the shop's server stand-in (see ShopServer): the open endpoints behind the sign-in
// screen's links, registration (RegisterActivity) and the password reset (ForgotPasswordActivity).
// Both are gated by a captcha session (Captcha), keyed by the registration token or the reset's
// session id. The reset mail's link opens a page of this stand-in that stands for the shop's reset
// form.
package com.zenvorix.stub;

import static com.zenvorix.stub.ShopServer.fail;
import static com.zenvorix.stub.ShopServer.ok;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class SignInEndpoints {

    private static final String EXPIRED = "Registration session expired. Please open registration again.";

    public static void register(ShopServer server) throws Exception {
        // The lists that registration's spinners show: languages, the currency, and the countries
        // with their states and cities.
        server.data.put("registration", new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/server/registration.json")), StandardCharsets.UTF_8)));

        server.on("register_init.php", request -> {
            JSONObject lists = server.data.getJSONObject("registration");
            JSONArray all = lists.getJSONArray("countries");
            JSONArray countries = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                countries.put(new JSONObject().put("name", all.getJSONObject(i).getString("name"))
                        .put("code", all.getJSONObject(i).getString("code")));
            }
            String token = UUID.randomUUID().toString().replace("-", "");
            return ok().put("registration_token", token)
                    .put("captcha", Captcha.issue(server, token))
                    .put("languages", lists.getJSONArray("languages"))
                    .put("default_language", lists.getString("default_language"))
                    .put("countries", countries)
                    .put("currency", lists.getJSONObject("currency"));
        });

        server.on("register_address.php", request -> {
            if (!Captcha.open(server, request.param("registration_token"))) {
                return fail(EXPIRED);
            }
            JSONObject country = find(server.data.getJSONObject("registration").getJSONArray("countries"),
                    "code", request.param("country_code"));
            if (request.param("type").equals("states")) {
                if (country == null) {
                    return fail("Could not load states");
                }
                JSONArray states = new JSONArray();
                for (int i = 0; i < country.getJSONArray("states").length(); i++) {
                    JSONObject state = country.getJSONArray("states").getJSONObject(i);
                    states.put(new JSONObject().put("name", state.getString("name"))
                            .put("code", state.getString("code")));
                }
                return ok().put("states", states);
            }
            JSONObject state = country == null ? null
                    : find(country.getJSONArray("states"), "code", request.param("state_code"));
            if (state == null) {
                return fail("Could not load cities");
            }
            return ok().put("cities", state.getJSONArray("cities"));
        });

        // Step 1 is checked on its own before the screen moves on.
        server.on("register_validate.php", request -> {
            if (!Captcha.open(server, request.param("registration_token"))) {
                return fail(EXPIRED);
            }
            JSONObject problem = checkAccount(server, request);
            return problem != null ? problem : ok();
        });

        server.on("register_submit.php", request -> {
            String token = request.param("registration_token");
            if (!Captcha.open(server, token)) {
                return fail(EXPIRED);
            }
            if (!Captcha.matches(server, token, request.param("captcha"))) {
                return fail("Verification captcha is wrong");
            }
            JSONObject problem = checkAccount(server, request);
            if (problem != null) {
                return problem;
            }
            for (String name : new String[]{"first_name", "last_name", "address1", "zip"}) {
                if (request.param(name).trim().isEmpty()) {
                    return fail("Complete all required billing fields");
                }
            }
            if (request.param("phonenumber").trim().isEmpty()) {
                return fail("Enter your mobile number");
            }
            JSONObject country = find(server.data.getJSONObject("registration").getJSONArray("countries"),
                    "code", request.param("country_code"));
            JSONObject state = country == null ? null
                    : find(country.getJSONArray("states"), "code", request.param("state_code"));
            if (state == null || find(state.getJSONArray("cities"), "id", request.param("city_code")) == null) {
                return fail("Select country, state and city");
            }
            if (!request.param("terms").equals("true")) {
                return fail("Please agree to the Terms of Service");
            }
            // The token is spent: its captcha no longer opens a registration.
            Captcha.forget(server, token);

            // The form has no username: it is made from the e-mail, numbered when taken.
            String email = request.param("email").trim();
            String base = email.substring(0, email.indexOf('@')).replaceAll("[^A-Za-z0-9_]", "")
                    .toLowerCase(Locale.US);
            String username = base;
            for (int n = 2; server.account(username) != null; n++) {
                username = base + n;
            }
            JSONObject account = new JSONObject()
                    .put("username", username)
                    .put("email", email)
                    .put("password", request.param("password"))
                    .put("first_name", request.param("first_name").trim())
                    .put("last_name", request.param("last_name").trim())
                    .put("address1", request.param("address1").trim())
                    .put("address2", request.param("address2").trim())
                    .put("city", request.param("city"))
                    .put("state", request.param("state"))
                    .put("country", request.param("country_code"))
                    .put("zip", request.param("zip").trim())
                    .put("phone", request.param("phonenumber").trim())
                    .put("language", request.param("language"))
                    .put("balance", 0.0)
                    .put("locked_amount", 0.0)
                    .put("credit_limit", 0.0)
                    .put("membership", "Silver");
            server.data.getJSONArray("accounts").put(account);
            server.mail(account, "Welcome to ZenvoRix", "Hello " + account.getString("first_name")
                    + ", your account is ready. Your username is " + username
                    + "; sign in with it or with this e-mail address and the password you chose.");
            return ok().put("message", "Registration successful. Check your email for login details.");
        });

        // Reset links, each naming the account whose password it sets once.
        Map<String, JSONObject> resets = new HashMap<>();

        // GET: a new reset session and its captcha. POST: the reset request of a user or e-mail.
        server.on("forgot_password.php", request -> {
            if (request.method.equals("GET")) {
                String sessionId = UUID.randomUUID().toString().replace("-", "");
                return ok().put("session_id", sessionId).put("captcha_base64", Captcha.issue(server, sessionId));
            }
            String sessionId = request.param("session_id");
            boolean right = Captcha.matches(server, sessionId, request.param("captcha"));
            // Every answer spends its picture; the screen fetches a new one after a refusal.
            Captcha.forget(server, sessionId);
            if (!right) {
                return fail("Verification captcha is wrong");
            }
            JSONObject account = server.account(request.param("users"));
            if (account == null) {
                return fail("User not found");
            }
            String reset = UUID.randomUUID().toString().replace("-", "");
            resets.put(reset, account);
            server.mail(account, "Password reset", "A password reset was requested for your account "
                    + account.getString("username") + ". Follow the reset link in this e-mail to choose a"
                    + " new password; if it was not you, ignore it.")
                    .put("action_url", ShopServer.BASE + "/password/reset?token=" + reset);
            return ok().put("message", "Password reset link sent successfully. Please check your registered"
                    + " email to reset your password.");
        });

        // The shop's reset form: a visit with the new password sets it and spends the link.
        server.page("/password/reset", r -> {
            String password = r.query.getOrDefault("password", "");
            JSONObject account = password.isEmpty() ? null : resets.remove(r.query.getOrDefault("token", ""));
            if (account == null) {
                return new ShopServer.Response(404, "text/html; charset=utf-8",
                        "<p>This reset link is not valid.</p>".getBytes(StandardCharsets.UTF_8));
            }
            account.put("password", password);
            return new ShopServer.Response(200, "text/html; charset=utf-8",
                    "<p>Your password was changed.</p>".getBytes(StandardCharsets.UTF_8));
        });
    }

    /**
     * The step-1 fields (e-mail, password and its confirmation, language): the failure for the
     * first wrong one, with the field it belongs to, or null when all are fine.
     */
    private static JSONObject checkAccount(ShopServer server, ShopServer.Request request) throws JSONException {
        String email = request.param("email").trim();
        String password = request.param("password");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            return fail("Enter a valid email address").put("field", "email");
        }
        if (server.account(email) != null) {
            return fail("Email already exists").put("field", "email");
        }
        // The same rules as the screen's password checklist.
        if (password.length() < 8 || !password.matches(".*[a-z].*") || !password.matches(".*[A-Z].*")
                || !password.matches(".*[0-9].*") || !password.matches(".*[!@#$%^&*?_~].*")) {
            return fail("Password must contain at least 8 characters, an uppercase letter, a lowercase"
                    + " letter, a number and a special character").put("field", "password");
        }
        if (!password.equals(request.param("confirmation"))) {
            return fail("Passwords do not match").put("field", "confirmation");
        }
        if (find(server.data.getJSONObject("registration").getJSONArray("languages"), "value",
                request.param("language")) == null) {
            return fail("Select language").put("field", "language");
        }
        return null;
    }

    /** The entry of the list whose field has the value, or null. */
    private static JSONObject find(JSONArray list, String field, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).optString(field).equals(value)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }
}
