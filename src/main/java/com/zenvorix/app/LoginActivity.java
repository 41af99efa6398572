/*
 * Runs the sign-in screen. A username and password login can turn into a second step with a
 * six-digit code, and a successful login can lead to an offer to enrol biometrics. Enrolment
 * stores the username and password in SharedPreferences, encrypted by an Android Keystore AES-GCM
 * key that needs a strong biometric for each use. On later launches with no saved token, a delayed
 * check decrypts that credential behind a biometric prompt and replays it to the same login
 * endpoint. Network calls run on plain threads and hand results back with runOnUiThread. One
 * BiometricPrompt serves both enrolment and sign-in, and the biometricAction field tells its
 * callback which flow started it.
 */
package com.zenvorix.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private EditText usernameInput;
    private EditText passwordInput;
    private LinearLayout otpContainer;

    private EditText otp1;
    private EditText otp2;
    private EditText otp3;
    private EditText otp4;
    private EditText otp5;
    private EditText otp6;

    private TextView statusText;
    private TextView otpInfoText;
    private TextView otpErrorText;

    private TextView createAccountButton;
    private TextView forgotPasswordButton;

    private TextView langArabicButton;
    private TextView langEnglishButton;

    private LinearLayout languageSwitcherContainer;
    private ScrollView loginScrollView;

    private ProgressBar progress;
    private Button loginButton;
    private CheckBox trustDeviceCheck;
    private ImageButton passwordToggleButton;

    /**
     * Toggled by the eye button; true means the password field uses the plain-text input type.
     */
    private boolean passwordVisible = false;
    private LinearLayout loginLoadingOverlay;

    /**
     * Turns doLogin into the second step: once true, the six code boxes must hold six digits and
     * errors go to the code area. Either login path sets it when the server answers otp_required,
     * and nothing in this class sets it back to false.
     */
    private boolean otpRequired = false;

    /**
     * Alias of the single Keystore key, shared by key creation, the existence check before
     * automatic sign-in and the key lookup for decryption.
     */
    private static final String BIOMETRIC_KEY_ALIAS = "lol_unlocker_biometric_key";

    /**
     * Set once in onCreate from a BIOMETRIC_STRONG check; it gates the enrolment offer and the
     * automatic sign-in.
     */
    private boolean biometricAvailable = false;

    private androidx.biometric.BiometricPrompt biometricPrompt;
    private java.util.concurrent.Executor biometricExecutor;
    private static final int BIOMETRIC_ACTION_NONE = 0;
    private static final int BIOMETRIC_ACTION_ENABLE = 1;
    private static final int BIOMETRIC_ACTION_LOGIN = 2;

    /**
     * Tells the shared prompt callback which flow is running: ENABLE while enrolling after a
     * password login, LOGIN during automatic sign-in, NONE otherwise. It is set just before each
     * crypto prompt and returned to NONE on the finishing paths.
     */
    private int biometricAction = BIOMETRIC_ACTION_NONE;

    /**
     * Holds the encrypt-mode cipher made in startBiometricEnrollment; the success callback uses
     * the cipher taken from the result's CryptoObject rather than this field.
     */
    private Cipher biometricCipher = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.applySavedLanguage(this);
        // The notification permission is asked for before the token check, so it is requested even
        // when this screen is skipped.
        requestNotificationPermission();

        // A saved token skips the screen: HomeActivity opens, and the return leaves every view
        // field below unset and the automatic biometric sign-in unscheduled.
        if (Api.token(this) != null) {
            startActivity(new Intent(this, HomeActivity.class));
            finish();
            return;
        }

        setContentView(R.layout.activity_login);
        LanguageManager.applyLayoutDirection(this);

        usernameInput = findViewById(R.id.usernameInput);
        passwordInput = findViewById(R.id.passwordInput);
        passwordToggleButton = findViewById(R.id.passwordToggleButton);
        loginLoadingOverlay = findViewById(R.id.loginLoadingOverlay);

        otpContainer = findViewById(R.id.otpContainer);
        otpInfoText = findViewById(R.id.otpInfoText);
        otpErrorText = findViewById(R.id.otpErrorText);

        otp1 = findViewById(R.id.otp1);
        otp2 = findViewById(R.id.otp2);
        otp3 = findViewById(R.id.otp3);
        otp4 = findViewById(R.id.otp4);
        otp5 = findViewById(R.id.otp5);
        otp6 = findViewById(R.id.otp6);

        trustDeviceCheck = findViewById(R.id.trustDeviceCheck);
        statusText = findViewById(R.id.statusText);
        progress = findViewById(R.id.loginProgress);
        loginButton = findViewById(R.id.loginButton);

        loginScrollView = findViewById(R.id.loginScrollView);
        languageSwitcherContainer = findViewById(R.id.languageSwitcherContainer);
        langArabicButton = findViewById(R.id.langArabicButton);
        langEnglishButton = findViewById(R.id.langEnglishButton);

        // Must run after every text field, including the six code boxes, has been found, because
        // it attaches focus listeners to them.
        setupKeyboardScrolling();

        updateLanguageButtonsUi();

        // Each language button acts only when it would change the language; tapping the already
        // active one does nothing.
        langArabicButton.setOnClickListener(v -> {
            if (!LanguageManager.isArabic(this)) {
                LanguageManager.setLanguage(this, "ar");
            }
        });

        langEnglishButton.setOnClickListener(v -> {
            if (LanguageManager.isArabic(this)) {
                LanguageManager.setLanguage(this, "en");
            }
        });

        passwordToggleButton.setOnClickListener(v -> {
            passwordVisible = !passwordVisible;

            // Changing the input type moves the cursor, so its position is saved here and restored
            // afterwards.
            int selection = passwordInput.getSelectionStart();

            if (passwordVisible) {
                passwordInput.setInputType(
                        InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                );

                // Full opacity marks the visible state and 0.65 the hidden one; the content
                // description names what the next tap will do.
                passwordToggleButton.setAlpha(1.00f);
                passwordToggleButton.setContentDescription(getString(R.string.hide_password));
            } else {
                passwordInput.setInputType(
                        InputType.TYPE_CLASS_TEXT |
                                InputType.TYPE_TEXT_VARIATION_PASSWORD
                );

                passwordToggleButton.setAlpha(0.65f);
                passwordToggleButton.setContentDescription(getString(R.string.show_password));
            }

            // getSelectionStart gives -1 when the field has no selection, and clamping to
            // 0..length keeps setSelection in range; for example -1 becomes 0.
            passwordInput.setSelection(
                    Math.max(0, Math.min(selection, passwordInput.length()))
            );
        });

        // Availability and the prompt must exist before the delayed automatic sign-in, which reads
        // biometricAvailable and uses biometricPrompt.
        checkBiometricAvailability();
        setupBiometricPrompt();

        // Posted 350 ms later instead of being run directly, so the automatic sign-in starts after
        // onCreate has returned.
        new android.os.Handler(android.os.Looper.getMainLooper())
                .postDelayed(this::maybeStartAutomaticBiometricLogin, 350);

        forgotPasswordButton = findViewById(R.id.forgotPasswordButton);

        createAccountButton = findViewById(R.id.createAccountButton);
        createAccountButton.setOnClickListener(v ->
                startActivity(new Intent(this, RegisterActivity.class))
        );

        forgotPasswordButton.setOnClickListener(v ->
                startActivity(new Intent(this, ForgotPasswordActivity.class))
        );

        setupOtpInputs();

        loginButton.setOnClickListener(v -> doLogin());
    }

    /**
     * Validates the form on the UI thread, then posts the credentials, device details and, in the
     * second step, the code to login.php on a worker thread. The reply decides the next state:
     * success moves on to the biometric offer, otp_required opens or resets the code step, and
     * anything else shows the server message, localized where known. That message goes to the code
     * area when that step is active or to the status line otherwise.
     */
    private void doLogin() {
        // Only the username is trimmed; the password is sent exactly as typed.
        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        String otpCode = getOtpCode();

        if (username.isEmpty() || password.isEmpty()) {
            showMainError(getString(R.string.enter_username_password));
            return;
        }

        if (otpRequired) {
            // The regex alone already demands exactly six digits; for example boxes holding 1, 2,
            // 3, 4, 5 and an empty sixth give "12345" and stop here.
            if (otpCode.length() != 6 || !otpCode.matches("[0-9]{6}")) {
                showOtpError(getString(R.string.enter_full_otp));
                return;
            }
        }

        // Disabling the button stops a second tap from starting a parallel request;
        // hideLoginLoading re-enables it on every reply path below.
        showLoginLoading();
        progress.setVisibility(View.GONE);
        statusText.setText("");
        clearOtpError();

        new Thread(() -> {
            try {
                // ANDROID_ID can be null, in which case the literal "android" is sent as
                // device_id.
                String deviceId = Settings.Secure.getString(
                        getContentResolver(),
                        Settings.Secure.ANDROID_ID
                );

                JSONObject body = new JSONObject();
                body.put("username", username);
                body.put("password", password);
                body.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
                body.put("device_id", deviceId != null ? deviceId : "android");
                // The checkbox value at the moment the body is built is what gets sent.
                body.put("trust_device", trustDeviceCheck.isChecked());

                // The code is attached only in the second step; the first request never carries
                // one.
                if (otpRequired && !otpCode.isEmpty()) {
                    body.put("otp", otpCode);
                }

                JSONObject response = Api.request(
                        this,
                        "login.php",
                        "POST",
                        body.toString()
                );

                runOnUiThread(() -> {
                    hideLoginLoading();
                    progress.setVisibility(View.GONE);

                    // The token is stored first; the biometric offer then decides whether to enrol
                    // or go straight to HomeActivity.
                    if (response.optBoolean("success", false)) {
                        String token = response.optString("token");
                        Api.saveToken(this, token);

                        registerFcmDevice();
                        maybeOfferBiometricSetup();
                        return;
                    }

                    // The first otp_required reply switches the screen into the code step; a
                    // repeat while already in that step is shown as an error, with the boxes
                    // cleared and focus back on the first box.
                    if (response.optBoolean("otp_required", false)) {
                        String message = localizeServerMessage(
                                response.optString(
                                        "message",
                                        getString(R.string.enter_verification_code)
                                )
                        );

                        if (otpRequired) {
                            showOtpError(message);
                            clearOtpFields();
                            otp1.requestFocus();
                        } else {
                            otpRequired = true;
                            showOtpUi(message);
                        }

                        return;
                    }

                    // login_failed is the fallback only when the reply has no message key.
                    String message = localizeServerMessage(
                            response.optString(
                                    "message",
                                    getString(R.string.login_failed)
                            )
                    );

                    if (otpRequired) {
                        showOtpError(message);
                        clearOtpFields();
                        otp1.requestFocus();
                    } else {
                        showMainError(message);
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    hideLoginLoading();
                    progress.setVisibility(View.GONE);

                    // Any exception, including a JSON error while building the body, lands here; a
                    // null message falls back to connection_error.
                    String errorMessage = e.getMessage() == null
                            ? getString(R.string.connection_error)
                            : e.getMessage();

                    if (otpRequired) {
                        showOtpError(errorMessage);
                    } else {
                        showMainError(errorMessage);
                    }
                });
            }
        }).start();
    }

    /**
     * Reveals the code boxes with the server's text and relabels the main button, so later taps
     * still go through doLogin but now include the code.
     */
    private void showOtpUi(String message) {
        otpContainer.setVisibility(View.VISIBLE);
        otpInfoText.setVisibility(View.VISIBLE);
        otpInfoText.setText(message);

        clearOtpError();
        statusText.setText("");

        loginButton.setText(R.string.verify_login_button);

        otp1.requestFocus();
    }

    /**
     * Clearing the status line keeps only one error visible at a time.
     */
    private void showOtpError(String message) {
        otpErrorText.setVisibility(View.VISIBLE);
        otpErrorText.setTextColor(
                getColor(R.color.danger)
        );
        otpErrorText.setText(message);

        statusText.setText("");
    }

    private void clearOtpError() {
        otpErrorText.setText("");
        otpErrorText.setVisibility(View.GONE);
    }

    /**
     * The danger color is set before each message; callers clear the line by setting empty text.
     */
    private void showMainError(String message) {
        statusText.setTextColor(
                getColor(R.color.danger)
        );

        statusText.setText(message);
    }

    /**
     * Joins the six boxes in order; empty boxes add nothing, so the length shows whether all six
     * are filled.
     */
    private String getOtpCode() {
        return otp1.getText().toString().trim()
                + otp2.getText().toString().trim()
                + otp3.getText().toString().trim()
                + otp4.getText().toString().trim()
                + otp5.getText().toString().trim()
                + otp6.getText().toString().trim();
    }

    /**
     * Each cleared box fires its watcher, but with empty text neither the error clear nor the
     * focus jump happens.
     */
    private void clearOtpFields() {
        otp1.setText("");
        otp2.setText("");
        otp3.setText("");
        otp4.setText("");
        otp5.setText("");
        otp6.setText("");
    }

    /**
     * Links the six boxes so that typing one character jumps forward and backspace in an empty box
     * jumps back. The loop copies i into index because the listeners outlive the loop and need a
     * fixed position.
     */
    private void setupOtpInputs() {
        EditText[] fields = new EditText[]{
                otp1,
                otp2,
                otp3,
                otp4,
                otp5,
                otp6
        };

        for (int i = 0; i < fields.length; i++) {
            int index = i;

            fields[i].addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(
                        CharSequence s,
                        int start,
                        int count,
                        int after
                ) {
                }

                @Override
                public void onTextChanged(
                        CharSequence s,
                        int start,
                        int before,
                        int count
                ) {
                    // Any typing clears a shown code error.
                    if (s.length() > 0) {
                        clearOtpError();
                    }

                    // Only a box holding exactly one character advances; the last box, index 5,
                    // has nowhere to go, and pasting several characters into one box leaves focus
                    // where it is.
                    if (s.length() == 1 && index < fields.length - 1) {
                        fields[index + 1].requestFocus();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            fields[i].setOnKeyListener((v, keyCode, event) -> {
                // Acting only on ACTION_DOWN makes one press move focus once rather than again on
                // key-up.
                if (keyCode == KeyEvent.KEYCODE_DEL
                        && event.getAction() == KeyEvent.ACTION_DOWN) {

                    // Backspace on an empty box moves focus to the previous box with the cursor
                    // after its digit; on the first box, index 0, nothing happens.
                    if (fields[index].getText().toString().isEmpty() && index > 0) {
                        fields[index - 1].requestFocus();
                        fields[index - 1].setSelection(
                                fields[index - 1].getText().length()
                        );
                    }
                }

                // Returning false lets the box still process the key itself.
                return false;
            });
        }
    }

    /**
     * Only BIOMETRIC_STRONG counts, the same class the key demands; any other result, such as no
     * enrolled biometrics, leaves biometricAvailable false.
     */
    private void checkBiometricAvailability() {
        androidx.biometric.BiometricManager biometricManager =
                androidx.biometric.BiometricManager.from(this);

        int canAuth = biometricManager.canAuthenticate(
                androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
        );

        biometricAvailable =
                canAuth == androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS;
    }

    /**
     * Builds the single prompt used by both crypto flows. Callbacks run on the main executor, so
     * they can touch views directly, and each branches on biometricAction.
     */
    private void setupBiometricPrompt() {
        biometricExecutor = androidx.core.content.ContextCompat.getMainExecutor(this);

        biometricPrompt = new androidx.biometric.BiometricPrompt(
                this,
                biometricExecutor,
                new androidx.biometric.BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);

                        // Enrolment is offered after a successful sign-in, so a prompt for it
                        // that ends without a finger still leads home.
                        if (biometricAction == BIOMETRIC_ACTION_ENABLE) {
                            biometricAction = BIOMETRIC_ACTION_NONE;
                            openHome();
                            return;
                        }

                        // Cancellations by the user, the negative button or the system end
                        // silently; other errors, such as a lockout, are shown in the status line.
                        if (errorCode == androidx.biometric.BiometricPrompt.ERROR_USER_CANCELED
                                || errorCode == androidx.biometric.BiometricPrompt.ERROR_NEGATIVE_BUTTON
                                || errorCode == androidx.biometric.BiometricPrompt.ERROR_CANCELED) {
                            return;
                        }

                        showMainError(errString.toString());
                    }

                    @Override
                    public void onAuthenticationSucceeded(
                            androidx.biometric.BiometricPrompt.AuthenticationResult result
                    ) {
                        super.onAuthenticationSucceeded(result);

                        // The CryptoObject's cipher is the one the biometric just unlocked;
                        // without it the credential cannot be encrypted, so enrolment stops with
                        // an error.
                        if (biometricAction == BIOMETRIC_ACTION_ENABLE) {
                            androidx.biometric.BiometricPrompt.CryptoObject crypto = result.getCryptoObject();

                            if (crypto == null || crypto.getCipher() == null) {
                                biometricAction = BIOMETRIC_ACTION_NONE;
                                showMainError("Could not access biometric security key");
                                return;
                            }

                            enableBiometricOnServer(crypto.getCipher());
                            return;
                        }

                        // For sign-in the unlocked cipher is in decrypt mode with the stored IV,
                        // ready to open the saved credential.
                        if (biometricAction == BIOMETRIC_ACTION_LOGIN) {
                            androidx.biometric.BiometricPrompt.CryptoObject crypto = result.getCryptoObject();

                            if (crypto == null || crypto.getCipher() == null) {
                                biometricAction = BIOMETRIC_ACTION_NONE;
                                showMainError(getString(R.string.biometric_unlock_error));
                                return;
                            }

                            completeBiometricLogin(crypto.getCipher());
                            return;
                        }

                        // A success with no crypto flow running only resets the state.
                        biometricAction = BIOMETRIC_ACTION_NONE;
                    }

                    @Override
                    public void onAuthenticationFailed() {
                        // Called for each unrecognized attempt while the prompt stays open, so
                        // biometricAction is kept for the next try.
                        super.onAuthenticationFailed();
                        showMainError("Biometric not recognized. Try again.");
                    }
                }
        );
    }

    /**
     * Attaches no CryptoObject, so its result carries no cipher for the crypto branches of the
     * callback.
     */
    private void showBiometricPrompt() {
        if (!biometricAvailable || biometricPrompt == null) {
            showMainError("Biometric authentication is not available");
            return;
        }

        androidx.biometric.BiometricPrompt.PromptInfo promptInfo =
                new androidx.biometric.BiometricPrompt.PromptInfo.Builder()
                        .setTitle("LOL Unlocker")
                        .setSubtitle(getString(R.string.verify_identity_sign_in))
                        .setAllowedAuthenticators(
                                androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
                        )
                        .setNegativeButtonText(getString(R.string.cancel))
                        .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * finish removes the login screen so Back from home does not return to it.
     */
    private void openHome() {
        startActivity(new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * Called after a successful password login. It goes straight home when biometrics are
     * unavailable, the user opted out or a credential is already stored; otherwise it asks, and
     * the dialog's two buttons lead to enrolment or to home.
     */
    private void maybeOfferBiometricSetup() {
        if (!biometricAvailable) {
            openHome();
            return;
        }

        android.content.SharedPreferences prefs =
                getSharedPreferences("lol_biometric_settings", MODE_PRIVATE);

        boolean dontShowAgain =
                prefs.getBoolean("dont_show_biometric_offer", false);

        boolean alreadyEnabled =
                prefs.getBoolean("biometric_enabled", false);

        if (dontShowAgain || alreadyEnabled) {
            openHome();
            return;
        }

        LinearLayout dialogLayout = new LinearLayout(this);
        dialogLayout.setOrientation(LinearLayout.VERTICAL);

        // Converts 22 dp to pixels; at density 2.0 this is 44 px, and half of it pads the
        // checkbox.
        int padding = (int) (22 * getResources().getDisplayMetrics().density);
        dialogLayout.setPadding(padding, padding, padding, 0);

        TextView message = new TextView(this);
        message.setText(getString(R.string.biometric_offer_message));
        message.setTextSize(15);
        dialogLayout.addView(message);

        CheckBox dontShowCheck = new CheckBox(this);
        dontShowCheck.setText(getString(R.string.biometric_offer_dont_show));
        dontShowCheck.setPadding(0, padding / 2, 0, 0);
        dialogLayout.addView(dontShowCheck);

        // Not cancelable, so Back or an outside tap cannot close it without a choice.
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.biometric_offer_title))
                .setView(dialogLayout)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.biometric_offer_enable), null)
                .setNegativeButton(getString(R.string.biometric_offer_not_now), null)
                .create();

        // Button listeners are set after showing so a click does not auto-dismiss before the preference is saved
        dialog.setOnShowListener(dialogInterface -> {

            dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(v -> {
                        // The opt-out is saved from either button; a later enrolment success
                        // resets it to false.
                        if (dontShowCheck.isChecked()) {
                            prefs.edit()
                                    .putBoolean("dont_show_biometric_offer", true)
                                    .apply();
                        }

                        dialog.dismiss();
                        startBiometricEnrollment();
                    });

            dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                    .setOnClickListener(v -> {
                        if (dontShowCheck.isChecked()) {
                            prefs.edit()
                                    .putBoolean("dont_show_biometric_offer", true)
                                    .apply();
                        }

                        dialog.dismiss();
                        openHome();
                    });
        });

        dialog.show();
    }

    /**
     * Returns the AES key under BIOMETRIC_KEY_ALIAS from the Android Keystore, creating it when
     * absent or invalidated. The key material stays inside the keystore; callers only get a handle
     * for initializing ciphers.
     */
    private javax.crypto.SecretKey getOrCreateBiometricKey() throws Exception {
        java.security.KeyStore keyStore = java.security.KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with null parameters, before any alias lookup.
        keyStore.load(null);

        // An existing key is reused, so enrolling again overwrites the stored ciphertext but keeps
        // the same key, unless new biometrics have invalidated it: then it is deleted and a new one
        // made below.
        if (keyStore.containsAlias(BIOMETRIC_KEY_ALIAS)) {
            javax.crypto.SecretKey key =
                    (javax.crypto.SecretKey) keyStore.getKey(BIOMETRIC_KEY_ALIAS, null);
            try {
                // The probe init throws KeyPermanentlyInvalidatedException when biometric
                // enrolment has changed since the key was made; any other exception goes to the
                // caller.
                javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
                        .init(javax.crypto.Cipher.ENCRYPT_MODE, key);
                return key;
            } catch (android.security.keystore.KeyPermanentlyInvalidatedException e) {
                keyStore.deleteEntry(BIOMETRIC_KEY_ALIAS);
            }
        }

        javax.crypto.KeyGenerator keyGenerator =
                javax.crypto.KeyGenerator.getInstance(
                        android.security.keystore.KeyProperties.KEY_ALGORITHM_AES,
                        "AndroidKeyStore"
                );

        // Both purposes are needed because the same key encrypts at enrolment and decrypts at
        // sign-in. GCM with no padding matches the AES/GCM/NoPadding transformation used
        // everywhere here. Invalidation on enrolment means a newly added fingerprint or face makes
        // the key unusable, which clears the stored credential at the next automatic sign-in.
        android.security.keystore.KeyGenParameterSpec.Builder builder =
                new android.security.keystore.KeyGenParameterSpec.Builder(
                        BIOMETRIC_KEY_ALIAS,
                        android.security.keystore.KeyProperties.PURPOSE_ENCRYPT
                                | android.security.keystore.KeyProperties.PURPOSE_DECRYPT
                )
                        .setBlockModes(android.security.keystore.KeyProperties.BLOCK_MODE_GCM)
                        .setEncryptionPaddings(android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE)
                        .setUserAuthenticationRequired(true)
                        .setInvalidatedByBiometricEnrollment(true);

        // Require a fresh biometric authentication for every use of the key
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // setUserAuthenticationParameters exists only from API 30, so earlier releases take
            // the older validity-duration call.
            builder.setUserAuthenticationParameters(
                    0,
                    android.security.keystore.KeyProperties.AUTH_BIOMETRIC_STRONG
            );
        } else {
            builder.setUserAuthenticationValidityDurationSeconds(-1);
        }

        keyGenerator.init(builder.build());
        return keyGenerator.generateKey();
    }

    /**
     * Prepares an encrypt-mode cipher and opens the prompt with it; the key refuses use without a
     * biometric, so this cipher becomes usable only once the prompt succeeds. Encrypt init without
     * an IV lets the keystore pick a fresh random IV, read back later with getIV.
     */
    private void startBiometricEnrollment() {
        try {
            javax.crypto.SecretKey key = getOrCreateBiometricKey();

            biometricCipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
            biometricCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, key);

            // Set before the prompt opens so the callback routes its result to
            // enableBiometricOnServer.
            biometricAction = BIOMETRIC_ACTION_ENABLE;

            showBiometricPromptWithCipher(
                    biometricCipher,
                    getString(R.string.enable_biometric_title),
                    getString(R.string.verify_biometric_enable)
            );

        } catch (Exception e) {
            // Resets the flow state so a later callback cannot be routed to enrolment.
            biometricAction = BIOMETRIC_ACTION_NONE;
            biometricCipher = null;

            showMainError(getString(R.string.biometric_prepare_error));
        }
    }

    /**
     * Shared by enrolment and sign-in: wraps the given cipher in a CryptoObject so a successful
     * prompt unlocks that exact cipher instance. A negative button text is mandatory when device
     * credentials are not among the allowed authenticators.
     */
    private void showBiometricPromptWithCipher(
            javax.crypto.Cipher cipher,
            String title,
            String subtitle
    ) {
        if (biometricPrompt == null || cipher == null) {
            showMainError("Biometric authentication is not available");
            return;
        }

        androidx.biometric.BiometricPrompt.PromptInfo promptInfo =
                new androidx.biometric.BiometricPrompt.PromptInfo.Builder()
                        .setTitle(title)
                        .setSubtitle(subtitle)
                        .setAllowedAuthenticators(
                                androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
                        )
                        .setNegativeButtonText(getString(R.string.cancel))
                        .build();

        androidx.biometric.BiometricPrompt.CryptoObject cryptoObject =
                new androidx.biometric.BiometricPrompt.CryptoObject(cipher);

        biometricPrompt.authenticate(promptInfo, cryptoObject);
    }

    /**
     * Runs after the enrolment prompt has unlocked the cipher. It reads the username and password
     * still in the form and asks biometric_enable.php to accept enrolment. Only after that does it
     * encrypt them and store the ciphertext and IV. Every outcome past the form check opens home,
     * with a toast on success or failure.
     */
    private void enableBiometricOnServer(javax.crypto.Cipher cipher) {
        progress.setVisibility(View.VISIBLE);

        String username = usernameInput.getText().toString().trim();
        String password = passwordInput.getText().toString();

        // The fields are read again rather than passed in, so empty fields stop enrolment here.
        if (username.isEmpty() || password.isEmpty()) {
            progress.setVisibility(View.GONE);
            biometricAction = BIOMETRIC_ACTION_NONE;
            showMainError(getString(R.string.biometric_setup_missing));
            return;
        }

        new Thread(() -> {
            try {
                JSONObject enableResponse = Api.request(
                        this,
                        "biometric_enable.php",
                        "POST",
                        "{}"
                );

                // A refusal becomes an exception carrying the server's message, sharing the
                // failure path below.
                if (!enableResponse.optBoolean("success", false)) {
                    throw new Exception(
                            enableResponse.optString(
                                    "message",
                                    getString(R.string.biometric_enable_failed)
                            )
                    );
                }

                JSONObject credential = new JSONObject();
                // Version 2 is the lowest credential version completeBiometricLogin accepts; a
                // record without it, or with an older one, is discarded at sign-in.
                credential.put("version", 2);
                credential.put("username", username);
                credential.put("password", password);

                // doFinal works on this cipher only once and only after the prompt; for GCM the
                // output is the ciphertext followed by the authentication tag.
                byte[] encrypted = cipher.doFinal(
                        credential.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)
                );

                // The IV generated at init must be kept, because decryption has to be initialized
                // with the same bytes.
                byte[] iv = cipher.getIV();

                // NO_WRAP keeps each value on one line; the decode calls use the same flag.
                String encryptedBase64 = android.util.Base64.encodeToString(
                        encrypted,
                        android.util.Base64.NO_WRAP
                );

                String ivBase64 = android.util.Base64.encodeToString(
                        iv,
                        android.util.Base64.NO_WRAP
                );

                // Saving biometric_enabled with the data lets the automatic sign-in and the
                // offer's alreadyEnabled check see the enrolment; resetting
                // dont_show_biometric_offer clears an opt-out ticked in the same dialog.
                getSharedPreferences("lol_biometric_settings", MODE_PRIVATE)
                        .edit()
                        .putString("credential_encrypted", encryptedBase64)
                        .putString("credential_iv", ivBase64)
                        .putBoolean("biometric_enabled", true)
                        .putBoolean("dont_show_biometric_offer", false)
                        .apply();

                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    biometricAction = BIOMETRIC_ACTION_NONE;

                    Toast.makeText(
                            this,
                            getString(R.string.biometric_enabled_success),
                            Toast.LENGTH_SHORT
                    ).show();

                    openHome();
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    biometricAction = BIOMETRIC_ACTION_NONE;

                    // The sign-in itself has succeeded, so home opens with the error as a toast.
                    Toast.makeText(
                            this,
                            e.getMessage() == null
                                    ? getString(R.string.biometric_enable_failed)
                                    : e.getMessage(),
                            Toast.LENGTH_LONG
                    ).show();

                    openHome();
                });
            }
        }).start();
    }

    /**
     * Posted from onCreate, and reached only when no token was saved. It checks the stored flag,
     * ciphertext and IV, then builds a decrypt-mode cipher from the keystore key and the stored IV
     * and opens the prompt with it; the prompt's callback carries on in completeBiometricLogin.
     */
    private void maybeStartAutomaticBiometricLogin() {
        android.content.SharedPreferences prefs =
                getSharedPreferences("lol_biometric_settings", MODE_PRIVATE);

        boolean enabled =
                prefs.getBoolean("biometric_enabled", false);

        String encryptedBase64 =
                prefs.getString("credential_encrypted", "");

        String ivBase64 =
                prefs.getString("credential_iv", "");

        // A missing flag, unavailable hardware or any empty stored value means no prompt and no
        // change to the stored data.
        if (!enabled || !biometricAvailable) {
            return;
        }

        if (encryptedBase64 == null || encryptedBase64.isEmpty()) {
            return;
        }

        if (ivBase64 == null || ivBase64.isEmpty()) {
            return;
        }

        try {
            java.security.KeyStore keyStore =
                    java.security.KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // A stored credential without its key can never be decrypted, so the local enrolment
            // is cleared.
            if (!keyStore.containsAlias(BIOMETRIC_KEY_ALIAS)) {
                disableLocalBiometricLogin();
                return;
            }

            javax.crypto.SecretKey key =
                    (javax.crypto.SecretKey) keyStore.getKey(BIOMETRIC_KEY_ALIAS, null);

            byte[] iv = android.util.Base64.decode(
                    ivBase64,
                    android.util.Base64.NO_WRAP
            );

            javax.crypto.Cipher cipher =
                    javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");

            // The 128-bit tag length must match the tag written at encryption, and the IV must be
            // the one saved with the ciphertext; an invalidated key throws here.
            cipher.init(
                    javax.crypto.Cipher.DECRYPT_MODE,
                    key,
                    new javax.crypto.spec.GCMParameterSpec(128, iv)
            );

            biometricAction = BIOMETRIC_ACTION_LOGIN;

            showBiometricPromptWithCipher(
                    cipher,
                    "LOL Unlocker",
                    "Use your fingerprint or face to sign in"
            );

        } catch (Exception e) {
            // Any failure while preparing, including an invalidated key or a corrupt IV, clears
            // the stored credential, so the next launch does not retry it.
            disableLocalBiometricLogin();
        }
    }

    /**
     * Forgets the local enrolment so the offer can appear again after the next password login. The
     * keystore key is left in place, and getOrCreateBiometricKey reuses or replaces it at the next
     * enrolment. It is called from the worker thread as well as the UI thread.
     */
    private void disableLocalBiometricLogin() {
        getSharedPreferences("lol_biometric_settings", MODE_PRIVATE)
                .edit()
                .remove("credential_encrypted")
                .remove("credential_iv")
                .putBoolean("biometric_enabled", false)
                .putBoolean("dont_show_biometric_offer", false)
                .apply();

        biometricAction = BIOMETRIC_ACTION_NONE;
    }

    /**
     * Decrypts the stored credential with the cipher the prompt unlocked, then sends it to
     * login.php like a password login, with trust_device set to true. Any failure from the
     * decryption onward ends in the status line.
     */
    private void completeBiometricLogin(javax.crypto.Cipher cipher) {
        progress.setVisibility(View.VISIBLE);

        new Thread(() -> {
            try {
                android.content.SharedPreferences prefs =
                        getSharedPreferences("lol_biometric_settings", MODE_PRIVATE);

                // Read again here rather than passed from the prompt setup, so a credential
                // removed in the meantime is reported as missing.
                String encryptedBase64 = prefs.getString("credential_encrypted", "");

                if (encryptedBase64 == null || encryptedBase64.isEmpty()) {
                    throw new Exception(getString(R.string.biometric_credential_missing));
                }

                byte[] encrypted = android.util.Base64.decode(
                        encryptedBase64,
                        android.util.Base64.NO_WRAP
                );

                // doFinal checks the GCM tag; data that does not match the key and IV throws,
                // which lands in the outer catch and is only shown, without clearing the
                // enrolment.
                byte[] decrypted = cipher.doFinal(encrypted);

                String decryptedJson = new String(
                        decrypted,
                        java.nio.charset.StandardCharsets.UTF_8
                );

                JSONObject credential;

                try {
                    credential = new JSONObject(decryptedJson);
                } catch (Exception ex) {
                    disableLocalBiometricLogin();
                    throw new Exception(getString(R.string.biometric_relink));
                }

                int credentialVersion = credential.optInt("version", 0);

                String username = credential.optString("username", "").trim();
                String password = credential.optString("password", "");

                // For example, a record holding version 1, or an empty username or password, is
                // treated as unusable: the enrolment is cleared and the biometric_relink message
                // is shown.
                if (credentialVersion < 2 || username.isEmpty() || password.isEmpty()) {
                    disableLocalBiometricLogin();
                    throw new Exception(getString(R.string.biometric_relink));
                }

                String deviceId = Settings.Secure.getString(
                        getContentResolver(),
                        Settings.Secure.ANDROID_ID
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

                JSONObject response = Api.request(
                        this,
                        "login.php",
                        "POST",
                        body.toString()
                );

                if (response.optBoolean("success", false)) {
                    String token = response.optString("token", "");

                    // An empty token throws before anything is saved, ending in the catch with
                    // that message.
                    if (token.isEmpty()) {
                        throw new Exception(getString(R.string.empty_login_token));
                    }

                    Api.saveToken(this, token);
                    // Called here on the worker thread; it runs its own listener and thread for
                    // the network work.
                    registerFcmDevice();

                    runOnUiThread(() -> {
                        progress.setVisibility(View.GONE);
                        biometricAction = BIOMETRIC_ACTION_NONE;
                        openHome();
                    });

                    return;
                }

                // When the server still asks for a code, the decrypted username and password fill
                // the form and the checkbox is ticked, so the code step continues through doLogin
                // with the same values the biometric request sent.
                if (response.optBoolean("otp_required", false)) {
                    String message = localizeServerMessage(
                            response.optString(
                                    "message",
                                    getString(R.string.enter_verification_code)
                            )
                    );

                    runOnUiThread(() -> {
                        progress.setVisibility(View.GONE);
                        biometricAction = BIOMETRIC_ACTION_NONE;

                        usernameInput.setText(username);
                        passwordInput.setText(password);
                        trustDeviceCheck.setChecked(true);

                        otpRequired = true;
                        showOtpUi(message);
                    });

                    return;
                }

                String message = localizeServerMessage(
                        response.optString(
                                "message",
                                getString(R.string.biometric_login_failed)
                        )
                );

                // Any other refusal clears the enrolment, so a refused credential is not retried
                // on every launch.
                disableLocalBiometricLogin();

                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    biometricAction = BIOMETRIC_ACTION_NONE;
                    showMainError(message);
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    progress.setVisibility(View.GONE);
                    biometricAction = BIOMETRIC_ACTION_NONE;

                    showMainError(
                            e.getMessage() == null
                                    ? getString(R.string.biometric_login_failed_normal)
                                    : e.getMessage()
                    );
                });
            }
        }).start();
    }

    /**
     * Uses a new, unattached View when nothing has focus; any exception is swallowed so a keyboard
     * problem never stops a login from starting.
     */
    private void hideKeyboard() {
        try {
            View currentFocus = getCurrentFocus();

            if (currentFocus == null) {
                currentFocus = new View(this);
            }

            InputMethodManager imm = (InputMethodManager) getSystemService(
                    INPUT_METHOD_SERVICE
            );

            imm.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Covers the form with the overlay and keeps the button disabled until hideLoginLoading runs.
     */
    private void showLoginLoading() {
        hideKeyboard();

        loginButton.setEnabled(false);
        loginLoadingOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Counterpart of showLoginLoading, called on every reply path of doLogin.
     */
    private void hideLoginLoading() {
        loginLoadingOverlay.setVisibility(View.GONE);
        loginButton.setEnabled(true);
    }

    /**
     * Highlights whichever language button matches the current language and dims the other.
     */
    private void updateLanguageButtonsUi() {
        if (LanguageManager.isArabic(this)) {
            langArabicButton.setBackgroundResource(R.drawable.bg_language_compact_selected);
            langArabicButton.setTextColor(getColor(R.color.language_text_active));

            langEnglishButton.setBackgroundResource(R.drawable.bg_language_compact_unselected);
            langEnglishButton.setTextColor(getColor(R.color.language_text_inactive));
        } else {
            langEnglishButton.setBackgroundResource(R.drawable.bg_language_compact_selected);
            langEnglishButton.setTextColor(getColor(R.color.language_text_active));

            langArabicButton.setBackgroundResource(R.drawable.bg_language_compact_unselected);
            langArabicButton.setTextColor(getColor(R.color.language_text_inactive));
        }
    }

    /**
     * Maps known server texts to local strings. Arabic-only rules run first on a US-locale
     * lowercase copy, so case mapping does not depend on the device language. Exact matches
     * ignoring case come next, then any text containing both "invalid" and "otp". For example
     * "Invalid OTP code" becomes otp_invalid_or_expired, while an unmatched text is returned
     * untrimmed, as received. Null gives an empty string.
     */
    private String localizeServerMessage(String message) {
        if (message == null) {
            return "";
        }

        String msg = message.trim();

        if (LanguageManager.isArabic(this)) {
            String lower = msg.toLowerCase(java.util.Locale.US);

            // The longer match is tried before the shorter one it contains, so the wording with
            // the 5-minute limit keeps its own fixed Arabic text.
            if (lower.contains("an otp has been sent to your registered email")
                    && lower.contains("valid for 5 minutes")) {
                return "تم إرسال رمز التحقق OTP إلى بريدك الإلكتروني المسجل. الرمز صالح لمدة 5 دقائق. يرجى إدخاله للمتابعة.";
            }

            if (lower.contains("otp has been sent") && lower.contains("email")) {
                return "تم إرسال رمز التحقق OTP إلى بريدك الإلكتروني. يرجى إدخاله للمتابعة.";
            }
        }

        if (msg.equalsIgnoreCase("Login User/E-Mail Details Incorrect. Please try again.")) {
            return getString(R.string.invalid_login_details);
        }

        if (msg.equalsIgnoreCase("Invalid username or password")) {
            return getString(R.string.invalid_credentials);
        }

        if (msg.toLowerCase().contains("invalid")
                && msg.toLowerCase().contains("otp")) {
            return getString(R.string.otp_invalid_or_expired);
        }

        return message;
    }

    private void requestNotificationPermission() {
        // Before API 33, posting notifications needs no runtime permission, so nothing is asked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
        ) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    1001
            );
        }
    }

    /**
     * Fetches the Firebase Messaging token and posts it, with the device id, name and UI language,
     * to register_fcm_token.php. The completion listener runs on the main thread, so the request
     * moves to a new thread. Every failure is only logged, and login never waits on it.
     */
    private void registerFcmDevice() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                android.util.Log.e(
                        "LOL_FCM",
                        "Could not get FCM token",
                        task.getException()
                );
                return;
            }

            String token = task.getResult();

            // A null or blank token is dropped without a request.
            if (token == null || token.trim().isEmpty()) {
                return;
            }

            new Thread(() -> {
                try {
                    String deviceId = Settings.Secure.getString(
                            getContentResolver(),
                            Settings.Secure.ANDROID_ID
                    );

                    // The same device id fallback as in the login requests, so both calls identify
                    // the device alike.
                    if (deviceId == null || deviceId.trim().isEmpty()) {
                        deviceId = "android";
                    }

                    JSONObject body = new JSONObject();
                    body.put("fcm_token", token);
                    body.put("device_id", deviceId);
                    body.put("device_name", Build.MANUFACTURER + " " + Build.MODEL);
                    // app_language is "ar" when Arabic is active and "en" for every other
                    // language.
                    body.put("app_language", LanguageManager.isArabic(this) ? "ar" : "en");

                    JSONObject response = Api.request(
                            this,
                            "register_fcm_token.php",
                            "POST",
                            body.toString()
                    );

                    android.util.Log.d("LOL_FCM", "REGISTER RESPONSE: " + response.toString());

                } catch (Exception e) {
                    android.util.Log.e("LOL_FCM", "FCM device registration failed", e);
                }
            }).start();
        });
    }

    /**
     * One focus listener is shared by the username field, the password field and the six code
     * boxes.
     */
    private void setupKeyboardScrolling() {
        // Scrolls a focused field into view once the soft keyboard has had time to open
        View.OnFocusChangeListener listener = (v, hasFocus) -> {
            if (!hasFocus || loginScrollView == null) {
                return;
            }

            loginScrollView.postDelayed(() -> {
                android.graphics.Rect rect = new android.graphics.Rect();
                v.getDrawingRect(rect);

                // The field's bounds are turned into scroll-view coordinates, then the view
                // scrolls so the field's top sits 28 dp below the visible top; at density 3.0 a
                // field at y 500 px gives 500 - 84 = 416.
                loginScrollView.offsetDescendantRectToMyCoords(v, rect);

                int extraSpace = (int) (28 * getResources().getDisplayMetrics().density);
                // Math.max keeps fields near the top from asking for a negative scroll.
                loginScrollView.smoothScrollTo(0, Math.max(0, rect.top - extraSpace));
            }, 250);
        };

        usernameInput.setOnFocusChangeListener(listener);
        passwordInput.setOnFocusChangeListener(listener);

        EditText[] otpFields = new EditText[]{otp1, otp2, otp3, otp4, otp5, otp6};

        for (EditText field : otpFields) {
            // Null boxes are skipped here, unlike the username and password fields above.
            if (field != null) {
                field.setOnFocusChangeListener(listener);
            }
        }
    }
}
