/*
 * Runs a four-step sign-up form followed by a success screen, showing one step panel at a time by
 * switching visibility. On create it binds the views, wires the step buttons and spinner
 * listeners, then fetches a registration token, a captcha image, languages, countries and a
 * currency name on a background thread. Picking a country fetches its states, and picking a state
 * fetches its cities, each on a new thread. Every fetch builds fresh lists off the main thread and
 * swaps them into the spinner lists inside runOnUiThread. The token from the first fetch is sent
 * in every later request body and stays empty if that fetch fails.
 */
package com.zenvorix.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The visible step panel is the only record of the current step, and both back handlers read it. A
 * step added to the flow needs its own next, back and visibility handling in each of those places.
 */
public class RegisterActivity extends AppCompatActivity {

    /**
     * Each toggle click flips one of these flags, then picks the input type, button alpha and
     * content description from the new value, so the two fields reveal independently.
     */
    private boolean registerPasswordVisible = false;
    private boolean registerConfirmPasswordVisible = false;

    private LinearLayout registerLegalButton;

    /**
     * The token is sent in the address, validation and submit bodies. The captcha holds the image
     * text exactly as received, base64 with an optional data-URI prefix, and is decoded only when
     * step 4 opens.
     */
    private String registrationToken = "";
    private String registrationCaptcha = "";

    /**
     * Names fill the language spinner, and the value at the same index is what the server
     * receives. Both lists are filled together and skip the same incomplete entries, so one index
     * means the same language in each.
     */
    private final List<String> languageNames = new ArrayList<>();
    private final List<String> languageValues = new ArrayList<>();

    /**
     * Parallel lists indexed by country position: the server's name, which is sent on submit; the
     * possibly translated name shown in the spinner; and the code used for state lookups and
     * submit.
     */
    private final List<String> countryNames = new ArrayList<>();
    private final List<String> countryDisplayNames = new ArrayList<>();
    private final List<String> countryCodes = new ArrayList<>();

    /**
     * State lists follow the country pattern. Display names come from translateRegionName, and the
     * raw name and code at the same index are what submit sends.
     */
    private final List<String> stateNames = new ArrayList<>();
    private final List<String> stateDisplayNames = new ArrayList<>();
    private final List<String> stateCodes = new ArrayList<>();

    /**
     * Five parallel city lists. The id, latitude and longitude at a city's index go into the
     * submit body. Latitude and longitude can be empty strings, because only a name and id are
     * required to keep an entry.
     */
    private final List<String> cityNames = new ArrayList<>();
    private final List<String> cityDisplayNames = new ArrayList<>();
    private final List<String> cityIds = new ArrayList<>();
    private final List<String> cityLatitudes = new ArrayList<>();
    private final List<String> cityLongitudes = new ArrayList<>();

    // Count the state and city loads started; only the latest one's answer fills its list.
    private int stateLoadCount;
    /**
     * loadStates raises this count as well. A city answer for the previously chosen state is
     * therefore dropped once the country changes, not only when another state is picked.
     */
    private int cityLoadCount;

    /**
     * Each adapter is built over the list field itself. The fetch callbacks change what a spinner
     * shows by clearing and refilling that same list and calling notifyDataSetChanged, never by
     * assigning a new list.
     */
    private ArrayAdapter<String> languageAdapter;
    private ArrayAdapter<String> countryAdapter;
    private ArrayAdapter<String> stateAdapter;
    private ArrayAdapter<String> cityAdapter;

    private TextView backToLoginButton;

    private TextView registerStepText;
    private TextView registerEmailError;
    private TextView passwordRuleCase;
    private TextView passwordRuleNumber;
    private TextView passwordRuleSpecial;
    private TextView passwordRuleLength;
    private ProgressBar passwordStrengthBar;

    /**
     * Views for the success screen. The sign-in link also appears on the steps; it is hidden while
     * submitting and on success, and shown again when a submit fails.
     */
    private TextView registerSuccessCheck;
    private TextView registerSuccessTitle;
    private TextView registerSuccessMessage;
    private TextView registerSignInButton;
    private TextView registerCurrencyText;

    private Spinner registerLanguageSpinner;
    private Spinner registerCountrySpinner;
    private Spinner registerStateSpinner;
    private Spinner registerCitySpinner;

    private LinearLayout registerStep1;
    private LinearLayout registerStep2;
    private LinearLayout registerStep3;
    private LinearLayout registerStep4;
    private LinearLayout registerSuccessView;
    private LinearLayout registerLoadingView;
    private ScrollView registerScrollView;

    private Button registerNextButton;
    private Button registerBackStep2Button;
    private Button registerNextStep2Button;
    private Button registerBackStep3Button;
    private Button registerNextStep3Button;
    private Button registerBackStep4Button;
    private Button registerSubmitButton;
    private Button registerSuccessLoginButton;

    private EditText registerEmailInput;
    private EditText registerPasswordInput;
    private EditText registerConfirmPasswordInput;

    private ImageButton registerPasswordToggleButton;
    private ImageButton registerConfirmPasswordToggleButton;

    private EditText registerFirstNameInput;
    private EditText registerLastNameInput;
    private EditText registerAddress1Input;
    private EditText registerAddress2Input;
    private EditText registerZipInput;
    private EditText registerPhoneInput;
    private EditText registerCaptchaInput;

    private CheckBox registerTermsCheck;

    private ImageView registerCaptchaImage;

