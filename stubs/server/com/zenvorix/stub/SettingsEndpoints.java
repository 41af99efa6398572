// Part of the shop's server stand-in (see ShopServer): the settings screen's last sign-in record
// and the account's biometric sign-in flag.
package com.zenvorix.stub;

import static com.zenvorix.stub.ShopServer.ok;

public class SettingsEndpoints {

    public static void register(ShopServer server) {
        // login.php records {time, ip, country}; an account that never signed in has none, and
        // the answer then carries no last_login.
        server.signedIn("last_login.php", request ->
                ok().put("last_login", request.account.optJSONObject("last_login")));

        // The flag is per account: the device keeps the encrypted credentials, the server only
        // whether biometric sign-in is allowed for the account.
        server.signedIn("biometric_status.php", request ->
                ok().put("enabled", request.account.optBoolean("biometric_enabled")));

        server.signedIn("biometric_enable.php", request -> {
            request.account.put("biometric_enabled", true);
            return ok();
        });

        server.signedIn("biometric_disable.php", request -> {
            request.account.put("biometric_enabled", false);
            return ok();
        });
    }
}
