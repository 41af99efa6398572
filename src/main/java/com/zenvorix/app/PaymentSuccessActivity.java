/*
 * Shows a receipt for a finished payment from three intent string extras (amount, invoice
 * reference and gateway name), then sends the user home. Missing extras fall back to "0.00", an
 * empty reference and a default gateway string. The home button opens HomeActivity in a fresh task
 * and finishes this screen.
 */
package com.zenvorix.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PaymentSuccessActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.applySavedLanguage(this);

        setContentView(R.layout.activity_payment_success);

        SystemBarsHelper.apply(
                this,
                findViewById(R.id.paymentSuccessScrollView)
        );

        LanguageManager.applyLayoutDirection(this);

        View root = findViewById(android.R.id.content);

        // The content root is set to RTL for Arabic and LTR otherwise, so the receipt's text
        // follows the chosen language.
        if (LanguageManager.isArabic(this)) {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            root.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            root.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        TextView amountText = findViewById(R.id.paymentSuccessAmount);
        TextView invoiceText = findViewById(R.id.paymentSuccessInvoice);
        TextView gatewayText = findViewById(R.id.paymentSuccessGateway);
        Button homeButton = findViewById(R.id.paymentSuccessHomeButton);

        String amount = getIntent().getStringExtra("amount");
        String invoice = getIntent().getStringExtra("invoice_reference");
        String gateway = getIntent().getStringExtra("gateway_name");

        if (amount == null) {
            amount = "0.00";
        }

        // A missing reference still shows as a bare "#" below.
        if (invoice == null) {
            invoice = "";
        }

        if (gateway == null) {
            gateway = getString(R.string.payment_success_default_gateway);
        }

        amountText.setText(amount + " USDT");
        invoiceText.setText("#" + invoice);
        gatewayText.setText(gateway);

        homeButton.setOnClickListener(view -> {
            Intent intent = new Intent(PaymentSuccessActivity.this, HomeActivity.class);
            // NEW_TASK with CLEAR_TASK empties the task, so back from home cannot return to this
            // receipt or to the checkout that opened it.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }

}
