// Part of the shop's server stand-in (see ShopServer): the devices' push message tokens, kept per
// account and device.
package com.zenvorix.stub;

import static com.zenvorix.stub.ShopServer.ok;

import org.json.JSONObject;

public class PushEndpoints {

    public static void register(ShopServer server) {
        server.signedIn("register_fcm_token.php", request -> {
            if (!request.account.has("fcm_tokens")) {
                request.account.put("fcm_tokens", new JSONObject());
            }
            request.account.getJSONObject("fcm_tokens").put(request.param("device_id"), new JSONObject()
                    .put("fcm_token", request.param("fcm_token"))
                    .put("device_name", request.param("device_name"))
                    .put("app_language", request.param("app_language")));
            return ok();
        });
    }
}
