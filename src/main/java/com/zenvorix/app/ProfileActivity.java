/*
 * Runs an account settings screen with six tab panels: profile, password, master PIN, login
 * security, two-step verification and Telegram, each backed by JSON endpoints reached through
 * Api.request. Network actions share one pattern. The UI thread shows a progress bar and usually
 * disables the triggering button, and a new plain Thread makes the request. A false "success" flag
 * becomes an exception whose message passes through translateServerMessage, and runOnUiThread
 * posts the result or a toast. Form tokens fetched by loadTwoStep and loadTelegram must be present
 * before activating, unpairing or saving Telegram settings. onCreate binds views, wires the tabs,
 * installs focus scrolling and loads the profile; the last three panels load only when their tab
 * is tapped.
 */
package com.zenvorix.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests are never cancelled or joined, so a slow response can land after the user has switched
 * tabs. Its runOnUiThread block still updates the panel it belongs to, even if that panel is
 * hidden.
 */
public class ProfileActivity extends AppCompatActivity {

    private TextView profileUsername;
    private TextView profileEmail;
    private EditText firstNameInput;
    private EditText lastNameInput;
    private EditText phoneInput;
    private EditText creditLimitInput;
    private Spinner languageSpinner;
    private CheckBox newsletterCheck;
    private EditText address1Input;
    private EditText address2Input;
    private EditText countryInput;
    private EditText stateInput;
    private EditText cityInput;
    private EditText zipInput;
    private Button saveProfileButton;
    private ProgressBar profileProgress;
    private ImageButton menuButton;
    private LinearLayout sideMenu;
    private TextView closeMenuButton;

    private LinearLayout editProfileContent;
    private LinearLayout changePasswordContent;
    private LinearLayout masterPinContent;
    private LinearLayout loginSecurityContent;
    private TextView tabEditProfile;
    private TextView tabChangePassword;
    private TextView tabMasterPin;
    private TextView tabLoginSecurity;

    private EditText currentPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private Button changePasswordButton;
    private ProgressBar passwordProgress;

    private EditText currentPinInput;
    private EditText newPinInput;
    private EditText confirmPinInput;
    private Button changePinButton;
    private ProgressBar pinProgress;

    private EditText ipRangeInput;
    private Spinner loginCountrySpinner;
    private Button saveLoginSecurityButton;
    private Button resetLoginSecurityButton;
    private Button addLoginCountryButton;
    private ProgressBar loginSecurityProgress;

    private LinearLayout twoStepContent;
    private LinearLayout twoStepActiveContent;
    private LinearLayout twoStepSetupContent;
    private TextView tabTwoStep;
    private ImageView twoStepQrImage;
    private TextView twoStepSecretText;
    private EditText twoStepOtpInput;
    private Button activateTwoStepButton;
    private Button disableTwoStepButton;
    private LinearLayout googleAuthenticatorCard;
    private ProgressBar twoStepProgress;

    private TextView tabTelegram;
    private LinearLayout telegramContent;
    private LinearLayout telegramDisconnectedContent;
    private LinearLayout telegramConnectedContent;
    private TextView telegramAccountText;
    private Button connectTelegramButton;
    private Button disconnectTelegramButton;
    private CheckBox telegramPlaceOrderCheck;
    private EditText telegramPinInput;
    private Button saveTelegramSettingsButton;
    private ProgressBar telegramProgress;

    private ScrollView profileScrollView;

    /**
     * The adapter is built over loginCountryNames itself, so loadLoginSecurity refreshes the
     * spinner by mutating that list in place and calling notifyDataSetChanged rather than creating
     * a new adapter.
     */
    private ArrayAdapter<String> loginCountryAdapter;

    /**
     * Parallel lists: loginCountryNames.get(i) is shown at spinner position i and
     * loginCountryCodes.get(i) is its code. Index 0 is the "select country" placeholder, paired
     * with an empty code, which addLoginCountry rejects.
     */
    private final List<String> loginCountryNames = new ArrayList<>();
    private final List<String> loginCountryCodes = new ArrayList<>();

    /**
     * Filled from the "form_token" of a two_step.php response when two-step is off. It is cleared
     * by showTwoStepEnabledState and disableTwoStep, and activateTwoStep refuses to send without
     * it.
     */
    private String twoStepFormToken = "";
    /**
     * Holds the token only while Telegram is connected: loadTelegram stores it and then blanks it
     * again in the not-connected branch. unpairTelegram and saveTelegramSettings reload instead of
     * posting when it is empty.
     */
    private String telegramFormToken = "";
    /**
     * Set when a Telegram launch is attempted and consumed by onResume, which uses it to refresh
     * the Telegram panel once after the user comes back.
     */
    private boolean telegramOpened = false;

    /**
     * Spinner positions follow this order. The selected string is sent verbatim as "language" by
     * saveProfile and matched with indexOf by loadProfile, so an entry's text must equal what the
     * server stores.
     */
    private final List<String> languages = Arrays.asList(
            "Afrikaans",
            "Albanian",
            "Arabic",
            "Bengali",
            "Chinese",
            "Czech",
            "Danish",
            "Dutch",
            "English",
            "French",
            "German",
            "Gujarati",
            "Hebrew",
            "Italian",
            "Kannada",
            "Polish",
            "Portuguese",
            "Russian",
            "Spanish",
            "Swedish",
            "Thai",
            "Turkish",
            "Vietnamese",
            "Ukraine"
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so the layout is inflated only after the saved language has
        // been applied.
        LanguageManager.applySavedLanguage(this);

        setContentView(R.layout.activity_profile);

        SystemBarsHelper.apply(this, findViewById(R.id.profileScrollView));

        View contentView = findViewById(android.R.id.content);

        // The root content view gets an explicit direction both ways, so the screen is
        // right-to-left exactly when the Arabic UI is active and left-to-right otherwise.
        if (LanguageManager.isArabic(this)) {
            contentView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            contentView.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            contentView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            contentView.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        menuButton = findViewById(R.id.menuButton);
        sideMenu = findViewById(R.id.sideMenu);
        profileScrollView = findViewById(R.id.profileScrollView);
        closeMenuButton = findViewById(R.id.closeMenuButton);

        // The side menu and its open and close controls must be looked up before this call, which
        // receives them together.
        AppSideMenu.setup(
                this,
                sideMenu,
                menuButton,
                closeMenuButton
        );

        profileUsername = findViewById(R.id.profileUsername);
        profileEmail = findViewById(R.id.profileEmail);
        firstNameInput = findViewById(R.id.firstNameInput);
        lastNameInput = findViewById(R.id.lastNameInput);
        phoneInput = findViewById(R.id.phoneInput);
        creditLimitInput = findViewById(R.id.creditLimitInput);
        languageSpinner = findViewById(R.id.languageSpinner);
        newsletterCheck = findViewById(R.id.newsletterCheck);

        // The simple_spinner_item layout is used for the closed spinner and the dropdown layout
        // set below for the open list.
        ArrayAdapter<String> languageAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                languages
        );

        languageAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
        );