    /**
     * Binds every view, attaches the click, selection and text listeners, and sets up keyboard
     * scrolling. The first fetch starts last, so the adapters and spinners its callback updates
     * already exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_register);
        LanguageManager.applyLayoutDirection(this);

        backToLoginButton = findViewById(R.id.backToLoginButton);
        registerStepText = findViewById(R.id.registerStepText);
        registerEmailError = findViewById(R.id.registerEmailError);
        passwordRuleCase = findViewById(R.id.passwordRuleCase);
        passwordRuleNumber = findViewById(R.id.passwordRuleNumber);
        passwordRuleSpecial = findViewById(R.id.passwordRuleSpecial);
        passwordRuleLength = findViewById(R.id.passwordRuleLength);
        passwordStrengthBar = findViewById(R.id.passwordStrengthBar);

        registerSuccessCheck = findViewById(R.id.registerSuccessCheck);
        registerSuccessTitle = findViewById(R.id.registerSuccessTitle);
        registerSuccessMessage = findViewById(R.id.registerSuccessMessage);
        registerSignInButton = findViewById(R.id.registerSignInButton);
        registerCurrencyText = findViewById(R.id.registerCurrencyText);

        registerLanguageSpinner = findViewById(R.id.registerLanguageSpinner);
        registerCountrySpinner = findViewById(R.id.registerCountrySpinner);
        registerStateSpinner = findViewById(R.id.registerStateSpinner);
        registerCitySpinner = findViewById(R.id.registerCitySpinner);

        registerStep1 = findViewById(R.id.registerStep1);
        registerStep2 = findViewById(R.id.registerStep2);
        registerStep3 = findViewById(R.id.registerStep3);
        registerStep4 = findViewById(R.id.registerStep4);
        registerSuccessView = findViewById(R.id.registerSuccessView);
        registerLoadingView = findViewById(R.id.registerLoadingView);
        registerScrollView = findViewById(R.id.registerScrollView);

        registerNextButton = findViewById(R.id.registerNextButton);
        registerBackStep2Button = findViewById(R.id.registerBackStep2Button);
        registerNextStep2Button = findViewById(R.id.registerNextStep2Button);
        registerBackStep3Button = findViewById(R.id.registerBackStep3Button);
        registerNextStep3Button = findViewById(R.id.registerNextStep3Button);
        registerBackStep4Button = findViewById(R.id.registerBackStep4Button);
        registerSubmitButton = findViewById(R.id.registerSubmitButton);
        registerSuccessLoginButton = findViewById(R.id.registerSuccessLoginButton);

        registerEmailInput = findViewById(R.id.registerEmailInput);
        registerPasswordInput = findViewById(R.id.registerPasswordInput);
        registerConfirmPasswordInput = findViewById(R.id.registerConfirmPasswordInput);

        registerPasswordToggleButton = findViewById(R.id.registerPasswordToggleButton);
        registerConfirmPasswordToggleButton = findViewById(R.id.registerConfirmPasswordToggleButton);

        registerFirstNameInput = findViewById(R.id.registerFirstNameInput);
        registerLastNameInput = findViewById(R.id.registerLastNameInput);
        registerAddress1Input = findViewById(R.id.registerAddress1Input);
        registerAddress2Input = findViewById(R.id.registerAddress2Input);
        registerZipInput = findViewById(R.id.registerZipInput);
        registerPhoneInput = findViewById(R.id.registerPhoneInput);
        registerCaptchaInput = findViewById(R.id.registerCaptchaInput);

        registerTermsCheck = findViewById(R.id.registerTermsCheck);

        registerLegalButton = findViewById(R.id.registerLegalButton);

        registerCaptchaImage = findViewById(R.id.registerCaptchaImage);

        // The legal screen opens on top of this one without finishing it, so the entries typed so
        // far are still there on return.
        registerLegalButton.setOnClickListener(v ->
                startActivity(new Intent(this, LegalActivity.class))
        );

        // Switches between the visible-password and password text types. The cursor is read before
        // setInputType and put back after it, clamped to 0..length, so it stays where the user
        // left it. getSelectionStart returns -1 when the field has no cursor, and the clamp turns
        // that into 0.
        registerPasswordToggleButton.setOnClickListener(view -> {
            registerPasswordVisible = !registerPasswordVisible;

            int cursorPosition = registerPasswordInput.getSelectionStart();

            if (registerPasswordVisible) {
                registerPasswordInput.setInputType(
                        android.text.InputType.TYPE_CLASS_TEXT
                                | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                );
                // Full alpha marks the revealed state and 0.65 the hidden one. The content
                // description names what the next tap will do: hide when the text is shown, show
                // when it is hidden.
                registerPasswordToggleButton.setAlpha(1.0f);
                registerPasswordToggleButton.setContentDescription(getString(R.string.register_hide_password));
            } else {
                registerPasswordInput.setInputType(
                        android.text.InputType.TYPE_CLASS_TEXT
                                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                );
                registerPasswordToggleButton.setAlpha(0.65f);
                registerPasswordToggleButton.setContentDescription(getString(R.string.register_show_password));
            }

            registerPasswordInput.setSelection(
                    Math.max(0, Math.min(cursorPosition, registerPasswordInput.length()))
            );
        });

        // Same toggle as the password field, with its own flag and strings, so either field can be
        // revealed without the other.
        registerConfirmPasswordToggleButton.setOnClickListener(view -> {
            registerConfirmPasswordVisible = !registerConfirmPasswordVisible;

            int cursorPosition = registerConfirmPasswordInput.getSelectionStart();

            if (registerConfirmPasswordVisible) {
                registerConfirmPasswordInput.setInputType(
                        android.text.InputType.TYPE_CLASS_TEXT
                                | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                );
                registerConfirmPasswordToggleButton.setAlpha(1.0f);
                registerConfirmPasswordToggleButton.setContentDescription(getString(R.string.register_hide_confirm_password));
            } else {
                registerConfirmPasswordInput.setInputType(
                        android.text.InputType.TYPE_CLASS_TEXT
                                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                );
                registerConfirmPasswordToggleButton.setAlpha(0.65f);
                registerConfirmPasswordToggleButton.setContentDescription(getString(R.string.register_show_confirm_password));
            }

            registerConfirmPasswordInput.setSelection(
                    Math.max(0, Math.min(cursorPosition, registerConfirmPasswordInput.length()))
            );
        });

        // All four spinners start with empty lists that only the fetch callbacks fill. Until data
        // arrives, getSelectedItemPosition reports -1, and the step-1, step-2 and submit checks
        // rely on that value to block progress.
        languageAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                languageNames
        );
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        registerLanguageSpinner.setAdapter(languageAdapter);

        countryAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                countryDisplayNames
        );
        countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        registerCountrySpinner.setAdapter(countryAdapter);

        stateAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                stateDisplayNames
        );
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        registerStateSpinner.setAdapter(stateAdapter);

        cityAdapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                cityDisplayNames
        );
        cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        registerCitySpinner.setAdapter(cityAdapter);

        // Moves back one step from whichever panel is visible and closes the screen from step 1.
        // onBackPressed repeats the same chain, so both must change together. While submitting,
        // and on the success screen, no step panel is visible, so a tap closes the activity.
        backToLoginButton.setOnClickListener(view -> {
            if (registerStep4.getVisibility() == View.VISIBLE) {
                registerStep4.setVisibility(View.GONE);
                registerStep3.setVisibility(View.VISIBLE);
                registerStepText.setText(R.string.register_step_3);
            } else if (registerStep3.getVisibility() == View.VISIBLE) {
                registerStep3.setVisibility(View.GONE);
                registerStep2.setVisibility(View.VISIBLE);
                registerStepText.setText(R.string.register_step_2);
            } else if (registerStep2.getVisibility() == View.VISIBLE) {
                registerStep2.setVisibility(View.GONE);
                registerStep1.setVisibility(View.VISIBLE);
                registerStepText.setText(R.string.register_step_1);
            } else {
                finish();
            }
        });

        // Both sign-in links only finish this activity and return to the screen below it in the
        // task.
        registerSignInButton.setOnClickListener(view -> finish());

        registerSuccessLoginButton.setOnClickListener(view -> finish());

        // Step 1 checks run locally first and stop at the first failure with a toast. Only when
        // the trimmed email is non-empty, the password meets all five rules and both password
        // entries match does validateStepOne ask the server. The email is trimmed here, but the
        // passwords are used exactly as typed.
        registerNextButton.setOnClickListener(view -> {
            String email = registerEmailInput.getText().toString().trim();
            String password = registerPasswordInput.getText().toString();
            String confirmPassword = registerConfirmPasswordInput.getText().toString();

            if (email.isEmpty()) {
                Toast.makeText(this, getString(R.string.register_enter_email), Toast.LENGTH_SHORT).show();
                return;
            }

            // These rules repeat updatePasswordStrength, so change both together or the live
            // checklist and this gate will disagree. Example: "Abcdef1!" passes all five;
            // "abcdef1!" fails only the upper-case test; "Ab1!" fails only the length test.
            boolean hasLower = password.matches(".*[a-z].*");
            boolean hasUpper = password.matches(".*[A-Z].*");
            boolean hasDigit = password.matches(".*[0-9].*");
            // Only the eleven ASCII symbols in this class count as special: ! @ # $ % ^ & * ? _ ~.
            // A hyphen or period does not count, so "Abcdef1-" is rejected even though it has
            // eight characters and mixed case.
            boolean hasSpecial = password.matches(".*[!@#$%^&*?_~].*");
            boolean hasMinimumLength = password.length() >= 8;

            if (!hasLower || !hasUpper || !hasDigit || !hasSpecial || !hasMinimumLength) {
                Toast.makeText(
                        this,
                        getString(R.string.register_password_requirements),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }

            if (!password.equals(confirmPassword)) {
                Toast.makeText(this, getString(R.string.register_password_mismatch), Toast.LENGTH_SHORT).show();
                return;
            }

            validateStepOne();
        });

        registerBackStep2Button.setOnClickListener(view -> {
            registerStep2.setVisibility(View.GONE);
            registerStep1.setVisibility(View.VISIBLE);
            registerStepText.setText(R.string.register_step_1);
        });

        registerNextStep2Button.setOnClickListener(view -> {
            String firstName = registerFirstNameInput.getText().toString().trim();
            String lastName = registerLastNameInput.getText().toString().trim();
            String address1 = registerAddress1Input.getText().toString().trim();
            String zip = registerZipInput.getText().toString().trim();

            if (
                    firstName.isEmpty()
                            || lastName.isEmpty()
                            || address1.isEmpty()
                            || zip.isEmpty()
            ) {
                Toast.makeText(this, getString(R.string.register_complete_billing), Toast.LENGTH_SHORT).show();
                return;
            }

            // A spinner over an empty list reports -1. This blocks Next while states or cities are
            // still loading, after a load fails, or when the server returned no usable entries.
            if (
                    registerCountrySpinner.getSelectedItemPosition() < 0
                            || registerStateSpinner.getSelectedItemPosition() < 0
                            || registerCitySpinner.getSelectedItemPosition() < 0
            ) {
                Toast.makeText(this, getString(R.string.register_select_location), Toast.LENGTH_SHORT).show();
                return;
            }

            registerStep2.setVisibility(View.GONE);
            registerStep3.setVisibility(View.VISIBLE);
            registerStepText.setText(R.string.register_step_3);
        });

        registerBackStep3Button.setOnClickListener(view -> {
            registerStep3.setVisibility(View.GONE);
            registerStep2.setVisibility(View.VISIBLE);
            registerStepText.setText(R.string.register_step_2);
        });

        // Step 3 only needs a non-empty trimmed phone number; no format is checked here. Each move
        // to step 4 decodes the captcha text stored by the first fetch, so going back and forward
        // draws the same image again.
        registerNextStep3Button.setOnClickListener(view -> {
            String phone = registerPhoneInput.getText().toString().trim();

            if (phone.isEmpty()) {
                Toast.makeText(this, getString(R.string.register_enter_mobile), Toast.LENGTH_SHORT).show();
                return;
            }

            registerStep3.setVisibility(View.GONE);
            registerStep4.setVisibility(View.VISIBLE);
            registerStepText.setText(R.string.register_step_4);

            showRegistrationCaptcha();
        });

        registerBackStep4Button.setOnClickListener(view -> {
            registerStep4.setVisibility(View.GONE);
            registerStep3.setVisibility(View.VISIBLE);
            registerStepText.setText(R.string.register_step_3);
        });

        // All step-4 checks live in submitRegistration, so the button itself does no validation.
        registerSubmitButton.setOnClickListener(view -> submitRegistration());

        registerCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> adapterView,
                    View view,
                    int position,
                    long id
            ) {
                // Positions outside the code list are ignored, which covers a selection event that
                // fires while the list is being swapped. Every valid pick restarts the state load,
                // and that also empties the city list.
                if (position < 0 || position >= countryCodes.size()) {
                    return;
                }

                String countryCode = countryCodes.get(position);

                loadStates(countryCode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        registerStateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> adapterView,
                    View view,
                    int position,
                    long id
            ) {
                // The country is read from the country spinner's current position rather than
                // stored, so the state is always paired with the country now shown. Both positions
                // are range-checked because either list may have just been cleared.
                int countryPosition = registerCountrySpinner.getSelectedItemPosition();

                if (countryPosition < 0 || countryPosition >= countryCodes.size()) {
                    return;
                }

                if (position < 0 || position >= stateCodes.size()) {
                    return;
                }

                String countryCode = countryCodes.get(countryPosition);
                String stateCode = stateCodes.get(position);

                loadCities(countryCode, stateCode);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        registerPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(
                    CharSequence charSequence,
                    int start,
                    int count,
                    int after
            ) {
            }

            @Override
            public void onTextChanged(
                    CharSequence charSequence,
                    int start,
                    int before,
                    int count
            ) {
                // Only onTextChanged acts. It refreshes the checklist and strength bar on every
                // edit, including deletions and pastes, so they always describe the current text.
                updatePasswordStrength(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        setupKeyboardScrolling();

        // Started last so that everything its UI callback touches is already wired up.
        loadRegistrationData();
    }

    /**
     * Runs the initial fetch off the main thread and builds new local lists there. The list fields
     * the adapters read are changed only inside runOnUiThread. A success flag of false, or any
     * parse or network exception, becomes one toast and leaves the spinners empty, which keeps
     * step 1 from passing its language check.
     */
    private void loadRegistrationData() {
        new Thread(() -> {
            try {
                JSONObject response =
                        Api.request(this, "register_init.php");

                boolean success =
                        response.optBoolean("success", false);

                // Throwing here sends a server-reported failure into the same catch block as
                // network errors, carrying the server's message, or the load-failed string, as the
                // exception text.
                if (!success) {
                    throw new Exception(
                            response.optString(
                                    "message",
                                    getString(R.string.register_load_failed)
                            )
                    );
                }

                // Both fields default to empty strings when absent. An empty captcha later makes
                // step 4 show the unavailable toast instead of an image.
                registrationToken =
                        response.optString(
                                "registration_token",
                                ""
                        );

                registrationCaptcha =
                        response.optString(
                                "captcha",
                                ""
                        );

                JSONArray languageArray =
                        response.optJSONArray("languages");

                List<String> loadedLanguageNames =
                        new ArrayList<>();

                List<String> loadedLanguageValues =
                        new ArrayList<>();

                // Compared with each entry's value, not its name. If nothing matches, index 0 is
                // selected; if several entries match, the last one wins. Example: kept values
                // ["English", "Arabic"] with default "Arabic" give index 1.
                String defaultLanguage =
                        response.optString(
                                "default_language",
                                "English"
                        );

                int defaultLanguageIndex = 0;

                if (languageArray != null) {
                    for (
                            int i = 0;
                            i < languageArray.length();
                            i++
                    ) {
                        JSONObject item =
                                languageArray.getJSONObject(i);

                        String name =
                                item.optString("name", "");

                        String value =
                                item.optString("value", "");

                        // Entries missing either field are dropped from both lists at once, which
                        // keeps names and values aligned by index.
                        if (
                                name.isEmpty()
                                        || value.isEmpty()
                        ) {
                            continue;
                        }

                        loadedLanguageNames.add(name);
                        loadedLanguageValues.add(value);

                        // size() - 1 is the index just added, counted among kept entries only.
                        // Example: entries [incomplete, English] put English at index 0, not 1.
                        if (value.equals(defaultLanguage)) {
                            defaultLanguageIndex =
                                    loadedLanguageNames.size() - 1;
                        }
                    }
                }

                JSONArray countryArray =
                        response.optJSONArray("countries");

                List<String> loadedCountryNames =
                        new ArrayList<>();

                List<String> loadedCountryDisplayNames =
                        new ArrayList<>();

                List<String> loadedCountryCodes =
                        new ArrayList<>();

                if (countryArray != null) {
                    for (
                            int i = 0;
                            i < countryArray.length();
                            i++
                    ) {
                        JSONObject item =
                                countryArray.getJSONObject(i);

                        String name =
                                item.optString("name", "");

                        String code =
                                item.optString("code", "");

                        // Countries follow the same skip rule. The display name comes from
                        // translateCountryName, which falls back to the server's name when no
                        // translation applies.
                        if (
                                name.isEmpty()
                                        || code.isEmpty()
                        ) {
                            continue;
                        }

                        loadedCountryNames.add(name);
                        loadedCountryDisplayNames.add(
                                translateCountryName(
                                        code,
                                        name
                                )
                        );
                        loadedCountryCodes.add(code);
                    }
                }

                // The currency name defaults to "USD" when the object or its name is missing. It
                // is only shown as text and is not part of any request body here.
                JSONObject currency =
                        response.optJSONObject(
                                "currency"
                        );

                String currencyName =
                        currency != null
                                ? currency.optString(
                                "name",
                                "USD"
                        )
                                : "USD";

                // defaultLanguageIndex is reassigned inside the loop, so it is copied to a local
                // the lambda can capture.
                int finalDefaultLanguageIndex =
                        defaultLanguageIndex;

                // Clearing and then using addAll keeps the list objects the adapters hold, and
                // notifyDataSetChanged redraws them. Languages, countries and currency are applied
                // in one main-thread task.
                runOnUiThread(() -> {
                    languageNames.clear();
                    languageValues.clear();

                    languageNames.addAll(
                            loadedLanguageNames
                    );

                    languageValues.addAll(
                            loadedLanguageValues
                    );

                    languageAdapter.notifyDataSetChanged();

                    // Guards the empty-list case, where the default index 0 would be out of range
                    // for setSelection.
                    if (
                            finalDefaultLanguageIndex >= 0
                                    && finalDefaultLanguageIndex < languageNames.size()
                    ) {
                        registerLanguageSpinner.setSelection(
                                finalDefaultLanguageIndex
                        );
                    }

                    countryNames.clear();
                    countryDisplayNames.clear();
                    countryCodes.clear();

                    countryNames.addAll(
                            loadedCountryNames
                    );

                    countryDisplayNames.addAll(
                            loadedCountryDisplayNames
                    );

                    countryCodes.addAll(
                            loadedCountryCodes
                    );

                    countryAdapter.notifyDataSetChanged();

                    registerCurrencyText.setText(
                            currencyName
                    );
                });

            } catch (Exception error) {
                // Shows the exception text as it is, or the load-failed string when the exception
                // carries no message.
                runOnUiThread(() -> {
                    String message =
                            error.getMessage();

                    Toast.makeText(
                            this,
                            message == null
                                    ? getString(R.string.register_load_failed)
                                    : message,
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * State and city lists are cleared at once on the main thread, so the old region's cities
     * cannot be submitted while the new states load. The step-2 check then blocks Next until fresh
     * data arrives, and answers of earlier loads still on their way are dropped.
     */
    private void loadStates(String countryCode) {
        // The value of load is this call's ticket, and any later call raises stateLoadCount past
        // it. Raising cityLoadCount as well makes any city fetch still running for the old country
        // stale. Example: pick A (ticket 1) and then B (ticket 2). If A's answer lands last, it
        // sees 1 != 2 and is dropped.
        int load = ++stateLoadCount;
        cityLoadCount++;
        stateNames.clear();
        stateDisplayNames.clear();
        stateCodes.clear();

        cityNames.clear();
        cityDisplayNames.clear();
        cityIds.clear();
        cityLatitudes.clear();
        cityLongitudes.clear();

        // Notifying right after clearing makes both spinners show no entries while the new states
        // are fetched.
        stateAdapter.notifyDataSetChanged();
        cityAdapter.notifyDataSetChanged();

        new Thread(() -> {
            try {
                JSONObject body =
                        new JSONObject();

                // The body names the kind of list wanted, the country and the registration token.
                // The same endpoint serves cities when type is "cities".
                body.put(
                        "type",
                        "states"
                );

                body.put(
                        "country_code",
                        countryCode
                );

                body.put(
                        "registration_token",
                        registrationToken
                );

                JSONObject response =
                        Api.request(
                                this,
                                "register_address.php",
                                "POST",
                                body.toString()
                        );

                boolean success =
                        response.optBoolean(
                                "success",
                                false
                        );

                if (!success) {
                    throw new Exception(
                            response.optString(
                                    "message",
                                    getString(R.string.register_load_states_failed)
                            )
                    );
                }

                JSONArray stateArray =
                        response.optJSONArray(
                                "states"
                        );

                List<String> loadedStateNames =
                        new ArrayList<>();

                List<String> loadedStateDisplayNames =
                        new ArrayList<>();

                List<String> loadedStateCodes =
                        new ArrayList<>();

                if (stateArray != null) {
                    for (
                            int i = 0;
                            i < stateArray.length();
                            i++
                    ) {
                        JSONObject item =
                                stateArray.getJSONObject(i);

                        String name =
                                item.optString(
                                        "name",
                                        ""
                                );

                        String code =
                                item.optString(
                                        "code",
                                        ""
                                );

                        // Entries without a name or code are skipped, so the three state lists
                        // stay the same length.
                        if (
                                name.isEmpty()
                                        || code.isEmpty()
                        ) {
                            continue;
                        }

                        loadedStateNames.add(name);
                        // The translated name is shown, while the raw name is kept for the submit
                        // body and the code for the city lookup.
                        loadedStateDisplayNames.add(
                                translateRegionName(name)
                        );
                        loadedStateCodes.add(code);
                    }
                }

                runOnUiThread(() -> {
                    // A stale answer returns here before touching any list, so only the most
                    // recent state load is applied.
                    if (load != stateLoadCount) {
                        return;
                    }
                    stateNames.clear();
                    stateDisplayNames.clear();
                    stateCodes.clear();

                    stateNames.addAll(
                            loadedStateNames
                    );

                    stateDisplayNames.addAll(
                            loadedStateDisplayNames
                    );

                    stateCodes.addAll(
                            loadedStateCodes
                    );

                    stateAdapter.notifyDataSetChanged();
                });

            } catch (Exception error) {
                // A failure leaves the state lists as loadStates emptied them, unless a newer load
                // fills them, so step 2 stays blocked until another country is picked.
                runOnUiThread(() -> {
                    String message =
                            error.getMessage();

                    Toast.makeText(
                            this,
                            message == null
                                    ? getString(R.string.register_load_states_failed)
                                    : message,
                            Toast.LENGTH_SHORT
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Works like loadStates for one country and state. It clears the city lists at once, takes a
     * ticket from cityLoadCount, and applies its answer only if no newer city load or state load
     * has started since.
     */
    private void loadCities(String countryCode, String stateCode) {
        int load = ++cityLoadCount;
        cityNames.clear();
        cityDisplayNames.clear();
        cityIds.clear();
        cityLatitudes.clear();
        cityLongitudes.clear();

        cityAdapter.notifyDataSetChanged();

        new Thread(() -> {
            try {
                JSONObject body =
                        new JSONObject();

                body.put(
                        "type",
                        "cities"
                );

                body.put(
                        "country_code",
                        countryCode
                );

                body.put(
                        "state_code",
                        stateCode
                );

                body.put(
                        "registration_token",
                        registrationToken
                );

                JSONObject response =
                        Api.request(
                                this,
                                "register_address.php",
                                "POST",
                                body.toString()
                        );

                boolean success =
                        response.optBoolean(
                                "success",
                                false
                        );

                if (!success) {
                    throw new Exception(
                            response.optString(
                                    "message",
                                    getString(R.string.register_load_cities_failed)
                            )
                    );
                }

                JSONArray cityArray =
                        response.optJSONArray(
                                "cities"
                        );

                List<String> loadedCityNames =
                        new ArrayList<>();

                List<String> loadedCityDisplayNames =
                        new ArrayList<>();

                List<String> loadedCityIds =
                        new ArrayList<>();

                List<String> loadedCityLatitudes =
                        new ArrayList<>();

                List<String> loadedCityLongitudes =
                        new ArrayList<>();

                if (cityArray != null) {
                    for (
                            int i = 0;
                            i < cityArray.length();
                            i++
                    ) {
                        JSONObject item =
                                cityArray.getJSONObject(i);

                        String name =
                                item.optString(
                                        "name",
                                        ""
                                );

                        // Latitude and longitude default to empty strings and are kept even when
                        // empty. Only a missing name or id drops an entry, so all five city lists
                        // keep the same length.
                        String id =
                                item.optString(
                                        "id",
                                        ""
                                );

                        String latitude =
                                item.optString(
                                        "latitude",
                                        ""
                                );

                        String longitude =
                                item.optString(
                                        "longitude",
                                        ""
                                );

                        if (
                                name.isEmpty()
                                        || id.isEmpty()
                        ) {
                            continue;
                        }

                        loadedCityNames.add(name);
                        // City names are translated for display only; the raw name and id at the
                        // same index are what submit sends.
                        loadedCityDisplayNames.add(
                                translateRegionName(name)
                        );
                        loadedCityIds.add(id);
                        loadedCityLatitudes.add(
                                latitude
                        );
                        loadedCityLongitudes.add(
                                longitude
                        );
                    }
                }

                runOnUiThread(() -> {
                    // Stale city answers are dropped here. That includes answers that arrive after
                    // a country change, because loadStates also raises cityLoadCount.
                    if (load != cityLoadCount) {
                        return;
                    }
                    cityNames.clear();
                    cityDisplayNames.clear();
                    cityIds.clear();
                    cityLatitudes.clear();
                    cityLongitudes.clear();

                    cityNames.addAll(
                            loadedCityNames
                    );

                    cityDisplayNames.addAll(
                            loadedCityDisplayNames
                    );

                    cityIds.addAll(
                            loadedCityIds
                    );

                    cityLatitudes.addAll(
                            loadedCityLatitudes
                    );

                    cityLongitudes.addAll(
                            loadedCityLongitudes
                    );

                    cityAdapter.notifyDataSetChanged();
                });

            } catch (Exception error) {
                // As with states, a failure leaves the city lists empty, so step 2 cannot pass
                // until another state is picked.
                runOnUiThread(() -> {
                    String message =
                            error.getMessage();

                    Toast.makeText(
                            this,
                            message == null
                                    ? getString(R.string.register_load_cities_failed)
                                    : message,
                            Toast.LENGTH_SHORT
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Decodes the stored captcha on the main thread each time step 4 opens. A missing captcha
     * gives the unavailable toast. Malformed base64 makes Base64.decode throw, and that ends in
     * the display-failed toast. Bytes that decode but are not an image give a null bitmap from
     * BitmapFactory, which clears the image view without a toast.
     */
    private void showRegistrationCaptcha() {
        try {
            if (
                    registrationCaptcha == null
                            || registrationCaptcha.isEmpty()
            ) {
                Toast.makeText(
                        this,
                        getString(R.string.register_captcha_unavailable),
                        Toast.LENGTH_SHORT
                ).show();
                return;
            }

            String captcha =
                    registrationCaptcha;

            // Strip a data-URI prefix such as "data:image/png;base64,"
            if (captcha.contains(",")) {
                // Everything up to and including the first comma is dropped. Text without a comma
                // is decoded whole.
                captcha =
                        captcha.substring(
                                captcha.indexOf(",") + 1
                        );
            }

            byte[] imageBytes =
                    Base64.decode(
                            captcha,
                            Base64.DEFAULT
                    );

            Bitmap captchaBitmap =
                    BitmapFactory.decodeByteArray(
                            imageBytes,
                            0,
                            imageBytes.length
                    );

            registerCaptchaImage.setImageBitmap(
                    captchaBitmap
            );

        } catch (Exception error) {
            Toast.makeText(
                    this,
                    getString(R.string.register_captcha_display_failed),
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    /**
     * Checks the terms box and a non-empty captcha code, then confirms every spinner position lies
     * inside its parallel list before any get() is made. The positions are read here on the main
     * thread and captured by the background thread, so the body uses the selection at the moment
     * of the tap.
     */
    private void submitRegistration() {
        String captchaCode =
                registerCaptchaInput.getText()
                        .toString()
                        .trim();

        // Terms are checked before the captcha, so with both missing only the terms toast appears.
        if (
                !registerTermsCheck.isChecked()
        ) {
            Toast.makeText(
                    this,
                    getString(R.string.register_agree_terms),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        if (
                captchaCode.isEmpty()
        ) {
            Toast.makeText(
                    this,
                    getString(R.string.register_enter_verification),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        int languagePosition =
                registerLanguageSpinner
                        .getSelectedItemPosition();

        int countryPosition =
                registerCountrySpinner
                        .getSelectedItemPosition();

        int statePosition =
                registerStateSpinner
                        .getSelectedItemPosition();

        int cityPosition =
                registerCitySpinner
                        .getSelectedItemPosition();

        // Example: while cities are still loading, cityIds is empty and cityPosition is -1. The
        // invalid-information toast then shows instead of an IndexOutOfBoundsException inside the
        // thread.
        if (
                languagePosition < 0
                        || languagePosition >= languageValues.size()
                        || countryPosition < 0
                        || countryPosition >= countryCodes.size()
                        || statePosition < 0
                        || statePosition >= stateCodes.size()
                        || cityPosition < 0
                        || cityPosition >= cityIds.size()
        ) {
            Toast.makeText(
                    this,
                    getString(R.string.register_invalid_information),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Disabling the button and hiding step 4 stops a second tap from sending a second request.
        // Both failure paths below restore the button, step 4, the step text and the sign-in link.
        registerSubmitButton.setEnabled(false);

        registerStep4.setVisibility(View.GONE);
        registerStepText.setVisibility(View.GONE);
        registerSignInButton.setVisibility(View.GONE);

        registerLoadingView.setVisibility(View.VISIBLE);

        // The body repeats the step-1 fields and adds the billing, location and phone fields.
        // Language sends the value entry; country, state and city send the server's raw names plus
        // codes, not the translated display names. terms is always true, because an unchecked box
        // returned earlier.
        new Thread(() -> {
            try {
                JSONObject body =
                        new JSONObject();

                body.put(
                        "registration_token",
                        registrationToken
                );

                body.put(
                        "email",
                        registerEmailInput.getText()
                                .toString()
                                .trim()
                );

                body.put(
                        "password",
                        registerPasswordInput.getText()
                                .toString()
                );

                body.put(
                        "confirmation",
                        registerConfirmPasswordInput.getText()
                                .toString()
                );

                body.put(
                        "language",
                        languageValues.get(
                                languagePosition
                        )
                );

                body.put(
                        "first_name",
                        registerFirstNameInput.getText()
                                .toString()
                                .trim()
                );

                body.put(
                        "last_name",
                        registerLastNameInput.getText()
                                .toString()
                                .trim()
                );

                body.put(
                        "address1",
                        registerAddress1Input.getText()
                                .toString()
                                .trim()
                );

                body.put(
                        "address2",
                        registerAddress2Input.getText()
                                .toString()
                                .trim()
                );

                body.put(
                        "country",
                        countryNames.get(
                                countryPosition
                        )
                );

                body.put(
                        "country_code",
                        countryCodes.get(
                                countryPosition
                        )
                );

                body.put(
                        "state",
                        stateNames.get(
                                statePosition
                        )
                );

                body.put(
                        "state_code",
                        stateCodes.get(
                                statePosition
                        )
                );

                body.put(
                        "city",
                        cityNames.get(
                                cityPosition
                        )
                );

                body.put(
                        "city_code",
                        cityIds.get(
                                cityPosition
                        )
                );

                body.put(
                        "latitude",
                        cityLatitudes.get(
                                cityPosition
                        )
                );

                body.put(
                        "longitude",
                        cityLongitudes.get(
                                cityPosition
                        )
                );

                body.put(
                        "zip",
                        registerZipInput.getText()
                                .toString()
                                .trim()
                );

                body.put(
                        "phonenumber",
                        registerPhoneInput.getText()
                                .toString()
                                .trim()
                );

                body.put(
                        "terms",
                        true
                );

                body.put(
                        "captcha",
                        captchaCode
                );

                // The request runs on this thread. The response is read on the main thread, where
                // a missing or false success flag is treated as a rejection.
                JSONObject response =
                        Api.request(
                                this,
                                "register_submit.php",
                                "POST",
                                body.toString()
                        );

                runOnUiThread(() -> {
                    // The button is re-enabled before branching, so both outcomes leave it usable.
                    // On success it is hidden along with step 4 anyway.
                    registerSubmitButton.setEnabled(
                            true
                    );

                    boolean success =
                            response.optBoolean(
                                    "success",
                                    false
                            );

                    // The success message, or the default string, goes through
                    // translateServerMessage before it is shown on the success screen.
                    if (success) {
                        String message =
                                response.optString(
                                        "message",
                                        getString(R.string.register_success_default)
                                );

                        showRegistrationSuccess(
                                translateServerMessage(message)
                        );
                        return;
                    }

                    // On rejection the form returns to step 4 with every entry intact, so the user
                    // can correct the captcha or other data and submit again.
                    registerLoadingView.setVisibility(
                            View.GONE
                    );

                    registerStep4.setVisibility(
                            View.VISIBLE
                    );

                    registerStepText.setVisibility(
                            View.VISIBLE
                    );

                    registerSignInButton.setVisibility(
                            View.VISIBLE
                    );

                    registerStepText.setText(
                            R.string.register_step_4
                    );

                    String message =
                            response.optString(
                                    "message",
                                    getString(R.string.register_failed)
                            );

                    Toast.makeText(
                            this,
                            translateServerMessage(message),
                            Toast.LENGTH_LONG
                    ).show();
                });

            } catch (Exception error) {
                // Network or JSON failures restore step 4 just like a rejection, but the toast
                // shows the raw exception text, or the generic failed string, without translation.
                runOnUiThread(() -> {
                    registerSubmitButton.setEnabled(
                            true
                    );

                    registerLoadingView.setVisibility(
                            View.GONE
                    );

                    registerStep4.setVisibility(
                            View.VISIBLE
                    );

                    registerStepText.setVisibility(
                            View.VISIBLE
                    );

                    registerSignInButton.setVisibility(
                            View.VISIBLE
                    );

                    registerStepText.setText(
                            R.string.register_step_4
                    );

                    String message =
                            error.getMessage();

                    Toast.makeText(
                            this,
                            message == null
                                    ? getString(R.string.register_failed)
                                    : message,
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Hides every step, the loading view, the step text and the sign-in link, then shows the
     * success panel with the given message. After this, back or the success button finishes the
     * activity.
     */
    private void showRegistrationSuccess(
            String message
    ) {
        registerLoadingView.setVisibility(
                View.GONE
        );

        registerStep1.setVisibility(
                View.GONE
        );

        registerStep2.setVisibility(
                View.GONE
        );

        registerStep3.setVisibility(
                View.GONE
        );

        registerStep4.setVisibility(
                View.GONE
        );

        registerStepText.setVisibility(
                View.GONE
        );

        registerSignInButton.setVisibility(
                View.GONE
        );

        registerSuccessView.setVisibility(
                View.VISIBLE
        );

        registerSuccessTitle.setVisibility(
                View.VISIBLE
        );

        registerSuccessMessage.setVisibility(
                View.VISIBLE
        );

        registerSuccessMessage.setText(
                message
        );

        // The check mark starts invisible, at 20% size and turned -90 degrees. It grows to 125%
        // while turning upright over 650 ms, then the end action settles it back to 100% over 250
        // ms, a 25% overshoot.
        registerSuccessCheck.setAlpha(
                0f
        );

        registerSuccessCheck.setScaleX(
                0.20f
        );

        registerSuccessCheck.setScaleY(
                0.20f
        );

        registerSuccessCheck.setRotation(
                -90f
        );

        registerSuccessCheck.animate()
                .alpha(1f)
                .scaleX(1.25f)
                .scaleY(1.25f)
                .rotation(0f)
                .setDuration(650)
                .withEndAction(() ->
                        registerSuccessCheck.animate()
                                .scaleX(1f)
                                .scaleY(1f)
                                .setDuration(250)
                                .start()
                )
                .start();

        // The title and message start transparent and shifted down by 35 and 25 pixels, then rise
        // into place over 450 ms each. They start at 450 ms and 650 ms, so the message begins as
        // the check mark's first phase ends.
        registerSuccessTitle.setAlpha(
                0f
        );

        registerSuccessTitle.setTranslationY(
                35f
        );

        registerSuccessTitle.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(450)
                .setDuration(450)
                .start();

        registerSuccessMessage.setAlpha(
                0f
        );

        registerSuccessMessage.setTranslationY(
                25f
        );

        registerSuccessMessage.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(650)
                .setDuration(450)
                .start();

        // Plays a 350 ms acknowledgement tone on the notification stream at volume 90 of
        // ToneGenerator's 0 to 100 range. The generator is released on the main looper after 700
        // ms, twice the tone length, so the release does not cut the tone short. Any failure is
        // ignored, and the success screen stays without sound.
        try {
            ToneGenerator toneGenerator =
                    new ToneGenerator(
                            AudioManager.STREAM_NOTIFICATION,
                            90
                    );

            toneGenerator.startTone(
                    ToneGenerator.TONE_PROP_ACK,
                    350
            );

            new Handler(
                    Looper.getMainLooper()
            ).postDelayed(
                    toneGenerator::release,
                    700
            );

        } catch (Exception ignored) {
        }
    }

    /**
     * Server check for step 1, called only after the local email and password checks pass. A
     * language must be selected, because its value is part of the body. Next is disabled and
     * relabelled while the request runs, and every outcome restores it.
     */
    private void validateStepOne() {
        int languagePosition =
                registerLanguageSpinner
                        .getSelectedItemPosition();

        if (
                languagePosition < 0
                        || languagePosition >= languageValues.size()
        ) {
            Toast.makeText(
                    this,
                    getString(R.string.register_select_language),
                    Toast.LENGTH_SHORT
            ).show();
            return;
        }

        // Clears the inline email error before the new check, so a message from an earlier attempt
        // does not linger next to a changed email.
        registerEmailError.setVisibility(View.GONE);
        registerEmailError.setText("");

        registerNextButton.setEnabled(false);
        registerNextButton.setText(R.string.register_checking);

        new Thread(() -> {
            try {
                JSONObject body =
                        new JSONObject();

                body.put(
                        "registration_token",
                        registrationToken
                );

                body.put(
                        "email",
                        registerEmailInput.getText()
                                .toString()
                                .trim()
                );

                body.put(
                        "password",
                        registerPasswordInput.getText()
                                .toString()
                );

                body.put(
                        "confirmation",
                        registerConfirmPasswordInput.getText()
                                .toString()
                );

                body.put(
                        "language",
                        languageValues.get(
                                languagePosition
                        )
                );

                JSONObject response =
                        Api.request(
                                this,
                                "register_validate.php",
                                "POST",
                                body.toString()
                        );

                runOnUiThread(() -> {
                    registerNextButton.setEnabled(
                            true
                    );

                    registerNextButton.setText(
                            R.string.register_next
                    );

                    boolean success =
                            response.optBoolean(
                                    "success",
                                    false
                            );

                    // Only a true success flag advances to step 2. Anything else falls through to
                    // the error handling below with the server's field and message.
                    if (success) {
                        registerEmailError.setVisibility(
                                View.GONE
                        );

                        registerStep1.setVisibility(
                                View.GONE
                        );

                        registerStep2.setVisibility(
                                View.VISIBLE
                        );

                        registerStepText.setText(
                                R.string.register_step_2
                        );

                        return;
                    }

                    String field =
                            response.optString(
                                    "field",
                                    ""
                            );

                    String message =
                            response.optString(
                                    "message",
                                    getString(R.string.register_check_information)
                            );

                    // When the server names the email field, its translated message appears under
                    // the email input and focus moves there. Any other field, or none, gets a long
                    // toast instead.
                    if (field.equals("email")) {
                        registerEmailError.setText(
                                translateServerMessage(message)
                        );

                        registerEmailError.setVisibility(
                                View.VISIBLE
                        );

                        registerEmailInput.requestFocus();
                    } else {
                        Toast.makeText(
                                this,
                                translateServerMessage(message),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });

            } catch (Exception error) {
                // Network or parse failures restore Next and show the exception text, or the
                // validate-failed string, without translation.
                runOnUiThread(() -> {
                    registerNextButton.setEnabled(
                            true
                    );

                    registerNextButton.setText(
                            R.string.register_next
                    );

                    String message =
                            error.getMessage();

                    Toast.makeText(
                            this,
                            message == null
                                    ? getString(R.string.register_validate_failed)
                                    : message,
                            Toast.LENGTH_LONG
                    ).show();
                });
            }
        }).start();
    }

    /**
     * Scores the password from 0 to 4, one point per rule, with upper and lower case together
     * counting as a single rule. Example: "abcdefg1" scores 2 (digit, length), "Abcdefg1" scores
     * 3, and "Abcdef1!" scores 4. The score becomes the bar's progress, so the bar's maximum
     * decides how full a score of 4 looks.
     */
    private void updatePasswordStrength(
            String password
    ) {
        boolean hasLower =
                password.matches(".*[a-z].*");

        boolean hasUpper =
                password.matches(".*[A-Z].*");

        boolean hasDigit =
                password.matches(".*[0-9].*");

        boolean hasSpecial =
                password.matches(
                        ".*[!@#$%^&*?_~].*"
                );

        boolean hasMinimumLength =
                password.length() >= 8;

        int score = 0;

        boolean hasCaseRule =
                hasLower && hasUpper;

        if (hasCaseRule) {
            score++;
        }

        if (hasDigit) {
            score++;
        }

        if (hasSpecial) {
            score++;
        }

        if (hasMinimumLength) {
            score++;
        }

        passwordStrengthBar.setProgress(
                score
        );

        updatePasswordRule(
                passwordRuleCase,
                hasCaseRule,
                getString(R.string.register_rule_case)
        );

        updatePasswordRule(
                passwordRuleNumber,
                hasDigit,
                getString(R.string.register_rule_number)
        );

        updatePasswordRule(
                passwordRuleSpecial,
                hasSpecial,
                getString(R.string.register_rule_special)
        );

        updatePasswordRule(
                passwordRuleLength,
                hasMinimumLength,
                getString(R.string.register_rule_length)
        );
    }

    /**
     * A met rule gets a check-mark prefix and the success colour; an unmet rule gets an open
     * circle and the secondary text colour. The rule text itself comes from string resources.
     */
    private void updatePasswordRule(
            TextView ruleView,
            boolean satisfied,
            String text
    ) {
        if (satisfied) {
            ruleView.setText(
                    "✓ " + text
            );

            ruleView.setTextColor(
                    getColor(R.color.success)
            );

        } else {
            ruleView.setText(
                    "○ " + text
            );

            ruleView.setTextColor(
                    getColor(R.color.text_secondary)
            );
        }
    }

    /**
     * Mirrors the header back button's step chain. Only from step 1, the loading view or the
     * success screen does it fall through to the default handler, which closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (registerStep4.getVisibility() == View.VISIBLE) {
            registerStep4.setVisibility(View.GONE);
            registerStep3.setVisibility(View.VISIBLE);
            registerStepText.setText(R.string.register_step_3);
            return;
        }

        if (registerStep3.getVisibility() == View.VISIBLE) {
            registerStep3.setVisibility(View.GONE);
            registerStep2.setVisibility(View.VISIBLE);
            registerStepText.setText(R.string.register_step_2);
            return;
        }

        if (registerStep2.getVisibility() == View.VISIBLE) {
            registerStep2.setVisibility(View.GONE);
            registerStep1.setVisibility(View.VISIBLE);
            registerStepText.setText(R.string.register_step_1);
            return;
        }

        super.onBackPressed();
    }

    /**
     * When LanguageManager reports Arabic, known English messages from the server and the app are
     * mapped to fixed Arabic text. Null or blank input gives "". In any other language the message
     * comes back unchanged. Matching uses lower-case substrings, and the first hit wins.
     */
    private String translateServerMessage(String message) {
        if (message == null || message.trim().isEmpty()) {
            return "";
        }

        if (!LanguageManager.isArabic(this)) {
            return message;
        }

        String normalized = message.trim();
        String lowerMessage = normalized.toLowerCase(Locale.US);

        // A leading "success:" label is removed before matching. Example: "Success: Registration
        // Successful! Check your email for login details" yields lower-case text containing both
        // phrases, which gives the two-line Arabic result below.
        if (lowerMessage.startsWith("success:")) {
            lowerMessage = normalized.substring("success:".length()).trim().toLowerCase(Locale.US);
        }

        // Checks run top to bottom and return on the first substring hit, so a more specific
        // phrase has to sit above any shorter phrase it contains.
        if (lowerMessage.contains("email already exists")) {
            return "البريد الإلكتروني موجود بالفعل";
        }

        if (lowerMessage.contains("verification captcha is wrong")) {
            return "رمز التحقق غير صحيح";
        }

        if (lowerMessage.contains("invalid captcha")) {
            return "رمز التحقق غير صحيح";
        }

        if (lowerMessage.contains("captcha is wrong")) {
            return "رمز التحقق غير صحيح";
        }

        if (lowerMessage.contains("please check your information")) {
            return "يرجى التحقق من المعلومات المدخلة";
        }

        if (lowerMessage.contains("registration failed")) {
            return "فشل إنشاء الحساب";
        }

        if (lowerMessage.contains("could not validate information")) {
            return "تعذر التحقق من المعلومات";
        }

        if (lowerMessage.contains("could not load registration information")) {
            return "تعذر تحميل معلومات التسجيل";
        }

        if (lowerMessage.contains("could not load states")) {
            return "تعذر تحميل الولايات";
        }

        if (lowerMessage.contains("could not load cities")) {
            return "تعذر تحميل المدن";
        }

        if (lowerMessage.contains("captcha is not available")) {
            return "رمز التحقق غير متاح";
        }

        if (lowerMessage.contains("could not display captcha")) {
            return "تعذر عرض رمز التحقق";
        }

        if (lowerMessage.contains("please agree to the terms of service")) {
            return "يرجى الموافقة على شروط الخدمة";
        }

        if (lowerMessage.contains("enter the verification code")) {
            return "أدخل رمز التحقق";
        }

        if (lowerMessage.contains("invalid registration information")) {
            return "معلومات التسجيل غير صالحة";
        }

        if (lowerMessage.contains("enter your email")) {
            return "أدخل بريدك الإلكتروني";
        }

        if (lowerMessage.contains("passwords do not match")) {
            return "كلمتا المرور غير متطابقتين";
        }

        if (lowerMessage.contains("complete all required billing fields")) {
            return "أكمل جميع حقول الفوترة المطلوبة";
        }

        if (lowerMessage.contains("select country, state and city")) {
            return "اختر الدولة والولاية والمدينة";
        }

        if (lowerMessage.contains("enter your mobile number")) {
            return "أدخل رقم هاتفك";
        }

        if (lowerMessage.contains("select language")) {
            return "اختر اللغة";
        }

        if (lowerMessage.contains("password must contain at least 8 characters")) {
            return "يجب أن تحتوي كلمة المرور على 8 أحرف على الأقل، وحرف كبير، وحرف صغير، ورقم، ورمز خاص";
        }

        // Both spellings of the success phrase match. If the message also asks the user to check
        // their email, the two-sentence form is returned.
        if (
                lowerMessage.contains("registration successfull")
                        || lowerMessage.contains("registration successful")
        ) {
            if (lowerMessage.contains("check your email for login details")) {
                return "تم إنشاء الحساب بنجاح.\nتحقق من بريدك الإلكتروني للحصول على بيانات تسجيل الدخول.";
            }

            return "تم إنشاء الحساب بنجاح.";
        }

        if (lowerMessage.contains("check your email for login details")) {
            return "تحقق من بريدك الإلكتروني للحصول على بيانات تسجيل الدخول.";
        }

        // Unmatched text is returned exactly as received, untrimmed and with its original case, so
        // unlisted messages stay in English even in Arabic mode.
        return message;
    }
    /**
     * Uses the JDK locale data to name a two-letter country code in Arabic. Example: " sd " is
     * trimmed and upper-cased to "SD", and Locale("", "SD").getDisplayCountry in Arabic gives the
     * Arabic name. Other code lengths, an empty result, a result equal to the code, or any
     * exception return the server's name.
     */
    private String translateCountryName(
            String countryCode,
            String fallbackName
    ) {
        if (!LanguageManager.isArabic(this)) {
            return fallbackName;
        }

        if (
                countryCode == null
                        || countryCode.trim().length() != 2
        ) {
            return fallbackName;
        }

        try {
            String normalizedCountryCode =
                    countryCode.trim()
                            .toUpperCase(Locale.US);

            Locale arabicLocale =
                    new Locale("ar");

            Locale countryLocale =
                    new Locale(
                            "",
                            normalizedCountryCode
                    );

            String translatedCountryName =
                    countryLocale.getDisplayCountry(
                            arabicLocale
                    );

            // getDisplayCountry returns the code itself when it has no name for it, and this check
            // treats that as no translation.
            if (
                    translatedCountryName == null
                            || translatedCountryName.trim().isEmpty()
                            || translatedCountryName.equalsIgnoreCase(
                            countryCode
                    )
            ) {
                return fallbackName;
            }

            return translatedCountryName;

        } catch (Exception ignored) {
            return fallbackName;
        }
    }

    // Arabic display names for known state and city spellings; others are returned unchanged.
    private String translateRegionName(String sourceName) {
        if (!LanguageManager.isArabic(this)) {
            return sourceName;
        }

        if (sourceName == null) {
            return "";
        }

        // The trimmed value must match a case exactly, including accents and apostrophes; several
        // spellings of one place lead to the same Arabic name. On no match the original, untrimmed
        // name is returned. A null name becomes "" only in Arabic mode; otherwise null is passed
        // back.
        String value = sourceName.trim();

        switch (value) {
            case "White Nile":
                return "النيل الأبيض";

            case "Jalqni":
            case "Jalqani":
                return "جلقني";

            case "Kinana":
            case "Kināna":
                return "كنانة";

            case "Kurmuk":
                return "الكرمك";

            case "Al Jazirah":
            case "Al Jazeirah":
            case "Gezira":
                return "الجزيرة";

            case "Marawi":
            case "Merowe":
                return "مروي";

            case "Maurno":
            case "Maiurno":
            case "Mayirno":
                return "مايرنو";

            case "Muglad":
            case "Al Mijlad":
            case "Al Muglad":
                return "المجلد";

            case "El Bauga":
            case "Al Bauga":
                return "الباوقة";

            case "El Daein":
            case "Ed Daein":
            case "Al Daein":
                return "الضعين";

            case "El Damer":
            case "Ed Damer":
            case "Ad Damer":
                return "الدامر";

            case "El Obeid":
            case "El Ubayyid":
            case "Al Ubayyid":
                return "الأبيض";

            case "Al Dabbah":
            case "Ad-Dabbah":
            case "Ad Dabbah":
                return "الدبة";

            case "South Kordofan":
                return "جنوب كردفان";

            case "Al Duwaym":
            case "Ed Dueim":
            case "Ad-Duwaym":
            case "Ad Douiem":
                return "الدويم";

            case "Al Fasher":
            case "El Fasher":
                return "الفاشر";

            case "Sennar":
            case "Sinnar":
                return "سنار";

            case "Shendi":
                return "شندي";

            case "Suakin":
            case "Sawakin":
            case "Sawākin":
                return "سواكن";

            case "River Nile":
                return "نهر النيل";

            case "Talodi":
                return "تلودي";

            case "Marabba":
            case "Marabbah":
                return "مربعة";

            case "Khartoum":
                return "الخرطوم";

            case "Al Lagowa":
            case "Al Lagowa'a":
                return "لقاوة";

            case "Red Sea":
                return "البحر الأحمر";

            case "Wad Rawah":
                return "ود راوة";

            case "Um Ruwaba":
            case "Umm Ruwaba":
                return "أم روابة";

            case "Al Qitena":
            case "Al Qiţena":
            case "Al Gitaina":
            case "Al Giteina":
                return "القطينة";

            case "Ad Damazin":
            case "Damazin":
            case "Ad-Damazin":
                return "الدمازين";

            case "Abū Zabad":
            case "Abu Zabad":
                return "أبو زبد";

            case "Umm Kaddadah":
            case "Um Kaddadah":
                return "أم كدادة";

            case "West Darfur":
                return "غرب دارفور";

            case "El Geneina":
            case "Al Junaynah":
            case "Geneina":
                return "الجنينة";

            case "Al Kiremit al ‘Arakiyyīn":
            case "Al Kiremit al Arakiyyin":
            case "Al Kiremit Al Arakiyin":
                return "الكريمت العركيين";

            case "Ruseris":
            case "Ar Ruseris":
            case "Roseires":
            case "Ar-Ruseris":
                return "الروصيرص";

            case "Dilling":
            case "Dillinj":
                return "الدلنج";

            case "Karma an Nuzul":
            case "Karmah an Nuzul":
                return "كرمة النزل";

            case "Al Hasaheisa":
                return "الحصاحيصا";

            case "Dongola":
                return "دنقلا";

            case "Central Darfur":
                return "وسط دارفور";

            case "Tandalti":
            case "Tandaltī":
                return "تندلتي";

            case "Blue Nile":
                return "النيل الأزرق";

            case "Al Fulah":
                return "الفولة";

            case "Al Nuhud":
            case "En Nahud":
            case "An Nuhud":
            case "An Nuhūd":
                return "النهود";

            case "Wad Madani":
            case "Wad Medani":
                return "ود مدني";

            case "Al Rahad":
            case "Ar Rahad":
            case "Ar-Rahad":
                return "الرهد";

            case "Wad az Zaki":
            case "Wad az Zāki":
            case "Wad Al Zaki":
                return "ود الزاكي";

            case "El Matama":
            case "Al Matamma":
            case "Al Mātamah":
                return "المتمة";

            case "Al Qadarif":
            case "Gadarif":
            case "Gedaref":
                return "القضارف";

            case "El Kawa":
            case "Al Kawa":
                return "الكوة";

            case "Ad-Dindar":
            case "Ad Dindar":
            case "Dinder":
                return "الدندر";

            case "Argo":
                return "أرقو";

            case "Doka":
                return "دوكة";

            case "Suki":
            case "As Suki":
            case "As-Suki":
                return "السوكي";

            case "Abu Jubayhah":
            case "Abu Jibeha":
                return "أبو جبيهة";

            case "Aroma":
                return "أروما";

            case "Barah":
            case "Bārah":
                return "بارا";

            case "Kosti":
                return "كوستي";

            case "Kutum":
                return "كتم";

            case "Nyala":
                return "نيالا";

            case "Rabak":
                return "ربك";

            case "Singa":
                return "سنجة";

            case "Tokar":
            case "Tokār":
                return "طوكر";

            case "Wagar":
                return "وَقر";

            case "Al Hilaliya":
            case "Al Hilāliya":
                return "الهلالية";

            case "North Kordofan":
                return "شمال كردفان";

            case "Port Sudan":
                return "بورتسودان";

            case "Al Hawatah":
            case "Al Hawātah":
                return "الحواتة";

            case "Al Manaqil":
            case "Al Manāqil":
                return "المناقل";

            case "North Darfur":
                return "شمال دارفور";

            case "Um Jar Al Gharbiyya":
            case "Umm Jar Al Gharbiyya":
                return "أم جر الغربية";

            case "Kadugli":
            case "Kaduglii":
                return "كادوقلي";

            case "Kassala":
                return "كسلا";

            case "South Darfur":
                return "جنوب دارفور";

            case "Al Masallamiya":
            case "Al Masallamiyya":
                return "المسلمية";

            case "Kureima":
            case "Kuraymah":
                return "كريمة";

            case "Zalingei":
            case "Zalinjay":
                return "زالنجي";

            case "West Kordofan":
                return "غرب كردفان";

            case "Gereida":
            case "Gereda":
                return "قريضة";

            case "Northern":
                return "الشمالية";

            case "East Darfur":
                return "شرق دارفور";

            case "Atbara":
                return "عطبرة";

            case "Berber":
                return "بربر";

            case "Gebeit":
                return "جبيت";

            // Unlisted names fall back to the source text, so new regions from the server appear
            // in the server's spelling.
            default:
                return sourceName;
        }
    }

    /**
     * One shared focus listener is attached to all ten text inputs. The spinners and the terms
     * checkbox do not get it.
     */
    private void setupKeyboardScrolling() {
        // Scrolls a focused field into view once the soft keyboard has had time to open.
        View.OnFocusChangeListener keyboardFocusListener =
                (view, hasFocus) -> {
                    // Only gaining focus scrolls. Losing focus, or a missing scroll view, does
                    // nothing.
                    if (!hasFocus || registerScrollView == null) {
                        return;
                    }

                    registerScrollView.postDelayed(
                            () -> {
                                // The field's bounds are converted into the scroll view's content
                                // coordinates, so top becomes the field's distance from the start
                                // of the scrolling content.
                                Rect visibleRect =
                                        new Rect();

                                view.getDrawingRect(
                                        visibleRect
                                );

                                registerScrollView.offsetDescendantRectToMyCoords(
                                        view,
                                        visibleRect
                                );

                                // 32 dp converted to pixels. At density 2.0 that is 64, so a field
                                // whose top is at 500 scrolls to 436; a field at 40 would give
                                // -24, which is clamped to 0.
                                int extraSpace =
                                        (int) (
                                                32
                                                        * getResources()
                                                        .getDisplayMetrics()
                                                        .density
                                        );

                                registerScrollView.smoothScrollTo(
                                        0,
                                        Math.max(
                                                0,
                                                visibleRect.top
                                                        - extraSpace
                                        )
                                );
                            },
                            250
                    );
                };

        registerEmailInput.setOnFocusChangeListener(
                keyboardFocusListener
        );

        registerPasswordInput.setOnFocusChangeListener(
                keyboardFocusListener
        );

        registerConfirmPasswordInput.setOnFocusChangeListener(
                keyboardFocusListener
        );

        registerFirstNameInput.setOnFocusChangeListener(
                keyboardFocusListener
        );

        registerLastNameInput.setOnFocusChangeListener(
                keyboardFocusListener
        );

        registerAddress1Input.setOnFocusChangeListener(
                keyboardFocusListener
        );

        registerAddress2Input.setOnFocusChangeListener(
                keyboardFocusListener
        );

        registerZipInput.setOnFocusChangeListener(
                keyboardFocusListener
        );

        registerPhoneInput.setOnFocusChangeListener(
                keyboardFocusListener
        );

        registerCaptchaInput.setOnFocusChangeListener(
                keyboardFocusListener
        );
    }
}
