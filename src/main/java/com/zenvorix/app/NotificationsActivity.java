/*
 * Shows the signed-in user's notifications as a list of inflated cards, fetched from
 * notifications.php on a background thread and drawn on the UI thread. Each card's title and text
 * are rebuilt per notification type: order, credit-event and invoice-linked credit messages are
 * parsed with regexes and put into localized string resources, and other types keep the server's
 * title and message. Tapping a card marks it read on the server and opens the linked order or
 * invoice screen. Mark-all-read posts one request and then reloads the whole list, which clears
 * the container first so cards are not duplicated.
 */
package com.zenvorix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each network call starts its own Thread and returns to the UI through runOnUiThread; no request
 * is cancelled when the activity finishes.
 */
public class NotificationsActivity extends AppCompatActivity {

    private TextView backButton;
    private TextView markAllReadButton;
    private ProgressBar progress;
    private LinearLayout container;
    private LinearLayout emptyView;

    /**
     * The saved language is applied before setContentView, and layout direction after it, so both
     * the inflated views and their direction follow the user's choice; loading starts as soon as
     * the views are bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_notifications);
        SystemBarsHelper.apply(this, findViewById(R.id.notificationsRoot));
        LanguageManager.applyLayoutDirection(this);

        backButton = findViewById(R.id.notificationsBackButton);
        markAllReadButton = findViewById(R.id.markAllReadButton);
        progress = findViewById(R.id.notificationsProgress);
        container = findViewById(R.id.notificationsContainer);
        emptyView = findViewById(R.id.notificationsEmpty);

        backButton.setOnClickListener(v -> finish());
        markAllReadButton.setOnClickListener(v -> markAllAsRead());

        loadNotifications();
    }

    /**
     * Resets the screen to a loading state and drops every existing card before fetching, so
     * calling it again (as markAllAsRead does) rebuilds the list instead of appending to it.
     */
    private void loadNotifications() {
        progress.setVisibility(View.VISIBLE);
        emptyView.setVisibility(View.GONE);
        container.removeAllViews();

        new Thread(() -> {
            try {
                JSONObject response = Api.request(
                        NotificationsActivity.this,
                        "notifications.php"
                );

                // A reply without success true is turned into an exception carrying the server's
                // message, so it reaches the same toast path as a network failure.
                if (!response.optBoolean("success", false)) {
                    throw new Exception(response.optString("message", getString(R.string.notifications_load_failed)));
                }

                JSONArray notifications = response.optJSONArray("notifications");

                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);

                    // A missing "notifications" array and an empty one are treated the same: the
                    // empty view is shown and mark-all-read is hidden, since there is nothing to
                    // mark.
                    if (notifications == null || notifications.length() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                        markAllReadButton.setVisibility(View.GONE);
                        return;
                    }

                    markAllReadButton.setVisibility(View.VISIBLE);

                    for (int i = 0; i < notifications.length(); i++) {
                        JSONObject notification = notifications.optJSONObject(i);
                        // Array entries that are not JSON objects are skipped silently instead of
                        // failing the whole list.
                        if (notification != null) {
                            addNotificationCard(notification);
                        }
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    // The toast shows the exception text when there is one, else the generic
                    // load-failed string.
                    Toast.makeText(
                            NotificationsActivity.this,
                            e.getMessage() == null
                                    ? getString(R.string.notifications_load_failed)
                                    : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Builds one card from a notification object and appends it to the container; fields that are
     * absent fall back to defaults, such as id 0, type "general" and order type "imei".
     */
    private void addNotificationCard(JSONObject notification) {
        View card = LayoutInflater.from(this).inflate(
                R.layout.item_notification,
                container,
                false
        );

        TextView icon = card.findViewById(R.id.notificationIcon);
        TextView title = card.findViewById(R.id.notificationTitle);
        TextView message = card.findViewById(R.id.notificationMessage);
        TextView date = card.findViewById(R.id.notificationDate);
        View unreadDot = card.findViewById(R.id.notificationUnreadDot);

        int id = notification.optInt("id", 0);
        String type = notification.optString("type", "general");
        String referenceType = notification.optString("reference_type", "");
        String referenceId = notification.optString("reference_id", "");
        String orderType = notification.optString("order_type", "imei");
        String paymentMethod = notification.optString("payment_method", "").trim();
        String invoiceNumber = notification.optString("invoice_number", "").trim();
        // An invoice-linked notification with no invoice_number uses its reference_id, so a
        // reference_id of "123" still yields an invoice line.
        if (invoiceNumber.isEmpty() && referenceType.equalsIgnoreCase("invoice")) {
            invoiceNumber = referenceId.trim();
        }
        // isRead is captured once here; the click listener below checks this captured value, not
        // the card's current look.
        boolean isRead = notification.optBoolean("is_read", false);

        title.setText(getNotificationTitle(type, notification.optString("title", "")));
        String localizedMessage = notification.optString("message", "").trim();

        // Only these seven types get a rebuilt message; every other type shows the server text,
        // trimmed.
        if (type.equals("order_created")
                || type.equals("order_completed")
                || type.equals("order_rejected")) {
            localizedMessage = buildOrderNotificationMessage(type, localizedMessage, referenceId);
        } else if (type.equals("credit_rebated")
                || type.equals("credit_transfer_sent")
                || type.equals("credit_transfer_received")
                || type.equals("credit_added_unpaid")) {
            localizedMessage = buildCreditEventNotificationMessage(type, localizedMessage);
        }

        // Example: "10$ has been added to your account successfully.\nMethod: admin\nInvoice: #55"
        // becomes just the first sentence, which is translated, followed by a blank line, the
        // localized admin method line, a newline and the invoice line built from invoiceNumber.
        if ("credit_added".equals(type) && "invoice".equalsIgnoreCase(referenceType)) {
            // Method and invoice lines are rebuilt below from the dedicated fields
            String cleanMessage = localizedMessage
                    .replaceAll("(?i)\\n*Method:\\s*[^\\r\\n]+", "")
                    .replaceAll("(?i)\\n*Invoice:\\s*#?[^\\r\\n]+", "")
                    .trim();
            String cleanMethod = formatCreditPaymentMethod(paymentMethod);
            StringBuilder details = new StringBuilder();

            if (!cleanMessage.isEmpty()) {
                details.append(translateCreditMessage(cleanMessage));
            }

            if (!cleanMethod.isEmpty()) {
                if (details.length() > 0) details.append("\n\n");
                details.append(getString(R.string.notification_credit_method_format, cleanMethod));
            }

            if (!invoiceNumber.isEmpty()) {
                if (details.length() > 0) details.append("\n");
                details.append(getString(R.string.notification_invoice_number, invoiceNumber));
            }

            message.setText(details.toString());
        } else {
            message.setText(localizedMessage);
        }

        date.setText(notification.optString("created_at", ""));
        icon.setText(notificationIconForType(type));

        unreadDot.setVisibility(isRead ? View.GONE : View.VISIBLE);
        // Read cards are dimmed to 0.72 alpha; markNotificationRead sets the same value when a
        // mark succeeds, so both states look alike.
        card.setAlpha(isRead ? 0.72f : 1.0f);

        // Marking read and navigating both start on the same tap; navigation does not wait for the
        // mark request to finish.
        card.setOnClickListener(v -> {
            if (!isRead) {
                markNotificationRead(id, card, unreadDot);
            }

            // Only "order" and "invoice" reference types with a non-blank reference_id lead
            // anywhere; other cards only get marked read.
            if ("order".equalsIgnoreCase(referenceType) && referenceId != null && !referenceId.trim().isEmpty()) {
                openOrderFromNotification(referenceId.trim(), orderType);
            } else if ("invoice".equalsIgnoreCase(referenceType) && referenceId != null && !referenceId.trim().isEmpty()) {
                openInvoiceFromNotification(referenceId.trim());
            }
        });

        container.addView(card);
    }

    /**
     * Maps a type to an emoji shown as text; null and unlisted types get the bell.
     */
    private String notificationIconForType(String type) {
        if (type == null) return "🔔";

        switch (type) {
            case "order_created":
                return "🛒";

            case "order_completed":
                return "✅";

            case "order_rejected":
                return "❌";

            case "credit_added":
                return "💰";
            case "credit_added_unpaid":
                return "🧾";

            case "credit_deducted":
            case "credit_rebated":
                return "➖";

            case "invoice_created":
                return "🧾";

            case "invoice_paid":
                return "✅";

            case "credit_transfer_sent":
            case "credit_transfer":
                return "💸";

            case "credit_transfer_received":
                return "💰";

            case "security":
                return "🔐";

            case "account":
                return "👤";

            default:
                return "🔔";
        }
    }

    /**
     * An id of 0 or below means the notification had no usable id (0 is the optInt default), so no
     * request is sent.
     */
    private void markNotificationRead(int notificationId, View card, View unreadDot) {
        if (notificationId <= 0) return;

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "mark_read");
                body.put("notification_id", notificationId);

                JSONObject response = Api.request(
                        NotificationsActivity.this,
                        "notifications.php",
                        "POST",
                        body.toString()
                );

                // A refused or failed request leaves the card unread-looking and shows nothing to
                // the user; exceptions are swallowed the same way.
                if (!response.optBoolean("success", false)) {
                    return;
                }

                runOnUiThread(() -> {
                    unreadDot.setVisibility(View.GONE);
                    card.setAlpha(0.72f);
                });

            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * The button stays disabled while the request runs, so repeated taps cannot queue extra
     * requests; both outcomes enable it again.
     */
    private void markAllAsRead() {
        markAllReadButton.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("action", "mark_all_read");

                JSONObject response = Api.request(
                        NotificationsActivity.this,
                        "notifications.php",
                        "POST",
                        body.toString()
                );

                if (!response.optBoolean("success", false)) {
                    // The failure toast always uses the generic mark-failed string, even when the
                    // server sent a message.
                    throw new Exception(getString(R.string.notifications_mark_failed));
                }

                runOnUiThread(() -> {
                    markAllReadButton.setEnabled(true);
                    // A full reload refreshes every card's read state rather than updating cards
                    // one by one.
                    loadNotifications();
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    markAllReadButton.setEnabled(true);
                    Toast.makeText(
                            NotificationsActivity.this,
                            getString(R.string.notifications_mark_failed),
                            Toast.LENGTH_SHORT
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Fetches the full order first and hands it to OrderDetailsActivity as a JSON string under
     * "order_json"; a failed fetch shows a toast and no screen opens.
     */
    private void openOrderFromNotification(String referenceId, String orderType) {

        if (referenceId == null || referenceId.trim().isEmpty()) {
            return;
        }

        new Thread(() -> {
            try {
                // Example: reference "5512" with type "imei" gives
                // "order_details.php?id=5512&type=imei"; a blank type leaves off the type
                // parameter.
                String endpoint = "order_details.php?id=" + referenceId;

                if (orderType != null && !orderType.trim().isEmpty()) {
                    endpoint += "&type=" + orderType;
                }

                JSONObject response = Api.request(
                        NotificationsActivity.this,
                        endpoint
                );

                if (!response.optBoolean("success", false)) {
                    throw new Exception(
                            response.optString(
                                    "message",
                                    getString(R.string.order_details_load_failed)
                            )
                    );
                }

                JSONObject order = response.optJSONObject("order");
                // A success reply without an "order" object is treated as a load failure, so the
                // details screen never starts without data.
                if (order == null) {
                    throw new Exception(getString(R.string.order_details_load_failed));
                }

                runOnUiThread(() -> {
                    Intent intent = new Intent(
                            NotificationsActivity.this,
                            OrderDetailsActivity.class
                    );

                    intent.putExtra("order_json", order.toString());
                    startActivity(intent);
                });

            } catch (Exception e) {
                runOnUiThread(() -> Toast.makeText(
                        NotificationsActivity.this,
                        e.getMessage() == null
                                ? getString(R.string.order_details_load_failed)
                                : e.getMessage(),
                        Toast.LENGTH_LONG
                ).show());
            }
        }).start();
    }

    /**
     * Opens the invoice screen right away with no fetch, passing only the digits of the reference.
     */
    private void openInvoiceFromNotification(String invoiceId) {
        if (invoiceId == null || invoiceId.trim().isEmpty()) {
            return;
        }

        // Example: "INV-0042" becomes "0042"; a reference with no digits at all opens nothing.
        String cleanInvoiceId = invoiceId.replaceAll("[^0-9]", "").trim();

        if (cleanInvoiceId.isEmpty()) {
            return;
        }

        android.content.Intent intent = new android.content.Intent(
                NotificationsActivity.this,
                InvoiceDetailsActivity.class
        );

        intent.putExtra("invoice_id", cleanInvoiceId);

        startActivity(intent);
    }

    /**
     * Several spellings of the admin and SD gateway methods are compared case-insensitively and
     * mapped to localized labels; any other method is shown as sent, trimmed, and blank input
     * gives "".
     */
    private String formatCreditPaymentMethod(String paymentMethod) {
        if (paymentMethod == null || paymentMethod.trim().isEmpty()) {
            return "";
        }

        String method = paymentMethod.trim();

        if (method.equalsIgnoreCase("admin")
                || method.equalsIgnoreCase("Added by Admin")) {
            return getString(R.string.notification_credit_method_admin);
        }

        if (method.equalsIgnoreCase("sd_gateway")
                || method.equalsIgnoreCase("SD Gateway")
                || method.equalsIgnoreCase("sdgateway")) {
            return getString(R.string.notification_credit_method_sd_gateway);
        }

        return method;
    }

    /**
     * Only order and credit types have localized titles; others, including credit_deducted and
     * invoice types, show the server title, which may be "".
     */
    private String getNotificationTitle(String type, String fallbackTitle) {
        if (type == null) return fallbackTitle;

        switch (type) {
            case "order_created":
                return getString(R.string.notification_order_submitted_title);

            case "order_completed":
                return getString(R.string.notification_order_completed_title);

            case "order_rejected":
                return getString(R.string.notification_order_rejected_title);

            case "credit_added":
                return getString(R.string.notification_credit_added_title);

            case "credit_added_unpaid":
                return getString(R.string.notification_credit_added_unpaid_title);

            case "credit_rebated":
                return getString(R.string.notification_credit_rebated_title);

            case "credit_transfer_sent":
                return getString(R.string.notification_credit_transfer_sent_title);

            case "credit_transfer_received":
                return getString(R.string.notification_credit_transfer_received_title);

            default:
                return fallbackTitle;
        }
    }

    /**
     * Takes the item text from the server message and the order number from the reference, then
     * fills the type's localized template with both.
     */
    private String buildOrderNotificationMessage(String type, String originalMessage, String referenceId) {
        // An empty server message gives an empty card body, even though the reference may still
        // hold an order number.
        if (originalMessage == null || originalMessage.trim().isEmpty()) {
            return "";
        }

        String cleanMessage = originalMessage.trim();

        String itemPart = "";
        int firstNewLine = cleanMessage.indexOf("\n");

        // Example: "iPhone 13 unlock\nOrder #5512" gives "iPhone 13 unlock"; a single line "iPhone
        // 13 unlock Order #5512" loses everything from "Order #" on and gives the same result.
        if (firstNewLine >= 0) {
            itemPart = cleanMessage.substring(0, firstNewLine).trim();
        } else {
            itemPart = cleanMessage.replaceAll("(?i)Order\\s*#.*", "").trim();
        }

        // Only digits are kept, so "ORD-5512" becomes "5512"; a reference with no digits yields
        // "".
        String orderNumber = referenceId == null
                ? ""
                : referenceId.replaceAll("[^0-9]", "").trim();

        if (type.equals("order_created")) {
            return getString(
                    R.string.notification_order_submitted_message,
                    itemPart,
                    orderNumber
            );
        }

        if (type.equals("order_completed")) {
            return getString(
                    R.string.notification_order_completed_message,
                    itemPart,
                    orderNumber
            );
        }

        if (type.equals("order_rejected")) {
            return getString(
                    R.string.notification_order_rejected_message,
                    itemPart,
                    orderNumber
            );
        }

        return originalMessage;
    }

    /**
     * Only Arabic gets a translation; any other language gets the message unchanged.
     */
    private String translateCreditMessage(String message) {
        if (message == null || message.trim().isEmpty()) {
            return "";
        }

        if (!LanguageManager.isArabic(this)) {
            return message;
        }

        String clean = message.trim();

        // This pattern expects the amount before the dollar sign: "25.50$ has been added to your
        // account successfully." gives "25.50"; find() lets the sentence sit anywhere, and text
        // around it is dropped.
        java.util.regex.Matcher creditAdded = java.util.regex.Pattern.compile(
                "([0-9]+(?:\\.[0-9]+)?)\\$\\s+has been added to your account successfully\\.",
                java.util.regex.Pattern.CASE_INSENSITIVE
        ).matcher(clean);

        if (creditAdded.find()) {
            return getString(R.string.notification_credit_added_message, creditAdded.group(1));
        }

        return clean;
    }

    /**
     * Non-Arabic users get the trimmed server text; for Arabic, each type below is parsed and
     * rebuilt, and if its pattern does not match the code falls through to the trimmed original.
     */
    private String buildCreditEventNotificationMessage(String type, String message) {
        if (message == null || message.trim().isEmpty()) {
            return "";
        }

        String clean = message.trim();

        if (!LanguageManager.isArabic(this)) {
            return clean;
        }

        if (type.equals("credit_added_unpaid")) {
            // Unlike translateCreditMessage, this pattern expects the dollar sign before the
            // amount, as in "$25 has been added to your account successfully.".
            java.util.regex.Matcher amountMatcher = java.util.regex.Pattern.compile(
                    "\\$([0-9]+(?:\\.[0-9]+)?)\\s+has been added to your account successfully\\.",
                    java.util.regex.Pattern.CASE_INSENSITIVE
            ).matcher(clean);

            String amount = amountMatcher.find() ? amountMatcher.group(1) : "";

            java.util.regex.Matcher invoiceMatcher = java.util.regex.Pattern.compile(
                    "Invoice:\\s*#?([0-9]+)",
                    java.util.regex.Pattern.CASE_INSENSITIVE
            ).matcher(clean);

            String invoiceNumber = invoiceMatcher.find() ? invoiceMatcher.group(1) : "";

            java.util.regex.Matcher dueDateMatcher = java.util.regex.Pattern.compile(
                    "Due date:\\s*([^\\r\\n]+)",
                    java.util.regex.Pattern.CASE_INSENSITIVE
            ).matcher(clean);

            // The due date takes the rest of its line, so "Due date: 2 days\n..." gives "2 days".
            String dueDate = dueDateMatcher.find() && dueDateMatcher.group(1) != null
                    ? dueDateMatcher.group(1).trim()
                    : "";

            // Without an amount the unpaid notice is not rebuilt at all, even if the invoice or
            // due date were found; the rebuilt text always ends with the status line and the
            // notice.
            if (!amount.isEmpty()) {
                StringBuilder localized = new StringBuilder();

                localized.append(getString(
                        R.string.notification_credit_added_unpaid_message,
                        amount
                ));

                localized.append("\n");
                localized.append(getString(R.string.notification_credit_added_unpaid_status));

                if (!invoiceNumber.isEmpty()) {
                    localized.append("\n");
                    localized.append(getString(
                            R.string.notification_credit_added_unpaid_invoice,
                            invoiceNumber
                    ));
                }

                if (!dueDate.isEmpty()) {
                    localized.append("\n");
                    localized.append(getString(
                            R.string.notification_credit_added_unpaid_due_date,
                            dueDate
                    ));
                }

                localized.append("\n");
                localized.append(getString(R.string.notification_credit_added_unpaid_notice));

                return localized.toString();
            }
        }

        if (type.equals("credit_rebated")) {
            java.util.regex.Matcher amountMatcher = java.util.regex.Pattern.compile(
                    "\\$([0-9]+(?:\\.[0-9]+)?)\\s+has been rebated",
                    java.util.regex.Pattern.CASE_INSENSITIVE
            ).matcher(clean);

            String amount = amountMatcher.find() ? amountMatcher.group(1) : "";

            // Example: "$5 has been rebated ... Current balance: $40.5" gives amount "5" and
            // balance "40.5" and the template with balance; without a balance match the shorter
            // template is used.
            java.util.regex.Matcher balanceMatcher = java.util.regex.Pattern.compile(
                    "Current\\s+balance:\\s*\\$([0-9]+(?:\\.[0-9]+)?)",
                    java.util.regex.Pattern.CASE_INSENSITIVE
            ).matcher(clean);

            String balance = balanceMatcher.find() ? balanceMatcher.group(1) : "";

            if (!amount.isEmpty()) {
                if (!balance.isEmpty()) {
                    return getString(
                            R.string.notification_credit_rebated_message_balance,
                            amount,
                            balance
                    );
                }

                return getString(
                        R.string.notification_credit_rebated_message,
                        amount
                );
            }
        }

        if (type.equals("credit_transfer_sent")) {
            // Without MULTILINE, "$" anchors at the end of the text and "." does not cross lines,
            // so the receiver must be on the last line; the lazy group with an optional "\.?"
            // leaves out one trailing period.
            java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
                    "\\$([0-9]+(?:\\.[0-9]+)?)\\s+was transferred successfully to\\s+(.+?)\\.?$",
                    java.util.regex.Pattern.CASE_INSENSITIVE
            ).matcher(clean);

            if (matcher.find()) {
                String amount = matcher.group(1);
                String receiver = matcher.group(2) == null ? "" : matcher.group(2).trim();

                // Removes a period that survives the regex, such as in "to Ali. " where the
                // trailing space keeps the dot inside the group until trim exposes it.
                if (receiver.endsWith(".")) {
                    receiver = receiver.substring(0, receiver.length() - 1);
                }

                return getString(
                        R.string.notification_credit_transfer_sent_message,
                        amount,
                        receiver
                );
            }
        }

        if (type.equals("credit_transfer_received")) {
            // Same anchoring as the sent case: "You received $20 from Sara." gives amount "20" and
            // sender "Sara".
            java.util.regex.Matcher matcher = java.util.regex.Pattern.compile(
                    "You received\\s+\\$([0-9]+(?:\\.[0-9]+)?)\\s+from\\s+(.+?)\\.?$",
                    java.util.regex.Pattern.CASE_INSENSITIVE
            ).matcher(clean);

            if (matcher.find()) {
                String amount = matcher.group(1);
                String sender = matcher.group(2) == null ? "" : matcher.group(2).trim();

                if (sender.endsWith(".")) {
                    sender = sender.substring(0, sender.length() - 1);
                }

                return getString(
                        R.string.notification_credit_transfer_received_message,
                        amount,
                        sender
                );
            }
        }

        // Reached when the user is Arabic but no pattern matched, so the server text is shown as
        // it came, trimmed.
        return clean;
    }
}