        languageSpinner.setAdapter(languageAdapter);

        address1Input = findViewById(R.id.address1Input);
        address2Input = findViewById(R.id.address2Input);
        countryInput = findViewById(R.id.countryInput);
        stateInput = findViewById(R.id.stateInput);
        cityInput = findViewById(R.id.cityInput);
        zipInput = findViewById(R.id.zipInput);

        saveProfileButton = findViewById(R.id.saveProfileButton);
        profileProgress = findViewById(R.id.profileProgress);

        // Saving stays disabled until the profile has been loaded
        saveProfileButton.setEnabled(false);
        // The dimmed alpha marks the button as inactive; loadProfile restores full alpha when it
        // enables the button after a successful load.
        saveProfileButton.setAlpha(0.55f);

        saveProfileButton.setOnClickListener(v -> saveProfile());

        editProfileContent = findViewById(R.id.editProfileContent);
        changePasswordContent = findViewById(R.id.changePasswordContent);

        tabEditProfile = findViewById(R.id.tabEditProfile);
        tabChangePassword = findViewById(R.id.tabChangePassword);
        masterPinContent = findViewById(R.id.masterPinContent);
        tabMasterPin = findViewById(R.id.tabMasterPin);
        currentPinInput = findViewById(R.id.currentPinInput);
        newPinInput = findViewById(R.id.newPinInput);
        confirmPinInput = findViewById(R.id.confirmPinInput);
        changePinButton = findViewById(R.id.changePinButton);
        pinProgress = findViewById(R.id.pinProgress);
        loginSecurityContent = findViewById(R.id.loginSecurityContent);
        tabLoginSecurity = findViewById(R.id.tabLoginSecurity);

        ipRangeInput = findViewById(R.id.ipRangeInput);
        loginCountrySpinner = findViewById(R.id.loginCountrySpinner);
        saveLoginSecurityButton = findViewById(R.id.saveLoginSecurityButton);
        resetLoginSecurityButton = findViewById(R.id.resetLoginSecurityButton);
        addLoginCountryButton = findViewById(R.id.addLoginCountryButton);
        loginSecurityProgress = findViewById(R.id.loginSecurityProgress);
        twoStepContent = findViewById(R.id.twoStepContent);
        tabTwoStep = findViewById(R.id.tabTwoStep);
        tabTelegram = findViewById(R.id.tabTelegram);

        telegramContent = findViewById(R.id.telegramContent);
        telegramDisconnectedContent = findViewById(R.id.telegramDisconnectedContent);
        telegramConnectedContent = findViewById(R.id.telegramConnectedContent);
        telegramAccountText = findViewById(R.id.telegramAccountText);
        connectTelegramButton = findViewById(R.id.connectTelegramButton);
        disconnectTelegramButton = findViewById(R.id.disconnectTelegramButton);
        telegramPlaceOrderCheck = findViewById(R.id.telegramPlaceOrderCheck);
        telegramPinInput = findViewById(R.id.telegramPinInput);
        saveTelegramSettingsButton = findViewById(R.id.saveTelegramSettingsButton);
        telegramProgress = findViewById(R.id.telegramProgress);

        twoStepQrImage = findViewById(R.id.twoStepQrImage);

        twoStepSecretText = findViewById(R.id.twoStepSecretText);
        twoStepOtpInput = findViewById(R.id.twoStepOtpInput);
        activateTwoStepButton = findViewById(R.id.activateTwoStepButton);
        twoStepProgress = findViewById(R.id.twoStepProgress);
        twoStepActiveContent = findViewById(R.id.twoStepActiveContent);
        twoStepSetupContent = findViewById(R.id.twoStepSetupContent);
        googleAuthenticatorCard = findViewById(R.id.googleAuthenticatorCard);
        disableTwoStepButton = findViewById(R.id.disableTwoStepButton);

        activateTwoStepButton.setOnClickListener(
                v -> activateTwoStep()
        );

        googleAuthenticatorCard.setOnClickListener(
                v -> openGoogleAuthenticator()
        );

        disableTwoStepButton.setOnClickListener(
                v -> confirmDisableTwoStep()
        );

        saveTelegramSettingsButton.setOnClickListener(v -> saveTelegramSettings());
        disconnectTelegramButton.setOnClickListener(v -> confirmTelegramUnpair());

        // The pairing URL is stored as the button's tag once the Telegram state has loaded
        connectTelegramButton.setOnClickListener(v -> {
            // The tag is set only by loadTelegram's not-connected branch, so a null tag means no
            // disconnected response has been applied yet.
            Object tag = connectTelegramButton.getTag();

            if (tag == null) {
                Toast.makeText(this, getString(R.string.profile_telegram_loading), Toast.LENGTH_SHORT).show();
                return;
            }

            String telegramUrl = tag.toString().trim();

            // An empty tag means the server returned no "telegram_url", which optString turns into
            // "".
            if (telegramUrl.isEmpty()) {
                Toast.makeText(this, getString(R.string.profile_telegram_connection_failed), Toast.LENGTH_LONG).show();
                return;
            }

            openTelegramBot(telegramUrl);
        });

        saveLoginSecurityButton.setOnClickListener(
                v -> saveLoginSecurity()
        );

        resetLoginSecurityButton.setOnClickListener(
                v -> resetLoginSecurity()
        );

        addLoginCountryButton.setOnClickListener(
                v -> addLoginCountry()
        );

