/*
 * Loads one server service by the service_id extra and shows its name, its price with an optional
 * delivery time, and its info markup in a WebView. The request runs on a background thread, and
 * all view updates are posted back to the UI thread.
 */
package com.zenvorix.app;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONObject;

public class ServerServiceActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_service);
        LanguageManager.applyLayoutDirection(this);

        // A missing extra gives 0, which is still sent as the id.
        int serviceId = getIntent().getIntExtra("service_id", 0);
        TextView title = findViewById(R.id.serviceTitle);
        TextView meta = findViewById(R.id.serviceMeta);
        WebView web = findViewById(R.id.serviceWeb);
        web.getSettings().setJavaScriptEnabled(false);

        new Thread(() -> {
            try {
                JSONObject r = Api.request(this, "server-service.php?id=" + serviceId);
                if (!r.optBoolean("success")) throw new Exception(r.optString("message"));
                JSONObject s = r.getJSONObject("service");
                // Each field has a fallback, so a service object with missing keys still renders,
                // with the price reading 0.000.
                String name = s.optString("name", "Server Service Details");
                String price = s.optString("price", "0.000");
                String delivery = s.optString("delivery_time", "");
                String info = s.optString("info", "");
                runOnUiThread(() -> {
                    title.setText(name);
                    // The separator and delivery part are added only when the API sent a non-empty
                    // delivery time, which DeliveryTimeTranslator turns into display text.
                    meta.setText("$" + price + (delivery.isEmpty() ? "" : "  •  " + DeliveryTimeTranslator.translate(this, delivery)));
                    String html = "<html><head><meta name='viewport' content='width=device-width,initial-scale=1'>" +
                            "<style>body{font-family:Arial,sans-serif;padding:14px;color:#182236;line-height:1.55;}" +
                            "img{max-width:100%;height:auto;}table{max-width:100%;}</style></head><body>" + info + "</body></html>";
                    // The info text goes into the body as HTML, and the base URL lets relative
                    // image and link paths in it resolve.
                    web.loadDataWithBaseURL("https://shop.example/", html, "text/html", "UTF-8", null);
                });
            } catch (Exception e) {
                // On failure, the error text replaces the meta line instead of appearing as a
                // toast.
                runOnUiThread(() -> meta.setText(e.getMessage() == null ? "Could not load server service" : e.getMessage()));
            }
        }).start();
    }
}
