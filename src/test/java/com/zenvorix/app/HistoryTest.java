/*
 * Drives the order history, notifications and mail screens under Robolectric against the shared
 * test server inherited from ShopTest, whose JSON data the tests seed before signing in. Each
 * history test seeds or reads orders, opens the screen with a server_type extra, and waits until
 * the info line has left both its loading and searching texts. It then compares list children,
 * flattened by card(), to pipe-joined strings. The expected figures come from the seeded orders
 * 1001 to 1003, with added ids starting at 1004, so edits to that data shift these assertions.
 * Data must be added before the activity is built, because its first load reads it.
 */
package com.zenvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

public class HistoryTest extends ShopTest {

    /**
     * Runs the full create, start and resume setup with the given server_type and returns only
     * after the first answer has replaced the info text; the tests pass -1 for the view of every
     * type.
     */
    private OrderHistoryActivity history(int serverType) {
        OrderHistoryActivity activity = Robolectric.buildActivity(OrderHistoryActivity.class,
                new Intent(context, OrderHistoryActivity.class).putExtra("server_type", serverType))
                .setup().get();
        waitLoaded(activity);
        return activity;
    }

    /** Loading and searching set the info text first; the answer replaces it. */
    private void waitLoaded(OrderHistoryActivity activity) {
        // The wait ends only when the info text is neither placeholder, because a plain load shows
        // one and a search shows the other; ending on either alone could let assertions read the
        // previous list.
        waitFor(() -> !text(activity, R.id.historyInfo).equals(activity.getString(R.string.history_loading))
                && !text(activity, R.id.historyInfo).equals(activity.getString(R.string.history_searching)));
    }

    /** The texts of one card (or row) of the list, joined with "|". */
    private static String card(ViewGroup list, int index) {
        ViewGroup card = (ViewGroup) list.getChildAt(index);
        StringBuilder texts = new StringBuilder();
        // Every child of a card must be a TextView, or the cast throws ClassCastException; a card
        // with title, id, status and time yields four texts, each followed by a separator,
        // including the last.
        for (int i = 0; i < card.getChildCount(); i++) {
            texts.append(((TextView) card.getChildAt(i)).getText()).append("|");
        }
        return texts.toString();
    }

    private static LinearLayout orders(OrderHistoryActivity activity) {
        return activity.findViewById(R.id.historyContainer);
    }

    /**
     * Appends an unanswered order to the server's orders array, with its service name and data
     * built from the id, so id 1004 gets service "Extra 1004" and data ending in 1004.
     */
    private void addOrder(int id, int serverType, String status) throws Exception {
        server.data.getJSONArray("orders").put(new JSONObject().put("id", id).put("username", "demo")
                .put("server_type", serverType).put("service", "Extra " + id).put("data", "35000000000" + id)
                .put("price", 2.5).put("status", status).put("submitted_on", "2026-12-01 08:00:00")
                .put("replied_on", "").put("response", ""));
    }

    @Test
    public void anOrderShowsInItsTypeAndInAllAndItsDetailsOpen() throws Exception {
        signIn("demo");
        OrderHistoryActivity remote = history(2);
        assertEquals("Remote Orders", text(remote, R.id.historyTitle));
        assertEquals(1, orders(remote).getChildCount());
        // Filtering by type 2 leaves only #1003, and its card holds four texts with no type label.
        assertEquals("Remote FRP Removal|#1003|Rejected|2026-11-25 09:05:00|", card(orders(remote), 0));

        OrderHistoryActivity all = history(-1);
        assertEquals(3, orders(all).getChildCount());
        // In the all view each card starts with its section label, so the same order gains a
        // leading "Remote Orders" text; the list runs from the highest id down, so #1003 is at
        // index 0 and #1001 at index 2.
        assertEquals("Remote Orders|Remote FRP Removal|#1003|Rejected|2026-11-25 09:05:00|",
                card(orders(all), 0));
        assertTrue(card(orders(all), 2).startsWith("IMEI Orders|iPhone Carrier Check|#1001|"));

        orders(all).getChildAt(0).performClick();
        // The details come from the same seeded order, and the replied-in time and response appear
        // only here, not on the card.
        OrderDetailsActivity details = next(all);
        assertEquals("Order #1003", text(details, R.id.titleText));
        assertEquals("R58N90ABCDE", text(details, R.id.orderDataText));
        assertEquals("5.00", text(details, R.id.creditText));
        assertEquals("1 Hours", text(details, R.id.repliedInText));
        assertEquals("Device not supported", text(details, R.id.responseText));
    }

