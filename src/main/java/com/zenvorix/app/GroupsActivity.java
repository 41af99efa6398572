/*
 * Shows the service groups of one section, chosen by the server_type extra and fetched from the
 * server. A search box filters the groups as the user types, and tapping a card opens
 * ServicesActivity for that group. load fetches on a background thread and hands the parsed groups
 * to the UI thread, which replaces data and calls render to rebuild the cards. Each keystroke
 * calls render again over the same data. When the server marks the section as not allowed, the
 * list is cleared and search is disabled. Section names and some server messages are shown in
 * Arabic when that language is active.
 */
package com.zenvorix.app;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupsActivity extends AppCompatActivity {
    private LinearLayout container, sideMenu;
    private EditText search;
    private TextView info, closeMenuButton;
    private ImageButton menuButton;
    /**
     * Replaced on the UI thread by each load's list and read there by render.
     */
    private final List<Group> data = new ArrayList<>();
    /**
     * Sent as the server query parameter and passed on to ServicesActivity; it is 0 when the extra
     * is missing.
     */
    private int serverType = 0;
    /**
     * Used for the title when no non-blank section name is passed in.
     */
    private String sectionName = "IMEI Services";

    /**
     * One parsed group row. id is passed on to ServicesActivity, and count is shown on the card.
     */
    static class Group {
        int id, count;
        String name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_groups);
        SystemBarsHelper.apply(this, findViewById(R.id.groupsRoot));
        LanguageManager.applyLayoutDirection(this);

        serverType = getIntent().getIntExtra("server_type", 0);
        String passedSectionName = getIntent().getStringExtra("section_name");
        if (passedSectionName != null && !passedSectionName.trim().isEmpty()) {
            sectionName = passedSectionName;
        }

        TextView pageTitle = findViewById(R.id.pageTitle);
        if (pageTitle != null) {
            String safeSectionName = translateSectionName(sectionName);
            pageTitle.setText(getString(R.string.groups_title_format, safeSectionName));
        }
        container = findViewById(R.id.groupsContainer);
        search = findViewById(R.id.searchInput);
        info = findViewById(R.id.resultInfo);
        menuButton = findViewById(R.id.menuButton);
        sideMenu = findViewById(R.id.sideMenu);
        closeMenuButton = findViewById(R.id.closeMenuButton);

        AppSideMenu.setup(this, sideMenu, menuButton, closeMenuButton);

        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            // The filter is reapplied on every text change.
            public void onTextChanged(CharSequence text, int start, int before, int count) { render(); }
            public void afterTextChanged(Editable editable) {}
        });

        load();
    }

    /**
     * info shows the loading text until render or the blocked message replaces it. Errors appear
     * only as a toast.
     */
    private void load() {
        info.setText(R.string.groups_loading);
        new Thread(() -> {
            try {
                JSONObject json = Api.request(this, "groups.php?server=" + serverType);

                if (!json.optBoolean("success", false)) {
                    throw new Exception(translateServerMessage(json.optString("message", getString(R.string.groups_load_failed))));
                }

                // "allowed" defaults to true, so a response without that field is treated as
                // allowed.
                if (!json.optBoolean("allowed", true)) {
                    String blockedMessage = translateServerMessage(json.optString("message", getString(R.string.groups_not_available)));
                    runOnUiThread(() -> {
                        data.clear();
                        container.removeAllViews();
                        info.setText(blockedMessage);
                        search.setText("");
                        search.setEnabled(false);
                        Toast.makeText(this, blockedMessage, Toast.LENGTH_LONG).show();
                    });
                    return;
                }

                // Re-enables search, which the blocked branch would have disabled.
                runOnUiThread(() -> search.setEnabled(true));
                // getJSONArray throws when "groups" is missing, and that exception ends in the
                // toast below.
                JSONArray groups = json.getJSONArray("groups");
                // Filled off the UI thread and handed over on it, where render iterates it.
                List<Group> loaded = new ArrayList<>();
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject item = groups.getJSONObject(i);
                    Group g = new Group();
                    // Missing fields become 0 or "" through optInt and optString instead of
                    // failing the whole load.
                    g.id = item.optInt("id");
                    g.name = item.optString("name");
                    g.count = item.optInt("services_count");
                    loaded.add(g);
                }
                runOnUiThread(() -> {
                    data.clear();
                    data.addAll(loaded);
                    render();
                });
            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
            }
        }).start();
    }

    private void render() {
        // Case-insensitive substring match, so "sam" keeps "Samsung". An empty query keeps every
        // group.
        String q = search.getText().toString().trim().toLowerCase();
        container.removeAllViews();
        int shown = 0;
        for (Group g : data) {
            if (!q.isEmpty() && !g.name.toLowerCase().contains(q)) continue;
            shown++;
            TextView card = Ui.card(this, g.name, getString(R.string.groups_services_count, g.count), getString(R.string.groups_tap_to_open));
            // Each card's listener captures its own g, so every card opens its own group.
            card.setOnClickListener(v -> startActivity(new Intent(this, ServicesActivity.class)
                    .putExtra("group_id", g.id).putExtra("group_name", g.name).putExtra("server_type", serverType)));
            container.addView(card);
        }
        // The count is of matching groups only, not of everything loaded.
        info.setText(getString(R.string.groups_result_count, shown));
    }

    /**
     * Translates only when Arabic is active. It matches the trimmed lowercase name in singular or
     * plural form; any other name is returned unchanged.
     */
    private String translateSectionName(String name) {
        if (!LanguageManager.isArabic(this)) return name;
        if (name == null) return "";

        String n = name.trim().toLowerCase(Locale.US);
        switch (n) {
            case "imei services":
            case "imei service":
                return "خدمات IMEI";
            case "server services":
            case "server service":
                return "خدمات السيرفر";
            case "remote services":
            case "remote service":
                return "الخدمات عن بُعد";
            default:
                return name;
        }
    }

    /**
     * Maps two known English server messages to localized string resources when Arabic is active;
     * any other message passes through unchanged.
     */
    private String translateServerMessage(String message) {
        if (message == null || message.trim().isEmpty()) return "";
        if (!LanguageManager.isArabic(this)) return message;

        String m = message.trim().toLowerCase(Locale.US);

        if (m.contains("could not load groups")) {
            return getString(R.string.groups_load_failed);
        }

        if (m.contains("service section is not available") || m.contains("not available for your account")) {
            return getString(R.string.groups_not_available);
        }

        return message;
    }

}
