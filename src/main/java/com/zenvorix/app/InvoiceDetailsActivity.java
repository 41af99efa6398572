package com.zenvorix.app;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * Shows one invoice: the invoice list and the statement open it by its view hash ("invoice_hash"),
 * a notification by its number ("invoice_id"). The cards stay hidden until the invoice has loaded.
 */
public class InvoiceDetailsActivity extends AppCompatActivity {

    private ProgressBar progress;

    private TextView titleText;
    private TextView statusText;
    private TextView dateText;
    private TextView paidOnText;
    private TextView orderReferenceText;
    private TextView billNameText;
    private TextView billAddressText;
    private TextView subTotalText;
    private TextView creditText;
    private TextView shippingText;
    private TextView totalText;
    private TextView balanceText;
    private TextView transactionsTitle;

    private LinearLayout infoCard;
    private LinearLayout billCard;
    private LinearLayout totalsCard;
    private LinearLayout itemsContainer;
    private LinearLayout transactionsContainer;

    private String invoiceHash;
    private String invoiceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_invoice_details);
        SystemBarsHelper.apply(this, findViewById(R.id.invoiceDetailsScrollView));
        LanguageManager.applyLayoutDirection(this);

        View rootView = findViewById(android.R.id.content);
        if (LanguageManager.isArabic(this)) {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            rootView.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            rootView.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        progress = findViewById(R.id.detailsProgress);

        titleText = findViewById(R.id.detailsTitle);
        statusText = findViewById(R.id.detailsStatus);
        dateText = findViewById(R.id.detailsDate);
        paidOnText = findViewById(R.id.detailsPaidOn);
        orderReferenceText = findViewById(R.id.detailsOrderReference);
        billNameText = findViewById(R.id.detailsBillName);
        billAddressText = findViewById(R.id.detailsBillAddress);
        subTotalText = findViewById(R.id.detailsSubTotal);
        creditText = findViewById(R.id.detailsCredit);
        shippingText = findViewById(R.id.detailsShipping);
        totalText = findViewById(R.id.detailsTotal);
        balanceText = findViewById(R.id.detailsBalance);
        transactionsTitle = findViewById(R.id.detailsTransactionsTitle);

        infoCard = findViewById(R.id.detailsInfoCard);
        billCard = findViewById(R.id.detailsBillCard);
        totalsCard = findViewById(R.id.detailsTotalsCard);
        itemsContainer = findViewById(R.id.detailsItemsContainer);
        transactionsContainer = findViewById(R.id.detailsTransactionsContainer);

        invoiceHash = getIntent().getStringExtra("invoice_hash");
        invoiceId = getIntent().getStringExtra("invoice_id");

        // With neither a hash nor an id there is nothing to ask the server for, so the screen
        // ends at once.
        if ((invoiceHash == null || invoiceHash.trim().isEmpty())
                && (invoiceId == null || invoiceId.trim().isEmpty())) {
            Toast.makeText(this, getString(R.string.invoice_details_unavailable), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        loadInvoice();
    }

    private void loadInvoice() {
        progress.setVisibility(View.VISIBLE);

        new Thread(() -> {
            try {
                // The hash wins when both extras are present. It is an opaque server token, so it
                // is URL-encoded; the id from a notification is digits only and goes in as is.
                String path = invoiceHash != null && !invoiceHash.trim().isEmpty()
                        ? "invoice_details.php?hash=" + URLEncoder.encode(invoiceHash.trim(), "UTF-8")
                        : "invoice_details.php?id=" + invoiceId.trim();

                JSONObject json = Api.request(this, path);

                if (!json.optBoolean("success", false)) {
                    throw new Exception(json.optString("message", getString(R.string.invoice_details_load_failed)));
                }

                // A successful answer without the invoice object has nothing to show.
                JSONObject invoice = json.optJSONObject("invoice");
                if (invoice == null) {
                    throw new Exception(getString(R.string.invoice_details_data_unavailable));
                }

                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    showInvoice(invoice);
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.invoice_details_load_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Field names follow the invoice list (invoice_id, status, total, date, paid_date); amounts
     * default to "0" like the list's total, other missing fields to empty text.
     */
    private void showInvoice(JSONObject invoice) {
        String number = invoice.optString("invoice_id", "").trim();
        String status = invoice.optString("status", "").trim();
        String date = invoice.optString("date", "").trim();
        String paidDate = invoice.optString("paid_date", "").trim();
        String orderReference = invoice.optString("order_reference", "").trim();
        String billName = invoice.optString("bill_name", "").trim();
        String billAddress = invoice.optString("bill_address", "").trim();

        // Without a number the plain title from the layout stays.
        if (!number.isEmpty()) {
            titleText.setText(getString(R.string.invoice_details_title_format, number));
        }

        // Same colors as the invoice list: paid green, unpaid red, anything else the warning color.
        statusText.setText(translateInvoiceStatus(status));
        if (status.equalsIgnoreCase("paid")) {
            statusText.setTextColor(getColor(R.color.success));
        } else if (status.equalsIgnoreCase("unpaid")) {
            statusText.setTextColor(getColor(R.color.danger));
        } else {
            statusText.setTextColor(getColor(R.color.warning));
        }

        dateText.setText(getString(R.string.invoice_details_date, date));

        // As in the list, a paid date only means something for a paid invoice.
        if (status.equalsIgnoreCase("paid") && !paidDate.isEmpty()) {
            paidOnText.setText(getString(R.string.invoice_details_paid_on, paidDate));
            paidOnText.setVisibility(View.VISIBLE);
        } else {
            paidOnText.setVisibility(View.GONE);
        }

        // Invoices for added funds have no order behind them, so the line is hidden when blank.
        if (!orderReference.isEmpty()) {
            orderReferenceText.setText(getString(R.string.invoice_details_order_reference, orderReference));
            orderReferenceText.setVisibility(View.VISIBLE);
        } else {
            orderReferenceText.setVisibility(View.GONE);
        }

        infoCard.setVisibility(View.VISIBLE);

        if (!billName.isEmpty() || !billAddress.isEmpty()) {
            billNameText.setText(billName);
            billAddressText.setText(billAddress);
            billCard.setVisibility(View.VISIBLE);
        } else {
            billCard.setVisibility(View.GONE);
        }

        // The container's first child is the "Items" heading from the layout, so rows are
        // appended after it; entries that are not JSON objects are skipped.
        JSONArray items = invoice.optJSONArray("items");
        if (items != null && items.length() > 0) {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                if (item != null) {
                    itemsContainer.addView(Ui.card(
                            this,
                            item.optString("description", ""),
                            getString(R.string.invoice_details_quantity, item.optString("quantity", "1")),
                            "$ " + item.optString("amount", "0")
                    ));
                }
            }
            itemsContainer.setVisibility(View.VISIBLE);
        }

        subTotalText.setText(getString(R.string.invoice_details_sub_total, invoice.optString("sub_total", "0")));
        creditText.setText(getString(R.string.invoice_details_credit, invoice.optString("credit", "0")));
        shippingText.setText(getString(R.string.invoice_details_shipping, invoice.optString("shipping", "0")));
        totalText.setText(getString(R.string.invoice_details_total, invoice.optString("total", "0")));
        balanceText.setText(getString(R.string.invoice_details_balance, invoice.optString("balance", "0")));
        totalsCard.setVisibility(View.VISIBLE);

        // An unpaid invoice has no transactions yet; the heading shows only when there are some.
        JSONArray transactions = invoice.optJSONArray("transactions");
        if (transactions != null && transactions.length() > 0) {
            for (int i = 0; i < transactions.length(); i++) {
                JSONObject transaction = transactions.optJSONObject(i);
                if (transaction != null) {
                    transactionsContainer.addView(Ui.card(
                            this,
                            getString(R.string.invoice_details_transaction_id, transaction.optString("transaction_id", "")),
                            getString(R.string.invoice_details_transaction_date, transaction.optString("date", "")),
                            "$ " + transaction.optString("amount", "0")
                    ));
                }
            }
            transactionsTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same mapping as the invoice list: "pending payment" shares the pending label, unknown
     * statuses are shown as received, and a blank status shows nothing.
     */
    private String translateInvoiceStatus(String status) {
        if (status == null || status.trim().isEmpty()) {
            return "";
        }

        if (status.equalsIgnoreCase("paid")) {
            return getString(R.string.invoice_details_status_paid);
        }

        if (status.equalsIgnoreCase("unpaid")) {
            return getString(R.string.invoice_details_status_unpaid);
        }

        if (status.equalsIgnoreCase("pending") || status.equalsIgnoreCase("pending payment")) {
            return getString(R.string.invoice_details_status_pending);
        }

        if (status.equalsIgnoreCase("proforma")) {
            return getString(R.string.invoice_details_status_proforma);
        }

        if (status.equalsIgnoreCase("void")) {
            return getString(R.string.invoice_details_status_void);
        }

        return status;
    }
}
