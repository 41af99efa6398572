/*
 * Lists the services of one server group, chosen by the group_id and group_name extras that
 * ServerGroupsActivity sends, with a live name search. load fetches the group's services on a
 * background thread and posts them to the UI thread, where data is replaced and render draws one
 * card per matching service. Each search keystroke also drives render, so it always rebuilds from
 * the full list. Tapping a card opens ServerServiceActivity for that service's id.
 */
package com.zenvorix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerServicesActivity extends Activity {
    static class Service {
        int id;
        String name;
        String price;
        String delivery;
    }

    private final List<Service> data = new ArrayList<>();

    private int groupId;
    private LinearLayout container;
    private EditText search;
    private TextView info;
    private TextView pricingInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_services);
        LanguageManager.applyLayoutDirection(this);

        // Without the extra the id is 0, and 0 is still used in the request.
        groupId = getIntent().getIntExtra("group_id", 0);
        String groupName = getIntent().getStringExtra("group_name");
        TextView title = findViewById(R.id.groupTitle);
        // A missing name falls back to a generic title.
        title.setText(groupName == null ? "Server Services" : groupName);

        container = findViewById(R.id.servicesContainer);
        search = findViewById(R.id.searchInput);
        info = findViewById(R.id.resultInfo);
        pricingInfo = findViewById(R.id.pricingInfo);
        search.setHint(R.string.services_search_hint);

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { render(); }
            @Override public void afterTextChanged(Editable s) {}
        });

        load();
    }

    private void load() {
        info.setText(R.string.services_loading);

        new Thread(() -> {
            try {
                JSONObject r = Api.request(this, "server-services.php?group_id=" + groupId);
                // An unsuccessful response is raised as an exception so the catch below reports
                // the server message as a toast.
                if (!r.optBoolean("success")) {
                    throw new Exception(r.optString("message"));
                }

                JSONArray arr = r.getJSONArray("services");
                // Filled off the UI thread and handed over on it, where render iterates it.
                List<Service> loaded = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    Service s = new Service();
                    s.id = o.optInt("id");
                    s.name = o.optString("name");
                    // Prices stay as the strings the API sent, defaulting to 0.000, so nothing is
                    // rounded or reformatted before display.
                    s.price = o.optString("price", "0.000");
                    s.delivery = o.optString("delivery_time");
                    loaded.add(s);
                }

                runOnUiThread(() -> {
                    // Clearing before adding replaces the earlier list, so a repeated load does
                    // not duplicate cards.
                    data.clear();
                    data.addAll(loaded);
                    // The pricing label is set only after a load succeeds and is not touched when
                    // loading fails.
                    pricingInfo.setText("Server pricing • USD");
                    render();
                });

            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this,
                        e.getMessage() == null ? "Could not load server services" : e.getMessage(),
                        Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void render() {
        String q = search.getText().toString().trim().toLowerCase();
        container.removeAllViews();
        int shown = 0;

        for (Service s : data) {
            // The test is a case-insensitive substring match of the service name against the
            // trimmed query; an empty query keeps every service.
            if (!q.isEmpty() && !s.name.toLowerCase().contains(q)) {
                continue;
            }

            shown++;
            TextView card = Ui.card(
                    this,
                    s.name,
                    "$" + s.price,
                    s.delivery == null || s.delivery.trim().isEmpty() ? getString(R.string.services_view_details) : DeliveryTimeTranslator.translate(this, s.delivery)
            );
            card.setOnClickListener(v -> startActivity(new Intent(this, ServerServiceActivity.class)
                    .putExtra("service_id", s.id)));
            container.addView(card);
        }

        // The count covers only the services that passed the filter, not the whole loaded list.
        info.setText(getString(R.string.services_result_count, shown));
    }
}
