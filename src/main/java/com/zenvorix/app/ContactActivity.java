/*
 * Shows a contact screen with a back control and rows that each open a fixed external address
 * through the system's view handler. onCreate applies the saved language and text direction, then
 * wires the click listeners. Every row goes through openLink, which shows a short toast instead of
 * crashing when no viewer can be started.
 */
package com.zenvorix.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ContactActivity extends AppCompatActivity {

    private LinearLayout websiteButton;
    private LinearLayout telegramChannelButton;
    private LinearLayout whatsappChannelButton;
    private LinearLayout supportButton;
    private LinearLayout whatsappGroupButton;
    private LinearLayout administrationButton;

    private TextView backButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This runs before setContentView, so whatever language it applies is already in place
        // when the layout is inflated.
        LanguageManager.applySavedLanguage(this);

        setContentView(R.layout.activity_contact);

        SystemBarsHelper.apply(this, findViewById(R.id.contactRoot));

        LanguageManager.applyLayoutDirection(this);

        // The direction is set on the content root so that child views inheriting their direction
        // follow it: right-to-left for Arabic, left-to-right for any other language.
        View root = findViewById(android.R.id.content);
        if (LanguageManager.isArabic(this)) {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            root.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            root.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        backButton = findViewById(R.id.contactBackButton);

        websiteButton = findViewById(R.id.websiteButton);
        telegramChannelButton = findViewById(R.id.telegramChannelButton);
        whatsappChannelButton = findViewById(R.id.whatsappChannelButton);
        supportButton = findViewById(R.id.supportButton);
        whatsappGroupButton = findViewById(R.id.whatsappGroupButton);
        administrationButton = findViewById(R.id.administrationButton);

        // Back only finishes this activity, which returns to whichever screen started it.
        backButton.setOnClickListener(v -> finish());

        websiteButton.setOnClickListener(v -> openLink("https://shop.example"));

        telegramChannelButton.setOnClickListener(v -> openLink("https://t.me/example_channel"));

        whatsappChannelButton.setOnClickListener(v -> openLink("https://whatsapp.com/channel/EXAMPLE_CHANNEL_ID"));

        supportButton.setOnClickListener(v -> openLink("https://t.me/example_support_bot"));

        whatsappGroupButton.setOnClickListener(v -> openLink("https://chat.whatsapp.com/EXAMPLE_INVITE_ID?mode=gi_t"));

        administrationButton.setOnClickListener(v -> openLink("https://wa.me/10000000000"));
    }

    /**
     * Builds an ACTION_VIEW intent from the URL and lets the system choose the app that handles
     * it.
     */
    private void openLink(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(
                    this,
                    getString(R.string.contact_open_failed),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }
}
