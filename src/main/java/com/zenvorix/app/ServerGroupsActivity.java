/*
 * Shows a searchable list of server service groups fetched from the API, with one card per group
 * that opens that group's service list. onCreate wires the search box and starts load, which
 * fetches on a background thread and posts the parsed groups to the UI thread. render is the only
 * code that draws cards; it reads data and the current search text, so it runs after each load and
 * on every keystroke. data is only changed on the UI thread.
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

public class ServerGroupsActivity extends Activity {
    static class Group {
        int id;
        String name;
        int count;
    }

    private final List<Group> data = new ArrayList<>();

    private LinearLayout container;
    private EditText search;
    private TextView info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups);
        ((TextView) findViewById(R.id.pageTitle)).setText("Server Service Groups");
        container = findViewById(R.id.groupsContainer);
        search = findViewById(R.id.searchInput);
        info = findViewById(R.id.resultInfo);
        search.setHint("Search server groups...");

        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every text change redraws from the full list, so no filtered state is kept between
            // keystrokes.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { render(); }
            @Override public void afterTextChanged(Editable s) {}
        });

        load();
    }

    private void load() {
        info.setText("Loading server groups...");
        new Thread(() -> {
            try {
                JSONObject r = Api.request(this, "server-groups.php");
                // A response without success set to true becomes an exception, so the catch below
                // shows the server's message as a toast.
                if (!r.optBoolean("success")) throw new Exception(r.optString("message"));
                JSONArray arr = r.getJSONArray("groups");
                // The list is filled here and handed over on the UI thread, where render reads it.
                List<Group> loaded = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    Group g = new Group();
                    // optInt and optString fill missing fields with 0 and an empty string instead
                    // of failing the whole load.
                    g.id = o.optInt("id");
                    g.name = o.optString("name");
                    g.count = o.optInt("services_count");
                    loaded.add(g);
                }
                runOnUiThread(() -> {
                    data.clear();
                    data.addAll(loaded);
                    render();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, e.getMessage() == null ? "Could not load server groups" : e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void render() {
        String q = search.getText().toString().trim().toLowerCase();
        container.removeAllViews();
        int shown = 0;
        for (Group g : data) {
            // The test is a case-insensitive substring match of the name against the trimmed
            // query; for example " pro " becomes "pro" and matches "iPhone Pro Tools". An empty
            // query shows every group.
            if (!q.isEmpty() && !g.name.toLowerCase().contains(q)) continue;
            shown++;
            TextView card = Ui.card(this, g.name, g.count + " services", "Tap to open");
            // group_id and group_name are the extras ServerServicesActivity reads in its onCreate.
            card.setOnClickListener(v -> startActivity(new Intent(this, ServerServicesActivity.class)
                    .putExtra("group_id", g.id)
                    .putExtra("group_name", g.name)));
            container.addView(card);
        }
        info.setText(shown + " groups");
    }

}
