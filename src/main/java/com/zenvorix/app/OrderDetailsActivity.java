package com.zenvorix.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/**
 * Shows one order passed as JSON text in "order_json". With "resolve_order" set, that JSON only
 * holds the id, so the full order is fetched from order_details.php before anything is shown.
 */
public class OrderDetailsActivity extends AppCompatActivity {

    private TextView titleText;
    private ProgressBar orderProgressBar;
    private TextView orderStepInfo;

    private LinearLayout orderInformationCard;
    private TextView serviceText;
    private LinearLayout orderDataSection;
    private TextView orderDataText;
    private LinearLayout quantityRow;
    private TextView quantityText;
    private TextView creditText;
    private TextView submittedText;
    private LinearLayout repliedRow;
    private TextView repliedText;
    private LinearLayout repliedInRow;
    private TextView repliedInText;

    private LinearLayout responseSection;
    private TextView responseText;
    private TextView copyResponseButton;

    /**
     * The raw server response, kept apart from responseText because that view shows a placeholder
     * when there is none, and the placeholder must never be copied.
     */
    private String response = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so the layout is inflated with whatever language setting it
        // applies.
        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_order_details);
        SystemBarsHelper.apply(this, findViewById(R.id.orderDetailsRoot));
        LanguageManager.applyLayoutDirection(this);

        // Direction is set in both branches, so the content root follows isArabic rather than any
        // direction it held before.
        View rootView = findViewById(android.R.id.content);
        if (LanguageManager.isArabic(this)) {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            rootView.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            rootView.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        titleText = findViewById(R.id.titleText);
        orderProgressBar = findViewById(R.id.orderProgressBar);
        orderStepInfo = findViewById(R.id.orderStepInfo);

        orderInformationCard = findViewById(R.id.orderInformationCard);
        serviceText = findViewById(R.id.serviceText);
        orderDataSection = findViewById(R.id.orderDataSection);
        orderDataText = findViewById(R.id.orderDataText);
        quantityRow = findViewById(R.id.quantityRow);
        quantityText = findViewById(R.id.quantityText);
        creditText = findViewById(R.id.creditText);
        submittedText = findViewById(R.id.submittedText);
        repliedRow = findViewById(R.id.repliedRow);
        repliedText = findViewById(R.id.repliedText);
        repliedInRow = findViewById(R.id.repliedInRow);
        repliedInText = findViewById(R.id.repliedInText);

        responseSection = findViewById(R.id.responseSection);
        responseText = findViewById(R.id.responseText);
        copyResponseButton = findViewById(R.id.copyResponseButton);

        // Copies the raw response field, not responseText, which may hold the "no response"
        // placeholder.
        copyResponseButton.setOnClickListener(v -> copyResponse());

        JSONObject order;
        // Any failure to read "order_json" closes the screen with a toast, so nothing below ever
        // runs without an order.
        try {
            order = new JSONObject(getIntent().getStringExtra("order_json"));
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.order_details_load_failed), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // An id-only order defaults its id to "", and the request is still made with it.
        if (getIntent().getBooleanExtra("resolve_order", false)) {
            loadOrder(order.optString("id", ""));
        } else {
            showOrder(order);
        }
    }

    /**
     * Until the full order arrives, the sections stay hidden so the id-only order never shows its
     * empty placeholders. A failed load closes the screen, since there is nothing to show.
     */
    private void loadOrder(String orderId) {
        // The title shows the id right away, while the rest waits for the fetch.
        titleText.setText(getString(R.string.order_details_title, orderId));
        orderInformationCard.setVisibility(View.GONE);
        responseSection.setVisibility(View.GONE);

        // The request runs off the main thread, and every view change goes back through
        // runOnUiThread.
        new Thread(() -> {
            try {
                JSONObject json = Api.request(this, "order_details.php?id=" + orderId);

                // A reply without "success" counts as a failure. The server's own message is shown
                // when there is one.
                if (!json.optBoolean("success", false)) {
                    throw new Exception(json.optString("message", getString(R.string.order_details_load_failed)));
                }

                // A successful reply without an "order" object is a failure too.
                JSONObject order = json.optJSONObject("order");
                if (order == null) {
                    throw new Exception(getString(R.string.order_details_load_failed));
                }

                runOnUiThread(() -> showOrder(order));

            } catch (Exception e) {
                runOnUiThread(() -> {
                    // Exceptions without a message fall back to the generic load-failed text.
                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.order_details_load_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                    finish();
                });
            }
        }).start();
    }

    /**
     * Every text field is trimmed, so whitespace-only values count as empty and get the
     * placeholder or a hidden row.
     */
    private void showOrder(JSONObject order) {
        String service = order.optString("service", "").trim();
        String data = order.optString("data", "").trim();
        String quantity = order.optString("quantity", "").trim();
        String repliedOn = order.optString("replied_on", "").trim();
        String repliedIn = order.optString("replied_in", "").trim();
        // Stored before any view is set, so copyResponse always sees the order on screen.
        response = order.optString("response", "").trim();

        titleText.setText(getString(R.string.order_details_title, order.optString("id", "")));
        showStatus(order.optString("status", "").trim());

        serviceText.setText(service.isEmpty() ? getString(R.string.order_details_unknown_service) : service);
        orderDataText.setText(data.isEmpty() ? getString(R.string.order_details_data_not_found) : data);
        // Credit and submission date have no placeholder and may show empty.
        creditText.setText(order.optString("credit", ""));
        submittedText.setText(order.optString("submitted_on", ""));

        // Optional rows are hidden rather than left empty: quantity only comes with orders that
        // have one, and the reply rows only once the order has been answered.
        quantityText.setText(quantity);
        quantityRow.setVisibility(quantity.isEmpty() ? View.GONE : View.VISIBLE);

        repliedText.setText(repliedOn);
        repliedRow.setVisibility(repliedOn.isEmpty() ? View.GONE : View.VISIBLE);

        // The reply time is free text such as "2 hours", so Arabic gets it as a translated unit.
        repliedInText.setText(DeliveryTimeTranslator.translate(this, repliedIn));
        // Visibility depends on the raw value, not the translated text.
        repliedInRow.setVisibility(repliedIn.isEmpty() ? View.GONE : View.VISIBLE);

        responseText.setText(response.isEmpty() ? getString(R.string.order_details_no_response) : response);

        // Shown only after every field is filled, which undoes the hiding done in loadOrder.
        orderInformationCard.setVisibility(View.VISIBLE);
        responseSection.setVisibility(View.VISIBLE);
    }

    /**
     * Three steps: pending, processing, and a final answer. Statuses are matched by substring on
     * the raw server text, like the history list does, so "In Process" counts as processing and
     * both "Available" and "Success" as done. Anything unmatched counts as pending.
     */
    private void showStatus(String status) {
        String statusLower = status.toLowerCase();
        int step;
        int color;
        String label;

        // Checked in this order. Final states keep the server's wording, while the two earlier
        // steps show a translated label.
        if (statusLower.contains("success") || statusLower.contains("available") || statusLower.contains("complete")) {
            step = 3;
            color = getColor(R.color.success);
            label = status;
        } else if (statusLower.contains("reject") || statusLower.contains("cancel") || statusLower.contains("fail")) {
            step = 3;
            color = getColor(R.color.danger);
            label = status;
        } else if (statusLower.contains("process")) {
            step = 2;
            color = getColor(R.color.warning);
            label = getString(R.string.order_details_processing);
        } else {
            step = 1;
            color = getColor(R.color.warning);
            label = getString(R.string.order_details_pending);
        }

        // Progress is the step number, 1 to 3.
        orderProgressBar.setProgress(step);
        orderProgressBar.setProgressTintList(ColorStateList.valueOf(color));
        orderStepInfo.setText(label);
        orderStepInfo.setTextColor(color);
    }

    private void copyResponse() {
        // An empty response never reaches the clipboard. Only a toast explains why.
        if (response.isEmpty()) {
            Toast.makeText(this, getString(R.string.order_details_no_response_copy), Toast.LENGTH_SHORT).show();
            return;
        }

        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.order_details_response_clipboard), response));

        Toast.makeText(this, getString(R.string.order_details_copied), Toast.LENGTH_SHORT).show();
    }
}
