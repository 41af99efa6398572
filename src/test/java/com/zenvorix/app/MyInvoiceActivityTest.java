package com.zenvorix.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class MyInvoiceActivityTest extends ShopTest {

    @Test
    public void unpaidInvoiceListsUnderPendingAndItsDetailsShowAmountAndStatus() throws Exception {
        // The shape add_funds_continue.php gives a new invoice.
        server.data.getJSONArray("invoices").put(new JSONObject()
                .put("id", 1001).put("invoice_id", "1001").put("username", "demo")
                .put("reference", "ZR1001").put("view_hash", "h4sh1001").put("status", "Unpaid")
                .put("amount", 25.0).put("total", "25.00").put("gateway", "Bankak")
                .put("date", "2026-12-01 10:00:00").put("paid_date", "")
                .put("items", new JSONArray().put(new JSONObject()
                        .put("description", "Add Funds").put("quantity", 1).put("amount", 25.0)))
                .put("transactions", new JSONArray()));
        signIn("demo");

        MyInvoiceActivity invoices = Robolectric.setupActivity(MyInvoiceActivity.class);
        TextView empty = invoices.findViewById(R.id.invoiceEmptyText);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        invoices.findViewById(R.id.invoicePendingButton).performClick();
        LinearLayout list = invoices.findViewById(R.id.invoiceContainer);
        waitFor(() -> list.getChildCount() == 1);
        View card = list.getChildAt(0);
        assertEquals("1001", ((TextView) card.findViewById(R.id.itemInvoiceId)).getText().toString());
        assertEquals("Unpaid", ((TextView) card.findViewById(R.id.itemInvoiceStatus)).getText().toString());
        assertEquals("$ 25.00", ((TextView) card.findViewById(R.id.itemInvoiceTotal)).getText().toString());

        card.findViewById(R.id.itemInvoiceViewButton).performClick();
        InvoiceDetailsActivity details = next(invoices);
        waitFor(() -> details.findViewById(R.id.detailsTotalsCard).getVisibility() == View.VISIBLE);
        assertEquals("Invoice #1001", text(details, R.id.detailsTitle));
        assertEquals("Unpaid", text(details, R.id.detailsStatus));
        assertEquals("Total: $ 25.00", text(details, R.id.detailsTotal));
        assertEquals("Balance: $ 25.00", text(details, R.id.detailsBalance));
    }

    @Test
    public void tabWithoutInvoicesShowsItsEmptyText() throws Exception {
        signIn("demo");
        MyInvoiceActivity invoices = Robolectric.setupActivity(MyInvoiceActivity.class);
        TextView empty = invoices.findViewById(R.id.invoiceEmptyText);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(invoices.getString(R.string.invoice_empty_paid), empty.getText().toString());

        invoices.findViewById(R.id.invoiceVoidButton).performClick();
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(invoices.getString(R.string.invoice_empty_void), empty.getText().toString());
        assertEquals(0, ((LinearLayout) invoices.findViewById(R.id.invoiceContainer)).getChildCount());
    }
}