        // The two lists are empty until loadLoginSecurity fills them, so before the Login Security
        // tab is first opened the spinner shows nothing and addLoginCountry's bounds check fails.
        loginCountryAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                loginCountryNames
        );

        loginCountryAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
        );

        loginCountrySpinner.setAdapter(loginCountryAdapter);

        changePinButton.setOnClickListener(
                v -> changeMasterPin()
        );

        // Each tab handler makes its own panel VISIBLE, sets the other five to GONE and colours
        // only its own tab with the accent. Only the Login Security, Two-Step and Telegram
        // handlers also start a fresh load on every tap.
        tabEditProfile.setOnClickListener(v -> {
            editProfileContent.setVisibility(View.VISIBLE);
            changePasswordContent.setVisibility(View.GONE);

            masterPinContent.setVisibility(View.GONE);
            loginSecurityContent.setVisibility(View.GONE);

            twoStepContent.setVisibility(View.GONE);
            telegramContent.setVisibility(View.GONE);

            tabTelegram.setTextColor(getColor(R.color.text_secondary));
            tabTwoStep.setTextColor(getColor(R.color.text_secondary));
            tabEditProfile.setTextColor(getColor(R.color.accent));
            tabChangePassword.setTextColor(getColor(R.color.text_secondary));
            tabMasterPin.setTextColor(getColor(R.color.text_secondary));
            tabLoginSecurity.setTextColor(getColor(R.color.text_secondary));
        });

        tabChangePassword.setOnClickListener(v -> {
            editProfileContent.setVisibility(View.GONE);
            changePasswordContent.setVisibility(View.VISIBLE);

            masterPinContent.setVisibility(View.GONE);
            loginSecurityContent.setVisibility(View.GONE);

            twoStepContent.setVisibility(View.GONE);
            telegramContent.setVisibility(View.GONE);

            tabTelegram.setTextColor(getColor(R.color.text_secondary));
            tabTwoStep.setTextColor(getColor(R.color.text_secondary));
            tabEditProfile.setTextColor(getColor(R.color.text_secondary));
            tabChangePassword.setTextColor(getColor(R.color.accent));
            tabMasterPin.setTextColor(getColor(R.color.text_secondary));
            tabLoginSecurity.setTextColor(getColor(R.color.text_secondary));
        });

        tabMasterPin.setOnClickListener(v -> {
            editProfileContent.setVisibility(View.GONE);
            changePasswordContent.setVisibility(View.GONE);
            masterPinContent.setVisibility(View.VISIBLE);

            loginSecurityContent.setVisibility(View.GONE);

            twoStepContent.setVisibility(View.GONE);
            telegramContent.setVisibility(View.GONE);

            tabTelegram.setTextColor(getColor(R.color.text_secondary));
            tabTwoStep.setTextColor(getColor(R.color.text_secondary));
            tabEditProfile.setTextColor(getColor(R.color.text_secondary));
            tabChangePassword.setTextColor(getColor(R.color.text_secondary));
            tabMasterPin.setTextColor(getColor(R.color.accent));
            tabLoginSecurity.setTextColor(getColor(R.color.text_secondary));
        });

        tabLoginSecurity.setOnClickListener(v -> {
            editProfileContent.setVisibility(View.GONE);
            changePasswordContent.setVisibility(View.GONE);
            masterPinContent.setVisibility(View.GONE);
            twoStepContent.setVisibility(View.GONE);

            telegramContent.setVisibility(View.GONE);
            tabTelegram.setTextColor(getColor(R.color.text_secondary));
            tabTwoStep.setTextColor(getColor(R.color.text_secondary));
            loginSecurityContent.setVisibility(View.VISIBLE);

            tabEditProfile.setTextColor(getColor(R.color.text_secondary));
            tabChangePassword.setTextColor(getColor(R.color.text_secondary));
            tabMasterPin.setTextColor(getColor(R.color.text_secondary));
            tabLoginSecurity.setTextColor(getColor(R.color.accent));

            // Reloads on every tap, so switching back to this tab discards unsaved edits in the IP
            // range field and resets the country selection.
            loadLoginSecurity();
        });

        tabTwoStep.setOnClickListener(v -> {
            editProfileContent.setVisibility(View.GONE);
            changePasswordContent.setVisibility(View.GONE);
            masterPinContent.setVisibility(View.GONE);
            loginSecurityContent.setVisibility(View.GONE);

            twoStepContent.setVisibility(View.VISIBLE);
            telegramContent.setVisibility(View.GONE);
            tabTelegram.setTextColor(getColor(R.color.text_secondary));
            tabEditProfile.setTextColor(getColor(R.color.text_secondary));
            tabChangePassword.setTextColor(getColor(R.color.text_secondary));
            tabMasterPin.setTextColor(getColor(R.color.text_secondary));
            tabLoginSecurity.setTextColor(getColor(R.color.text_secondary));
            tabTwoStep.setTextColor(getColor(R.color.accent));

            // Each tap fetches the state again; when two-step is off, the setup secret, QR image
            // and form token are replaced with whatever the server returns this time.
            loadTwoStep();
        });

        tabTelegram.setOnClickListener(v -> {
            editProfileContent.setVisibility(View.GONE);
            changePasswordContent.setVisibility(View.GONE);
            masterPinContent.setVisibility(View.GONE);
            loginSecurityContent.setVisibility(View.GONE);
            twoStepContent.setVisibility(View.GONE);

            telegramContent.setVisibility(View.VISIBLE);

            tabEditProfile.setTextColor(getColor(R.color.text_secondary));
            tabChangePassword.setTextColor(getColor(R.color.text_secondary));
            tabMasterPin.setTextColor(getColor(R.color.text_secondary));
            tabLoginSecurity.setTextColor(getColor(R.color.text_secondary));
            tabTwoStep.setTextColor(getColor(R.color.text_secondary));
            tabTelegram.setTextColor(getColor(R.color.accent));

            // The Telegram state, token and pairing URL tag are only populated here and by the
            // other Telegram actions; nothing in onCreate loads them.
            loadTelegram();
        });

        currentPasswordInput = findViewById(R.id.currentPasswordInput);
        newPasswordInput = findViewById(R.id.newPasswordInput);
        confirmPasswordInput = findViewById(R.id.confirmPasswordInput);
        changePasswordButton = findViewById(R.id.changePasswordButton);
        passwordProgress = findViewById(R.id.passwordProgress);

        changePasswordButton.setOnClickListener(v -> changePassword());

        // Must run after setContentView and after profileScrollView is assigned, because it walks
        // the current view tree once; EditTexts added later would get no focus listener.
        setupKeyboardScrolling();

        // Started last, after every view field is bound, because its UI-thread callback writes to
        // many of them.
        loadProfile();
    }

    /**
     * Clears the account label; the connect button's tag is handled separately by loadTelegram.
     */
    private void showTelegramDisconnected() {
        telegramConnectedContent.setVisibility(View.GONE);
        telegramDisconnectedContent.setVisibility(View.VISIBLE);
        telegramAccountText.setText("");
    }

    /**
     * The order PIN field is always emptied, so the PIN is never shown back, and must be
     * re-entered on each save.
     */
    private void showTelegramConnected(String accountName, boolean placeOrder) {
        telegramDisconnectedContent.setVisibility(View.GONE);
        telegramConnectedContent.setVisibility(View.VISIBLE);
        telegramAccountText.setText(accountName);
        telegramPlaceOrderCheck.setChecked(placeOrder);
        telegramPinInput.setText("");
    }

    /**
     * The connect button stays disabled until the response or error arrives, so taps cannot reach
     * it while the pairing URL tag is being refreshed.
     */
    private void loadTelegram() {
        telegramProgress.setVisibility(View.VISIBLE);
        connectTelegramButton.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject data = Api.request(this, "telegram.php");

                if (!data.optBoolean("success", false)) {
                    throw new Exception(translateServerMessage(data.optString("message", getString(R.string.profile_load_telegram_failed))));
                }

                boolean connected = data.optBoolean("connected", false);
                boolean placeOrderEnabled = data.optBoolean("place_order_enabled", false);
                String formToken = data.optString("form_token", "");
                // The fallback is used only in the label when the server omits "bot_username";
                // openTelegramBot builds its link with a fixed bot domain instead.
                String botName = data.optString("bot_username", "sample_service_bot");
                // openTelegramBot takes the pairing code from the "start" parameter of telegram_url.
                String telegramUrl = data.optString("telegram_url", "");

                // Stored from the background thread before the UI post. The connected branch keeps
                // it; the disconnected branch below overwrites it with "".
                telegramFormToken = formToken;

                runOnUiThread(() -> {
                    telegramProgress.setVisibility(View.GONE);
                    connectTelegramButton.setEnabled(true);

                    if (connected) {
                        showTelegramConnected("@" + botName, placeOrderEnabled);
                    } else {
                        telegramFormToken = "";
                        showTelegramDisconnected();
                        // The tag is written only here, so once set it keeps its last value
                        // through later connected responses and failed loads.
                        connectTelegramButton.setTag(telegramUrl);
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    telegramProgress.setVisibility(View.GONE);
                    connectTelegramButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.profile_load_telegram_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * The trimmed values are used only for the emptiness test: "   " is rejected, but " abc " is
     * sent with its spaces, and the match check below compares the untrimmed strings.
     */
    private void changePassword() {
        String currentPassword = currentPasswordInput.getText().toString();
        String password = newPasswordInput.getText().toString();
        String confirmation = confirmPasswordInput.getText().toString();

        if (
                currentPassword.trim().isEmpty() ||
                        password.trim().isEmpty() ||
                        confirmation.trim().isEmpty()
        ) {
            Toast.makeText(this, getString(R.string.profile_fill_password_fields), Toast.LENGTH_LONG).show();
            return;
        }

        if (!password.equals(confirmation)) {
            Toast.makeText(this, getString(R.string.profile_password_mismatch), Toast.LENGTH_LONG).show();
            return;
        }

        passwordProgress.setVisibility(View.VISIBLE);
        changePasswordButton.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();

                // Both the new password and its confirmation are sent, even though they were
                // already checked for equality here.
                body.put("current", currentPassword);
                body.put("password", password);
                body.put("confirmation", confirmation);

                JSONObject data = Api.request(
                        this,
                        "change_password.php",
                        "POST",
                        body.toString()
                );

                if (!data.optBoolean("success", false)) {
                    throw new Exception(translateServerMessage(data.optString("message", getString(R.string.profile_change_password_failed))));
                }

                // Fields are cleared only on success; on failure the typed values stay so the user
                // can correct them.
                runOnUiThread(() -> {
                    passwordProgress.setVisibility(View.GONE);
                    changePasswordButton.setEnabled(true);

                    currentPasswordInput.setText("");
                    newPasswordInput.setText("");
                    confirmPasswordInput.setText("");

                    Toast.makeText(this, getString(R.string.profile_password_changed), Toast.LENGTH_LONG).show();
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    passwordProgress.setVisibility(View.GONE);
                    changePasswordButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.profile_change_password_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * All three values are trimmed before checking and sending. For example, " 1234 " becomes
     * "1234" and passes the four-character test.
     */
    private void changeMasterPin() {
        String currentPin = currentPinInput.getText().toString().trim();
        String pin = newPinInput.getText().toString().trim();
        String confirmation = confirmPinInput.getText().toString().trim();

        if (
                currentPin.isEmpty() ||
                        pin.isEmpty() ||
                        confirmation.isEmpty()
        ) {
            Toast.makeText(this, getString(R.string.profile_fill_pin_fields), Toast.LENGTH_LONG).show();
            return;
        }

        // Only the length is checked here, not that the characters are digits;
        // saveTelegramSettings, by contrast, uses a digit pattern.
        if (
                currentPin.length() != 4 ||
                        pin.length() != 4 ||
                        confirmation.length() != 4
        ) {
            Toast.makeText(this, getString(R.string.profile_pin_four_digits), Toast.LENGTH_LONG).show();
            return;
        }

        if (!pin.equals(confirmation)) {
            Toast.makeText(this, getString(R.string.profile_pin_mismatch), Toast.LENGTH_LONG).show();
            return;
        }

        // The button stays disabled from here until one of the two runOnUiThread blocks re-enables
        // it, which blocks duplicate submissions.
        pinProgress.setVisibility(View.VISIBLE);
        changePinButton.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();

                body.put("current", currentPin);
                body.put("pin", pin);
                body.put("confirmation", confirmation);

                JSONObject data = Api.request(
                        this,
                        "change_pin.php",
                        "POST",
                        body.toString()
                );

                if (!data.optBoolean("success", false)) {
                    throw new Exception(translateServerMessage(data.optString("message", getString(R.string.profile_change_pin_failed))));
                }

                runOnUiThread(() -> {
                    pinProgress.setVisibility(View.GONE);
                    changePinButton.setEnabled(true);

                    currentPinInput.setText("");
                    newPinInput.setText("");
                    confirmPinInput.setText("");

                    Toast.makeText(this, getString(R.string.profile_pin_changed), Toast.LENGTH_LONG).show();
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    pinProgress.setVisibility(View.GONE);
                    changePinButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.profile_change_pin_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * No client-side validation is done; every field is sent trimmed, and credit_limit is sent as
     * a string, not a number.
     */
    private void saveProfile() {
        profileProgress.setVisibility(View.VISIBLE);
        saveProfileButton.setEnabled(false);

        // The widget values are read inside the background thread when the body is built, not when
        // the button is tapped.
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();

                body.put("first_name", firstNameInput.getText().toString().trim());
                body.put("last_name", lastNameInput.getText().toString().trim());
                body.put("phone", phoneInput.getText().toString().trim());
                body.put("credit_limit", creditLimitInput.getText().toString().trim());
                // getSelectedItem is non-null here because the spinner's adapter always holds the
                // full language list.
                body.put("language", languageSpinner.getSelectedItem().toString());
                body.put("newsletter", newsletterCheck.isChecked());
                body.put("address1", address1Input.getText().toString().trim());
                body.put("address2", address2Input.getText().toString().trim());
                body.put("country", countryInput.getText().toString().trim());
                body.put("state", stateInput.getText().toString().trim());
                body.put("city", cityInput.getText().toString().trim());
                body.put("zip", zipInput.getText().toString().trim());

                JSONObject data = Api.request(this, "profile_save.php", "POST", body.toString());

                if (!data.optBoolean("success", false)) {
                    throw new Exception(translateServerMessage(data.optString("message", getString(R.string.profile_save_failed))));
                }

                runOnUiThread(() -> {
                    profileProgress.setVisibility(View.GONE);
                    saveProfileButton.setEnabled(true);

                    Toast.makeText(this, getString(R.string.profile_saved), Toast.LENGTH_LONG).show();
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    profileProgress.setVisibility(View.GONE);
                    saveProfileButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.profile_save_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Builds fresh name and code lists on the background thread and swaps them into the shared
     * lists only on the UI thread, so the adapter never sees a half-built list.
     */
    private void loadLoginSecurity() {
        loginSecurityProgress.setVisibility(View.VISIBLE);

        new Thread(() -> {
            try {
                JSONObject response = Api.request(
                        this,
                        "login_security.php"
                );

                if (!response.optBoolean("success", false)) {
                    throw new Exception(translateServerMessage(response.optString("message", getString(R.string.profile_load_security_failed))));
                }

                String ipRange = response.optString("ip_range", "");

                String selectedCountryCode =
                        response.optString("selected_country_code", "");

                JSONArray countries =
                        response.optJSONArray("countries");

                List<String> returnedNames =
                        new ArrayList<>();

                List<String> returnedCodes =
                        new ArrayList<>();

                // The placeholder row always takes index 0 with an empty code, keeping both lists
                // the same length from the start.
                returnedNames.add(
                        getString(R.string.profile_select_country)
                );

                returnedCodes.add("");

                int selectedIndex = 0;

                if (countries != null) {
                    for (int i = 0; i < countries.length(); i++) {
                        // getJSONObject throws if an element is not an object, which sends the
                        // whole load to the catch block and leaves the previous spinner contents.
                        JSONObject country =
                                countries.getJSONObject(i);

                        String code =
                                country.optString("code", "");

                        String name =
                                country.optString("name", "");

                        // Entries missing a code or name are skipped in both lists, which keeps
                        // names and codes aligned by index.
                        if (code.isEmpty() || name.isEmpty()) {
                            continue;
                        }

                        returnedCodes.add(code);
                        returnedNames.add(
                                getCountryDisplayName(code, name)
                        );

                        // The index is taken after adding. For example, with countries US,
                        // (blank), FR and selected "FR", the names are [placeholder, US, FR] and
                        // selectedIndex is 2. An empty selected code never matches, because blank
                        // codes were skipped, so the placeholder stays selected.
                        if (code.equals(selectedCountryCode)) {
                            selectedIndex =
                                    returnedNames.size() - 1;
                        }
                    }
                }

                int finalSelectedIndex = selectedIndex;

                runOnUiThread(() -> {
                    loginSecurityProgress.setVisibility(View.GONE);

                    ipRangeInput.setText(ipRange);

                    // Cleared and refilled in place rather than replaced, because
                    // loginCountryAdapter holds references to these exact list objects.
                    loginCountryNames.clear();
                    loginCountryCodes.clear();

                    loginCountryNames.addAll(returnedNames);
                    loginCountryCodes.addAll(returnedCodes);

                    loginCountryAdapter.notifyDataSetChanged();

                    // Selection is set after notifyDataSetChanged so the index refers to the new
                    // contents.
                    loginCountrySpinner.setSelection(finalSelectedIndex);
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    loginSecurityProgress.setVisibility(View.GONE);

                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.profile_load_security_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Only the IP range is posted; an empty range is allowed and sent as "". Countries are saved
     * separately, one at a time, through addLoginCountry.
     */
    private void saveLoginSecurity() {
        String ipRange = ipRangeInput.getText().toString().trim();

        loginSecurityProgress.setVisibility(View.VISIBLE);
        saveLoginSecurityButton.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject request = new JSONObject();

                request.put("ip_range", ipRange);

                JSONObject response = Api.request(
                        this,
                        "login_security_save.php",
                        "POST",
                        request.toString()
                );

                if (!response.optBoolean("success", false)) {
                    throw new Exception(translateServerMessage(response.optString("message", getString(R.string.profile_save_security_failed))));
                }

                runOnUiThread(() -> {
                    loginSecurityProgress.setVisibility(View.GONE);
                    saveLoginSecurityButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            getString(R.string.profile_security_saved),
                            Toast.LENGTH_LONG
                    ).show();
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    loginSecurityProgress.setVisibility(View.GONE);
                    saveLoginSecurityButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.profile_save_security_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Posts an empty JSON object. On success it clears the IP field and reloads, so the spinner
     * shows whatever the server reports after the reset.
     */
    private void resetLoginSecurity() {
        loginSecurityProgress.setVisibility(View.VISIBLE);
        resetLoginSecurityButton.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject response = Api.request(
                        this,
                        "login_security_reset.php",
                        "POST",
                        "{}"
                );

                if (!response.optBoolean("success", false)) {
                    throw new Exception(translateServerMessage(response.optString("message", getString(R.string.profile_reset_security_failed))));
                }

                runOnUiThread(() -> {
                    loginSecurityProgress.setVisibility(View.GONE);
                    resetLoginSecurityButton.setEnabled(true);

                    ipRangeInput.setText("");

                    Toast.makeText(
                            this,
                            getString(R.string.profile_security_reset),
                            Toast.LENGTH_LONG
                    ).show();

                    // Shows the progress bar again, so it disappears only when this reload
                    // finishes.
                    loadLoginSecurity();
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    loginSecurityProgress.setVisibility(View.GONE);
                    resetLoginSecurityButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.profile_reset_security_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Rejects both an out-of-range position, including -1 when the spinner is empty, and position
     * 0, whose code is the placeholder "".
     */
    private void addLoginCountry() {
        int selectedPosition =
                loginCountrySpinner.getSelectedItemPosition();

        if (
                selectedPosition < 0 ||
                        selectedPosition >= loginCountryCodes.size()
        ) {
            Toast.makeText(
                    this,
                    getString(R.string.profile_select_country_error),
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        String selectedCountryCode =
                loginCountryCodes.get(selectedPosition);

        if (selectedCountryCode.trim().isEmpty()) {
            Toast.makeText(
                    this,
                    getString(R.string.profile_select_country_error),
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        // Sends only the selected code. The spinner is not reloaded on success, so the selection
        // shown reflects the last load, not the country just added.
        loginSecurityProgress.setVisibility(View.VISIBLE);
        addLoginCountryButton.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject request = new JSONObject();

                request.put("country", selectedCountryCode);

                JSONObject response = Api.request(
                        this,
                        "login_country_add.php",
                        "POST",
                        request.toString()
                );

                if (!response.optBoolean("success", false)) {
                    throw new Exception(
                            translateServerMessage(response.optString(
                                    "message",
                                    getString(R.string.profile_add_country_failed)
                            ))
                    );
                }

                runOnUiThread(() -> {
                    loginSecurityProgress.setVisibility(View.GONE);
                    addLoginCountryButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            getString(R.string.profile_country_added),
                            Toast.LENGTH_LONG
                    ).show();
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    loginSecurityProgress.setVisibility(View.GONE);
                    addLoginCountryButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null
                                    ? getString(R.string.profile_add_country_failed)
                                    : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Clearing the token here means activateTwoStep cannot post again until loadTwoStep fetches a
     * new token. The old QR image, secret and OTP are also wiped from the hidden setup panel.
     */
    private void showTwoStepEnabledState() {
        twoStepFormToken = "";

        twoStepOtpInput.setText("");
        twoStepQrImage.setImageDrawable(null);
        twoStepSecretText.setText("");

        twoStepSetupContent.setVisibility(View.GONE);
        twoStepActiveContent.setVisibility(View.VISIBLE);

        // The active panel is raised and the container is relaid out and redrawn right after the
        // visibility swap.
        twoStepActiveContent.bringToFront();
        twoStepContent.requestLayout();
        twoStepContent.invalidate();
    }

    /**
     * Only swaps visibility; clearing or filling the QR image, secret and token is left to the
     * caller.
     */
    private void showTwoStepSetupState() {
        twoStepActiveContent.setVisibility(View.GONE);
        twoStepSetupContent.setVisibility(View.VISIBLE);

        twoStepContent.requestLayout();
        twoStepContent.invalidate();
    }

    /**
     * The negative button passes a null listener, which just dismisses the dialog; only the
     * positive button starts disableTwoStep.
     */
    private void confirmDisableTwoStep() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.profile_disable_two_step_title))
                .setMessage(getString(R.string.profile_disable_two_step_message))
                .setPositiveButton(getString(R.string.profile_disable), (dialog, which) -> disableTwoStep())
                .setNegativeButton(getString(R.string.profile_cancel), null)
                .show();
    }

    /**
     * Posts "{}" with no form token. On success it returns to the setup panel, clears its contents
     * and the token, then calls loadTwoStep so a new secret and token are shown.
     */
    private void disableTwoStep() {
        twoStepProgress.setVisibility(View.VISIBLE);
        disableTwoStepButton.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject data = Api.request(this, "two_step_disable.php", "POST", "{}");

                if (!data.optBoolean("success", false)) {
                    throw new Exception(translateServerMessage(data.optString("message", getString(R.string.profile_disable_two_step_failed))));
                }

                runOnUiThread(() -> {
                    twoStepProgress.setVisibility(View.GONE);
                    disableTwoStepButton.setEnabled(true);

                    showTwoStepSetupState();

                    twoStepQrImage.setImageDrawable(null);
                    twoStepSecretText.setText("");
                    twoStepOtpInput.setText("");
                    twoStepFormToken = "";

                    Toast.makeText(this, getString(R.string.profile_two_step_disabled), Toast.LENGTH_LONG).show();

                    // Called from the UI thread after the state is cleared, so the new setup data
                    // replaces the emptied fields.
                    loadTwoStep();
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    twoStepProgress.setVisibility(View.GONE);
                    disableTwoStepButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.profile_disable_two_step_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Same confirmation pattern as two-step disable: cancel only closes the dialog, and the
     * positive button calls unpairTelegram.
     */
    private void confirmTelegramUnpair() {
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.profile_unpair_title))
                .setMessage(getString(R.string.profile_unpair_message))
                .setPositiveButton(getString(R.string.profile_unpair), (dialog, which) -> unpairTelegram())
                .setNegativeButton(getString(R.string.profile_cancel), null)
                .show();
    }

    /**
     * With no token, which is the case whenever the last load saw a disconnected account, nothing
     * is posted. The user is told the session expired and the state is reloaded.
     */
    private void unpairTelegram() {
        if (telegramFormToken == null || telegramFormToken.trim().isEmpty()) {
            Toast.makeText(this, getString(R.string.profile_telegram_session_expired), Toast.LENGTH_LONG).show();
            loadTelegram();
            return;
        }

        telegramProgress.setVisibility(View.VISIBLE);
        disconnectTelegramButton.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("form_token", telegramFormToken);

                JSONObject data = Api.request(this, "telegram_unpair.php", "POST", body.toString());

                if (!data.optBoolean("success", false)) {
                    throw new Exception(translateServerMessage(data.optString("message", getString(R.string.profile_unpair_failed))));
                }

                runOnUiThread(() -> {
                    telegramProgress.setVisibility(View.GONE);
                    disconnectTelegramButton.setEnabled(true);

                    // The local state is reset before the reload so the panel shows disconnected
                    // even if the following load fails.
                    telegramFormToken = "";
                    telegramPinInput.setText("");
                    telegramPlaceOrderCheck.setChecked(false);

                    showTelegramDisconnected();

                    Toast.makeText(this, getString(R.string.profile_unpaired), Toast.LENGTH_LONG).show();

                    loadTelegram();
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    telegramProgress.setVisibility(View.GONE);
                    disconnectTelegramButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.profile_unpair_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * The PIN is checked before the token, so an invalid PIN is reported even on an expired page.
     * The pattern needs exactly four ASCII digits: "0042" passes, while "12345" or "12a4" fail.
     */
    private void saveTelegramSettings() {
        String pin = telegramPinInput.getText().toString().trim();

        if (!pin.matches("[0-9]{4}")) {
            Toast.makeText(this, getString(R.string.profile_invalid_order_pin), Toast.LENGTH_LONG).show();
            return;
        }

        if (telegramFormToken == null || telegramFormToken.isEmpty()) {
            Toast.makeText(this, getString(R.string.profile_telegram_page_expired), Toast.LENGTH_LONG).show();
            loadTelegram();
            return;
        }

        telegramProgress.setVisibility(View.VISIBLE);
        saveTelegramSettingsButton.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();
                body.put("pin", pin);
                // The checkbox value is read on the background thread at send time, along with the
                // token captured in the field.
                body.put("place_order", telegramPlaceOrderCheck.isChecked());
                body.put("form_token", telegramFormToken);

                JSONObject data = Api.request(this, "telegram_settings_save.php", "POST", body.toString());

                if (!data.optBoolean("success", false)) {
                    throw new Exception(translateServerMessage(data.optString("message", getString(R.string.profile_save_telegram_failed))));
                }

                runOnUiThread(() -> {
                    telegramProgress.setVisibility(View.GONE);
                    saveTelegramSettingsButton.setEnabled(true);

                    telegramPinInput.setText("");

                    Toast.makeText(this, getString(R.string.profile_telegram_saved), Toast.LENGTH_LONG).show();
                    // Reloading after success refreshes the form token and checkbox from the
                    // server's stored values.
                    loadTelegram();
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    telegramProgress.setVisibility(View.GONE);
                    saveTelegramSettingsButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.profile_save_telegram_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    private void openTelegramBot(String telegramUrl) {
        try {
            Uri parsed = Uri.parse(telegramUrl);
            String pairingCode = parsed.getQueryParameter("start");

            // A missing or blank code throws straight into the catch block, which opens the
            // original URL instead of a deep link.
            if (pairingCode == null || pairingCode.trim().isEmpty()) {
                throw new Exception(getString(R.string.profile_missing_pairing_code));
            }

            String directTelegramUrl =
                    "tg://resolve?domain=sample_service_bot&start=" +
                            Uri.encode(pairingCode);

            startActivity(
                    new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(directTelegramUrl)
                    )
            );

            telegramOpened = true;

        } catch (Exception ignored) {
            // Fall back to opening the pairing URL as given
            try {
                Intent intent = new Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse(telegramUrl)
                );

                telegramOpened = true;
                startActivity(intent);

            } catch (Exception ex) {
                Toast.makeText(this, getString(R.string.profile_open_telegram_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * The store intent is pinned to the store app's package, so if that app is absent
     * startActivity throws and the catch opens the same listing as a web URL.
     */
    private void openGoogleAuthenticator() {
        try {
            Intent marketIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.google.android.apps.authenticator2")
            );

            marketIntent.setPackage("com.android.vending");

            startActivity(marketIntent);

        } catch (Exception ignored) {
            Intent webIntent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.authenticator2")
            );

            startActivity(webIntent);
        }
    }

    /**
     * The OTP must be exactly six ASCII digits after trimming, for example "012345". The form
     * token from the last loadTwoStep is also required; without it the setup state is reloaded
     * instead of posting.
     */
    private void activateTwoStep() {
        String otp = twoStepOtpInput.getText().toString().trim();

        if (!otp.matches("[0-9]{6}")) {
            Toast.makeText(
                    this,
                    getString(R.string.profile_invalid_otp),
                    Toast.LENGTH_LONG
            ).show();

            return;
        }

        if (
                twoStepFormToken == null ||
                        twoStepFormToken.trim().isEmpty()
        ) {
            Toast.makeText(
                    this,
                    getString(R.string.profile_two_step_session_expired),
                    Toast.LENGTH_LONG
            ).show();

            loadTwoStep();
            return;
        }

        twoStepProgress.setVisibility(View.VISIBLE);
        activateTwoStepButton.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject body = new JSONObject();

                body.put("otp", otp);
                // The token is read on the background thread when the body is built.
                body.put("form_token", twoStepFormToken);

                JSONObject data = Api.request(
                        this,
                        "two_step_activate.php",
                        "POST",
                        body.toString()
                );

                if (!data.optBoolean("success", false)) {
                    throw new Exception(
                            translateServerMessage(data.optString(
                                    "message",
                                    getString(R.string.profile_activate_two_step_failed)
                            ))
                    );
                }

                runOnUiThread(() -> {
                    twoStepProgress.setVisibility(View.GONE);
                    activateTwoStepButton.setEnabled(true);

                    twoStepOtpInput.setText("");

                    // On success the enabled state clears the token and the setup contents, so a
                    // second activation needs a fresh load.
                    showTwoStepEnabledState();

                    Toast.makeText(
                            this,
                            getString(R.string.profile_two_step_activated),
                            Toast.LENGTH_LONG
                    ).show();
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    twoStepProgress.setVisibility(View.GONE);
                    activateTwoStepButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null
                                    ? getString(R.string.profile_activate_two_step_failed)
                                    : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Reads "enabled" before checking "success", but the success check runs first, so a failed
     * response never switches the panel. When enabled is true, the method shows the active panel
     * and returns without touching the QR image or token.
     */
    private void loadTwoStep() {
        twoStepProgress.setVisibility(View.VISIBLE);
        activateTwoStepButton.setEnabled(false);

        new Thread(() -> {
            try {
                JSONObject data = Api.request(this, "two_step.php");
                boolean success = data.optBoolean("success", false);
                boolean twoStepEnabled = data.optBoolean("enabled", false);
                if (!success) {
                    throw new Exception(translateServerMessage(data.optString("message", getString(R.string.profile_load_two_step_failed))));
                }
                if (twoStepEnabled) {
                    runOnUiThread(() -> {
                        twoStepProgress.setVisibility(View.GONE);
                        activateTwoStepButton.setEnabled(true);
                        showTwoStepEnabledState();
                    });
                    return;
                }

                String qrUrl = data.optString("qr_url", "");
                String secret = data.optString("secret", "");

                // The token is stored before the QR download, so it stays set even if the download
                // then fails and the catch reports an error.
                twoStepFormToken = data.optString("form_token", "");

                Bitmap qrBitmap = null;

                // Download the QR code image for the authenticator setup
                if (!qrUrl.isEmpty()) {
                    // The image is fetched on this same background thread with a 10 s connect and
                    // 15 s read timeout. Any IO failure goes to the catch block, so the setup
                    // panel is not shown for that load.
                    HttpURLConnection connection =
                            (HttpURLConnection) new URL(qrUrl).openConnection();

                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    connection.setDoInput(true);

                    connection.connect();

                    InputStream input = connection.getInputStream();
                    // decodeStream returns null for data it cannot decode; in that case the image
                    // view keeps whatever it showed before.
                    qrBitmap = BitmapFactory.decodeStream(input);

                    input.close();
                    connection.disconnect();
                }

                Bitmap finalQrBitmap = qrBitmap;

                runOnUiThread(() -> {
                    twoStepProgress.setVisibility(View.GONE);
                    activateTwoStepButton.setEnabled(true);

                    showTwoStepSetupState();

                    if (finalQrBitmap != null) {
                        twoStepQrImage.setImageBitmap(finalQrBitmap);
                    }

                    if (!secret.isEmpty()) {
                        // The secret is inserted into the profile_secret_format string resource;
                        // an empty secret clears the label instead.
                        twoStepSecretText.setText(getString(R.string.profile_secret_format, secret));
                    } else {
                        twoStepSecretText.setText("");
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    twoStepProgress.setVisibility(View.GONE);
                    activateTwoStepButton.setEnabled(true);

                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.profile_load_two_step_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * The save button is enabled only inside the success branch, so after a failed load it stays
     * disabled and dimmed until another successful load.
     */
    private void loadProfile() {
        profileProgress.setVisibility(View.VISIBLE);

        new Thread(() -> {
            try {
                JSONObject data = Api.request(this, "profile.php");

                if (!data.optBoolean("success", false)) {
                    throw new Exception(translateServerMessage(data.optString("message", getString(R.string.profile_load_failed))));
                }

                // getJSONObject throws when "profile" is absent or not an object, so such a
                // response is handled as a load failure.
                JSONObject profile = data.getJSONObject("profile");

                String username = profile.optString("username", "");
                String email = profile.optString("email", "");

                String firstName = profile.optString("first_name", "");
                String lastName = profile.optString("last_name", "");
                String phone = profile.optString("phone", "");
                // Missing values get defaults: credit limit "0", language "English" and newsletter
                // false; other fields default to "".
                String creditLimit = profile.optString("credit_limit", "0");
                String language = profile.optString("language", "English");
                boolean newsletter = profile.optBoolean("newsletter", false);

                String address1 = profile.optString("address1", "");
                String address2 = profile.optString("address2", "");
                String country = profile.optString("country", "");
                String state = profile.optString("state", "");
                String city = profile.optString("city", "");
                String zip = profile.optString("zip", "");

                runOnUiThread(() -> {
                    profileProgress.setVisibility(View.GONE);

                    profileUsername.setText(username);
                    profileEmail.setText(email);

                    firstNameInput.setText(firstName);
                    lastNameInput.setText(lastName);
                    phoneInput.setText(phone);
                    creditLimitInput.setText(creditLimit);

                    // An unknown language falls back to English's position. For example, a stored
                    // value "Latin" gives -1 and then index 8, the position of "English" in the
                    // list.
                    int languageIndex = languages.indexOf(language);
                    if (languageIndex < 0) {
                        languageIndex = languages.indexOf("English");
                    }

                    languageSpinner.setSelection(languageIndex);

                    newsletterCheck.setChecked(newsletter);

                    address1Input.setText(address1);
                    address2Input.setText(address2);
                    countryInput.setText(country);
                    stateInput.setText(state);
                    cityInput.setText(city);
                    zipInput.setText(zip);

                    saveProfileButton.setEnabled(true);
                    saveProfileButton.setAlpha(1f);
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    profileProgress.setVisibility(View.GONE);

                    Toast.makeText(
                            this,
                            e.getMessage() == null ? getString(R.string.profile_load_failed) : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Refreshes only when a Telegram launch was attempted and the Telegram panel is still showing.
     * If the panel is hidden, the flag stays set until a later resume with the panel visible.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Refresh the Telegram state after returning from the Telegram app
        if (
                telegramOpened &&
                        telegramContent != null &&
                        telegramContent.getVisibility() == View.VISIBLE
        ) {
            // Cleared before posting, so each launch yields at most one delayed refresh.
            telegramOpened = false;

            // The reload is posted to the main looper and runs 800 ms after resume, not
            // immediately.
            new Handler(Looper.getMainLooper()).postDelayed(
                    this::loadTelegram,
                    800
            );
        }
    }

    /**
     * Outside Arabic, the server's name is returned unchanged. In Arabic, a code such as " fr " is
     * trimmed and uppercased to "FR", and its Arabic country name is looked up from the Java
     * locale data.
     */
    private String getCountryDisplayName(String countryCode, String fallbackCountryName) {
        if (!LanguageManager.isArabic(this)) {
            return fallbackCountryName;
        }

        try {
            String code = countryCode == null ? "" : countryCode.trim().toUpperCase(Locale.US);

            // Only two-letter codes are looked up; "USA" or "" falls through to the server name.
            if (code.length() == 2) {
                Locale countryLocale = new Locale("", code);
                String arabicName = countryLocale.getDisplayCountry(new Locale("ar"));

                // getDisplayCountry returns the code itself when it has no name for the region, so
                // a result equal to the code is treated as no translation.
                if (arabicName != null && !arabicName.trim().isEmpty() && !arabicName.equalsIgnoreCase(code)) {
                    return arabicName;
                }
            }
        } catch (Exception ignored) {
        }

        return fallbackCountryName;
    }

    // Maps known English server messages to Arabic when the Arabic UI is active
    private String translateServerMessage(String message) {
        // Null or blank input becomes "", in every language.
        if (message == null || message.trim().isEmpty()) {
            return "";
        }

        if (!LanguageManager.isArabic(this)) {
            return message;
        }

        // Checks run in order and the first match wins, all on the lowercased text. For example,
        // "Current password is wrong" matches the current-password rule. "Wrong OTP, enter the
        // 6-digit code" is caught by the first OTP rule, ahead of the general "invalid otp" rule.
        String trimmed = message.trim();
        String lower = trimmed.toLowerCase(Locale.US);

        if (lower.contains("password must include at least one uppercase letter")) {
            return "يجب أن تحتوي كلمة المرور على حرف إنجليزي كبير واحد على الأقل";
        }

        if (lower.contains("password must include at least one lowercase letter")) {
            return "يجب أن تحتوي كلمة المرور على حرف إنجليزي صغير واحد على الأقل";
        }

        if (lower.contains("password must include at least one number") || lower.contains("password must include at least one digit")) {
            return "يجب أن تحتوي كلمة المرور على رقم واحد على الأقل";
        }

        if (lower.contains("password must include at least one special")) {
            return "يجب أن تحتوي كلمة المرور على رمز خاص واحد على الأقل";
        }

        if (lower.contains("password is too short")) {
            return "كلمة المرور قصيرة جداً";
        }

        if (lower.contains("current password") && (lower.contains("incorrect") || lower.contains("wrong"))) {
            return "كلمة المرور الحالية غير صحيحة";
        }

        if (lower.contains("wrong otp") && lower.contains("6-digit")) {
            return "رمز التحقق غير صحيح. يرجى إدخال الرمز الحالي المكون من 6 أرقام.";
        }

        if (lower.contains("invalid otp")) {
            return "رمز التحقق غير صحيح";
        }

        if (lower.contains("otp expired")) {
            return "انتهت صلاحية رمز التحقق. يرجى استخدام رمز جديد.";
        }

        if (lower.contains("current pin") && (lower.contains("incorrect") || lower.contains("wrong"))) {
            return "الرمز الرئيسي الحالي غير صحيح";
        }

        // This rule is an exact match after trimming and lowercasing, so " Error " maps but "Error
        // 500" does not.
        if (lower.equals("error")) {
            return "حدث خطأ";
        }

        // Unmatched messages are returned trimmed and otherwise unchanged, in English.
        return trimmed;
    }

    /**
     * Does nothing when the scroll view is missing; otherwise it starts from the root content view
     * so every EditText on the screen is covered.
     */
    private void setupKeyboardScrolling() {
        if (profileScrollView == null) {
            return;
        }

        ViewGroup root = findViewById(android.R.id.content);
        applyFocusScrolling(root);
    }

    // Scrolls each focused input into view above the keyboard
    private void applyFocusScrolling(View view) {
        // Visits the tree depth-first. Any focus listener an EditText already had is replaced by
        // the one set here.
        if (view == null) {
            return;
        }

        if (view instanceof EditText) {
            view.setOnFocusChangeListener((focusedView, hasFocus) -> {
                if (!hasFocus || profileScrollView == null) {
                    return;
                }

                // The position is measured when this task runs, 350 ms after focus arrives, not at
                // the moment of focus.
                profileScrollView.postDelayed(() -> {
                    Rect rect = new Rect();

                    focusedView.getDrawingRect(rect);
                    // Converts the field's bounds into the scroll view's content coordinates, the
                    // same space smoothScrollTo uses.
                    profileScrollView.offsetDescendantRectToMyCoords(focusedView, rect);

                    // The 90 dp margin is converted to pixels. At density 2.0 it is 180 px, so a
                    // field at top 1000 scrolls to 820, and a field at top 100 clamps to 0.
                    int extraOffset = (int) (90 * getResources().getDisplayMetrics().density);
                    int targetY = Math.max(0, rect.top - extraOffset);

                    profileScrollView.smoothScrollTo(0, targetY);
                }, 350);
            });
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            for (int i = 0; i < group.getChildCount(); i++) {
                applyFocusScrolling(group.getChildAt(i));
            }
        }
    }
}
