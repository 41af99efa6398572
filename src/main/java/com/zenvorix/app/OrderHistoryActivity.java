/*
 * Shows the user's orders from the server as a list of cards. The list is filtered by order type
 * and status, and a free-text search mode replaces paging. onCreate reads the type and status from
 * the launching intent, wires the search field, the status popup and the side menu, then calls
 * loadHistory. loadHistory and loadSearchResults both clear the list, call Api on a worker thread
 * and pass the JSON orders back to the UI thread, where renderOrders builds the cards and, outside
 * search mode, the page controls. Every filter change resets currentPage to 1 before reloading,
 * and tapping a card opens the details screen with that order's JSON.
 */
package com.zenvorix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderHistoryActivity extends AppCompatActivity {

    private LinearLayout historyContainer;
    private TextView historyTitle;
    private TextView statusFilterBar;
    private TextView historyInfo;
    private ProgressBar historyProgress;

    /**
     * Order type requested. 1 and 2 select the server and remote title labels, and any other value
     * gets the IMEI label. -1 shows all types: it gives an empty title label and a type line on
     * each card, and is sent to the server as 0.
     */
    private int serverType = 0;
    /**
     * The popup only ever sets "all", "available", "pending" or "rejected". An intent may supply
     * any string, which is trimmed and lowercased, and unknown values fall into the "all" branches
     * of the title and the filter bar.
     */
    private String statusFilter = "all";

    /**
     * One-based page index, read only by paged history requests. totalPages is overwritten by each
     * history response and kept at least 1.
     */
    private int currentPage = 1;
    private int totalPages = 1;

    private EditText orderSearchInput;
    private TextView applyFiltersButton;

    /**
     * True while search results are shown. It hides pagination, and it makes picking the already
     * active status in the popup still reload plain history.
     */
    private boolean searchMode = false;
    private String searchQuery = "";

private ImageButton menuButton;
private LinearLayout sideMenu;
private TextView closeMenuButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the saved language step comes before the layout is
        // inflated.
        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_order_history);
        SystemBarsHelper.apply(this, findViewById(R.id.orderHistoryRoot));
        LanguageManager.applyLayoutDirection(this);

        View rootView = findViewById(android.R.id.content);

        // Sets the direction on the content root as well, RTL for Arabic and LTR otherwise, so
        // views built later in code inherit it.
        if (LanguageManager.isArabic(this)) {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            rootView.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            rootView.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        historyContainer = findViewById(R.id.historyContainer);
        historyTitle = findViewById(R.id.historyTitle);
        historyInfo = findViewById(R.id.historyInfo);
        historyProgress = findViewById(R.id.historyProgress);
        orderSearchInput = findViewById(R.id.orderSearchInput);
        applyFiltersButton = findViewById(R.id.applyFiltersButton);
        statusFilterBar = findViewById(R.id.statusFilterBar);
menuButton = findViewById(R.id.menuButton);
sideMenu = findViewById(R.id.sideMenu);
closeMenuButton = findViewById(R.id.closeMenuButton);
        AppSideMenu.setup(this, sideMenu, menuButton, closeMenuButton);

        serverType = getIntent().getIntExtra("server_type", 0);
// getStringExtra returns null when the extra is absent. Null or blank falls back to "all" before
// the value is normalised below.
statusFilter = getIntent().getStringExtra("status_filter");

if (statusFilter == null || statusFilter.trim().isEmpty()) {
    statusFilter = "all";
}

statusFilter = statusFilter.trim().toLowerCase();
        updateStatusFilterBar();
        updateHistoryTitle();
        // An empty query leaves search mode and reloads page 1 of history. A non-empty query
        // switches to search, which ignores currentPage.
        applyFiltersButton.setOnClickListener(view -> {
    String query = orderSearchInput.getText().toString().trim();

    if (query.isEmpty()) {
        searchMode = false;
        searchQuery = "";
        currentPage = 1;
        loadHistory();
    } else {
        searchMode = true;
        searchQuery = query;
        loadSearchResults();
    }
});

// The keyboard's search action reuses the button handler through performClick, so both paths share
// the same logic. Other actions return false so their default handling still runs.
orderSearchInput.setOnEditorActionListener((textView, actionId, event) -> {
    if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
        applyFiltersButton.performClick();
        return true;
    }

    return false;
});

