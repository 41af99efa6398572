/*
 * Shows the user's mail list. onCreate sets up the locale, direction and side menu, then loadMail
 * clears the list, fetches my_mail.php on a background thread and posts the parsed result back to
 * the UI thread. Each mail object becomes a card with subject and date. The view button appears
 * only when the item has an action URL, and tapping it just shows a placeholder toast.
 */
package com.zenvorix.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyMailActivity extends AppCompatActivity {

    private ImageButton menuButton;
    private TextView closeMenuButton;
    private LinearLayout sideMenu;

    private ProgressBar progress;
    private LinearLayout mailContainer;
    private LinearLayout emptyContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_my_mail);
        SystemBarsHelper.apply(this, findViewById(R.id.myMailRoot));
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
        AppSideMenu.setup(this, sideMenu, menuButton, closeMenuButton);

        progress = findViewById(R.id.mailProgress);
        mailContainer = findViewById(R.id.mailContainer);
        emptyContainer = findViewById(R.id.mailEmptyContainer);

        loadMail();
    }

    /**
     * Unlike the invoice screen there is no load counter; loadMail is called only from onCreate,
     * so each activity instance starts a single request.
     */
    private void loadMail() {
        progress.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        mailContainer.removeAllViews();

        new Thread(() -> {
            try {
                JSONObject response = Api.request(this, "my_mail.php");

                // A false or missing success flag becomes an exception carrying the server message
                // or the localized fallback, and ends in the toast below.
                if (!response.optBoolean("success", false)) {
                    throw new Exception(response.optString("message", getString(R.string.mail_load_failed)));
                }

                JSONArray mails = response.optJSONArray("mails");

                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);

                    // A missing "mails" array, for which optJSONArray gives null, and an empty one
                    // both show the empty-state container.
                    if (mails == null || mails.length() == 0) {
                        emptyContainer.setVisibility(View.VISIBLE);
                        return;
                    }

                    for (int i = 0; i < mails.length(); i++) {
                        JSONObject item = mails.optJSONObject(i);
                        if (item != null) {
                            addMailCard(item);
                        }
                    }
                });

            } catch (Exception e) {
                // On failure the empty container stays hidden, so the screen shows only the toast
                // over a blank list.
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    Toast.makeText(
                            MyMailActivity.this,
                            e.getMessage() == null ? getString(R.string.mail_load_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    private void addMailCard(JSONObject item) {
        // The card is inflated with mailContainer for layout params but not attached, then added
        // at the end, so cards keep the server's order.
        View card = LayoutInflater.from(this)
                .inflate(R.layout.item_mail, mailContainer, false);

        TextView subjectText = card.findViewById(R.id.itemMailSubject);
        TextView dateText = card.findViewById(R.id.itemMailDate);
        Button viewButton = card.findViewById(R.id.itemMailViewButton);

        String subject = item.optString("subject", "");
        String date = item.optString("date", "");
        // Only whether action_url is blank matters here: it decides the button's visibility, and a
        // tap shows a fixed localized message.
        String actionUrl = item.optString("action_url", "");

        subjectText.setText(subject);
        dateText.setText(date);

        // actionUrl cannot be null because of the optString default, and whitespace-only URLs
        // count as missing.
        if (actionUrl == null || actionUrl.trim().isEmpty()) {
            viewButton.setVisibility(View.GONE);
        } else {
            viewButton.setVisibility(View.VISIBLE);
            viewButton.setOnClickListener(v ->
                    Toast.makeText(
                            MyMailActivity.this,
                            getString(R.string.mail_details_coming),
                            Toast.LENGTH_SHORT
                    ).show()
            );
        }

        mailContainer.addView(card);
    }
}
