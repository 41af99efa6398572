/*
 * Loads a user's email notification choices into six checkboxes and writes them back.
 * loadPreferences runs from onCreate and fetches the current flags on a worker thread.
 * savePreferences sends the checkbox states as a JSON POST to the same endpoint. Both show a
 * spinner and disable the save button while their request runs, and both outcome paths hide the
 * spinner and re-enable the button on the UI thread. Failure toasts show the server's message as
 * received, or a localized fallback.
 */
package com.zenvorix.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

public class EmailPreferenceActivity extends AppCompatActivity {

    private CheckBox checkImeiOrder;
    private CheckBox checkFileOrder;
    private CheckBox checkServerOrder;
    private CheckBox checkRemoteOrder;
    private CheckBox checkShopOrder;
    private CheckBox checkPriceUpdate;

    private Button saveButton;
    private ProgressBar progress;

    private ImageButton menuButton;
    private LinearLayout sideMenu;
    private TextView closeMenuButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView, so the saved language is in place when the layout is
        // inflated.
        LanguageManager.applySavedLanguage(this);

        setContentView(R.layout.activity_email_preference);

        SystemBarsHelper.apply(
                this,
                findViewById(R.id.emailPreferenceScrollView)
        );

        LanguageManager.applyLayoutDirection(this);

        // The direction is forced on the content root so that inheriting child views follow it.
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

        AppSideMenu.setup(
                this,
                sideMenu,
                menuButton,
                closeMenuButton
        );

        checkImeiOrder = findViewById(R.id.checkImeiOrder);
        checkFileOrder = findViewById(R.id.checkFileOrder);
        checkServerOrder = findViewById(R.id.checkServerOrder);
        checkRemoteOrder = findViewById(R.id.checkRemoteOrder);
        checkShopOrder = findViewById(R.id.checkShopOrder);
        checkPriceUpdate = findViewById(R.id.checkPriceUpdate);

        saveButton = findViewById(R.id.saveEmailPreferenceButton);
        progress = findViewById(R.id.emailPreferenceProgress);

        saveButton.setOnClickListener(v -> savePreferences());

        // Loading starts only after all views are bound, because its callback writes to the
        // checkboxes and the button.
        loadPreferences();
    }

    /**
     * The button stays disabled during the fetch, so a save cannot run while a load is still in
     * flight.
     */
    private void loadPreferences() {
        progress.setVisibility(View.VISIBLE);
        saveButton.setEnabled(false);

        new Thread(() -> {
            try {
                // This two-argument request passes no method or body, unlike the POST in
                // savePreferences.
                JSONObject response = Api.request(
                        this,
                        "email_preference.php"
                );

                if (!response.optBoolean("success", false)) {
                    throw new Exception(
                            response.optString(
                                    "message",
                                    getString(R.string.email_pref_load_failed)
                            )
                    );
                }

                // A successful response that lacks a preferences object is still treated as a
                // failure.
                JSONObject preferences = response.optJSONObject("preferences");

                if (preferences == null) {
                    throw new Exception(
                            getString(R.string.email_pref_not_returned)
                    );
                }

                // Each key feeds one checkbox. A missing key, or a value that is neither a boolean
                // nor the string true or false, reads as false and leaves the box unchecked.
                boolean imei = preferences.optBoolean("imeiorder", false);
                boolean file = preferences.optBoolean("fileorder", false);
                boolean server = preferences.optBoolean("serverorder", false);
                boolean remote = preferences.optBoolean("remoteorder", false);
                boolean shop = preferences.optBoolean("shoporder", false);
                boolean price = preferences.optBoolean("priceupdate", false);

                // The values are parsed on the worker thread and only applied to the views here,
                // on the UI thread.
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    saveButton.setEnabled(true);

                    checkImeiOrder.setChecked(imei);
                    checkFileOrder.setChecked(file);
                    checkServerOrder.setChecked(server);
                    checkRemoteOrder.setChecked(remote);
                    checkShopOrder.setChecked(shop);
                    checkPriceUpdate.setChecked(price);
                });

            } catch (Exception e) {
                // On failure the boxes keep their layout defaults and the button is re-enabled, so
                // a later save sends those states.
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    saveButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null
                                    ? getString(R.string.email_pref_load_failed)
                                    : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * All six flags are always sent, changed or not, under the same keys that loadPreferences
     * reads.
     */
    private void savePreferences() {
        progress.setVisibility(View.VISIBLE);
        saveButton.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();

                body.put("imeiorder", checkImeiOrder.isChecked());
                body.put("fileorder", checkFileOrder.isChecked());
                body.put("serverorder", checkServerOrder.isChecked());
                body.put("remoteorder", checkRemoteOrder.isChecked());
                body.put("shoporder", checkShopOrder.isChecked());
                body.put("priceupdate", checkPriceUpdate.isChecked());

                JSONObject response = Api.request(
                        this,
                        "email_preference.php",
                        "POST",
                        body.toString()
                );

                // A missing or false success flag is thrown so the catch block reports the server
                // message or the fallback.
                if (!response.optBoolean("success", false)) {
                    throw new Exception(
                            response.optString(
                                    "message",
                                    getString(R.string.email_pref_save_failed)
                            )
                    );
                }

                // Nothing is reloaded after a save; the boxes simply keep the values that were
                // sent.
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    saveButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            getString(R.string.email_pref_saved),
                            Toast.LENGTH_SHORT
                    ).show();
                });

            } catch (Exception e) {
                // After a failed save the boxes keep the user's edits, so tapping save again
                // retries the same states.
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    saveButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null
                                    ? getString(R.string.email_pref_save_failed)
                                    : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }
}
