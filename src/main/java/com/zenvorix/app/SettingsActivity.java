/*
 * Runs a settings screen where the user turns biometric sign-in on or off, sees the most recent
 * login, picks a theme and a language, and opens contact or legal pages. Enabling biometrics
 * follows a fixed chain: a password dialog, a login.php check (with an OTP dialog when the server
 * asks), the verified username and password held in two pending fields, a strong-biometric prompt
 * bound to an AES-GCM Android Keystore cipher, then biometric_enable.php, and only after it
 * succeeds are the credentials encrypted and stored as ciphertext plus IV in the biometric
 * preferences. Disabling calls biometric_disable.php first and then wipes the local preferences
 * and the key. Network calls run on plain background threads and post view changes back with
 * runOnUiThread, while biometricEnabled and the pending fields are written from those threads. The
 * theme choice is kept in the app preferences and applied through AppCompatDelegate.
 */
package com.zenvorix.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONObject;

public class SettingsActivity extends AppCompatActivity {

    private static final String APP_PREFS = "lol_app_settings";
    /**
     * Holds credential_encrypted, credential_iv, biometric_enabled and dont_show_biometric_offer,
     * written by enableBiometricOnServer and clearLocalBiometric and read by loadBiometricStatus.
     */
    private static final String BIOMETRIC_PREFS = "lol_biometric_settings";
    /**
     * Alias of the Keystore key that encrypts the stored credential; clearLocalBiometric deletes
     * it and getOrCreateBiometricKey recreates it on the next enrolment.
     */
    private static final String BIOMETRIC_KEY_ALIAS = "lol_unlocker_biometric_key";
    /**
     * Stored values are "light", "dark" or "system"; the readers below treat a missing or any
     * other value as "system".
     */
    private static final String KEY_THEME = "app_theme";

    private TextView settingsBackButton;
    private TextView biometricStatusText;
    private TextView biometricDescriptionText;
    private Button biometricActionButton;
    private TextView lastLoginStatusText;
    private TextView lastLoginIpText;
    private TextView lastLoginCountryText;
    private TextView lastLoginCountryFlagText;
    private TextView lastLoginTimeText;
    private LinearLayout lastLoginDetails;
    private TextView appearanceStatusText;
    private TextView currentThemeText;
    private LinearLayout appearanceButton;
    private TextView settingsLanguageStatusText;
    private TextView settingsLanguageButtonText;
    private LinearLayout settingsLanguageButton;
    private LinearLayout settingsContactButton;
    private LinearLayout settingsLegalButton;

