/*
 * Shows an account statement fetched from the server as a list of cards, filtered by transaction
 * kind through a spinner, with buttons that open an invoice or an order from a card. onCreate sets
 * the text direction, the side menu and the spinner, then loads the unfiltered statement; each
 * later spinner choice calls loadStatement with the matching filter value. loadStatement fetches
 * on a background thread and, on the UI thread, fills the list through addStatementCard only if no
 * newer load has started. A card's action either starts the invoice screen with the invoice hash
 * or goes through openRealOrderDetails, whose openingOrderDetails flag blocks repeat taps until
 * onResume clears it.
 */
package com.zenvorix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatementActivity extends AppCompatActivity {

    private ImageButton menuButton;
    private LinearLayout sideMenu;
    private TextView closeMenuButton;

    private Spinner filterSpinner;
    private ProgressBar progress;
    private LinearLayout statementContainer;
    private TextView emptyText;

    /**
     * Guards against a duplicate unfiltered load, since onCreate already calls loadStatement with
     * the empty filter before the spinner's first callback arrives.
     */
    private boolean spinnerReady = false;
    private String[] filterNames;
    /** Counts the loads started; only the latest one's answer is shown. */
    private int loadCount;

    /**
     * These values match filterNames by index, so the spinner position picks the value sent. The
     * empty first entry means no filter, so position 0 requests the statement without a query.
     */
    private final String[] filterValues = {
            "",
            "1",
            "2",
            "3",
            "4",
            "8"
    };
    /**
     * True from an order-details launch until the next onResume, so quick repeat taps on order
     * buttons start at most one screen.
     */
    private boolean openingOrderDetails = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_statement);
        SystemBarsHelper.apply(this, findViewById(R.id.statementRoot));
        LanguageManager.applyLayoutDirection(this);

        // The content root gets its layout and text direction set from the saved language, RTL for
        // Arabic and LTR otherwise, in addition to applyLayoutDirection.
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

        filterSpinner = findViewById(R.id.statementFilter);
        progress = findViewById(R.id.statementProgress);
        statementContainer = findViewById(R.id.statementContainer);
        emptyText = findViewById(R.id.statementEmpty);

        filterNames = new String[]{
                getString(R.string.statement_filter_all),
                getString(R.string.statement_filter_add_funds),
                getString(R.string.statement_filter_credit_invoice),
                getString(R.string.statement_filter_new_order),
                getString(R.string.statement_filter_subscription),
                getString(R.string.statement_filter_sell_credit)
        };

        setupFilter();
        loadStatement("");
    }

    private void setupFilter() {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                R.layout.spinner_statement_item,
                filterNames
        );
        adapter.setDropDownViewResource(R.layout.spinner_statement_item);
        filterSpinner.setAdapter(adapter);

        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first callback comes from the initial selection, not from the user
                if (!spinnerReady) {
                    spinnerReady = true;
                    return;
                }

                loadStatement(filterValues[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void loadStatement(String filter) {
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        // Old cards are dropped before the request, so a failed load leaves the list empty with
        // only a toast. Only the latest load's answer is shown, whatever order answers come in.
        statementContainer.removeAllViews();
        // Example: picking one filter starts load 2 and picking another starts load 3; if load 2
        // answers last, its load no longer equals loadCount, so it is dropped and load 3's cards
        // stay.
        int load = ++loadCount;

        new Thread(() -> {
            try {
                String path = "my_statement.php";

                // The filter goes into the query string as is; the spinner supplies only the fixed
                // values from filterValues.
                if (filter != null && !filter.trim().isEmpty()) {
                    path += "?filter=" + filter;
                }

                JSONObject json = Api.request(this, path);

                if (!json.optBoolean("success", false)) {
                    throw new Exception(json.optString("message", getString(R.string.statement_load_failed)));
                }

                // A missing or non-array statement field gives null here, which the UI step treats
                // like an empty list by showing the empty text.
                JSONArray statementArray = json.optJSONArray("statement");

                runOnUiThread(() -> {
                    // A stale answer returns before touching the progress bar, which the newer
                    // load still owns.
                    if (load != loadCount) {
                        return;
                    }
                    progress.setVisibility(View.GONE);

                    if (statementArray == null || statementArray.length() == 0) {
                        emptyText.setVisibility(View.VISIBLE);
                        return;
                    }

                    for (int i = 0; i < statementArray.length(); i++) {
                        JSONObject item = statementArray.optJSONObject(i);

                        // Entries that are not JSON objects are skipped one by one instead of
                        // failing the whole list.
                        if (item != null) {
                            addStatementCard(item);
                        }
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (load != loadCount) {
                        return;
                    }
                    progress.setVisibility(View.GONE);
                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.statement_load_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Inflates one card without attaching it, fills it from the item and appends it to
     * statementContainer. Missing fields become empty strings, so the formatted date, balance and
     * reference lines still appear, with blank values.
     */
    private void addStatementCard(JSONObject item) {
        View card = LayoutInflater.from(this).inflate(
                R.layout.item_statement,
                statementContainer,
                false
        );

        TextView descriptionText = card.findViewById(R.id.itemStatementDescription);
        TextView typeText = card.findViewById(R.id.itemStatementType);
        TextView amountText = card.findViewById(R.id.itemStatementAmount);
        TextView dateText = card.findViewById(R.id.itemStatementDate);
        TextView balanceText = card.findViewById(R.id.itemStatementBalance);
        TextView ridText = card.findViewById(R.id.itemStatementRid);
        Button actionButton = card.findViewById(R.id.itemStatementAction);

        String description = item.optString("description", "");
        String type = item.optString("type", "");
        String amount = item.optString("amount", "");
        String date = item.optString("date", "");
        String balance = item.optString("balance", "");
        String rid = item.optString("rid", "");
        String actionType = item.optString("action_type", "");
        String invoiceHash = item.optString("invoice_hash", "");
        String statementId = item.optString("statement_id", "");

        descriptionText.setText(translateStatementDescription(description));
        typeText.setText(type);

        // CR and DR, in any letter case, colour the type and amount as success or danger; any
        // other type keeps the layout's default colours.
        if ("CR".equalsIgnoreCase(type)) {
            typeText.setTextColor(getColor(R.color.success));
            amountText.setTextColor(getColor(R.color.success));
        } else if ("DR".equalsIgnoreCase(type)) {
            typeText.setTextColor(getColor(R.color.danger));
            amountText.setTextColor(getColor(R.color.danger));
        }

        amountText.setText("$ " + amount);
        dateText.setText(getString(R.string.statement_date_format, date));
        balanceText.setText(getString(R.string.statement_balance_format, balance));
        ridText.setText(getString(R.string.statement_rid_format, rid));

        // Invoice actions need a non-blank hash, and order actions need a rid or a statement id;
        // anything else hides the button.
        if ("invoice".equalsIgnoreCase(actionType) && !invoiceHash.trim().isEmpty()) {
            actionButton.setText(R.string.statement_view_invoice);
            actionButton.setVisibility(View.VISIBLE);

            actionButton.setOnClickListener(v -> {
                Intent intent = new Intent(this, InvoiceDetailsActivity.class);
                intent.putExtra("invoice_hash", invoiceHash);
                startActivity(intent);
            });
        } else if ("order".equalsIgnoreCase(actionType) && (!rid.trim().isEmpty() || !statementId.trim().isEmpty())) {
            actionButton.setText(R.string.statement_view_order_details);
            actionButton.setVisibility(View.VISIBLE);

            actionButton.setOnClickListener(v -> {
                // The rid wins when both are set, and the chosen value is trimmed; for example,
                // rid " 42 " with statement id "7" opens order "42".
                String statementOrderId = !rid.trim().isEmpty() ? rid.trim() : statementId.trim();
                openRealOrderDetails(statementOrderId);
            });
        } else {
            actionButton.setVisibility(View.GONE);
        }

        statementContainer.addView(card);
    }

    /**
     * Starts the order details screen with a JSON object that holds only the id, with the
     * resolve_order flag set. The guard flag is raised before startActivity and dropped again only
     * if building the object or starting the screen fails.
     */
    private void openRealOrderDetails(String orderId) {
        if (openingOrderDetails) {
            return;
        }

        if (orderId == null || orderId.trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.statement_details_missing_id), Toast.LENGTH_SHORT).show();
            return;
        }

        openingOrderDetails = true;

        try {
            JSONObject lightOrder = new JSONObject();
            lightOrder.put("id", orderId.trim());

            Intent intent = new Intent(this, OrderDetailsActivity.class);
            intent.putExtra("order_json", lightOrder.toString());
            intent.putExtra("resolve_order", true);
            startActivity(intent);

        } catch (Exception e) {
            // JSONObject.put declares a checked exception and startActivity can also throw; in
            // either case the flag is cleared so the next tap can try again.
            openingOrderDetails = false;
            Toast.makeText(this, getString(R.string.statement_details_load_failed), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on the first show as well as on return from the details screen, so order buttons
        // are enabled again each time this screen becomes visible.
        openingOrderDetails = false;
    }


    /**
     * Writes source's trimmed string for key into target only when target's trimmed value is empty
     * and source's is not. For example, target "" and source " 5 " gives "5", while a target of
     * "3" is kept. Errors are swallowed.
     */
    private void copyTopLevelValueIfMissing(JSONObject source, JSONObject target, String key) {
        try {
            String current = target.optString(key, "").trim();
            if (!current.isEmpty()) {
                return;
            }

            String value = source.optString(key, "").trim();
            if (!value.isEmpty()) {
                target.put(key, value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Copies the raw value for key, of any JSON type, overwriting what target holds; a key that is
     * missing from source or set to JSON null leaves target unchanged. Errors are swallowed.
     */
    private void copyJsonValue(JSONObject source, JSONObject target, String key) {
        try {
            if (!source.has(key) || source.isNull(key)) {
                return;
            }

            Object value = source.opt(key);
            if (value == null) {
                return;
            }

            target.put(key, value);
        } catch (Exception ignored) {
        }
    }

    /**
     * For non-Arabic languages the description is returned untouched. For Arabic it is trimmed,
     * and each known English phrase is replaced ignoring case, with any run of whitespace allowed
     * between its words; other text stays in English.
     */
    private String translateStatementDescription(String description) {
        if (description == null || description.trim().isEmpty()) {
            return "";
        }

        if (!LanguageManager.isArabic(this)) {
            return description;
        }

        String value = description.trim();

        // Replacements run in order over the whole string, so a description holding several
        // phrases, such as an add-funds line that mentions an invoice number, has each phrase
        // replaced. Single-word patterns like the subscription one also match inside longer words.
        value = value
                .replaceAll("(?i)Add\\s+Funds", "إضافة رصيد")
                .replaceAll("(?i)Add\\s+Founds", "إضافة رصيد")
                .replaceAll("(?i)invoice\\s+#", "فاتورة #")
                .replaceAll("(?i)New\\s+Order\\s+Placed", "تم إنشاء طلب جديد")
                .replaceAll("(?i)Order\\s+Rejected", "تم رفض الطلب")
                .replaceAll("(?i)Order\\s+Set\\s+back\\s+to\\s+Replied", "تم إعادة الطلب إلى تم الرد")
                .replaceAll("(?i)Order\\s+Set\\s+back\\s+to\\s+Rejected", "تم إعادة الطلب إلى مرفوض")
                .replaceAll("(?i)Order\\s+Set\\s+back\\s+to\\s+Accepted", "تم إعادة الطلب إلى مقبول")
                .replaceAll("(?i)Credit\\s+Rebated", "تم خصم الرصيد")
                .replaceAll("(?i)Credit\\s+Apply\\s+to\\s+Invoice", "تم تطبيق الرصيد على الفاتورة")
                .replaceAll("(?i)Credit\\s+Transfer\\s+to\\s*:", "تحويل رصيد إلى:")
                .replaceAll("(?i)Subscription", "اشتراك")
                .replaceAll("(?i)Only\\s+Sell\\s+Credit", "تحويل الرصيد");

        return value;
    }
}
