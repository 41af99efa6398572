/*
 * Checks the invoice list and details screens. The first test creates an unpaid invoice through a
 * deposit of 20 on the add funds screen, finds it under the pending tab and opens its details. The
 * second test checks each tab's empty text. It also checks that a late answer for a tab the user
 * has left does not overwrite the current tab, using ShopServer.hold on the invoices endpoint and
 * answerLate on the returned latch.
 */
package com.zenvorix.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvorix.stub.ShopServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.concurrent.CountDownLatch;

public class MyInvoiceActivityTest extends ShopTest {

    @Test
    public void unpaidInvoiceListsUnderPendingAndItsDetailsShowAmountAndStatus() throws Exception {
        // A Bankak deposit of 20 made through add funds leaves its invoice unpaid.
        signIn("demo");
        AddFundsActivity funds = Robolectric.setupActivity(AddFundsActivity.class);
        // The calculate button enables only after the screen has loaded, so the amount and the
        // gateway at spinner position 1 are set after this wait.
        waitFor(() -> funds.findViewById(R.id.addFundsCalculateButton).isEnabled());
        ((EditText) funds.findViewById(R.id.addFundsAmountInput)).setText("20");
        ((Spinner) funds.findViewById(R.id.addFundsGatewaySpinner)).setSelection(1);
        funds.findViewById(R.id.addFundsCalculateButton).performClick();
        waitFor(() -> funds.findViewById(R.id.addFundsProgress).getVisibility() == View.GONE);
        funds.findViewById(R.id.addFundsContinueButton).performClick();
        // Waiting for the next activity to start ensures the invoice exists before the list is
        // opened.
        waitFor(() -> Shadows.shadowOf(funds).peekNextStartedActivity() != null);

        MyInvoiceActivity invoices = Robolectric.setupActivity(MyInvoiceActivity.class);
        TextView empty = invoices.findViewById(R.id.invoiceEmptyText);
        // The default tab is the paid one, which shows its empty text because the new invoice is
        // unpaid.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        invoices.findViewById(R.id.invoicePendingButton).performClick();
        LinearLayout list = invoices.findViewById(R.id.invoiceContainer);
        waitFor(() -> list.getChildCount() == 1);
        View card = list.getChildAt(0);
        assertEquals("1001", ((TextView) card.findViewById(R.id.itemInvoiceId)).getText().toString());
        assertEquals("Unpaid", ((TextView) card.findViewById(R.id.itemInvoiceStatus)).getText().toString());
        // Amounts show a dollar sign, a space and two decimals, so 20 becomes "$ 20.00".
        assertEquals("$ 20.00", ((TextView) card.findViewById(R.id.itemInvoiceTotal)).getText().toString());

        card.findViewById(R.id.itemInvoiceViewButton).performClick();
        InvoiceDetailsActivity details = next(invoices);
        // The totals card appears only after the details load; with nothing paid, the balance
        // equals the total.
        waitFor(() -> details.findViewById(R.id.detailsTotalsCard).getVisibility() == View.VISIBLE);
        assertEquals("Invoice #1001", text(details, R.id.detailsTitle));
        assertEquals("Unpaid", text(details, R.id.detailsStatus));
        assertEquals("Total: $ 20.00", text(details, R.id.detailsTotal));
        assertEquals("Balance: $ 20.00", text(details, R.id.detailsBalance));
    }

    @Test
    public void tabWithoutInvoicesShowsItsEmptyText() throws Exception {
        signIn("demo");
        MyInvoiceActivity invoices = Robolectric.setupActivity(MyInvoiceActivity.class);
        TextView empty = invoices.findViewById(R.id.invoiceEmptyText);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals(invoices.getString(R.string.invoice_empty_paid), empty.getText().toString());

        // The answer for a tab left while it loads comes late, and stays off the next tab.
        CountDownLatch pending = ShopServer.hold("/api/my_invoices.php");
        // The pending tab's request is held on the server, and the wait on its holding state keeps
        // the void tab from being chosen before that request is under way.
        invoices.findViewById(R.id.invoicePendingButton).performClick();
        waitFor(() -> !ShopServer.holding("/api/my_invoices.php"));
        invoices.findViewById(R.id.invoiceVoidButton).performClick();
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // Releasing the held pending answer after the void tab has loaded must leave the void
        // empty text and no cards.
        answerLate(pending);
        assertEquals(invoices.getString(R.string.invoice_empty_void), empty.getText().toString());
        assertEquals(0, ((LinearLayout) invoices.findViewById(R.id.invoiceContainer)).getChildCount());
    }
}
