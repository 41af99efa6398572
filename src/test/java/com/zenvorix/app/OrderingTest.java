/*
 * Walks the ordering path from catalogue groups through services to a service's order form, then
 * checks the account balance, orders array and statement in the server's JSON. Helpers read the
 * last entry of a JSON array, an account's balance, and one order field of a service, so a test
 * can change that field before the form loads. The ChimeraTool service needs verifyChimera, which
 * opens the verify dialog, fetches the sign-in URL that the dialog loaded, and presses the
 * dialog's first button. Seeded data sets the expected figures: demo has 150.00, second has 20.00,
 * and three orders already exist, so a new order gets #1004.
 */
package com.zenvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;

public class OrderingTest extends ShopTest {

    private static JSONObject last(JSONArray list) throws Exception {
        // An empty array throws JSONException, since index -1 does not exist.
        return list.getJSONObject(list.length() - 1);
    }

    private double balance(String username) throws Exception {
        return server.account(username).getDouble("balance");
    }

    /** A field of a service's order form in the stand-in's catalogue, to change before the form loads. */
    private JSONObject orderField(int serviceId, int index) throws Exception {
        // Searches every group's services for the id and returns the field object itself, so put
        // changes land in the server's data; an unknown id throws IllegalArgumentException, and an
        // index past the fields throws JSONException.
        JSONArray groups = server.data.getJSONObject("catalogue").getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            JSONArray services = groups.getJSONObject(i).getJSONArray("services");
            for (int j = 0; j < services.length(); j++) {
                if (services.getJSONObject(j).getInt("id") == serviceId) {
                    return services.getJSONObject(j).getJSONArray("order_fields").getJSONObject(index);
                }
            }
        }
        throw new IllegalArgumentException("no service " + serviceId);
    }

    /** Verifies the ChimeraTool user as the user does: the verify window, its sign-in page, done. */
    private void verifyChimera(ServiceActivity service) throws Exception {
        // The first Button in the form's fields container opens the verify dialog.
        views(service.findViewById(R.id.fieldsContainer), Button.class).get(0).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The browser's visit of ChimeraTool's sign-in page, which verifies the hash.
        URL url = new URL(Shadows.shadowOf(views(window, WebView.class).get(0)).getLastLoadedUrl());
        // The shadow WebView only records the URL, so the test fetches the page itself and expects
        // 200.
        HttpURLConnection visit = (HttpURLConnection) url.openConnection();
        assertEquals(200, visit.getResponseCode());
        visit.disconnect();
        // The dialog's first button completes verification, and the order button enables
        // asynchronously afterwards.
        views(window, Button.class).get(0).performClick();
    }

    @Test
    public void browseGroupsFilterThemAndOpenAService() throws Exception {
        signIn("demo");
        // server_type 0 with this section name gives the IMEI title, and the result line counts
        // groups.
        GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class,
                new Intent(context, GroupsActivity.class).putExtra("server_type", 0)
                        .putExtra("section_name", "IMEI Services")).setup().get();
        waitFor(() -> text(groups, R.id.resultInfo).equals("2 groups"));
        assertEquals("IMEI Services Groups", text(groups, R.id.pageTitle));

        ((EditText) groups.findViewById(R.id.searchInput)).setText("SAMS");
        LinearLayout list = groups.findViewById(R.id.groupsContainer);
        // Filtering runs as the text changes, with no wait needed, and it ignores case, since SAMS
        // matches Samsung Unlock.
        assertEquals("1 groups", text(groups, R.id.resultInfo));
        // Each group row is a single TextView holding three lines.
        assertEquals("Samsung Unlock\n2 services\nTap to open", ((TextView) list.getChildAt(0)).getText().toString());

        list.getChildAt(0).performClick();
        ServicesActivity services = next(groups);
        waitFor(() -> text(services, R.id.resultInfo).equals("2 services"));
        assertEquals("Samsung Unlock", text(services, R.id.groupTitle));
        assertEquals("Gold pricing • USD", text(services, R.id.pricingInfo));

        ((LinearLayout) services.findViewById(R.id.servicesContainer)).getChildAt(0).performClick();
        ServiceActivity service = next(services);
        waitFor(() -> text(service, R.id.serviceTitle).equals("Samsung USA Unlock Code"));
        // The meta line joins price and delivery time with a bullet, and this form has one text
        // input and one spinner.
        assertEquals("25$  •  1-3 Days", text(service, R.id.serviceMeta));
        assertEquals(1, inputs(service).size());
        assertEquals(1, views(service.findViewById(R.id.fieldsContainer), Spinner.class).size());
    }

    @Test
    public void aSectionTheAccountMayNotUseIsBlocked() throws Exception {
        signIn("second");
        // Account second is refused the type-2 section: the search box is disabled, the server's
        // message is toasted and no groups are listed.
        GroupsActivity groups = Robolectric.buildActivity(GroupsActivity.class,
                new Intent(context, GroupsActivity.class).putExtra("server_type", 2)).setup().get();
        waitFor(() -> !groups.findViewById(R.id.searchInput).isEnabled());
        assertEquals("This service section is not available for your account",
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((LinearLayout) groups.findViewById(R.id.groupsContainer)).getChildCount());
    }

    @Test
    public void anOrderTakesItsPriceFromTheBalanceAndShowsItsId() throws Exception {
        signIn("demo");
        ServiceActivity service = openService(101, 0);
        inputs(service).get(0).setText("356938035643809");
        service.findViewById(R.id.continueOrderButton).performClick();
        waitFor(service::isFinishing);

        OrderSuccessActivity success = next(service);
        // The three seeded orders make this one #1004, and its price of 1.50 leaves 150.00 - 1.50
        // = 148.50.
        assertEquals("#1004", text(success, R.id.orderIdText));
        assertEquals("Order placed successfully", text(success, R.id.successMessage));
        assertEquals(148.50, balance("demo"), 0.001);
        JSONObject order = last(server.data.getJSONArray("orders"));
        assertEquals("356938035643809 Pending iPhone Carrier Check", order.getString("data") + " "
                + order.getString("status") + " " + order.getString("service"));
        JSONObject entry = last(server.data.getJSONArray("statement"));
        // The statement's last entry records the charge as an order entry for 1004 with amount
        // 1.50.
        assertEquals("order 1004 1.50", entry.getString("action_type") + " " + entry.getString("rid")
                + " " + entry.getString("amount"));
        NotificationsActivity notifications = Robolectric.setupActivity(NotificationsActivity.class);
        LinearLayout cards = notifications.findViewById(R.id.notificationsContainer);
        waitFor(() -> cards.getChildCount() == 1);
        assertEquals(notifications.getString(R.string.notification_order_submitted_message, "iPhone Carrier Check", "1004"),
                ((TextView) cards.getChildAt(0).findViewById(R.id.notificationMessage)).getText().toString());

        // The order shows first in this type's history (server 0, which is also "all"), and opens.
        success.findViewById(R.id.viewHistoryButton).performClick();
        OrderHistoryActivity history = next(success);
        assertEquals(0, history.getIntent().getIntExtra("server_type", -1));
        LinearLayout orders = history.findViewById(R.id.historyContainer);
        // Three seeded orders plus this one make four cards, with #1004 first.
        waitFor(() -> orders.getChildCount() == 4);
        orders.getChildAt(0).performClick();
        OrderDetailsActivity details = next(history);
        assertEquals("Order #1004", text(details, R.id.titleText));
        assertEquals("356938035643809", text(details, R.id.orderDataText));
        // This order's details hide the quantity row.
        assertEquals(View.GONE, details.findViewById(R.id.quantityRow).getVisibility());
    }

    @Test
    public void anEmptyRequiredFieldOrAShortBalanceIsRefused() throws Exception {
        // Account second has 20.00; the empty-field tap is refused locally, the spinner-option-2
        // tap is refused by the server for credit, and neither changes the balance or the three
        // orders.
        signIn("second");
        ServiceActivity service = openService(201, 0);
        service.findViewById(R.id.continueOrderButton).performClick();
        assertEquals(service.getString(R.string.service_complete_all_required), ShadowToast.getTextOfLatestToast());

        inputs(service).get(0).setText("356938035643809");
        views(service.findViewById(R.id.fieldsContainer), Spinner.class).get(0).setSelection(2);
        service.findViewById(R.id.continueOrderButton).performClick();
        waitFor(() -> "You have not enough credit".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(20.00, balance("second"), 0.001);
        assertEquals(3, server.data.getJSONArray("orders").length());
    }

    @Test
    public void theChimeraServiceIsOrderedOnlyAfterVerification() throws Exception {
        signIn("demo");
        ServiceActivity service = openService(301, 1);
        Button order = service.findViewById(R.id.continueOrderButton);
        // The button starts disabled, yet performClick still runs its listener, which shows the
        // verify-first toast.
        assertFalse(order.isEnabled());
        inputs(service).get(0).setText("chimera-user");
        inputs(service).get(1).setText("20");
        order.performClick();
        assertEquals(service.getString(R.string.chimera_verify_before_order), ShadowToast.getTextOfLatestToast());

        verifyChimera(service);
        waitFor(order::isEnabled);
        order.performClick();
        waitFor(service::isFinishing);
        assertEquals("#1004", text(next(service), R.id.orderIdText));
        // Quantity 20 costs 150.00 - 140.00 = 10.00, and the quantity is stored on the order.
        assertEquals(140.00, balance("demo"), 0.001);
        assertEquals(20, last(server.data.getJSONArray("orders")).getInt("quantity"));
    }

    @Test
    public void editingAUserNameAfterItsVerificationAsksForItAgain() throws Exception {
        // Changing the first field's key and label makes it the user name field, so editing it
        // after verification disables ordering at once.
        orderField(301, 0).put("key", "login").put("label", "User Name");
        signIn("demo");
        ServiceActivity service = openService(301, 1);
        Button order = service.findViewById(R.id.continueOrderButton);
        inputs(service).get(0).setText("chimera-user");
        verifyChimera(service);
        waitFor(order::isEnabled);

        inputs(service).get(0).setText("someone-else");
        assertFalse(order.isEnabled());
    }

    @Test
    public void aFifteenDigitNumberInANumberFieldIsOrdered() throws Exception {
        // As a number field, a fifteen-digit value, too large for an int, must reach the server
        // unchanged.
        orderField(101, 0).put("type", "number");
        signIn("demo");
        ServiceActivity service = openService(101, 0);
        inputs(service).get(0).setText("356938035643809");
        service.findViewById(R.id.continueOrderButton).performClick();
        waitFor(service::isFinishing);
        assertEquals("356938035643809", last(server.data.getJSONArray("orders")).getString("data"));
    }

    @Test
    public void theServerScreensListAndOpenAServerService() throws Exception {
        signIn("demo");
        ServerGroupsActivity groups = Robolectric.setupActivity(ServerGroupsActivity.class);
        // The server screens take no extras; the second group's first service shows its price as
        // $8.00.
        waitFor(() -> text(groups, R.id.resultInfo).equals("2 groups"));
        ((LinearLayout) groups.findViewById(R.id.groupsContainer)).getChildAt(1).performClick();

        ServerServicesActivity services = next(groups);
        waitFor(() -> text(services, R.id.resultInfo).equals("2 services"));
        ((LinearLayout) services.findViewById(R.id.servicesContainer)).getChildAt(0).performClick();

        ServerServiceActivity service = next(services);
        waitFor(() -> text(service, R.id.serviceTitle).equals("Server Tool Activation"));
        assertEquals("$8.00  •  1-2 Hours", text(service, R.id.serviceMeta));
    }
}
