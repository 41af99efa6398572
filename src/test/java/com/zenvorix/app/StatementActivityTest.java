package com.zenvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class StatementActivityTest extends ShopTest {

    private static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    @Test
    public void statementListsDebitAndCreditWithBalancesAndEntriesOpen() throws Exception {
        // As the ordering and transfer flows record them: the balance changes first, then the entry.
        JSONObject demo = server.account("demo");
        demo.put("balance", 142.00);
        JSONObject order = server.statement(demo, "debit", 8.00, "New Order Placed",
                new JSONObject().put("action_type", "order").put("rid", "1002"));
        demo.put("balance", 162.00);
        server.statement(demo, "credit", 20.00, "Credit Transfer from: second", null);
        signIn("demo");

        StatementActivity statement = Robolectric.setupActivity(StatementActivity.class);
        LinearLayout list = statement.findViewById(R.id.statementContainer);
        waitFor(() -> list.getChildCount() == 2);

        View credit = list.getChildAt(0);
        assertEquals("CR", text(credit, R.id.itemStatementType));
        assertEquals("$ 20.00", text(credit, R.id.itemStatementAmount));
        assertEquals(statement.getColor(R.color.success),
                ((TextView) credit.findViewById(R.id.itemStatementAmount)).getCurrentTextColor());
        assertEquals("Balance: $ 162.00", text(credit, R.id.itemStatementBalance));
        assertEquals(View.GONE, credit.findViewById(R.id.itemStatementAction).getVisibility());

        View debit = list.getChildAt(1);
        assertEquals("DR", text(debit, R.id.itemStatementType));
        assertEquals("$ 8.00", text(debit, R.id.itemStatementAmount));
        assertEquals(statement.getColor(R.color.danger),
                ((TextView) debit.findViewById(R.id.itemStatementAmount)).getCurrentTextColor());
        assertEquals("Balance: $ 142.00", text(debit, R.id.itemStatementBalance));

        debit.findViewById(R.id.itemStatementAction).performClick();
        Intent intent = Shadows.shadowOf(statement).getNextStartedActivity();
        assertEquals(OrderDetailsActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("resolve_order", false));
        assertEquals("1002", new JSONObject(intent.getStringExtra("order_json")).getString("id"));

        // The "New order" filter keeps only the order's entry. A frame first, so the spinner's
        // initial selection (which the screen ignores) is delivered before the user's.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ((Spinner) statement.findViewById(R.id.statementFilter)).setSelection(3);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("DR", text(list.getChildAt(0), R.id.itemStatementType));

        StatementDetailsActivity details = Robolectric.buildActivity(StatementDetailsActivity.class,
                new Intent(context, StatementDetailsActivity.class)
                        .putExtra("statement_id", order.getString("statement_id"))).setup().get();
        waitFor(() -> details.findViewById(R.id.statementServiceCard).getVisibility() == View.VISIBLE);
        assertEquals("Server Tool Activation", text(details, R.id.statementServiceText));
        assertEquals("Pending", text(details, R.id.statementStatusText));
        assertEquals("user-7781", text(details, R.id.statementDetailsText));
        assertEquals(View.GONE, details.findViewById(R.id.statementReplyCard).getVisibility());
    }
}