// Menu items are added by title only, with no ids. A selection is therefore mapped back by
// comparing its title with the same string resources, and anything unmatched, including the "all"
// item, becomes "all".
statusFilterBar.setOnClickListener(view -> {
    PopupMenu popupMenu = new PopupMenu(OrderHistoryActivity.this, statusFilterBar);

    popupMenu.getMenu().add(getString(R.string.history_filter_all));
    popupMenu.getMenu().add(getString(R.string.history_filter_successful));
    popupMenu.getMenu().add(getString(R.string.history_filter_process));
    popupMenu.getMenu().add(getString(R.string.history_filter_rejected));

    popupMenu.setOnMenuItemClickListener(item -> {
        String selectedTitle = item.getTitle().toString();

        String newFilter;

        if (selectedTitle.equals(getString(R.string.history_filter_successful))) {
            newFilter = "available";
        } else if (selectedTitle.equals(getString(R.string.history_filter_process))) {
            newFilter = "pending";
        } else if (selectedTitle.equals(getString(R.string.history_filter_rejected))) {
            newFilter = "rejected";
        } else {
            newFilter = "all";
        }

        // Re-picking the active filter while browsing history has nothing to reload. In search
        // mode the same filter still clears the search and reloads history.
        if (newFilter.equals(statusFilter) && !searchMode) {
            return true;
        }

        statusFilter = newFilter;
        currentPage = 1;
        searchMode = false;
        searchQuery = "";

        // Clears the search box as well, because onBackPressed treats any non-empty text as an
        // active search.
        if (orderSearchInput != null) {
            orderSearchInput.setText("");
            orderSearchInput.clearFocus();
        }

        updateStatusFilterBar();
        updateHistoryTitle();
        loadHistory();

        return true;
    });

    popupMenu.show();
});

        loadHistory();
    }

    /**
     * Shows the active filter's label on the bar, coloured success, warning, danger or primary to
     * match. The "  ▼" suffix marks the bar as a dropdown, and the null check stops the method
     * before the bar is touched.
     */
    private void updateStatusFilterBar() {
    if (statusFilterBar == null) {
        return;
    }

    String selectedStatusText;

    if (statusFilter.equals("available")) {
    selectedStatusText = getString(R.string.history_filter_successful);
    statusFilterBar.setTextColor(getColor(R.color.success));
} else if (statusFilter.equals("pending")) {
    selectedStatusText = getString(R.string.history_filter_process);
    statusFilterBar.setTextColor(getColor(R.color.warning));
} else if (statusFilter.equals("rejected")) {
    selectedStatusText = getString(R.string.history_filter_rejected);
    statusFilterBar.setTextColor(getColor(R.color.danger));
} else {
    selectedStatusText = getString(R.string.history_filter_all);
    statusFilterBar.setTextColor(getResources().getColor(R.color.text_primary));
}

    statusFilterBar.setText(selectedStatusText + "  ▼");
}

    /**
     * Builds the title from one of four status format strings, each given the type label. For
     * serverType -1 the label is "", so the title carries no type.
     */
    private void updateHistoryTitle() {
    String typeLabel;

    if (serverType == -1) {
        typeLabel = "";
    } else if (serverType == 1) {
        typeLabel = getString(R.string.history_type_server);
    } else if (serverType == 2) {
        typeLabel = getString(R.string.history_type_remote);
    } else {
        typeLabel = getString(R.string.history_type_imei);
    }

    if (statusFilter.equals("available")) {
        historyTitle.setText(getString(R.string.history_title_successful, typeLabel));
    } else if (statusFilter.equals("pending")) {
        historyTitle.setText(getString(R.string.history_title_process, typeLabel));
    } else if (statusFilter.equals("rejected")) {
        historyTitle.setText(getString(R.string.history_title_rejected, typeLabel));
    } else {
        historyTitle.setText(getString(R.string.history_title_default, typeLabel));
    }
}

    /**
     * Shows the spinner and loading text and clears the cards on the UI thread first. The worker
     * then builds its request from whatever the shared fields hold when it runs.
     */
    private void loadHistory() {
        historyProgress.setVisibility(View.VISIBLE);
        historyInfo.setText(R.string.history_loading);
        historyContainer.removeAllViews();

        new Thread(() -> {
            try {
                int requestServer = serverType;

                if (requestServer == -1) {
                    requestServer = 0;
                }

                // Example: serverType -1, filter "pending", page 2 gives
                // "order_history.php?server=0&status=pending&page=2". The status is not
                // URL-encoded here, unlike in the search request.
                String url = "order_history.php"
                        + "?server=" + requestServer
                        + "&status=" + statusFilter
                        + "&page=" + currentPage;

                JSONObject response = Api.request(OrderHistoryActivity.this, url);

                // Checked before success. An expired session only hides the spinner and shows the
                // server's message in a toast, leaving the loading text in place and no cards.
                if (response.optBoolean("session_expired", false)) {
                    runOnUiThread(() -> {
                        historyProgress.setVisibility(View.GONE);
                        Toast.makeText(
        OrderHistoryActivity.this,
        response.optString(
                "message",
                getString(R.string.history_session_expired)
        ),
        Toast.LENGTH_LONG
).show();                    });

                    return;
                }

                // Throwing sends a failed response through the same catch block as errors, with
                // the server's message or the default text.
                if (!response.optBoolean("success", false)) {
                    throw new Exception(response.optString("message", getString(R.string.history_load_failed)));
                }

                JSONArray orders = response.optJSONArray("orders");
                // A missing field gives 1 through the optInt default. A 0 or negative value is
                // raised to 1 so the "page / total" text and the next-button check stay in range.
                totalPages = response.optInt("total_pages", 1);

                if (totalPages < 1) {
                    totalPages = 1;
                }

                runOnUiThread(() -> {
                    historyProgress.setVisibility(View.GONE);

                    // A missing or empty array shows the no-orders text with no pagination row,
                    // even when currentPage is above 1.
                    if (orders == null || orders.length() == 0) {
                        historyInfo.setText(R.string.history_no_orders);
                        return;
                    }

                    int count = orders.length();

                    // The format string gets the count, current page and total pages, for example
                    // 10 orders on page 2 of 5. The singular resource is used only when the count
                    // is exactly 1.
                    historyInfo.setText(
        getString(
                count == 1
                        ? R.string.history_single_order_page
                        : R.string.history_multiple_orders_page,
                count,
                currentPage,
                totalPages
        )
);
                    renderOrders(orders);
                });

            } catch (Exception e) {
                // Any exception from the request, the response checks or the code above lands
                // here. The toast shows the exception message, or the default text when the
                // message is null.
                runOnUiThread(() -> {
                    historyProgress.setVisibility(View.GONE);
                    historyInfo.setText(R.string.history_load_orders_failed);
Toast.makeText(
        OrderHistoryActivity.this,
        e.getMessage() == null
                ? getString(R.string.history_load_failed)
                : e.getMessage(),
        Toast.LENGTH_LONG
).show();                });
            }
        }).start();
    }

    /**
     * Searches within the current type and status, without paging. A blank query turns search mode
     * off and loads plain history instead.
     */
    private void loadSearchResults() {
    String query = searchQuery == null ? "" : searchQuery.trim();

    if (query.isEmpty()) {
        searchMode = false;
        loadHistory();
        return;
    }

    historyProgress.setVisibility(View.VISIBLE);
    historyInfo.setText(R.string.history_searching);
    historyContainer.removeAllViews();

    new Thread(() -> {
        try {
            int requestServer = serverType;

            if (requestServer == -1) {
                requestServer = 0;
            }

            // Both the query and the status are URL-encoded as UTF-8, so for example "abc 1" is
            // sent as "abc+1".
            String encodedQuery = java.net.URLEncoder.encode(query, "UTF-8");

            String url = "order_search.php"
                    + "?server=" + requestServer
                    + "&status=" + java.net.URLEncoder.encode(statusFilter, "UTF-8")
                    + "&q=" + encodedQuery;

            JSONObject response = Api.request(OrderHistoryActivity.this, url);

            if (response.optBoolean("session_expired", false)) {
                runOnUiThread(() -> {
                    historyProgress.setVisibility(View.GONE);
                    Toast.makeText(
        OrderHistoryActivity.this,
        response.optString(
                "message",
                getString(R.string.history_session_expired)
        ),
        Toast.LENGTH_LONG
).show();                });

                return;
            }

            if (!response.optBoolean("success", false)) {
                throw new Exception(response.optString("message", getString(R.string.history_search_failed)));
            }

            JSONArray orders = response.optJSONArray("orders");

            // No pagination follows search results. The info text formats the count and the query
            // that was searched.
            runOnUiThread(() -> {
                historyProgress.setVisibility(View.GONE);

                if (orders == null || orders.length() == 0) {
                    historyInfo.setText(R.string.history_no_matching_orders);
                    return;
                }

                int count = orders.length();

                historyInfo.setText(
        getString(
                count == 1
                        ? R.string.history_single_search_result
                        : R.string.history_multiple_search_results,
                count,
                query
        )
);
                renderOrders(orders);
            });

        } catch (Exception e) {
            // Covers encoding, request and response failures alike, with the search-specific
            // default text when the exception has no message.
            runOnUiThread(() -> {
                historyProgress.setVisibility(View.GONE);
                historyInfo.setText(R.string.history_search_failed);

                Toast.makeText(
        OrderHistoryActivity.this,
        e.getMessage() == null
                ? getString(R.string.history_search_error)
                : e.getMessage(),
        Toast.LENGTH_LONG
).show();            });
        }
    }).start();
}

    /**
     * Clears the container again, then adds one card per object entry and skips entries that are
     * not objects. Missing fields default to 0 for the id and "" for the text fields.
     */
    private void renderOrders(JSONArray orders) {
        historyContainer.removeAllViews();

        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);

            if (order == null) {
                continue;
            }

            int orderId = order.optInt("id", 0);
            String typeLabel = order.optString("type_label", "");
            String status = order.optString("status", "");
            String service = order.optString("service", "");
            String submittedOn = order.optString("submitted_on", "");

            LinearLayout orderCard = new LinearLayout(this);
            orderCard.setOrientation(LinearLayout.VERTICAL);
            orderCard.setPadding(dp(16), dp(15), dp(16), dp(15));
            orderCard.setBackgroundResource(R.drawable.bg_card);
            orderCard.setClickable(true);
            orderCard.setFocusable(true);

            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            cardParams.bottomMargin = dp(12);
            orderCard.setLayoutParams(cardParams);

            // The type line appears only in the all-types view (-1), because otherwise the title
            // already names the type.
            if (serverType == -1 && !typeLabel.trim().isEmpty()) {
                TextView typeText = new TextView(this);
                typeText.setText(translateOrderType(typeLabel));
                typeText.setTextSize(11);
                typeText.setTextColor(getColor(R.color.accent));
                typeText.setTypeface(null, android.graphics.Typeface.BOLD);
                typeText.setPadding(0, 0, 0, dp(7));
                orderCard.addView(typeText);
            }

            TextView serviceText = new TextView(this);
            serviceText.setText(service);
            serviceText.setTextSize(16);
            serviceText.setTextColor(getResources().getColor(R.color.text_primary));
            serviceText.setTypeface(null, android.graphics.Typeface.BOLD);
            serviceText.setMaxLines(4);
            serviceText.setEllipsize(android.text.TextUtils.TruncateAt.END);
            serviceText.setLineSpacing(0, 1.08f);
            orderCard.addView(serviceText);

            TextView orderIdText = new TextView(this);
            orderIdText.setText("#" + orderId);
            orderIdText.setTextSize(14);
            orderIdText.setTextColor(getColor(R.color.accent));
            orderIdText.setPadding(0, dp(8), 0, dp(4));
            orderCard.addView(orderIdText);

            TextView statusText = new TextView(this);
            statusText.setText(translateOrderStatus(status));
            statusText.setTextSize(14);
            statusText.setMaxLines(2);
            statusText.setEllipsize(android.text.TextUtils.TruncateAt.END);

            // Colour comes from substrings of the raw status, not the translated one. "success" or
            // "available" gives the success colour; "reject", "cancel" or "fail" gives danger;
            // anything else, including pending, unknown or empty, gives warning. Example:
            // "Rejected by provider" is danger.
            String statusLower = status.trim().toLowerCase();

            if (statusLower.contains("success") || statusLower.contains("available")) {
    statusText.setTextColor(getColor(R.color.success));
} else if (statusLower.contains("reject") || statusLower.contains("cancel") || statusLower.contains("fail")) {
    statusText.setTextColor(getColor(R.color.danger));
} else {
    statusText.setTextColor(getColor(R.color.warning));
}

            orderCard.addView(statusText);

            if (!submittedOn.trim().isEmpty()) {
                TextView dateText = new TextView(this);
                dateText.setText(submittedOn);
                dateText.setTextSize(12);
                dateText.setMaxLines(2);
                dateText.setEllipsize(android.text.TextUtils.TruncateAt.END);
                dateText.setTextColor(getResources().getColor(R.color.text_secondary));
                dateText.setPadding(0, dp(6), 0, 0);
                orderCard.addView(dateText);
            }

            // The lambda captures this iteration's order object, so each card opens its own list
            // entry as it is.
            orderCard.setOnClickListener(view -> openOrderDetails(order));

            historyContainer.addView(orderCard);
        }

        // Only paged history gets controls, because search results arrive unpaged.
        if (!searchMode) {
            addPaginationControls();
        }
    }

    /**
     * Adds nothing for a single page. Otherwise it builds a row of previous, "current / total" and
     * next, weighted 1, 0.65 and 1. A disabled button is drawn at 35% alpha and has no click
     * listener.
     */
    private void addPaginationControls() {
        if (totalPages <= 1) {
            return;
        }

        LinearLayout pagination = new LinearLayout(this);
        pagination.setOrientation(LinearLayout.HORIZONTAL);
        pagination.setGravity(Gravity.CENTER);
        pagination.setPadding(0, dp(10), 0, dp(28));

        LinearLayout.LayoutParams paginationParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        pagination.setLayoutParams(paginationParams);

        TextView previousButton = new TextView(this);
        previousButton.setText(R.string.history_previous);
        previousButton.setSingleLine(true);
        previousButton.setEllipsize(android.text.TextUtils.TruncateAt.END);
        previousButton.setGravity(Gravity.CENTER);
        previousButton.setTextSize(14);
        previousButton.setTypeface(null, android.graphics.Typeface.BOLD);
        previousButton.setPadding(dp(10), dp(13), dp(10), dp(13));
        previousButton.setBackgroundResource(R.drawable.bg_card);

        LinearLayout.LayoutParams previousParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        );
        previousButton.setLayoutParams(previousParams);

        if (currentPage <= 1) {
            previousButton.setEnabled(false);
            previousButton.setAlpha(0.35f);
        } else {
            previousButton.setEnabled(true);
            previousButton.setAlpha(1f);
            previousButton.setTextColor(getResources().getColor(R.color.text_primary));
            previousButton.setOnClickListener(view -> {
                // The bound is re-checked at click time, because currentPage can change after the
                // row is built.
                if (currentPage <= 1) {
                    return;
                }

                // loadHistory clears the container, including this row, and a new row is built
                // once the new page arrives.
                currentPage--;
                loadHistory();
            });
        }

        pagination.addView(previousButton);

        TextView pageText = new TextView(this);
        pageText.setText(currentPage + " / " + totalPages);
        pageText.setGravity(Gravity.CENTER);
        pageText.setTextSize(13);
        pageText.setTextColor(getResources().getColor(R.color.text_secondary));

        LinearLayout.LayoutParams pageTextParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0.65f
        );
        pageText.setLayoutParams(pageTextParams);

        pagination.addView(pageText);

        TextView nextButton = new TextView(this);
        nextButton.setText(R.string.history_next);
        nextButton.setSingleLine(true);
        nextButton.setEllipsize(android.text.TextUtils.TruncateAt.END);
        nextButton.setGravity(Gravity.CENTER);
        nextButton.setTextSize(14);
        nextButton.setTypeface(null, android.graphics.Typeface.BOLD);
        nextButton.setPadding(dp(10), dp(13), dp(10), dp(13));
        nextButton.setBackgroundResource(R.drawable.bg_card);

        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1
        );
        nextButton.setLayoutParams(nextParams);

        if (currentPage >= totalPages) {
            nextButton.setEnabled(false);
            nextButton.setAlpha(0.35f);
        } else {
            nextButton.setEnabled(true);
            nextButton.setAlpha(1f);
            nextButton.setTextColor(getResources().getColor(R.color.text_primary));
            nextButton.setOnClickListener(view -> {
                if (currentPage >= totalPages) {
                    return;
                }

                currentPage++;
                loadHistory();
            });
        }

        pagination.addView(nextButton);

        historyContainer.addView(pagination);
    }

    /**
     * Linear scan that compares ids as strings through optString, so a numeric id 42 matches "42".
     * Returns null for a null array or when nothing matches. id must not be null.
     */
    private JSONObject findOrderById(JSONArray orders, String id) {
        if (orders == null) {
            return null;
        }

        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);

            if (order == null) {
                continue;
            }

            if (id.equals(order.optString("id", ""))) {
                return order;
            }
        }

        return null;
    }

    /**
     * The whole order travels as a JSON string in the "order_json" extra.
     */
    private void openOrderDetails(JSONObject order) {
        Intent intent = new Intent(OrderHistoryActivity.this, OrderDetailsActivity.class);
        intent.putExtra("order_json", order.toString());
        startActivity(intent);
    }

    /**
     * Back first closes an open side menu. Next it leaves search mode, or clears typed but
     * unapplied text, and reloads page 1. Only after that does it fall through to the default back
     * action.
     */
    @Override
    public void onBackPressed() {
        if (sideMenu != null && sideMenu.getVisibility() == View.VISIBLE) {
            sideMenu.setVisibility(View.GONE);
            return;
        }

        if (searchMode || (orderSearchInput != null && !orderSearchInput.getText().toString().trim().isEmpty())) {
            searchMode = false;
            searchQuery = "";
            currentPage = 1;

            if (orderSearchInput != null) {
                orderSearchInput.setText("");
                orderSearchInput.clearFocus();
            }

            loadHistory();
            return;
        }

        super.onBackPressed();
    }

    /**
     * Rounds to the nearest pixel. Example: 15 dp at density 2.625 gives 39.375 + 0.5 = 39.875,
     * truncated to 39.
     */
    private int dp(int value) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (value * density + 0.5f);
    }

    /**
     * Fetches a fresh copy of the order by id and opens the details screen with it. It falls back
     * to the given list entry when the id is blank, the response is unsuccessful, it holds no
     * "order" object, or anything throws. Each open runs on the UI thread.
     */
    private void refreshSingleOrderAndOpen(JSONObject fallbackOrder) {
        String orderId = fallbackOrder.optString("id", "");

        if (orderId.trim().isEmpty()) {
            openOrderDetails(fallbackOrder);
            return;
        }

        new Thread(() -> {
            try {
                JSONObject response = Api.request(
                        OrderHistoryActivity.this,
                        "order_details.php?id=" + orderId
                );

                if (!response.optBoolean("success", false)) {
                    runOnUiThread(() -> openOrderDetails(fallbackOrder));
                    return;
                }

                JSONObject freshOrder = response.optJSONObject("order");

                if (freshOrder == null) {
                    runOnUiThread(() -> openOrderDetails(fallbackOrder));
                    return;
                }

                java.util.Iterator<String> fallbackKeys = fallbackOrder.keys();

                // Fill missing or blank fields of the fresh order from the list entry.
                while (fallbackKeys.hasNext()) {
                    String key = fallbackKeys.next();

                    // A field counts as blank when its string form trims to empty. For example, a
                    // fresh "status": "" is replaced by the list entry's "Pending".
                    if (!freshOrder.has(key) || freshOrder.optString(key, "").trim().isEmpty()) {
                        freshOrder.put(key, fallbackOrder.opt(key));
                    }
                }

                // Uses the same -1 to 0 mapping as the request URLs.
                if (!freshOrder.has("server")) {
                    freshOrder.put("server", serverType == -1 ? 0 : serverType);
                }

                runOnUiThread(() -> openOrderDetails(freshOrder));

            } catch (Exception e) {
                runOnUiThread(() -> openOrderDetails(fallbackOrder));
            }
        }).start();
    }

    /**
     * Returns "" for null or blank input and the status unchanged outside Arabic. In Arabic the
     * first substring match wins, checked in this order: available/success, pending/process,
     * reject, cancel, fail. For example, "Processing" gets the in-progress label, and unmatched
     * text is returned as given.
     */
    private String translateOrderStatus(String status) {
        if (status == null || status.trim().isEmpty()) {
            return "";
        }

        if (!LanguageManager.isArabic(this)) {
            return status;
        }

        String statusLower = status.trim().toLowerCase();

        if (statusLower.contains("available") || statusLower.contains("success")) {
            return "ناجح";
        }

        if (statusLower.contains("pending") || statusLower.contains("process")) {
            return "قيد التنفيذ";
        }

        if (statusLower.contains("reject")) {
            return "مرفوض";
        }

        if (statusLower.contains("cancel")) {
            return "ملغي";
        }

        if (statusLower.contains("fail")) {
            return "فشل";
        }

        return status;
    }

/**
 * Same pattern as the status mapping: blank gives "", non-Arabic returns the input, and in Arabic
 * "server", "remote" or "imei" are checked in that order, falling back to the original label.
 */
private String translateOrderType(String typeLabel) {
    if (typeLabel == null || typeLabel.trim().isEmpty()) {
        return "";
    }

    if (!LanguageManager.isArabic(this)) {
        return typeLabel;
    }

    String value = typeLabel.trim().toLowerCase();

    if (value.contains("server")) {
        return "طلبات السيرفر";
    }

    if (value.contains("remote")) {
        return "طلبات الريموت";
    }

    if (value.contains("imei")) {
        return "طلبات IMEI";
    }

    return typeLabel;
}
}
