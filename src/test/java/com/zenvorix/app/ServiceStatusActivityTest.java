/*
 * Checks the service status screen for a signed-in user. The rows helper flattens the
 * RecyclerView's children into strings: a group row gives its name, and a service row gives name,
 * price and status joined by spaces. Both tests open the screen and wait for the IMEI list's count
 * text. They then check the group and service rows, the status colours, switching to the server
 * tab while an IMEI answer is still pending, and filtering by typed text.
 */
package com.zenvorix.app;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenvorix.stub.ShopServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class ServiceStatusActivityTest extends ShopTest {

    /** The rows the list shows: a group's name, or a service's name, price and status. */
    private static List<String> rows(ServiceStatusActivity activity) {
        // The list is measured and laid out by hand at 1080 by 4000 pixels, since a RecyclerView
        // creates and binds its child rows only during layout. The tall height leaves room for
        // every row, so getChildCount covers the whole list.
        RecyclerView list = activity.findViewById(R.id.serviceStatusRecycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView group = row.findViewById(R.id.groupName);
            // A row without a groupName view is read as a service, for example "iPhone Carrier
            // Check $1.50 Active".
            rows.add(group != null ? group.getText().toString()
                    : ((TextView) row.findViewById(R.id.serviceName)).getText() + " "
                    + ((TextView) row.findViewById(R.id.servicePrice)).getText() + " "
                    + ((TextView) row.findViewById(R.id.serviceState)).getText());
        }
        return rows;
    }

    /** The colour of the status of the list's row at a position. */
    private static int stateColour(ServiceStatusActivity activity, int position) {
        // Reads a child by adapter order, so it depends on rows having laid the list out first.
        // Positions count group rows too: 1 is the first iPhone service and 5 the inactive Samsung
        // Europe one.
        RecyclerView list = activity.findViewById(R.id.serviceStatusRecycler);
        return ((TextView) list.getChildAt(position).findViewById(R.id.serviceState)).getCurrentTextColor();
    }

    private ServiceStatusActivity open() throws Exception {
        signIn("demo");
        ServiceStatusActivity activity = Robolectric.setupActivity(ServiceStatusActivity.class);
        // The screen has loaded only once the count reads "4 services"; the tests start after
        // that.
        waitFor(() -> text(activity, R.id.serviceCountText).equals("4 services"));
        return activity;
    }

    @Test
    public void theImeiAndServerListsShowTheirGroupsAndServicesWithStatusColours() throws Exception {
        ServiceStatusActivity activity = open();
        assertEquals(Arrays.asList("Apple Carrier & Blacklist Check", "iPhone Carrier Check $1.50 Active",
                "iPhone Blacklist Status $0.80 Active", "Samsung Unlock", "Samsung USA Unlock Code $25.00 Active",
                "Samsung Europe Unlock Code $9.50 Inactive"), rows(activity));
        // Active statuses use the success colour and Inactive ones the danger colour.
        assertEquals(activity.getColor(R.color.success), stateColour(activity, 1));
        assertEquals(activity.getColor(R.color.danger), stateColour(activity, 5));

        activity.findViewById(R.id.serverTab).performClick();
        waitFor(() -> text(activity, R.id.serviceCountText).equals("3 services"));
        assertEquals(Arrays.asList("ChimeraTool Licences", "ChimeraTool Credits $0.50 Active", "Box Activations",
                "Server Tool Activation $8.00 Active", "Dongle Renewal $15.00 Inactive"), rows(activity));

        // The IMEI tab left while it loads: its late answer stays off the server tab.
        CountDownLatch imei = ShopServer.hold("/api/service_status.php");
        activity.findViewById(R.id.imeiTab).performClick();
        // Waits until the held IMEI request has been taken up before leaving the tab, so its
        // answer is still pending when the server tab loads.
        waitFor(() -> !ShopServer.holding("/api/service_status.php"));
        activity.findViewById(R.id.serverTab).performClick();
        waitFor(() -> text(activity, R.id.serviceCountText).equals("3 services"));
        answerLate(imei);
        // Once the late IMEI answer is released, the count and the first row must still be the
        // server tab's.
        assertEquals("3 services", text(activity, R.id.serviceCountText));
        assertEquals("ChimeraTool Licences", rows(activity).get(0));
    }

    @Test
    public void typingFiltersAndNoMatchShowsTheEmptyText() throws Exception {
        ServiceStatusActivity activity = open();
        EditText search = activity.findViewById(R.id.serviceSearch);
        search.setText("status");
        // Only "iPhone Blacklist Status" contains "status", so the count shows one of the four
        // services in the form "1 of 4 services".
        assertEquals("1 of 4 services", text(activity, R.id.serviceCountText));
        // A group's name matches all of its services.
        search.setText("samsung");
        assertEquals(Arrays.asList("Samsung Unlock", "Samsung USA Unlock Code $25.00 Active",
                "Samsung Europe Unlock Code $9.50 Inactive"), rows(activity));
        // The empty text stays hidden while any row matches.
        assertEquals(View.GONE, activity.findViewById(R.id.serviceStatusEmpty).getVisibility());

        search.setText("nokia");
        assertEquals("0 of 4 services", text(activity, R.id.serviceCountText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.serviceStatusEmpty).getVisibility());
        // With no match the list holds no rows at all, and the count still states the full total.
        assertEquals(0, rows(activity).size());
    }
}
