/*
 * Lists the user's invoices for one of four types chosen by buttons, loading "paid" first. Each
 * load clears the list and fetches my_invoices.php?type=… on a new background thread through
 * Api.request. It then hands the JSON back to the UI thread, where stale answers are dropped by
 * comparing against loadCount. Each invoice object becomes an inflated card with a localized,
 * colored status, and its view button opens InvoiceDetailsActivity with the invoice's view hash.
 */
package com.zenvorix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyInvoiceActivity extends AppCompatActivity {

    private ImageButton menuButton;
    private TextView closeMenuButton;
    private LinearLayout sideMenu;

    private Button paidButton;
    private Button proformaButton;
    private Button pendingButton;
    private Button voidButton;

    private ProgressBar progress;
    private LinearLayout invoiceContainer;
    private TextView emptyText;

    /** Counts the loads started; only the latest one's answer is shown. */
    private int loadCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_my_invoice);
        SystemBarsHelper.apply(this, findViewById(R.id.myInvoiceRoot));
        LanguageManager.applyLayoutDirection(this);

        // Text direction is set on the content root as well as the decor view's layout direction,
        // both keyed on the saved "ar" tag.
        View root = findViewById(android.R.id.content);

        if (LanguageManager.isArabic(this)) {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            root.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            root.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        menuButton = findViewById(R.id.menuButton);
        sideMenu = findViewById(R.id.sideMenu);
        closeMenuButton = findViewById(R.id.closeMenuButton);
        AppSideMenu.setup(this, sideMenu, menuButton, closeMenuButton);

        invoiceContainer = findViewById(R.id.invoiceContainer);
        progress = findViewById(R.id.invoiceProgress);
        emptyText = findViewById(R.id.invoiceEmptyText);

        paidButton = findViewById(R.id.invoicePaidButton);
        proformaButton = findViewById(R.id.invoiceProformaButton);
        pendingButton = findViewById(R.id.invoicePendingButton);
        voidButton = findViewById(R.id.invoiceVoidButton);

        // Each tab passes the lowercase type string that is used both in the request query and by
        // getEmptyInvoiceMessage. Buttons stay enabled during a load, so repeated taps just start
        // another load.
        paidButton.setOnClickListener(v -> loadInvoices("paid"));
        proformaButton.setOnClickListener(v -> loadInvoices("proforma"));
        pendingButton.setOnClickListener(v -> loadInvoices("pending"));
        voidButton.setOnClickListener(v -> loadInvoices("void"));

        loadInvoices("paid");
    }

    /**
     * The view is cleared on the UI thread before the request starts. Rapid tab switches each
     * start their own thread, and their results can arrive out of order; only the latest load's
     * result reaches the container.
     */
    private void loadInvoices(String type) {
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        invoiceContainer.removeAllViews();
        // The increment runs on the UI thread, as does every read in the callbacks below, so the
        // counter needs no synchronization. For example, tapping "paid" starts load 1 and tapping
        // "void" starts load 2; if load 1 answers last, its load != loadCount check returns early.
        int load = ++loadCount;

        new Thread(() -> {
            try {
                JSONObject response = Api.request(
                        this,
                        "my_invoices.php?type=" + type
                );

                // A missing or false "success" becomes an exception carrying the server's
                // "message", or the localized failure text when there is none, so both kinds of
                // failure share the catch path.
                if (!response.optBoolean("success", false)) {
                    throw new Exception(response.optString("message", getString(R.string.invoice_load_failed)));
                }

                // optJSONArray returns null when "invoices" is missing or is not an array, and the
                // UI callback treats that like an empty list.
                JSONArray invoices = response.optJSONArray("invoices");

                runOnUiThread(() -> {
                    if (load != loadCount) {
                        return;
                    }
                    // Only the current load hides the progress bar, so a stale answer cannot hide
                    // the spinner of a newer request that is still running.
                    progress.setVisibility(View.GONE);
                    
                    if (invoices == null || invoices.length() == 0) {
                        emptyText.setText(getEmptyInvoiceMessage(type));
                        emptyText.setVisibility(View.VISIBLE);
                        return;
                    }

                    for (int i = 0; i < invoices.length(); i++) {
                        // Entries that are not objects are skipped rather than failing the whole
                        // list.
                        JSONObject item = invoices.optJSONObject(i);
                        if (item != null) {
                            addInvoiceCard(item);
                        }
                    }
                });

            } catch (Exception e) {
                // Stale failures are dropped as well, so an old error does not show a toast over a
                // newer tab's results.
                runOnUiThread(() -> {
                    if (load != loadCount) {
                        return;
                    }
                    progress.setVisibility(View.GONE);
                    Toast.makeText(
                            MyInvoiceActivity.this,
                            e.getMessage() == null
                                    ? getString(R.string.invoice_load_failed)
                                    : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Inflates one item_invoice card, using invoiceContainer for layout params but not attaching
     * it, fills it, and appends it at the end, so cards keep the server's array order.
     */
    private void addInvoiceCard(JSONObject item) {
        View card = LayoutInflater.from(this)
                .inflate(R.layout.item_invoice, invoiceContainer, false);

        TextView idText = card.findViewById(R.id.itemInvoiceId);
        TextView statusText = card.findViewById(R.id.itemInvoiceStatus);
        TextView totalText = card.findViewById(R.id.itemInvoiceTotal);
        TextView dateText = card.findViewById(R.id.itemInvoiceDate);
        TextView paidDateText = card.findViewById(R.id.itemInvoicePaidDate);
        Button viewButton = card.findViewById(R.id.itemInvoiceViewButton);

        String invoiceId = item.optString("invoice_id", "");
        String status = item.optString("status", "");
        // Missing fields become empty strings, except total, which defaults to "0" so the card
        // shows "$ 0".
        String total = item.optString("total", "0");
        String date = item.optString("date", "");
        String paidDate = item.optString("paid_date", "");
        String viewHash = item.optString("view_hash", "");

        idText.setText(invoiceId);
        statusText.setText(translateInvoiceStatus(status));

        // Status comparisons ignore case. "paid" is green, "unpaid" is red, and any other value,
        // including pending, proforma, void and empty, uses the warning color.
        if (status.equalsIgnoreCase("paid")) {
            statusText.setTextColor(getColor(R.color.success));
        } else if (status.equalsIgnoreCase("unpaid")) {
            statusText.setTextColor(getColor(R.color.danger));
        } else {
            statusText.setTextColor(getColor(R.color.warning));
        }

        totalText.setText("$ " + total);

        dateText.setText(
                getString(R.string.invoice_date_format, date)
        );

        // The paid-date row appears only for paid invoices; if "paid_date" is missing it still
        // shows, formatted with an empty string.
        if (status.equalsIgnoreCase("paid")) {
            paidDateText.setText(
                    getString(R.string.invoice_paid_date_format, paidDate)
            );
            paidDateText.setVisibility(View.VISIBLE);
        } else {
            paidDateText.setVisibility(View.GONE);
        }

        viewButton.setOnClickListener(v -> {
            // viewHash is never null because optString has a default, so this check catches empty
            // or whitespace-only hashes, which get a toast instead of opening details.
            if (viewHash == null || viewHash.trim().isEmpty()) {
                Toast.makeText(
                        MyInvoiceActivity.this,
                        getString(R.string.invoice_list_details_unavailable),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            Intent intent = new Intent(
                    MyInvoiceActivity.this,
                    InvoiceDetailsActivity.class
            );

            intent.putExtra("invoice_hash", viewHash);
            startActivity(intent);
        });

        invoiceContainer.addView(card);
    }

    /**
     * Maps the request type to its empty-list message; null or an unknown type falls back to the
     * generic no-invoices text.
     */
    private String getEmptyInvoiceMessage(String type) {
        if (type == null) {
            return getString(R.string.invoice_no_invoices);
        }

        if (type.equalsIgnoreCase("paid")) {
            return getString(R.string.invoice_empty_paid);
        }

        if (type.equalsIgnoreCase("proforma")) {
            return getString(R.string.invoice_empty_proforma);
        }

        if (type.equalsIgnoreCase("pending")) {
            return getString(R.string.invoice_empty_pending);
        }

        if (type.equalsIgnoreCase("void")) {
            return getString(R.string.invoice_empty_void);
        }

        return getString(R.string.invoice_no_invoices);
    }

    /**
     * Localizes a server status string case-insensitively. "pending payment" and "pending" share
     * one label, blank input gives "", and unknown statuses are shown exactly as received, so
     * "Cancelled" is returned unchanged.
     */
    private String translateInvoiceStatus(String status) {
        if (status == null || status.trim().isEmpty()) {
            return "";
        }

        if (status.equalsIgnoreCase("paid")) {
            return getString(R.string.invoice_status_paid);
        }

        if (status.equalsIgnoreCase("unpaid")) {
            return getString(R.string.invoice_status_unpaid);
        }

        if (status.equalsIgnoreCase("pending") || status.equalsIgnoreCase("pending payment")) {
            return getString(R.string.invoice_status_pending);
        }

        if (status.equalsIgnoreCase("proforma")) {
            return getString(R.string.invoice_status_proforma);
        }

        if (status.equalsIgnoreCase("void")) {
            return getString(R.string.invoice_status_void);
        }

        return status;
    }
}
