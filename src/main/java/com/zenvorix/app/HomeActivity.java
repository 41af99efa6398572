package com.zenvorix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Calendar;

/**
 * The signed-in dashboard: greeting, balance and finance figures, the order counts and the unread
 * notification badge, all loaded again each time the screen comes back to the front.
 */
public class HomeActivity extends AppCompatActivity {

    private TextView greetingText;
    private TextView accountText;
    private TextView profileInitialText;
    private TextView balanceText;
    private TextView lockedAmountText;
    private TextView creditText;
    private TextView totalReceiptsText;
    private TextView membershipText;
    private TextView totalOrdersText;
    private TextView successOrdersText;
    private TextView processOrdersText;
    private TextView failedOrdersText;
    private TextView notificationBadge;
    private TextView closeMenuButton;

    private LinearLayout membershipContainer;
    private LinearLayout sideMenu;
    private ImageButton menuButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_home);
        SystemBarsHelper.apply(this, findViewById(R.id.homeRoot));
        LanguageManager.applyLayoutDirection(this);

        greetingText = findViewById(R.id.greetingText);
        accountText = findViewById(R.id.accountText);
        profileInitialText = findViewById(R.id.profileInitialText);
        balanceText = findViewById(R.id.balanceText);
        lockedAmountText = findViewById(R.id.lockedAmountText);
        creditText = findViewById(R.id.creditText);
        totalReceiptsText = findViewById(R.id.totalReceiptsText);
        membershipContainer = findViewById(R.id.membershipContainer);
        membershipText = findViewById(R.id.membershipText);
        totalOrdersText = findViewById(R.id.totalOrdersText);
        successOrdersText = findViewById(R.id.successOrdersText);
        processOrdersText = findViewById(R.id.processOrdersText);
        failedOrdersText = findViewById(R.id.failedOrdersText);
        notificationBadge = findViewById(R.id.notificationBadge);

        menuButton = findViewById(R.id.menuButton);
        sideMenu = findViewById(R.id.sideMenu);
        closeMenuButton = findViewById(R.id.closeMenuButton);
        AppSideMenu.setup(this, sideMenu, menuButton, closeMenuButton);

        greetingText.setText(greeting(""));

        findViewById(R.id.refreshBalanceButton).setOnClickListener(v -> loadAccount());
        findViewById(R.id.homeAddFundsButton).setOnClickListener(v ->
                startActivity(new Intent(this, AddFundsActivity.class)));
        findViewById(R.id.notificationsButton).setOnClickListener(v ->
                startActivity(new Intent(this, NotificationsActivity.class)));
        findViewById(R.id.settingsButton).setOnClickListener(v ->
                startActivity(new Intent(this, SettingsActivity.class)));
        findViewById(R.id.logoutButton).setOnClickListener(v -> logout());

        // The order cards open the history of every server type (-1) with the status filter that
        // OrderHistoryActivity reads.
        findViewById(R.id.successOrdersCard).setOnClickListener(v -> openOrders("available"));
        findViewById(R.id.processOrdersCard).setOnClickListener(v -> openOrders("pending"));
        findViewById(R.id.failedOrdersCard).setOnClickListener(v -> openOrders("rejected"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        loadAccount();
        loadUnreadCount();
    }

    private void openOrders(String statusFilter) {
        startActivity(new Intent(this, OrderHistoryActivity.class)
                .putExtra("server_type", -1)
                .putExtra("status_filter", statusFilter));
    }

    private void loadAccount() {
        new Thread(() -> {
            try {
                JSONObject response = Api.request(this, "me.php");

                runOnUiThread(() -> {
                    // A session the server no longer knows is dropped here, so the login screen
                    // does not bounce straight back to this one.
                    if (response.optBoolean("session_expired", false)) {
                        Toast.makeText(this, response.optString("message"), Toast.LENGTH_LONG).show();
                        logout();
                        return;
                    }

                    JSONObject user = response.optJSONObject("user");

                    if (!response.optBoolean("success", false) || user == null) {
                        accountText.setText(R.string.home_account_unavailable);
                        return;
                    }

                    showAccount(user);
                });
            } catch (Exception e) {
                runOnUiThread(() -> accountText.setText(R.string.home_account_unavailable));
            }
        }).start();
    }

    private void showAccount(JSONObject user) {
        String username = user.optString("username", "");
        String firstName = user.optString("first_name", "").trim();

        greetingText.setText(greeting(firstName.isEmpty() ? username : firstName));
        accountText.setText(getString(R.string.home_account, username));
        profileInitialText.setText(username.isEmpty() ? "" : username.substring(0, 1).toUpperCase());

        balanceText.setText("$" + user.optString("balance", "0.00"));
        lockedAmountText.setText("$" + user.optString("locked_amount", "0.00"));
        creditText.setText(getString(R.string.invoice_details_credit, user.optString("credit", "0.00")));
        totalReceiptsText.setText("$" + user.optString("total_receipts", "0.00"));

        String membership = user.optString("membership", "").trim();
        membershipContainer.setVisibility(membership.isEmpty() ? View.GONE : View.VISIBLE);
        membershipText.setText(membership);

        totalOrdersText.setText(String.valueOf(user.optInt("total_orders", 0)));
        successOrdersText.setText(String.valueOf(user.optInt("successful_orders", 0)));
        processOrdersText.setText(String.valueOf(user.optInt("in_process_orders", 0)));
        failedOrdersText.setText(String.valueOf(user.optInt("failed_orders", 0)));
    }

    /**
     * Morning until noon, day until 18:00, evening after; without a name the greeting alone.
     */
    private String greeting(String name) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String greeting;

        if (hour < 12) {
            greeting = getString(R.string.home_greeting_morning);
        } else if (hour < 18) {
            greeting = getString(R.string.home_greeting_day);
        } else {
            greeting = getString(R.string.home_greeting_evening);
        }

        if (name == null || name.isEmpty()) {
            return greeting.isEmpty() ? getString(R.string.home_greeting_default) : greeting;
        }

        return getString(R.string.home_greeting_user, greeting, name);
    }

    /**
     * The badge counts the same unread notifications that NotificationsActivity lists.
     */
    private void loadUnreadCount() {
        new Thread(() -> {
            try {
                JSONObject response = Api.request(this, "notifications.php");
                JSONArray notifications = response.optJSONArray("notifications");
                int unread = 0;

                for (int i = 0; notifications != null && i < notifications.length(); i++) {
                    if (!notifications.getJSONObject(i).optBoolean("is_read", false)) {
                        unread++;
                    }
                }

                int count = unread;
                runOnUiThread(() -> {
                    notificationBadge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                    notificationBadge.setText(count > 99 ? "99+" : String.valueOf(count));
                });
            } catch (Exception ignored) {
                // Without the count the badge simply stays hidden.
            }
        }).start();
    }

    private void logout() {
        Api.saveToken(this, null);

        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
