/*
 * Collects a username, an email and a credit amount, sends them as a JSON POST to the credit
 * transfer endpoint, and reports the outcome. submitTransfer validates the fields on the UI
 * thread, runs the request on a worker thread, and posts each result back with runOnUiThread.
 * translateCreditTransferMessage maps known English server messages to Arabic text when the app
 * language is Arabic. On success a card shows the message, and its button hides the card and
 * clears the form for another transfer.
 */
package com.zenvorix.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class CreditTransferActivity extends AppCompatActivity {

    private EditText usernameInput;
    private EditText emailInput;
    private EditText creditInput;
    private Button transferButton;
    private ProgressBar progress;

    private LinearLayout successCard;
    private TextView successMessage;
    private Button transferAgainButton;
    private ImageButton menuButton;
    private LinearLayout sideMenu;
    private TextView closeMenuButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView, so the saved language is in place when the layout is
        // inflated.
        LanguageManager.applySavedLanguage(this);

        setContentView(R.layout.activity_credit_transfer);

        SystemBarsHelper.apply(
                this,
                findViewById(R.id.creditTransferScrollView)
        );

        LanguageManager.applyLayoutDirection(this);

        View root = findViewById(android.R.id.content);

        if (LanguageManager.isArabic(this)) {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            root.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            root.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        menuButton = findViewById(R.id.menuButton);
        sideMenu = findViewById(R.id.sideMenu);
        closeMenuButton = findViewById(R.id.closeMenuButton);

        // Wires the shared side menu to this screen's menu, panel and close views.
        AppSideMenu.setup(
                this,
                sideMenu,
                menuButton,
                closeMenuButton
        );

        usernameInput = findViewById(R.id.transferUsername);
        emailInput = findViewById(R.id.transferEmail);
        creditInput = findViewById(R.id.transferCredit);
        transferButton = findViewById(R.id.transferButton);
        progress = findViewById(R.id.transferProgress);

        successCard = findViewById(R.id.transferSuccessCard);
        successMessage = findViewById(R.id.transferSuccessMessage);
        transferAgainButton = findViewById(R.id.transferAgainButton);

        transferButton.setOnClickListener(v -> submitTransfer());

        // Returns the form to its starting state: hides the card, empties all three fields and
        // moves focus back to the username so a new transfer can be typed straight away.
        transferAgainButton.setOnClickListener(v -> {
            successCard.setVisibility(View.GONE);

            usernameInput.setText("");
            emailInput.setText("");
            creditInput.setText("");

            usernameInput.requestFocus();
        });
    }

    /**
     * Fields are checked in the order username, email, amount, and only the first empty one gets
     * an error. For example, with the username and amount both blank, only the username shows an
     * error. The amount is sent as its trimmed text, with no numeric parsing here.
     */
    private void submitTransfer() {
        String username = usernameInput.getText().toString().trim();
        String email = emailInput.getText().toString().trim();
        String credit = creditInput.getText().toString().trim();

        if (username.isEmpty()) {
            usernameInput.setError(getString(R.string.credit_transfer_enter_username));
            return;
        }

        if (email.isEmpty()) {
            emailInput.setError(getString(R.string.credit_transfer_enter_email));
            return;
        }

        if (credit.isEmpty()) {
            creditInput.setError(getString(R.string.credit_transfer_enter_amount));
            return;
        }

        // The spinner is shown and the button disabled before the thread starts, so a second tap
        // cannot launch another request while this one runs. Both outcome branches below re-enable
        // the button.
        progress.setVisibility(View.VISIBLE);
        transferButton.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("username", username);
                body.put("email", email);
                body.put("credit", credit);

                JSONObject response = Api.request(
                        this,
                        "credit_transfer.php",
                        "POST",
                        body.toString()
                );

                // A missing or false success flag counts as failure. The server message, or the
                // localized fallback if there is none, is translated and thrown so the catch block
                // shows it.
                if (!response.optBoolean("success", false)) {
                    throw new Exception(
                            translateCreditTransferMessage(
                                    response.optString(
                                            "message",
                                            getString(R.string.credit_transfer_failed)
                                    )
                            )
                    );
                }

                // Views may only be touched on the UI thread, so the result is handed back through
                // runOnUiThread.
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    transferButton.setEnabled(true);

                    // The server's message is preferred for the card, while the toast below always
                    // uses the localized success text.
                    String message = translateCreditTransferMessage(
                            response.optString(
                                    "message",
                                    getString(R.string.credit_transfer_success)
                            )
                    );

                    successMessage.setText(message);
                    successCard.setVisibility(View.VISIBLE);

                    // The fields are emptied after success, but the card stays visible until
                    // transfer again is tapped.
                    usernameInput.setText("");
                    emailInput.setText("");
                    creditInput.setText("");

                    Toast.makeText(
                            this,
                            getString(R.string.credit_transfer_success),
                            Toast.LENGTH_SHORT
                    ).show();
                });

            } catch (Exception e) {
                // Handles both server-reported failures and exceptions from building the body or
                // from the request. A message already translated above goes through the translator
                // again and comes back unchanged, because Arabic text matches none of the English
                // phrases.
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    transferButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null
                                    ? getString(R.string.credit_transfer_failed)
                                    : translateCreditTransferMessage(e.getMessage()),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Returns an empty string for null or blank input, and returns the message untouched when the
     * language isn't Arabic. Otherwise the trimmed text is compared, ignoring case, against fixed
     * groups of server phrases, each mapped to one Arabic message or string resource. Unknown text
     * comes back as given, untrimmed. Example: "  error: wrong user to transfer credit " trims to
     * a phrase in the recipient group and yields that group's message.
     */
    private String translateCreditTransferMessage(String message) {
        if (message == null || message.trim().isEmpty()) {
            return "";
        }

        if (!LanguageManager.isArabic(this)) {
            return message;
        }

        String normalized = message.trim();

        if (normalized.equalsIgnoreCase("Credit transferred successfully")
                || normalized.equalsIgnoreCase("Credit has been transferred successfully")
                || normalized.equalsIgnoreCase("success: Credit Transfer Successfully")) {
            return getString(R.string.credit_transfer_success);
        }

        // Recipient errors, with and without the "error: " prefix, share one message.
        if (normalized.equalsIgnoreCase("Wrong User to transfer Credit")
                || normalized.equalsIgnoreCase("error: Wrong User to transfer Credit")
                || normalized.equalsIgnoreCase("Invalid username")
                || normalized.equalsIgnoreCase("Username not found")) {
            return "بيانات المستلم غير صحيحة";
        }

        if (normalized.equalsIgnoreCase("You have not enough credit limit")
                || normalized.equalsIgnoreCase("error: You have not enough credit limit")
                || normalized.equalsIgnoreCase("Insufficient balance")
                || normalized.equalsIgnoreCase("Insufficient credit")) {
            return "الرصيد غير كافٍ لإتمام التحويل";
        }

        if (normalized.equalsIgnoreCase("Invalid email")
                || normalized.equalsIgnoreCase("Enter a valid email address")) {
            return "يرجى إدخال بريد إلكتروني صحيح";
        }

        // Both the "can not" and "cannot" spellings are listed, each with and without the prefix.
        if (normalized.equalsIgnoreCase("You can not transfer to your own account")
                || normalized.equalsIgnoreCase("error: You can not transfer to your own account")
                || normalized.equalsIgnoreCase("You cannot transfer to your own account")
                || normalized.equalsIgnoreCase("error: You cannot transfer to your own account")) {
            return "لا يمكنك تحويل الرصيد إلى حسابك نفسه";
        }

        // Maps to the same resource used as the failure fallback elsewhere in this class.
        if (normalized.equalsIgnoreCase("Credit transfer failed")) {
            return getString(R.string.credit_transfer_failed);
        }

        return message;
    }
}
