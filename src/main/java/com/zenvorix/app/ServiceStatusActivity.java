/*
 * Shows the status of every IMEI or server service, grouped by service group, with tabs to switch
 * type and a search box that filters the loaded rows. currentType picks which list loadServices
 * requests, and each answer is checked against currentType again on the UI thread and dropped if
 * the tab changed meanwhile. Parsed rows go to ServiceStatusAdapter, whose filter returns how many
 * service rows stay visible; that count and totalServices feed updateFilteredCount, which writes
 * the count line. The empty view follows the filtered count, so it shows both for an empty list
 * and for a query with no match.
 */
package com.zenvorix.app;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceStatusActivity extends AppCompatActivity {

    private ImageButton menuButton;
    private LinearLayout sideMenu;
    private TextView closeMenuButton;

    private TextView imeiTab;
    private TextView serverTab;
    private EditText serviceSearch;
    private TextView serviceCountText;
    private TextView serviceStatusEmpty;
    private ProgressBar serviceStatusProgress;
    private RecyclerView serviceStatusRecycler;

    private ServiceStatusAdapter adapter;

    /**
     * Either "imei" or "server"; it is sent as the type query parameter and compared with the type
     * of each pending answer.
     */
    private String currentType = "imei";
    /**
     * The number of service rows, not counting group headers, in the last accepted load; it is
     * used as the total in the count text.
     */
    private int totalServices = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_service_status);
        SystemBarsHelper.apply(this, findViewById(R.id.serviceStatusContent));
        LanguageManager.applyLayoutDirection(this);

        // The root view's direction is set here as well as by applyLayoutDirection, following
        // LanguageManager.isArabic.
        View rootView = findViewById(android.R.id.content);
        if (LanguageManager.isArabic(this)) {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            rootView.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            rootView.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        menuButton = findViewById(R.id.menuButton);
        sideMenu = findViewById(R.id.sideMenu);
        closeMenuButton = findViewById(R.id.closeMenuButton);
        AppSideMenu.setup(this, sideMenu, menuButton, closeMenuButton);

        imeiTab = findViewById(R.id.imeiTab);
        serverTab = findViewById(R.id.serverTab);
        serviceSearch = findViewById(R.id.serviceSearch);
        serviceCountText = findViewById(R.id.serviceCountText);
        serviceStatusEmpty = findViewById(R.id.serviceStatusEmpty);
        serviceStatusProgress = findViewById(R.id.serviceStatusProgress);
        serviceStatusRecycler = findViewById(R.id.serviceStatusRecycler);

        adapter = new ServiceStatusAdapter();
        serviceStatusRecycler.setLayoutManager(new LinearLayoutManager(this));
        serviceStatusRecycler.setAdapter(adapter);

        imeiTab.setOnClickListener(v -> {
            // Tapping the tab that is already selected does nothing, so no duplicate request is
            // sent.
            if (currentType.equals("imei")) return;

            currentType = "imei";
            // Clearing the search runs the text watcher, which filters the old rows and rewrites
            // the count; the new load then replaces that with the loading text.
            serviceSearch.setText("");
            updateTabs();
            loadServices();
        });

        serverTab.setOnClickListener(v -> {
            if (currentType.equals("server")) return;

            currentType = "server";
            serviceSearch.setText("");
            updateTabs();
            loadServices();
        });

        serviceSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering works on the rows already loaded, so typing never makes a request.
                int filteredCount = adapter.filter(s.toString());
                updateFilteredCount(filteredCount);

                if (filteredCount == 0) {
                    serviceStatusEmpty.setVisibility(View.VISIBLE);
                } else {
                    serviceStatusEmpty.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        updateTabs();
        loadServices();
    }

    private void updateTabs() {
        // The selected tab gets the primary colour at full opacity, and the other tab gets the
        // secondary colour at 0.65.
        int selected = getColor(R.color.text_primary);
        int normal = getColor(R.color.text_secondary);

        if (currentType.equals("imei")) {
            imeiTab.setTextColor(selected);
            serverTab.setTextColor(normal);
            imeiTab.setAlpha(1f);
            serverTab.setAlpha(0.65f);
        } else {
            serverTab.setTextColor(selected);
            imeiTab.setTextColor(normal);
            serverTab.setAlpha(1f);
            imeiTab.setAlpha(0.65f);
        }
    }

    private void loadServices() {
        // Progress is shown and the empty view hidden before the request, so the old empty state
        // does not show during loading.
        serviceStatusProgress.setVisibility(View.VISIBLE);
        serviceStatusEmpty.setVisibility(View.GONE);
        serviceCountText.setText(R.string.service_status_loading);

        // The type is read here, on the UI thread, so a later tab switch cannot change this
        // request; an answer that comes after a switch is dropped.
        final String type = currentType;
        final String endpoint = "service_status.php?type=" + type;

        new Thread(() -> {
            try {
                JSONObject response = Api.request(this, endpoint);

                if (!response.optBoolean("success", false)) {
                    // The server message, or a default text when it is absent, appears as a toast
                    // while the count line shows the generic error; the empty view is not made
                    // visible on this path.
                    String message = response.optString("message", getString(R.string.service_status_unable_load));

                    runOnUiThread(() -> {
                        if (!type.equals(currentType)) return;
                        serviceStatusProgress.setVisibility(View.GONE);
                        serviceCountText.setText(R.string.service_status_unable_load);
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                    });
                    return;
                }

                JSONArray groups = response.optJSONArray("groups");
                List<ServiceStatusAdapter.Row> rows = new ArrayList<>();
                int count = 0;

                // Groups that are null, lack a services array or have an empty one add no header;
                // each kept group adds one header row followed by its service rows. For example,
                // group A with two services and group B with none give three rows, header A and
                // its two services, with a count of 2.
                if (groups != null) {
                    for (int i = 0; i < groups.length(); i++) {
                        JSONObject group = groups.optJSONObject(i);
                        if (group == null) continue;

                        String groupName = group.optString("name", "");
                        JSONArray services = group.optJSONArray("services");
                        if (services == null || services.length() == 0) continue;

                        rows.add(ServiceStatusAdapter.Row.group(groupName));

                        for (int j = 0; j < services.length(); j++) {
                            JSONObject service = services.optJSONObject(j);
                            if (service == null) continue;

                            rows.add(ServiceStatusAdapter.Row.service(
                                    service.optString("name", ""),
                                    service.optString("price", ""),
                                    service.optString("status", "unknown")
                            ));

                            count++;
                        }
                    }
                }

                int finalCount = count;

                runOnUiThread(() -> {
                    if (!type.equals(currentType)) return;
                    serviceStatusProgress.setVisibility(View.GONE);

                    // totalServices and the rows are set together so the filtered count and the
                    // list agree; a query typed while loading filters them at once.
                    totalServices = finalCount;
                    adapter.setRows(rows);

                    // The current query is applied again at once, so text typed while loading
                    // still filters the new rows.
                    int shown = adapter.filter(serviceSearch.getText().toString());
                    updateFilteredCount(shown);
                    serviceStatusEmpty.setVisibility(shown == 0 ? View.VISIBLE : View.GONE);
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (!type.equals(currentType)) return;
                    serviceStatusProgress.setVisibility(View.GONE);

                    // When the message is AUTH_REDIRECT, only the progress bar is hidden; no error
                    // text, empty view or toast follows.
                    if ("AUTH_REDIRECT".equals(e.getMessage())) return;

                    serviceCountText.setText(R.string.service_status_unable_load);
                    serviceStatusEmpty.setVisibility(View.VISIBLE);

                    String message = e.getMessage() != null
                            ? e.getMessage()
                            : getString(R.string.service_status_unable_load);

                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    private void updateFilteredCount(int filteredCount) {
        // The choice depends on the trimmed query: when it is empty only the total is shown;
        // otherwise the text shows filtered of total, for example 3 of 40.
        String rawQuery = serviceSearch.getText().toString().trim();

        if (rawQuery.isEmpty()) {
            serviceCountText.setText(getString(R.string.service_status_count, totalServices));
        } else {
            serviceCountText.setText(getString(
                    R.string.service_status_filtered_count,
                    filteredCount,
                    totalServices
            ));
        }
    }
}
