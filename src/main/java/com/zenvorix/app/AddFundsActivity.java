/*
 * Drives a deposit screen through three server round-trips: loading the balance, limits and
 * payment gateways, pricing a chosen amount on a chosen gateway, and creating an invoice before
 * opening the matching payment screen. Each round-trip runs Api.request on a new background thread
 * and posts its results back with runOnUiThread, where the views are updated. gatewayNames and
 * gatewayValues are parallel lists: the spinner shows the names, and its selected position indexes
 * the values. Continuing needs a successful calculation first, because that is what sets
 * selectedGatewayValue and selectedAmount. The gateway value then decides which payment activity
 * opens, if any.
 */
package com.zenvorix.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddFundsActivity extends AppCompatActivity {
    private TextView closeMenuButton;

    private ImageButton menuButton;
    private LinearLayout sideMenu;

    private TextView balanceText;
    private TextView limitsText;

    private EditText amountInput;

    private Spinner gatewaySpinner;

    private Button calculateButton;

    private ProgressBar progress;

    private LinearLayout resultCard;

    private TextView depositText;
    private TextView taxText;
    private TextView fixedChargeText;
    private TextView totalText;
    private TextView balanceAfterText;

    private LinearLayout gatewayInfoCard;
    private TextView gatewayInfoText;

    /**
     * Views of the account-details card. It is shown only when the calculated gateway is
     * "offlinepayments" and the server returned a non-empty account number.
     */
    private LinearLayout bankakNativeCard;
    private TextView bankakAccountNumberText;
    private TextView bankakExchangeRateText;
    private TextView bankakMinimumText;
    private TextView bankakAccountNameText;
    private TextView bankakBranchText;
    private TextView bankakInstructionsText;
    private LinearLayout bankakInstructionsCard;
    private Button bankakCopyButton;

    private Button continueButton;

    private Button amount10Button;
    private Button amount15Button;
    private Button amount25Button;
    private Button amount100Button;

    /**
     * The adapter is backed directly by gatewayNames, so changing that list and calling
     * notifyDataSetChanged refreshes the spinner without building a new adapter.
     */
    private ArrayAdapter<String> gatewayAdapter;

    /**
     * Set only after a successful calculation. While either is empty, continueToPayment refuses to
     * start and asks the user to calculate first.
     */
    private String selectedGatewayValue = "";
    private String selectedAmount = "";
    /**
     * Balance string from the last load, sent unchanged to the calculate endpoint. It stays "0"
     * until a load succeeds.
     */
    private String currentBalance = "0";

    /**
     * Parallel lists filled together in loadAddFunds, so index i of gatewayNames labels entry i of
     * gatewayValues. gatewayNames is also the adapter's backing list.
     */
    private final List<String> gatewayNames = new ArrayList<>();
    private final List<String> gatewayValues = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so whatever it sets up is already in place when the layout
        // is inflated.
        LanguageManager.applySavedLanguage(this);

        setContentView(R.layout.activity_add_funds);

        SystemBarsHelper.apply(this, findViewById(R.id.addFundsScrollView));

        // Needs the layout set first, because it looks up the content root.
        applyRtlIfNeeded();

        menuButton = findViewById(R.id.menuButton);
        sideMenu = findViewById(R.id.sideMenu);
        closeMenuButton = findViewById(R.id.closeMenuButton);

        // Needs the three menu views found just above.
        AppSideMenu.setup(
                this,
                sideMenu,
                menuButton,
                closeMenuButton
        );

        balanceText = findViewById(R.id.addFundsBalanceText);
        limitsText = findViewById(R.id.addFundsLimitsText);

        amountInput = findViewById(R.id.addFundsAmountInput);

        gatewaySpinner = findViewById(R.id.addFundsGatewaySpinner);

        calculateButton = findViewById(R.id.addFundsCalculateButton);

        progress = findViewById(R.id.addFundsProgress);

        resultCard = findViewById(R.id.addFundsResultCard);

        depositText = findViewById(R.id.addFundsDepositText);
        taxText = findViewById(R.id.addFundsTaxText);
        fixedChargeText = findViewById(R.id.addFundsFixedChargeText);
        totalText = findViewById(R.id.addFundsTotalText);
        balanceAfterText = findViewById(R.id.addFundsBalanceAfterText);

        gatewayInfoCard = findViewById(R.id.addFundsGatewayInfoCard);
        gatewayInfoText = findViewById(R.id.addFundsGatewayInfoText);

        bankakNativeCard = findViewById(R.id.bankakNativeCard);
        bankakAccountNumberText = findViewById(R.id.bankakAccountNumberText);
        bankakExchangeRateText = findViewById(R.id.bankakExchangeRateText);
        bankakMinimumText = findViewById(R.id.bankakMinimumText);
        bankakAccountNameText = findViewById(R.id.bankakAccountNameText);
        bankakBranchText = findViewById(R.id.bankakBranchText);
        bankakInstructionsText = findViewById(R.id.bankakInstructionsText);
        bankakInstructionsCard = findViewById(R.id.bankakInstructionsCard);
        bankakCopyButton = findViewById(R.id.bankakCopyButton);

        continueButton = findViewById(R.id.addFundsContinueButton);

        amount10Button = findViewById(R.id.addFundsAmount10);
        amount15Button = findViewById(R.id.addFundsAmount15);
        amount25Button = findViewById(R.id.addFundsAmount25);
        amount100Button = findViewById(R.id.addFundsAmount100);

        // The adapter holds the gatewayNames list itself, which is empty at this point and filled
        // later by loadAddFunds.
        gatewayAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                gatewayNames
        );

        gatewayAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
        );

        gatewaySpinner.setAdapter(gatewayAdapter);

        // Each preset button writes its amount and moves the cursor to the end. For example, "100"
        // puts the caret at position 3, so further typing appends digits.
        amount10Button.setOnClickListener(v -> {
            amountInput.setText("10");
            amountInput.setSelection(amountInput.getText().length());
        });

        amount15Button.setOnClickListener(v -> {
            amountInput.setText("15");
            amountInput.setSelection(amountInput.getText().length());
        });

        amount25Button.setOnClickListener(v -> {
            amountInput.setText("25");
            amountInput.setSelection(amountInput.getText().length());
        });

        amount100Button.setOnClickListener(v -> {
            amountInput.setText("100");
            amountInput.setSelection(amountInput.getText().length());
        });

        calculateButton.setOnClickListener(v -> calculateDeposit());

        continueButton.setOnClickListener(v -> continueToPayment());

        // Copies the displayed account number rather than a stored field, so it copies whatever
        // the last calculation showed. A blank number does nothing.
        bankakCopyButton.setOnClickListener(v -> {
            String accountNumber = bankakAccountNumberText.getText()
                    .toString()
                    .trim();

            if (accountNumber.isEmpty()) {
                return;
            }

            ClipboardManager clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

            ClipData clipData = ClipData.newPlainText(
                    getString(R.string.add_funds_account_number_clipboard),
                    accountNumber
            );

            clipboardManager.setPrimaryClip(clipData);

            Toast.makeText(
                    this,
                    getString(R.string.add_funds_account_copied),
                    Toast.LENGTH_SHORT
            ).show();
        });

        // Runs last so that all views and the adapter exist before the background result is posted
        // back.
        loadAddFunds();
    }

    /**
     * Forces RTL layout and text direction on the whole content root when the language check
     * reports Arabic, and LTR otherwise, overriding whatever the layout or locale chose.
     */
    private void applyRtlIfNeeded() {
        View rootView = findViewById(android.R.id.content);

        if (LanguageManager.isArabic(this)) {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            rootView.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            rootView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            rootView.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
    }

    /**
     * Fetches the balance, deposit limits and gateways off the main thread. The calculate button
     * stays disabled until at least one usable gateway arrives.
     */
    private void loadAddFunds() {
        progress.setVisibility(View.VISIBLE);
        calculateButton.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject response = Api.request(this, "add_funds.php");

                // A missing "success" key counts as failure. The server message, or a local
                // fallback, becomes the exception text that the catch block shows in a toast.
                if (!response.optBoolean("success", false)) {
                    throw new Exception(response.optString("message", getString(R.string.add_funds_load_failed)));
                }

                String balance = response.optString("balance", "0");
                String minimumDeposit = response.optString("minimum_deposit", "0");
                String maximumDeposit = response.optString("maximum_deposit", "0");

                JSONArray gateways = response.optJSONArray("gateways");

                List<String> names = new ArrayList<>();
                List<String> values = new ArrayList<>();

                // Entries missing either a name or a value are dropped, so the two lists stay the
                // same length. For example, three gateways where one has an empty value yield two
                // spinner rows.
                if (gateways != null) {
                    for (int i = 0; i < gateways.length(); i++) {
                        JSONObject gateway = gateways.getJSONObject(i);

                        String name = gateway.optString("name", "");
                        String value = gateway.optString("value", "");

                        if (!name.isEmpty() && !value.isEmpty()) {
                            names.add(name);
                            values.add(value);
                        }
                    }
                }

                // Fields and views are updated here on the UI thread. The lists are rebuilt in
                // place rather than replaced, because the adapter holds gatewayNames.
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);

                    currentBalance = balance;

                    balanceText.setText("$ " + balance);

                    limitsText.setText(
                            getString(R.string.add_funds_minimum_maximum, minimumDeposit, maximumDeposit)
                    );

                    gatewayNames.clear();
                    gatewayValues.clear();

                    gatewayNames.addAll(names);
                    gatewayValues.addAll(values);

                    gatewayAdapter.notifyDataSetChanged();

                    // With no gateways the button stays off, so calculateDeposit cannot run
                    // without a gateway to select.
                    calculateButton.setEnabled(!gatewayValues.isEmpty());

                    if (gatewayValues.isEmpty()) {
                        Toast.makeText(
                                this,
                                getString(R.string.add_funds_no_gateways),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });

            } catch (Exception e) {
                // On failure only the progress indicator is hidden, and the message is shown as a
                // long toast.
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);

                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.add_funds_load_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Validates the input locally, then asks the server to price the deposit. The amount is sent
     * as the trimmed text, with no numeric parsing on the device.
     */
    private void calculateDeposit() {
        String amount = amountInput.getText().toString().trim();

        if (amount.isEmpty()) {
            Toast.makeText(
                    this,
                    getString(R.string.add_funds_enter_amount_error),
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // getSelectedItemPosition returns -1 when nothing is selected, and the upper bound catches
        // a position the list does not have. Either case shows a prompt instead of sending.
        int selectedIndex = gatewaySpinner.getSelectedItemPosition();

        if (selectedIndex < 0 || selectedIndex >= gatewayValues.size()) {
            Toast.makeText(
                    this,
                    getString(R.string.add_funds_select_gateway),
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // Read here on the UI thread, so the background thread uses the gateway chosen at click
        // time.
        String gateway = gatewayValues.get(selectedIndex);

        progress.setVisibility(View.VISIBLE);
        calculateButton.setEnabled(false);

        new Thread(() -> {
            try {
                // The amount and balance go as strings, for example
                // {"gateway":"sdgateway","amount":"25","balance":"12.50"}, which leaves all
                // arithmetic to the server.
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("gateway", gateway);
                jsonBody.put("amount", amount);
                jsonBody.put("balance", currentBalance);

                JSONObject response = Api.request(
                        this,
                        "add_funds_calculate.php",
                        "POST",
                        jsonBody.toString()
                );

                if (!response.optBoolean("success", false)) {
                    throw new Exception(response.optString("message", getString(R.string.add_funds_calculate_failed)));
                }

                // Defaults keep the screen usable when fields are absent. The total falls back to
                // the echoed amount, and tax and fixed charge fall back to 0.0, which display as
                // "0.00".
                String amountText = response.optString("amount", "0.00");
                double tax = response.optDouble("tax", 0.0);
                String taxName = response.optString("tax_name", "Tax");
                double fixedCharge = response.optDouble("fixed_charge", 0.0);
                String total = response.optString("total", amountText);
                String balanceAfter = response.optString("balance_after", "");
                String gatewayInfo = response.optString("gateway_info", "");

                // The optional "bankak" object carries the account details. When it is absent,
                // every detail becomes an empty string, which later hides the account card.
                JSONObject bankak = response.optJSONObject("bankak");

                String accountNumber;
                String exchangeRate;
                String minimumCharge;
                String accountName;
                String branch;
                String instructions;

                if (bankak != null) {
                    accountNumber = bankak.optString("account_number", "");
                    exchangeRate = bankak.optString("exchange_rate", "");
                    minimumCharge = bankak.optString("minimum_charge", "");
                    accountName = bankak.optString("account_name", "");
                    branch = bankak.optString("branch", "");
                    instructions = bankak.optString("instructions", "");
                } else {
                    accountNumber = "";
                    exchangeRate = "";
                    minimumCharge = "";
                    accountName = "";
                    branch = "";
                    instructions = "";
                }

                runOnUiThread(() -> {
                    // These fields are set on the UI thread as the result is shown.
                    // continueToPayment later reads them there. selectedAmount holds the amount the
                    // server echoed back, not the raw input.
                    selectedGatewayValue = gateway;
                    selectedAmount = amountText;

                    showDepositResult(
                            amountText,
                            taxName,
                            tax,
                            fixedCharge,
                            total,
                            balanceAfter,
                            gateway,
                            accountNumber,
                            accountName,
                            branch,
                            instructions,
                            exchangeRate,
                            minimumCharge,
                            gatewayInfo
                    );
                });

            } catch (Exception e) {
                // On failure the button is re-enabled so the user can retry. The previous result
                // card and the selection fields are left as they were.
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    calculateButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.add_funds_calculate_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Fills the result card on the UI thread and also ends the calculate busy state. On the
     * success path, calculateDeposit hides its progress indicator only through this method.
     */
    private void showDepositResult(
            String amount,
            String taxName,
            double tax,
            double fixedCharge,
            String total,
            String balanceAfter,
            String gatewayValue,
            String accountNumber,
            String accountName,
            String branch,
            String instructions,
            String exchangeRate,
            String minimumCharge,
            String gatewayInfo
    ) {
        progress.setVisibility(View.GONE);
        calculateButton.setEnabled(true);

        resultCard.setVisibility(View.VISIBLE);

        depositText.setText(
                getString(R.string.add_funds_deposit_format, amount)
        );

        String taxLabel;

        // Chooses the tax label. A blank name uses the default string. The server name "Tax Due"
        // (trimmed, in any case) is swapped for a localized string only when Arabic is active.
        // Anything else is shown trimmed, as sent.
        if (taxName == null || taxName.trim().isEmpty()) {
            taxLabel = getString(R.string.add_funds_tax);
        } else if (LanguageManager.isArabic(this) && taxName.trim().equalsIgnoreCase("Tax Due")) {
            taxLabel = getString(R.string.add_funds_tax_due);
        } else {
            taxLabel = taxName.trim();
        }

        // Numbers are formatted with Locale.US so the decimal separator is always a dot; for
        // example, 1.5 becomes "1.50" even under an Arabic locale. The total and balanceAfter are
        // shown as the server's strings.
        taxText.setText(
                getString(
                        R.string.add_funds_tax_format,
                        taxLabel,
                        String.format(Locale.US, "%.2f", tax)
                )
        );

        fixedChargeText.setText(
                getString(
                        R.string.add_funds_fixed_charge_format,
                        String.format(Locale.US, "%.2f", fixedCharge)
                )
        );

        totalText.setText(
                getString(R.string.add_funds_total_format, total)
        );

        balanceAfterText.setText(
                getString(R.string.add_funds_balance_after_format, balanceAfter)
        );

        // The account card needs both the offline gateway and a non-empty account number. With the
        // offline gateway but no number, the account card is hidden here and the info card is
        // hidden by the check below.
        if (gatewayValue.equals("offlinepayments") && !accountNumber.isEmpty()) {
            bankakNativeCard.setVisibility(View.VISIBLE);
            bankakAccountNumberText.setText(accountNumber);
            bankakAccountNameText.setText(accountName);
            bankakBranchText.setText(branch);

            // Each optional detail hides its own view when empty, so text from an earlier
            // calculation is not left showing.
            if (instructions != null && !instructions.trim().isEmpty()) {
                bankakInstructionsCard.setVisibility(View.VISIBLE);
                bankakInstructionsText.setText(instructions);
            } else {
                bankakInstructionsCard.setVisibility(View.GONE);
            }

            if (!exchangeRate.isEmpty()) {
                bankakExchangeRateText.setVisibility(View.VISIBLE);
                bankakExchangeRateText.setText(
                        getString(R.string.add_funds_exchange_rate_format, exchangeRate)
                );
            } else {
                bankakExchangeRateText.setVisibility(View.GONE);
            }

            if (!minimumCharge.isEmpty()) {
                bankakMinimumText.setVisibility(View.VISIBLE);
                bankakMinimumText.setText(
                        getString(R.string.add_funds_minimum_deposit_format, minimumCharge)
                );
            } else {
                bankakMinimumText.setVisibility(View.GONE);
            }

            gatewayInfoCard.setVisibility(View.GONE);
        } else {
            bankakNativeCard.setVisibility(View.GONE);
        }

        // Generic gateway info is shown only for gateways other than "offlinepayments"; otherwise
        // it is hidden and cleared. For example, switching to the offline gateway wipes text left
        // from a previous gateway.
        if (!gatewayValue.equals("offlinepayments")
                && gatewayInfo != null
                && !gatewayInfo.trim().isEmpty()) {
            gatewayInfoCard.setVisibility(View.VISIBLE);
            gatewayInfoText.setText(gatewayInfo.trim());
        } else {
            gatewayInfoCard.setVisibility(View.GONE);
            gatewayInfoText.setText("");
        }
    }

    /**
     * Creates an invoice for the last calculated gateway and amount, then opens the payment screen
     * that matches the gateway value.
     */
    private void continueToPayment() {
        if (selectedGatewayValue == null || selectedGatewayValue.trim().isEmpty()
                || selectedAmount == null || selectedAmount.trim().isEmpty()) {

            Toast.makeText(
                    this,
                    getString(R.string.add_funds_calculate_first),
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // Disabling continue blocks duplicate invoice requests while one is in flight. Both the
        // success and failure paths enable it again on the UI thread.
        continueButton.setEnabled(false);
        progress.setVisibility(View.VISIBLE);

        new Thread(() -> {
            try {
                JSONObject jsonBody = new JSONObject();
                jsonBody.put("gateway", selectedGatewayValue);
                jsonBody.put("amount", selectedAmount);

                JSONObject response = Api.request(
                        this,
                        "add_funds_continue.php",
                        "POST",
                        jsonBody.toString()
                );

                if (!response.optBoolean("success", false)) {
                    throw new Exception(response.optString("message", getString(R.string.add_funds_invoice_failed)));
                }

                String invoiceReference = response.optString("invoice_reference", "");
                String invoiceHash = response.optString("invoice_hash", "");
                // The invoice amount falls back to the calculated amount when the server omits it.
                String invoiceAmount = response.optString("amount", selectedAmount);

                String paymentUrl = response.optString("payment_url", "");
                String gatewayToken = response.optString("gateway_token", "");

                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    continueButton.setEnabled(true);

                    // The offline gateway opens its payment screen with only the invoice
                    // reference, hash and amount.
                    if (selectedGatewayValue.equals("offlinepayments")) {
                        Intent intent = new Intent(
                                this,
                                BankakPaymentActivity.class
                        );

                        intent.putExtra("invoice_reference", invoiceReference);
                        intent.putExtra("invoice_hash", invoiceHash);
                        intent.putExtra("amount", invoiceAmount);

                        startActivity(intent);
                        return;
                    }

                    // The "sdgateway" path also needs the gateway token and passes the payment
                    // URL. Without a token no screen opens and an error toast is shown. Any other
                    // gateway value creates the invoice but opens nothing here.
                    if (selectedGatewayValue.equals("sdgateway")) {
                        if (gatewayToken.trim().isEmpty()) {
                            Toast.makeText(
                                    this,
                                    getString(R.string.add_funds_sd_gateway_failed),
                                    Toast.LENGTH_LONG
                            ).show();

                            return;
                        }

                        Intent intent = new Intent(
                                this,
                                SDGatewayPaymentActivity.class
                        );

                        intent.putExtra("invoice_reference", invoiceReference);
                        intent.putExtra("invoice_hash", invoiceHash);
                        intent.putExtra("amount", invoiceAmount);
                        intent.putExtra("gateway_token", gatewayToken);
                        intent.putExtra("payment_url", paymentUrl);

                        startActivity(intent);
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    continueButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.add_funds_continue_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }
}
