/*
 * Confirmation screen shown after an order is placed. It displays the message and order id from
 * the intent extras and offers two exits: back to the same service, or to the order history for
 * the same order type. Each exit calls finish, so this screen does not stay in the back stack.
 */
package com.zenvorix.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class OrderSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_order_success);
        SystemBarsHelper.apply(this, findViewById(R.id.orderSuccessRoot));
        LanguageManager.applyLayoutDirection(this);

        TextView successMessage = findViewById(R.id.successMessage);
        TextView orderIdText = findViewById(R.id.orderIdText);
        Button continueSameServiceButton = findViewById(R.id.continueSameServiceButton);
        Button viewHistoryButton = findViewById(R.id.viewHistoryButton);

        String message = getIntent().getStringExtra("message");
        String orderId = getIntent().getStringExtra("order_id");
        int serviceId = getIntent().getIntExtra("service_id", 0);
        int serverType = getIntent().getIntExtra("server_type", 0);

        // A missing or blank message becomes the default resource text before translation is
        // applied.
        String safeMessage = message == null || message.trim().isEmpty()
        ? getString(R.string.order_success_message)
        : message;
        safeMessage = translateOrderSuccessMessage(safeMessage);

        // A missing or blank id is shown as "#-".
        String safeOrderId = orderId == null || orderId.trim().isEmpty()
                ? "-"
                : orderId;

        successMessage.setText(safeMessage);
        orderIdText.setText("#" + safeOrderId);

        // Passes service_id and server_type through unchanged. Both were read with 0 as the
        // default when absent.
        continueSameServiceButton.setOnClickListener(view -> {
            Intent serviceIntent = new Intent(OrderSuccessActivity.this, ServiceActivity.class);
            serviceIntent.putExtra("service_id", serviceId);
            serviceIntent.putExtra("server_type", serverType);
            startActivity(serviceIntent);
            finish();
        });

        // Type 1 and type 2 get their own labels, and every other value, 0 included, gets the IMEI
        // history label.
        if (serverType == 1) {
    viewHistoryButton.setText(R.string.order_success_view_server_history);
} else if (serverType == 2) {
    viewHistoryButton.setText(R.string.order_success_view_remote_history);
} else {
    viewHistoryButton.setText(R.string.order_success_view_imei_history);
}

        // Only server_type is passed, so the history screen opens with its status filter defaulted
        // to "all".
        viewHistoryButton.setOnClickListener(view -> {
            Intent historyIntent = new Intent(OrderSuccessActivity.this, OrderHistoryActivity.class);
            historyIntent.putExtra("server_type", serverType);
            startActivity(historyIntent);
            finish();
        });
    }

    /**
     * In Arabic, three English success phrases are matched case-insensitively and replaced with a
     * fixed Arabic sentence. Lowercasing uses Locale.US, so the match does not depend on the
     * device locale. Any other message, and every message outside Arabic, is returned unchanged.
     */
    private String translateOrderSuccessMessage(String message) {
    if (message == null || message.trim().isEmpty()) {
        return getString(R.string.order_success_message);
    }

    if (!LanguageManager.isArabic(this)) {
        return message;
    }

    String messageLower = message.trim().toLowerCase(java.util.Locale.US);

    if (
            messageLower.contains("order placed successfully")
            || messageLower.contains("your order placed")
            || messageLower.contains("order has been placed")
    ) {
        return "تم إنشاء طلبك بنجاح";
    }

    return message;
}
}