    @Test
    public void aStatusFilterShowsOnlyItsStatus() throws Exception {
        // Adds a type-0 order in status In Process, giving the In process filter a second match
        // besides the seeded Pending order #1002.
        addOrder(1004, 0, "In Process");
        signIn("demo");
        OrderHistoryActivity all = history(-1);

        all.findViewById(R.id.statusFilterBar).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup shadow exposes the item listener, so choosing a menu item is done by calling
        // it directly; the index depends on the menu's item order.
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(2));
        waitLoaded(all);
        // The chosen option's label is followed by two spaces and a down arrow.
        assertEquals("In process  ▼", text(all, R.id.statusFilterBar));
        assertEquals(2, orders(all).getChildCount());
        assertTrue(card(orders(all), 0).contains("#1004|In Process|"));
        assertTrue(card(orders(all), 1).contains("#1002|Pending|"));

        all.findViewById(R.id.statusFilterBar).performClick();
        popup = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(1));
        waitLoaded(all);
        // Menu item 1 sets the title, with its leading space, and keeps only #1001, whose status
        // Available counts as successful.
        assertEquals(" Successful Orders", text(all, R.id.historyTitle));
        assertEquals(1, orders(all).getChildCount());
        assertTrue(card(orders(all), 0).contains("#1001|Available|"));
    }

    @Test
    public void aSearchFindsAnOrderByImeiOrIdAndNoMatchShowsTheEmptyState() throws Exception {
        signIn("demo");
        OrderHistoryActivity all = history(-1);
        EditText input = all.findViewById(R.id.orderSearchInput);

        // Searching by the order's data value finds #1001, and the info line uses the
        // single-result text with count 1 and the query.
        input.setText("356938035643809");
        all.findViewById(R.id.applyFiltersButton).performClick();
        waitLoaded(all);
        assertEquals(all.getString(R.string.history_single_search_result, 1, "356938035643809"),
                text(all, R.id.historyInfo));
        assertTrue(card(orders(all), 0).contains("|#1001|"));

        // A query with a leading # is matched against the order id, giving exactly #1002.
        input.setText("#1002");
        all.findViewById(R.id.applyFiltersButton).performClick();
        waitLoaded(all);
        assertEquals(1, orders(all).getChildCount());
        assertTrue(card(orders(all), 0).contains("|#1002|"));

        // With no match, the info shows the no-matching text and the list has no children, not
        // even a paging row.
        input.setText("no such order");
        all.findViewById(R.id.applyFiltersButton).performClick();
        waitLoaded(all);
        assertEquals(all.getString(R.string.history_no_matching_orders), text(all, R.id.historyInfo));
        assertEquals(0, orders(all).getChildCount());
    }

    @Test
    public void historyComesInPagesOfTen() throws Exception {
        // Ids 1004 to 1014 add eleven type-1 orders; with seeded #1002 that makes twelve, so page
        // 1 holds 10 and page 2 holds 2.
        for (int id = 1004; id < 1015; id++) {
            addOrder(id, 1, "Pending");
        }
        signIn("demo");
        OrderHistoryActivity server = history(1);
        // The info line reads 10 orders on page 1 of 2, and the eleventh child (index 10) is the
        // paging row.
        assertEquals(server.getString(R.string.history_multiple_orders_page, 10, 1, 2),
                text(server, R.id.historyInfo));
        assertEquals("Previous|1 / 2|Next|", card(orders(server), 10));

        ((ViewGroup) orders(server).getChildAt(10)).getChildAt(2).performClick();
        // Child 2 of the paging row is Next; page 2 then holds 1004 followed by 1002, so #1002
        // sits at index 1.
        waitLoaded(server);
        assertEquals(server.getString(R.string.history_multiple_orders_page, 2, 2, 2),
                text(server, R.id.historyInfo));
        assertTrue(card(orders(server), 1).contains("|#1002|"));
    }

    @Test
    public void anExpiredSessionShowsTheServersMessage() {
        // No signIn runs here, so the request carries no demo token; the test waits on the
        // progress view rather than the info text and expects the server's message as a toast and
        // an empty list.
        OrderHistoryActivity history = Robolectric.setupActivity(OrderHistoryActivity.class);
        waitFor(() -> history.findViewById(R.id.historyProgress).getVisibility() == View.GONE);
        assertEquals("Session expired. Please sign in again.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, orders(history).getChildCount());
    }

    @Test
    public void notificationsListMarkReadClearTheBadgeAndAnOrdersOpensItsDetails() throws Exception {
        // Two notifications go to demo and one to second, so a badge of 2 shows another account's
        // notification is not counted.
        JSONObject demo = server.account("demo");
        server.notify(demo, "credit_added", "Credit added",
                "10.00$ has been added to your account successfully.", null);
        // The reference fields point this notification at order 1002 of the server type, which
        // lets its card open that order's details.
        server.notify(demo, "order_created", "Order submitted", "Server Tool Activation\nOrder #1002",
                new JSONObject().put("reference_type", "order").put("reference_id", "1002")
                        .put("order_type", "server"));
        server.notify(server.account("second"), "credit_added", "Credit added", "Not demo's", null);
        signIn("demo");
        // The controller is kept so that pause().resume() can later make home fetch its badge
        // again.
        ActivityController<HomeActivity> homeScreen = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = homeScreen.get();
        waitFor(() -> text(home, R.id.notificationBadge).equals("2"));

        home.findViewById(R.id.notificationsButton).performClick();
        NotificationsActivity list = next(home);
        LinearLayout cards = list.findViewById(R.id.notificationsContainer);
        waitFor(() -> cards.getChildCount() == 2);
        // The order notification, added last, is the first card, so the list runs newest first.
        View orderCard = cards.getChildAt(0);
        assertEquals(list.getString(R.string.notification_order_submitted_message, "Server Tool Activation", "1002"),
                ((TextView) orderCard.findViewById(R.id.notificationMessage)).getText().toString());

        orderCard.performClick();
        // The click marks the card read and opens the details, and both happen asynchronously, so
        // the wait covers the hidden dot and a started activity.
        waitFor(() -> orderCard.findViewById(R.id.notificationUnreadDot).getVisibility() == View.GONE
                && Shadows.shadowOf(list).peekNextStartedActivity() != null);
        OrderDetailsActivity details = next(list);
        assertEquals("Server Tool Activation", text(details, R.id.serviceText));
        assertEquals("Order #1002", text(details, R.id.titleText));
        // After one card is read, resuming home drops the badge from 2 to 1.
        homeScreen.pause().resume();
        waitFor(() -> text(home, R.id.notificationBadge).equals("1"));

        // Mark all read reloads the list, so the wait also checks the second card's dot;
        // afterwards the badge is hidden rather than showing 0.
        list.findViewById(R.id.markAllReadButton).performClick();
        waitFor(() -> cards.getChildCount() == 2
                && cards.getChildAt(1).findViewById(R.id.notificationUnreadDot).getVisibility() == View.GONE);
        homeScreen.pause().resume();
        waitFor(() -> home.findViewById(R.id.notificationBadge).getVisibility() == View.GONE);
    }

    @Test
    public void mailListsTheAccountsEmails() throws Exception {
        // Each account gets one mail, and only demo's may be listed.
        server.mail(server.account("demo"), "Order #1002 received", "We got your order.");
        server.mail(server.account("second"), "Welcome", "Not demo's.");
        signIn("demo");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The side menu must be opened before its Mail item can be clicked.
        home.findViewById(R.id.menuButton).performClick();
        home.findViewById(R.id.menuMail).performClick();
        MyMailActivity mail = next(home);
        LinearLayout mails = mail.findViewById(R.id.mailContainer);
        waitFor(() -> mails.getChildCount() == 1);
        // text() reads the subject of the single card, and that mail's view button is hidden.
        assertEquals("Order #1002 received", text(mail, R.id.itemMailSubject));
        assertEquals(View.GONE, mail.findViewById(R.id.itemMailViewButton).getVisibility());
    }
}
