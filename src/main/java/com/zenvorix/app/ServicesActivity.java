/*
 * Lists the services of one group fetched from the server, with a search box that filters them by
 * name as the user types, and opens a service's detail screen on tap. onCreate reads the group id,
 * server type and title from the intent, wires the search box to render, then calls load once.
 * load fetches on a background thread, parses the services and the pricing header, and on the UI
 * thread swaps them into data and calls render. render rebuilds every card from data and the
 * current query each time it runs.
 */
package com.zenvorix.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServicesActivity extends AppCompatActivity {
    /**
     * Holder for one parsed entry; missing JSON fields become 0 for id and an empty string for the
     * texts, as optInt and optString return.
     */
    static class Service {
        int id;
        String name;
        String price;
        String delivery;
    }

    /**
     * Replaced on the UI thread by each load's list and read there by render().
     */
    private final List<Service> data = new ArrayList<>();
    private LinearLayout container;
    private EditText search;
    private TextView info;
    private TextView pricingInfo;
    private int groupId;
    private int serverType = 0;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_services);
        SystemBarsHelper.apply(this, findViewById(R.id.servicesRoot));
        LanguageManager.applyLayoutDirection(this);
        // Both extras default to 0 when absent; both go into the request path in load, and
        // serverType is also passed on in each card's intent.
        groupId = getIntent().getIntExtra("group_id", 0);
        serverType = getIntent().getIntExtra("server_type", 0);
        String name = getIntent().getStringExtra("group_name");
        ((TextView) findViewById(R.id.groupTitle)).setText(name == null ? getString(R.string.services_title) : name);
        container = findViewById(R.id.servicesContainer);
        search = findViewById(R.id.searchInput);
        info = findViewById(R.id.resultInfo);
        pricingInfo = findViewById(R.id.pricingInfo);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after){}
            // Every keystroke rebuilds the whole list, and typing before load finishes renders the
            // still-empty data and shows a count of 0.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count){ render(); }
            @Override public void afterTextChanged(Editable s){}
        });
        load();
    }

    private void load() {
        info.setText(R.string.services_loading);
        new Thread(() -> {
            try {
                JSONObject res = Api.request(this, "services.php?server=" + serverType + "&group_id=" + groupId);
                // A reply without success true becomes an exception, so it takes the same toast
                // path as network or parse errors.
                if (!res.optBoolean("success")) throw new Exception(res.optString("message"));
                JSONObject pricing = res.optJSONObject("pricing");
                // A missing pricing or currency object falls back to the general group label and
                // to USD; for example, a reply with pricing but no currency shows the group name
                // with USD.
                String groupName = pricing == null ? getString(R.string.services_general) : pricing.optString("client_group", getString(R.string.services_general));
                JSONObject currency = pricing == null ? null : pricing.optJSONObject("currency");
                String currencyCode = currency == null ? "USD" : currency.optString("code", "USD");
                JSONArray arr = res.getJSONArray("services");
                // Filled off the UI thread and handed over on it, where render iterates it.
                List<Service> loaded = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    Service s = new Service();
                    s.id = o.optInt("id");
                    s.name = o.optString("name");
                    s.price = o.optString("price");
                    s.delivery = o.optString("delivery_time");
                    loaded.add(s);
                }
                runOnUiThread(() -> {
                    data.clear();
                    data.addAll(loaded);
                    pricingInfo.setText(getString(R.string.services_pricing_format, groupName, currencyCode));
                    render();
                });
            } catch (Exception e) {
                // On failure, data and the loading text stay as they were, and a blank or missing
                // message shows the generic load-failed text instead.
                runOnUiThread(() -> Toast.makeText(this, e.getMessage() == null || e.getMessage().trim().isEmpty() ? getString(R.string.services_load_failed) : e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void render() {
        // The query is trimmed and lowercased, and names are lowercased too, so " Foo " matches
        // "Big FOO pack"; an empty query keeps every entry.
        String q = search.getText().toString().trim().toLowerCase();
        container.removeAllViews();
        int count = 0;
        for (Service s : data) {
            if (!q.isEmpty() && !s.name.toLowerCase().contains(q)) continue;
            count++;
            // A blank delivery time shows the view-details label instead of going through the
            // translator.
            String delivery = s.delivery == null || s.delivery.trim().isEmpty() ? getString(R.string.services_view_details) : DeliveryTimeTranslator.translate(this, s.delivery);
            TextView card = Ui.card(this, s.name, "$" + s.price, delivery);
            // The lambda captures this card's own s, so each card opens its own service id
            // together with the current server type.
            card.setOnClickListener(v -> startActivity(new Intent(this, ServiceActivity.class).putExtra("service_id", s.id).putExtra("server_type", serverType)));
            container.addView(card);
        }
        info.setText(getString(R.string.services_result_count, count));
    }
}
