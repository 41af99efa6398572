package com.zenvorix.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenvorix.stub.ShopServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StatementActivityTest extends ShopTest {

    /**
     * Reads text inside one list card, where the inherited text(Activity, int) only looks in an
     * activity.
     */
    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void anOrderAndATransferListWithTheirSignsAndBalancesAndEntriesOpen() throws Exception {
        signIn("demo");
        // openService waits until the form's fields are built, so inputs holds the first field by
        // then.
        ServiceActivity service = openService(101, 0);
        inputs(service).get(0).setText("356938035643809");
        service.findViewById(R.id.continueOrderButton).performClick();
        // The order screen finishes itself once the order is accepted, which marks the order as
        // placed.
        waitFor(service::isFinishing);

        CreditTransferActivity transfer = Robolectric.setupActivity(CreditTransferActivity.class);
        ((EditText) transfer.findViewById(R.id.transferUsername)).setText("second");
        ((EditText) transfer.findViewById(R.id.transferEmail)).setText("second@example.com");
        ((EditText) transfer.findViewById(R.id.transferCredit)).setText("20");
        transfer.findViewById(R.id.transferButton).performClick();
        waitFor(() -> transfer.findViewById(R.id.transferSuccessCard).getVisibility() == View.VISIBLE);

        StatementActivity statement = Robolectric.setupActivity(StatementActivity.class);
        LinearLayout list = statement.findViewById(R.id.statementContainer);
        waitFor(() -> list.getChildCount() == 2);

        View sent = list.getChildAt(0);
        assertEquals("DR", text(sent, R.id.itemStatementType));
        assertEquals("$ 20.00", text(sent, R.id.itemStatementAmount));
        assertEquals(statement.getColor(R.color.danger),
                ((TextView) sent.findViewById(R.id.itemStatementAmount)).getCurrentTextColor());
        // Running balance after each entry: 150.00 - 1.50 = 148.50 after the order, then 148.50 -
        // 20.00 = 128.50 after the transfer.
        assertEquals("Balance: $ 128.50", text(sent, R.id.itemStatementBalance));
        // The transfer's card has no action; the order's card has one, clicked below.
        assertEquals(View.GONE, sent.findViewById(R.id.itemStatementAction).getVisibility());

        View order = list.getChildAt(1);
        assertEquals("DR", text(order, R.id.itemStatementType));
        assertEquals("$ 1.50", text(order, R.id.itemStatementAmount));
        assertEquals("Balance: $ 148.50", text(order, R.id.itemStatementBalance));

        order.findViewById(R.id.itemStatementAction).performClick();
        OrderDetailsActivity details = next(statement);
        waitFor(() -> text(details, R.id.titleText).equals("Order #1004"));
        assertEquals("356938035643809", text(details, R.id.orderDataText));

        // The "New order" filter keeps only the order's entry. A frame first, so the spinner's
        // initial selection (which the screen ignores) is delivered before the user's.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ((Spinner) statement.findViewById(R.id.statementFilter)).setSelection(3);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("$ 1.50", text(list.getChildAt(0), R.id.itemStatementAmount));

        // "All" picked and left while it loads: its late answer adds nothing to "New order".
        CountDownLatch all = ShopServer.hold("/api/my_statement.php");
        ((Spinner) statement.findViewById(R.id.statementFilter)).setSelection(0);
        // Waits until the held request has reached the server, so the switch back to "New order"
        // happens while "All" is still unanswered.
        waitFor(() -> !ShopServer.holding("/api/my_statement.php"));
        ((Spinner) statement.findViewById(R.id.statementFilter)).setSelection(3);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The "New order" reload must be done before the held answer is let go, or the check below
        // would race it.
        waitFor(() -> statement.findViewById(R.id.statementProgress).getVisibility() == View.GONE);
        answerLate(all);
        // The late "All" answer has arrived by now and must not have added its entries.
        assertEquals(1, list.getChildCount());

        // The recipient's statement has the same transfer as a credit.
        signIn("second");
        // The saved token now belongs to second, so this screen loads second's statement.
        StatementActivity received = Robolectric.setupActivity(StatementActivity.class);
        LinearLayout receivedList = received.findViewById(R.id.statementContainer);
        waitFor(() -> receivedList.getChildCount() == 1);
        assertEquals("CR", text(receivedList.getChildAt(0), R.id.itemStatementType));
        // The same 20.00 comes in as a credit: 40.00 means second held 20.00 before.
        assertEquals("Balance: $ 40.00", text(receivedList.getChildAt(0), R.id.itemStatementBalance));
    }

    @Test
    public void statementDetailsShowTheOrderOfTheEntryItIsHanded() throws Exception {
        JSONObject demo = server.account("demo");
        // The entry points at order 1002 through action_type and rid; the service, status and
        // details checked below are read from that order.
        JSONObject entry = server.statement(demo, "debit", 8.00, "New Order Placed",
                new JSONObject().put("action_type", "order").put("rid", "1002"));
        signIn("demo");
        StatementDetailsActivity details = Robolectric.buildActivity(StatementDetailsActivity.class,
                new Intent(context, StatementDetailsActivity.class)
                        .putExtra("statement_id", entry.getString("statement_id"))).setup().get();
        waitFor(() -> details.findViewById(R.id.statementServiceCard).getVisibility() == View.VISIBLE);
        assertEquals("Server Tool Activation", text(details, R.id.statementServiceText));
        assertEquals("Pending", text(details, R.id.statementStatusText));
        assertEquals("user-7781", text(details, R.id.statementDetailsText));
        assertEquals(View.GONE, details.findViewById(R.id.statementReplyCard).getVisibility());
    }
}