    private BiometricPrompt biometricPrompt;
    private Executor biometricExecutor;
    /**
     * Set once in onCreate by checkBiometricAvailability and not rechecked while the screen is
     * open.
     */
    private boolean biometricAvailable = false;
    /**
     * True only when the server reports biometrics enabled and complete local credentials exist;
     * updated by loadBiometricStatus, enableBiometricOnServer and disableBiometricOnServer.
     */
    private boolean biometricEnabled = false;
    /**
     * Filled only after login.php accepts the password, read once by enableBiometricOnServer, and
     * reset to empty on each exit path there and when beginBiometricEnrollment fails.
     */
    private String pendingBiometricUsername = "";
    private String pendingBiometricPassword = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated after the saved language has been
        // applied.
        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_settings);
        SystemBarsHelper.apply(this, findViewById(R.id.settingsScrollView));
        LanguageManager.applyLayoutDirection(this);
        // Direction is set explicitly on the root content view for both cases, so switching back
        // from Arabic also resets it to left-to-right.
        View contentView = findViewById(android.R.id.content);
        if (LanguageManager.isArabic(this)) {
            contentView.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            contentView.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            contentView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            contentView.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        settingsBackButton = findViewById(R.id.settingsBackButton);
        biometricStatusText = findViewById(R.id.biometricStatusText);
        biometricDescriptionText = findViewById(R.id.biometricDescriptionText);
        biometricActionButton = findViewById(R.id.biometricActionButton);
        lastLoginStatusText = findViewById(R.id.lastLoginStatusText);
        lastLoginDetails = findViewById(R.id.lastLoginDetails);
        lastLoginIpText = findViewById(R.id.lastLoginIpText);
        lastLoginCountryText = findViewById(R.id.lastLoginCountryText);
        lastLoginCountryFlagText = findViewById(R.id.lastLoginCountryFlagText);
        lastLoginTimeText = findViewById(R.id.lastLoginTimeText);
        appearanceStatusText = findViewById(R.id.appearanceStatusText);
        appearanceButton = findViewById(R.id.appearanceButton);
        settingsBackButton.setOnClickListener(v -> finish());

        currentThemeText = findViewById(R.id.currentThemeText);
        settingsLanguageStatusText = findViewById(R.id.settingsLanguageStatusText);
        settingsLanguageButtonText = findViewById(R.id.settingsLanguageButtonText);
        settingsLanguageButton = findViewById(R.id.settingsLanguageButton);
        settingsContactButton = findViewById(R.id.settingsContactButton);
        settingsLegalButton = findViewById(R.id.settingsLegalButton);
        // The language labels depend only on LanguageManager, so they can be filled before the
        // biometric and theme setup.
        updateLanguageUi();

        settingsContactButton.setOnClickListener(v -> startActivity(new Intent(this, ContactActivity.class)));
        settingsLegalButton.setOnClickListener(v -> startActivity(new Intent(this, LegalActivity.class)));

        settingsLanguageButton.setOnClickListener(v -> {
            // Index 0 is English and index 1 Arabic; checked mirrors the current language so the
            // dialog opens on it.
            String[] options = new String[]{"English", "العربية"};
            int checked = LanguageManager.isArabic(this) ? 1 : 0;

            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.settings_choose_language))
                    .setSingleChoiceItems(options, checked, (dialog, which) -> {
                        // The dialog closes on tap without a confirm button; a which of 1 selects
                        // "ar" and any other index selects "en".
                        dialog.dismiss();
                        if (which == 1) LanguageManager.setLanguage(this, "ar");
                        else LanguageManager.setLanguage(this, "en");
                    })
                    .setNegativeButton(getString(R.string.settings_cancel), null)
                    .show();
        });

        // setupBiometricPrompt must exist before any authenticate call, and
        // checkBiometricAvailability must run before loadBiometricStatus because updateBiometricUi
        // reads biometricAvailable to pick its state.
        setupBiometricPrompt();
        checkBiometricAvailability();
        loadBiometricStatus();
        loadLastLogin();
        updateCurrentThemeText();
        updateAppearanceStatus();

        appearanceButton.setOnClickListener(v -> showAppearanceDialog());

        // Initial listener; updateBiometricUi installs the same toggle again after the retry path
        // has replaced it.
        biometricActionButton.setOnClickListener(v -> {
            if (biometricEnabled) {
                confirmDisableBiometric();
            } else {
                startBiometricEnrollment();
            }
        });
    }

    private void checkBiometricAvailability() {
        BiometricManager biometricManager = BiometricManager.from(this);
        // Only class 3 (strong) biometrics count, matching the AUTH_BIOMETRIC_STRONG key
        // parameter; any result other than BIOMETRIC_SUCCESS, such as no hardware or nothing
        // enrolled, leaves biometricAvailable false.
        int result = biometricManager.canAuthenticate(
                BiometricManager.Authenticators.BIOMETRIC_STRONG
        );
        biometricAvailable = result == BiometricManager.BIOMETRIC_SUCCESS;
    }

    private void loadBiometricStatus() {
        // The button stays disabled with a checking label until the server answer arrives, so the
        // toggle cannot act on a stale biometricEnabled.
        biometricActionButton.setEnabled(false);
        biometricActionButton.setText(R.string.settings_biometric_checking_button);
        biometricStatusText.setText(R.string.settings_biometric_checking);

        new Thread(() -> {
            try {
                JSONObject response = Api.request(this, "biometric_status.php");
                boolean serverEnabled = response.optBoolean("enabled", false);
                SharedPreferences prefs = getSharedPreferences(BIOMETRIC_PREFS, MODE_PRIVATE);
                boolean localEnabled = prefs.getBoolean("biometric_enabled", false);
                String encrypted = prefs.getString("credential_encrypted", "");
                String iv = prefs.getString("credential_iv", "");
                // Local credentials count only when all three are present: the flag is true and
                // both the Base64 ciphertext and the IV are non-empty.
                boolean hasLocalCredentials = localEnabled && encrypted != null && !encrypted.isEmpty() && iv != null && !iv.isEmpty();
                // Cases: server on and local present gives enabled; server on and local missing
                // gives disabled, so the user can enrol again; server off and local present wipes
                // local and gives disabled; both off gives disabled.
                boolean serverCanUse = serverEnabled && hasLocalCredentials;

                if (!serverEnabled && hasLocalCredentials) {
                    // Removes the ciphertext, IV and Keystore key, so a credential the server no
                    // longer honours cannot be decrypted later.
                    clearLocalBiometric();
                }

                biometricEnabled = serverCanUse;
                runOnUiThread(this::updateBiometricUi);
            } catch (Exception e) {
                // On any failure biometricEnabled keeps its earlier value and the button turns
                // into a retry that reruns this whole check; that retry listener stays until
                // updateBiometricUi replaces it.
                runOnUiThread(() -> {
                    biometricStatusText.setText(R.string.settings_biometric_check_failed);
                    biometricActionButton.setEnabled(true);
                    biometricActionButton.setText(R.string.settings_retry);
                    biometricActionButton.setOnClickListener(v -> loadBiometricStatus());
                });
            }
        }).start();
    }

    /**
     * Reinstalls the toggle listener because the failure path in loadBiometricStatus swaps in a
     * retry listener. Unavailable hardware takes priority over the enabled flag, so a device that
     * lost its biometrics shows unavailable even with stored credentials.
     */
    private void updateBiometricUi() {
        biometricActionButton.setOnClickListener(v -> {
            if (biometricEnabled) confirmDisableBiometric();
            else startBiometricEnrollment();
        });

        if (!biometricAvailable) {
            biometricStatusText.setText(R.string.settings_biometric_unavailable);
            biometricStatusText.setTextColor(getColor(R.color.warning));
            biometricDescriptionText.setText(R.string.settings_biometric_unavailable_desc);
            biometricActionButton.setText(R.string.settings_biometric_unavailable_button);
            biometricActionButton.setEnabled(false);
        } else if (biometricEnabled) {
            biometricStatusText.setText(R.string.settings_biometric_enabled);
            biometricStatusText.setTextColor(getColor(R.color.success));
            biometricDescriptionText.setText(R.string.settings_biometric_enabled_desc);
            biometricActionButton.setText(R.string.settings_disable_biometric);
            biometricActionButton.setEnabled(true);
        } else {
            biometricStatusText.setText(R.string.settings_biometric_disabled);
            biometricStatusText.setTextColor(getColor(R.color.text_secondary));
            biometricDescriptionText.setText(R.string.settings_biometric_disabled_desc);
            biometricActionButton.setText(R.string.settings_enable_biometric);
            biometricActionButton.setEnabled(true);
        }
    }

    private void setupBiometricPrompt() {
        // The main executor makes the callbacks below run on the main thread, where they show
        // toasts and start enableBiometricOnServer, which touches the button.
        biometricExecutor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(this, biometricExecutor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // User cancel, the negative button and system cancel close silently; any other
                // error code shows the platform's message.
                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED
                        && errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON
                        && errorCode != BiometricPrompt.ERROR_CANCELED) {
                    Toast.makeText(SettingsActivity.this, errString, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                BiometricPrompt.CryptoObject crypto = result.getCryptoObject();
                // beginBiometricEnrollment always passes a CryptoObject, so a missing cipher here
                // means the result cannot be used for encryption and enrolment stops without
                // touching the server.
                if (crypto == null || crypto.getCipher() == null) {
                    Toast.makeText(SettingsActivity.this, getString(R.string.settings_biometric_security_key_failed), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The cipher is now unlocked by the biometric check, which the key requires before
                // each use.
                enableBiometricOnServer(crypto.getCipher());
            }

            @Override
            public void onAuthenticationFailed() {
                // Called for a rejected attempt while the prompt stays open, so the user can try
                // again.
                super.onAuthenticationFailed();
                Toast.makeText(SettingsActivity.this, getString(R.string.settings_biometric_not_recognized), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void startBiometricEnrollment() {
        // biometricAvailable is false when canAuthenticate did not report success, so enrolment
        // stops before asking for a password.
        if (!biometricAvailable) {
            Toast.makeText(this, getString(R.string.settings_biometric_auth_unavailable), Toast.LENGTH_SHORT).show();
            return;
        }

        EditText passwordInput = new EditText(this);
        passwordInput.setHint(getString(R.string.settings_enter_account_password));
        passwordInput.setSingleLine(true);
        passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordInput.setTextColor(getColor(R.color.text_primary));
        passwordInput.setHintTextColor(getColor(R.color.text_secondary));
        passwordInput.setBackgroundResource(R.drawable.bg_input);
        // Converts dp to pixels; at density 2.0 this is 16 × 2.0 = 32 px, and the int cast
        // truncates any fraction.
        int inputPadding = (int) (16 * getResources().getDisplayMetrics().density);
        passwordInput.setPadding(inputPadding, 0, inputPadding, 0);
        passwordInput.setMinHeight((int) (56 * getResources().getDisplayMetrics().density));
        // Password text is kept left-to-right even in Arabic, while the message above follows the
        // language.
        passwordInput.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
        passwordInput.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);
        int dialogPadding = (int) (24 * getResources().getDisplayMetrics().density);
        dialogLayout.setPadding(dialogPadding, dialogPadding / 2, dialogPadding, 0);

        TextView dialogText = new TextView(this);
        dialogText.setText(getString(R.string.settings_confirm_password_message));
        dialogText.setTextColor(getColor(R.color.text_primary));
        dialogText.setTextSize(16);

        if (LanguageManager.isArabic(this)) {
            dialogText.setTextDirection(View.TEXT_DIRECTION_RTL);
            dialogText.setGravity(Gravity.END);
        } else {
            dialogText.setTextDirection(View.TEXT_DIRECTION_LTR);
            dialogText.setGravity(Gravity.START);
        }

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textParams.bottomMargin = (int) (18 * getResources().getDisplayMetrics().density);

        dialogLayout.addView(dialogText, textParams);
        dialogLayout.addView(passwordInput, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // The positive button gets a null listener here and its real one in the show listener,
        // because a button wired through the builder always dismisses the dialog, which would
        // close it on a blank password.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings_confirm_password_title))
                .setView(dialogLayout)
                .setPositiveButton(getString(R.string.settings_continue), null)
                .setNegativeButton(getString(R.string.settings_cancel), null)
                .create();

        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String password = passwordInput.getText().toString();
            // Trim is used only for the blank check; "   " is rejected, while " abc " is sent
            // unchanged with its spaces.
            if (password.trim().isEmpty()) {
                passwordInput.setError(getString(R.string.settings_password_required));
                passwordInput.requestFocus();
                return;
            }

            dialog.dismiss();
            // The first attempt goes with an empty OTP, which verifyPasswordForBiometric leaves
            // out of the request.
            verifyPasswordForBiometric(password, "");
        }));

        dialog.show();
    }

    /**
     * Runs on the main thread from onAuthenticationSucceeded with the cipher already unlocked by
     * the biometric check.
     */
    private void enableBiometricOnServer(@NonNull Cipher cipher) {
        biometricActionButton.setEnabled(false);
        biometricActionButton.setText(getString(R.string.settings_biometric_enabling));

        final String username = pendingBiometricUsername;
        final String password = pendingBiometricPassword;

        // Guards against reaching the prompt without a verified password, for example if the
        // pending fields were cleared; the UI is restored and nothing is sent.
        if (username == null || username.trim().isEmpty() || password == null || password.isEmpty()) {
            pendingBiometricUsername = "";
            pendingBiometricPassword = "";
            updateBiometricUi();
            Toast.makeText(this, getString(R.string.settings_password_verification_required), Toast.LENGTH_LONG).show();
            return;
        }

        new Thread(() -> {
            try {
                // The server is switched on first; if it refuses, nothing is encrypted or stored
                // locally.
                JSONObject response = Api.request(this, "biometric_enable.php", "POST", "{}");
                if (!response.optBoolean("success", false)) {
                    throw new Exception(response.optString("message", getString(R.string.settings_biometric_enable_failed)));
                }

                JSONObject credential = new JSONObject();
                // The plaintext is a JSON object tagged version 2 holding the username and
                // password returned by the verification step.
                credential.put("version", 2);
                credential.put("username", username);
                credential.put("password", password);

                // getIV is read after doFinal from the same cipher; Java's GCM output carries the
                // authentication tag, and both ciphertext and IV are needed to decrypt later.
                // NO_WRAP keeps the Base64 free of line breaks.
                byte[] encryptedBytes = cipher.doFinal(credential.toString().getBytes(StandardCharsets.UTF_8));
                byte[] ivBytes = cipher.getIV();

                getSharedPreferences(BIOMETRIC_PREFS, MODE_PRIVATE)
                        .edit()
                        .putString("credential_encrypted", Base64.encodeToString(encryptedBytes, Base64.NO_WRAP))
                        .putString("credential_iv", Base64.encodeToString(ivBytes, Base64.NO_WRAP))
                        .putBoolean("biometric_enabled", true)
                        .putBoolean("dont_show_biometric_offer", false)
                        .apply();

                pendingBiometricUsername = "";
                pendingBiometricPassword = "";
                biometricEnabled = true;

                runOnUiThread(() -> {
                    updateBiometricUi();
                    Toast.makeText(this, getString(R.string.settings_biometric_enabled_success), Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                // Every failure clears the pending credentials and leaves biometricEnabled as it
                // was. If doFinal fails after the server call succeeded, nothing is stored, so the
                // next loadBiometricStatus finds no local credentials and shows disabled.
                pendingBiometricUsername = "";
                pendingBiometricPassword = "";
                runOnUiThread(() -> {
                    updateBiometricUi();
                    Toast.makeText(this,
                            e.getMessage() == null ? getString(R.string.settings_biometric_enable_failed_message) : e.getMessage(),
                            Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void confirmDisableBiometric() {
        // Asks for confirmation first because disabling deletes the key and stored credential, and
        // turning biometrics back on needs the password again.
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings_disable_biometric_title))
                .setMessage(getString(R.string.settings_disable_biometric_message))
                .setPositiveButton(getString(R.string.settings_disable), (dialog, which) -> disableBiometricOnServer())
                .setNegativeButton(getString(R.string.settings_cancel), null)
                .show();
    }

    private void disableBiometricOnServer() {
        biometricActionButton.setEnabled(false);
        biometricActionButton.setText(getString(R.string.settings_biometric_disabling));

        new Thread(() -> {
            try {
                // Local state is cleared only after the server confirms; on failure the
                // preferences, the key and biometricEnabled stay as they were, so the UI still
                // shows enabled.
                JSONObject response = Api.request(this, "biometric_disable.php", "POST", "{}");
                if (!response.optBoolean("success", false)) {
                    throw new Exception(response.optString("message", getString(R.string.settings_biometric_disable_failed)));
                }

                clearLocalBiometric();
                biometricEnabled = false;

                runOnUiThread(() -> {
                    updateBiometricUi();
                    Toast.makeText(this, getString(R.string.settings_biometric_disabled_success), Toast.LENGTH_SHORT).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    updateBiometricUi();
                    Toast.makeText(this,
                            e.getMessage() == null ? getString(R.string.settings_biometric_disable_failed_message) : e.getMessage(),
                            Toast.LENGTH_SHORT).show();
                });
            }
        }).start();
    }

    /**
     * Called from background threads by loadBiometricStatus and disableBiometricOnServer. apply
     * writes the preferences asynchronously, and dont_show_biometric_offer is set to true while
     * enabling sets it back to false.
     */
    private void clearLocalBiometric() {
        getSharedPreferences(BIOMETRIC_PREFS, MODE_PRIVATE)
                .edit()
                .remove("credential_encrypted")
                .remove("credential_iv")
                .putBoolean("biometric_enabled", false)
                .putBoolean("dont_show_biometric_offer", true)
                .apply();

        // Deleting the key makes any leftover ciphertext undecryptable and makes the next
        // enrolment generate a fresh key. Keystore errors are swallowed so a failed delete does
        // not undo the preference reset.
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            if (keyStore.containsAlias(BIOMETRIC_KEY_ALIAS)) {
                keyStore.deleteEntry(BIOMETRIC_KEY_ALIAS);
            }
        } catch (Exception ignored) {
        }
    }

    private SecretKey getOrCreateBiometricKey() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);

        // An existing key is reused as it is, so its parameters come from whenever it was first
        // generated. A new key is made here only after clearLocalBiometric deleted the alias, or
        // once new biometrics have invalidated the old key, which is deleted here.
        if (keyStore.containsAlias(BIOMETRIC_KEY_ALIAS)) {
            SecretKey key = (SecretKey) keyStore.getKey(BIOMETRIC_KEY_ALIAS, null);
            try {
                // A trial init detects a key invalidated by new biometric enrolments; other
                // exceptions reach beginBiometricEnrollment, which discards the pending
                // credentials.
                Cipher.getInstance("AES/GCM/NoPadding").init(Cipher.ENCRYPT_MODE, key);
                return key;
            } catch (KeyPermanentlyInvalidatedException e) {
                keyStore.deleteEntry(BIOMETRIC_KEY_ALIAS);
            }
        }

        KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES,
                "AndroidKeyStore"
        );

        // This is an AES-GCM key with no padding, matching the "AES/GCM/NoPadding" transformation
        // in beginBiometricEnrollment. The key is invalidated when a new biometric is enrolled;
        // the next enrolment then replaces it (above).
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                BIOMETRIC_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
        )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .setInvalidatedByBiometricEnrollment(true);

        // On Android 11 and later, a timeout of 0 with AUTH_BIOMETRIC_STRONG means every use needs
        // a fresh strong biometric. Older releases express the same per-use rule with a validity
        // of -1, where the key works only through a CryptoObject-bound prompt.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(
                    0,
                    KeyProperties.AUTH_BIOMETRIC_STRONG
            );
        } else {
            builder.setUserAuthenticationValidityDurationSeconds(-1);
        }

        keyGenerator.init(builder.build());
        return keyGenerator.generateKey();
    }

    private void loadLastLogin() {
        lastLoginStatusText.setText(R.string.settings_loading_last_login);
        // Details stay hidden until a full record arrives, so only the status line shows while
        // loading or after a failure.
        lastLoginDetails.setVisibility(View.GONE);

        new Thread(() -> {
            try {
                JSONObject response = Api.request(this, "last_login.php");

                if (!response.optBoolean("success", false)) {
                    throw new Exception(response.optString("message", getString(R.string.settings_last_login_load_failed)));
                }

                JSONObject lastLogin = response.optJSONObject("last_login");
                // A missing last_login object is treated as an error like any other failure.
                if (lastLogin == null) {
                    throw new Exception(getString(R.string.settings_no_login_history));
                }

                // Missing fields show "-"; a country of "-" has length 1, so countryCodeToEmoji
                // returns the globe.
                String ip = lastLogin.optString("ip", "-");
                String country = lastLogin.optString("country", "-");
                String time = lastLogin.optString("time", "-");

                runOnUiThread(() -> {
                    lastLoginStatusText.setText(R.string.settings_recent_access);
                    lastLoginIpText.setText(ip);
                    lastLoginCountryText.setText(country);
                    lastLoginCountryFlagText.setText(countryCodeToEmoji(country));
                    lastLoginTimeText.setText(time);
                    lastLoginDetails.setVisibility(View.VISIBLE);
                });
            } catch (Exception e) {
                // The exception message is not shown; every failure, including a server message or
                // no login history, shows the same settings_last_login_failed text.
                runOnUiThread(() -> {
                    lastLoginDetails.setVisibility(View.GONE);
                    lastLoginStatusText.setText(getString(R.string.settings_last_login_failed));
                });
            }
        }).start();
    }

    private String countryCodeToEmoji(String countryCode) {
        // Length is checked before trimming and again after, so " FR" (length 3) fails the first
        // check and "F " trims to "F" and fails the second.
        if (countryCode == null || countryCode.length() != 2) {
            return "🌐";
        }

        // Uppercasing first lets "fr" and "FR" give the same flag.
        String upper = countryCode.trim().toUpperCase();
        if (upper.length() != 2) {
            return "🌐";
        }

        // Map each letter onto its regional indicator symbol
        int flagOffset = 0x1F1E6;
        int asciiOffset = 'A';

        // For "FR": 'F' is 70, so 70 − 65 + 0x1F1E6 = 0x1F1EB; 'R' is 82, giving 0x1F1F7. Both lie
        // outside the Basic Multilingual Plane, so toChars returns a surrogate pair for each and
        // the result is four chars long.
        int firstChar = Character.codePointAt(upper, 0) - asciiOffset + flagOffset;
        int secondChar = Character.codePointAt(upper, 1) - asciiOffset + flagOffset;

        return new String(Character.toChars(firstChar)) + new String(Character.toChars(secondChar));
    }

    /**
     * Called first with an empty OTP and again from showBiometricOtpDialog with the code, so each
     * attempt fetches the username from me.php and logs in from scratch.
     */
    private void verifyPasswordForBiometric(String password, String otp) {
        setBiometricEnrollmentLoading(true);

        new Thread(() -> {
            try {
                // The username comes from the server's view of the current session, not from user
                // input, so only the password is checked against the signed-in account.
                JSONObject meResponse = Api.request(this, "me.php");
                if (!meResponse.optBoolean("success", false)) {
                    throw new Exception(meResponse.optString("message", getString(R.string.settings_account_info_failed)));
                }

                JSONObject user = meResponse.optJSONObject("user");
                if (user == null) {
                    throw new Exception(getString(R.string.settings_account_info_load_failed));
                }

                String username = user.optString("username", "").trim();
                if (username.isEmpty()) {
                    throw new Exception(getString(R.string.settings_identify_account_failed));
                }

                // ANDROID_ID identifies the device to login.php; if it is null or blank the fixed
                // value "android" is sent instead.
                String deviceId = android.provider.Settings.Secure.getString(
                        getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID
                );
                if (deviceId == null || deviceId.trim().isEmpty()) {
                    deviceId = "android";
                }

                JSONObject body = new JSONObject();
                body.put("username", username);
                body.put("password", password);
                body.put("device_id", deviceId);
                body.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
                body.put("trust_device", true);
                // The otp field is sent only when non-blank, and trimmed; the first attempt never
                // sends it.
                if (otp != null && !otp.trim().isEmpty()) {
                    body.put("otp", otp.trim());
                }

                JSONObject loginResponse = Api.request(this, "login.php", "POST", body.toString());

                if (loginResponse.optBoolean("success", false)) {
                    String token = loginResponse.optString("token", "");
                    if (token.isEmpty()) {
                        throw new Exception(getString(R.string.settings_session_failed));
                    }

                    // The login issues a new session token, which is handed to Api.saveToken
                    // before the credentials are kept for enrolment.
                    Api.saveToken(this, token);
                    // These are written on the background thread before the post below, so
                    // beginBiometricEnrollment and the later authentication callback find them
                    // set.
                    pendingBiometricUsername = username;
                    pendingBiometricPassword = password;

                    runOnUiThread(() -> {
                        setBiometricEnrollmentLoading(false);
                        // The prompt is started on the main thread, which
                        // BiometricPrompt.authenticate requires.
                        beginBiometricEnrollment();
                    });
                } else if (loginResponse.optBoolean("otp_required", false)) {
                    String message = loginResponse.optString("message", getString(R.string.settings_otp_default));

                    runOnUiThread(() -> {
                        setBiometricEnrollmentLoading(false);
                        showBiometricOtpDialog(password, message);
                    });
                } else {
                    // Any other response, including a wrong password, becomes an exception whose
                    // server message is toasted below.
                    String message = loginResponse.optString("message", getString(R.string.settings_incorrect_password));
                    throw new Exception(message);
                }
            } catch (Exception e) {
                // The message is computed off the UI thread and falls back to a generic text when
                // the exception has none.
                String message = e.getMessage() == null ? getString(R.string.settings_verify_password_failed) : e.getMessage();
                runOnUiThread(() -> {
                    setBiometricEnrollmentLoading(false);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                });
            }
        }).start();
    }

    private void showBiometricOtpDialog(String password, String message) {
        EditText otpInput = new EditText(this);
        otpInput.setHint(getString(R.string.settings_otp_hint));
        otpInput.setSingleLine(true);
        otpInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        int inputPadding = (int) (16 * getResources().getDisplayMetrics().density);
        otpInput.setPadding(inputPadding, 0, inputPadding, 0);
        // LengthFilter stops typing after six characters, but pasted or shorter input is still
        // checked on submit.
        otpInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        otpInput.setMinHeight((int) (56 * getResources().getDisplayMetrics().density));

        int dialogPadding = (int) (20 * getResources().getDisplayMetrics().density);
        android.widget.FrameLayout container = new android.widget.FrameLayout(this);
        container.setPadding(dialogPadding, dialogPadding / 2, dialogPadding, 0);
        container.addView(otpInput, new android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT
        ));

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings_verification_required))
                .setMessage(message)
                .setPositiveButton(getString(R.string.settings_verify), null)
                .setNegativeButton(getString(R.string.settings_cancel), null)
                .create();

        // Uses the same show-listener pattern as the password dialog, so an invalid code keeps the
        // dialog open with an error.
        dialog.setOnShowListener(dialogInterface -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String otp = otpInput.getText().toString().trim();
            // A numeric keyboard does not guarantee digits, so the regex also checks them; "12345"
            // and "12a456" are both rejected.
            if (otp.length() != 6 || !otp.matches("[0-9]{6}")) {
                otpInput.setError(getString(R.string.settings_enter_otp));
                return;
            }

            dialog.dismiss();
            verifyPasswordForBiometric(password, otp);
        }));

        dialog.show();
    }

    /**
     * When loading ends, updateBiometricUi overrides the enabled state set on the line below with
     * the one matching availability and biometricEnabled.
     */
    private void setBiometricEnrollmentLoading(boolean loading) {
        biometricActionButton.setEnabled(!loading);
        if (loading) {
            biometricActionButton.setText(R.string.settings_verifying);
        } else {
            updateBiometricUi();
        }
    }

    private void beginBiometricEnrollment() {
        try {
            // A Keystore failure, including one not caused by invalidation, is caught below and
            // ends enrolment.
            SecretKey key = getOrCreateBiometricKey();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Encrypt-mode init creates a fresh random GCM IV; the cipher stays unusable until the
            // prompt succeeds and is returned through the CryptoObject in
            // onAuthenticationSucceeded.
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // PromptInfo.Builder requires negative button text when device credentials are not
            // allowed, and that button's result is ignored silently in onAuthenticationError.
            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle(getString(R.string.settings_enable_biometric_title))
                    .setSubtitle(getString(R.string.settings_verify_biometric))
                    .setNegativeButtonText(getString(R.string.settings_cancel_normal))
                    .build();

            biometricPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
        } catch (Exception e) {
            // If key or cipher setup fails, the verified credentials are discarded. The user has to
            // enter the password again.
            pendingBiometricUsername = "";
            pendingBiometricPassword = "";
            Toast.makeText(this, getString(R.string.settings_prepare_biometric_failed), Toast.LENGTH_SHORT).show();
        }
    }


    private void showAppearanceDialog() {
        // Index 0 is system, 1 light and 2 dark, matching the checkedItem mapping and the Apply
        // handler below.
        String[] options = new String[]{
                getString(R.string.settings_system_default_title),
                getString(R.string.settings_light_mode_title),
                getString(R.string.settings_dark_mode_title)
        };
        String currentTheme = getSharedPreferences(APP_PREFS, MODE_PRIVATE)
                .getString(KEY_THEME, "system");

        int checkedItem;
        if ("light".equals(currentTheme)) checkedItem = 1;
        else if ("dark".equals(currentTheme)) checkedItem = 2;
        else checkedItem = 0;

        // A one-element array lets the choice lambda update a value the Apply lambda reads, since
        // lambdas can capture only effectively final locals.
        final int[] selectedIndex = new int[]{checkedItem};

        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.settings_choose_appearance))
                .setSingleChoiceItems(options, checkedItem, (dialog, which) -> selectedIndex[0] = which)
                .setPositiveButton(getString(R.string.settings_apply), (dialog, which) -> {
                    String selectedTheme;
                    if (selectedIndex[0] == 1) selectedTheme = "light";
                    else if (selectedIndex[0] == 2) selectedTheme = "dark";
                    else selectedTheme = "system";
                    saveAndApplyTheme(selectedTheme);
                })
                .setNegativeButton(getString(R.string.settings_cancel), null)
                .show();
    }

    /**
     * The preference is written before applyTheme, so both status refreshes below read the new
     * value.
     */
    private void saveAndApplyTheme(String theme) {
        getSharedPreferences(APP_PREFS, MODE_PRIVATE)
                .edit()
                .putString(KEY_THEME, theme)
                .apply();

        applyTheme(theme);
        updateAppearanceStatus();
        updateCurrentThemeText();
    }

    /**
     * Any value other than "light" or "dark", including "system", follows the device setting.
     */
    private void applyTheme(String theme) {
        if ("light".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if ("dark".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }

    /**
     * Fills the short status label from the same stored value that updateCurrentThemeText shows as
     * a title.
     */
    private void updateAppearanceStatus() {
        String theme = getSharedPreferences(APP_PREFS, MODE_PRIVATE)
                .getString(KEY_THEME, "system");

        if ("light".equals(theme)) appearanceStatusText.setText(R.string.settings_light_mode);
        else if ("dark".equals(theme)) appearanceStatusText.setText(R.string.settings_dark_mode);
        else appearanceStatusText.setText(R.string.settings_system_default);
    }

    private void updateCurrentThemeText() {
        String theme = getSharedPreferences(APP_PREFS, MODE_PRIVATE)
                .getString(KEY_THEME, "system");

        if ("light".equals(theme)) currentThemeText.setText(R.string.settings_light_mode_title);
        else if ("dark".equals(theme)) currentThemeText.setText(R.string.settings_dark_mode_title);
        else currentThemeText.setText(R.string.settings_system_default_title);
    }

    /**
     * The two language names come from fixed strings, not resources, so each is shown in its own
     * script whatever language is active.
     */
    private void updateLanguageUi() {
        if (LanguageManager.isArabic(this)) {
            settingsLanguageStatusText.setText("العربية");
            settingsLanguageButtonText.setText("العربية");
        } else {
            settingsLanguageStatusText.setText("English");
            settingsLanguageButtonText.setText("English");
        }
    }
}
