/*
 * Drives the multi-step registration screen against the stub shop server. The helpers keep one
 * RegisterActivity in a field: open creates it and waits for its language list, type fills an
 * input by id, shown tests visibility and stepOne submits the first step. The tests cover a full
 * registration with a captcha retry followed by a sign-in, a late address answer for a country
 * already left, and the step-one refusals.
 */
package com.zenvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.zenvorix.stub.ShopServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RegisterActivityTest extends ShopTest {

    /**
     * Set by open, which each test calls before any helper that reads it.
     */
    private RegisterActivity register;

    private void type(int id, String text) {
        ((EditText) register.findViewById(id)).setText(text);
    }

    private boolean shown(int id) {
        return register.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void open() {
        register = Robolectric.setupActivity(RegisterActivity.class);
        Spinner language = register.findViewById(R.id.registerLanguageSpinner);
        // The language spinner is filled asynchronously; the steps wait until it holds its two
        // entries so they do not act on a half-built form.
        waitFor(() -> language.getCount() == 2);
    }

    /**
     * Fills email, password and confirmation and taps next; the caller checks whether the form
     * moved on.
     */
    private void stepOne(String email, String password, String confirmation) {
        type(R.id.registerEmailInput, email);
        type(R.id.registerPasswordInput, password);
        type(R.id.registerConfirmPasswordInput, confirmation);
        register.findViewById(R.id.registerNextButton).performClick();
    }

    @Test
    public void newAccountRegistersThroughAllStepsThenSignsIn() throws Exception {
        open();
        stepOne("new.user@example.com", "Newuser@2026", "Newuser@2026");
        waitFor(() -> shown(R.id.registerStep2));

        type(R.id.registerFirstNameInput, "Amal");
        type(R.id.registerLastNameInput, "Osman");
        type(R.id.registerAddress1Input, "Street 15");
        type(R.id.registerZipInput, "11111");
        Spinner city = register.findViewById(R.id.registerCitySpinner);
        // The city list loads after step two opens. Pressing next earlier would send no city, and
        // the later check expects Khartoum, the city the spinner has selected once it is filled.
        waitFor(() -> city.getCount() > 0);
        register.findViewById(R.id.registerNextStep2Button).performClick();
        type(R.id.registerPhoneInput, "+249912345678");
        register.findViewById(R.id.registerNextStep3Button).performClick();
        // Step three leads to step four, where the captcha picture must already be set.
        assertNotNull(((ImageView) register.findViewById(R.id.registerCaptchaImage)).getDrawable());

        ((CheckBox) register.findViewById(R.id.registerTermsCheck)).setChecked(true);
        // "O" is never drawn, so this answer is always wrong; the same picture stays for a retry.
        type(R.id.registerCaptchaInput, "WORD");
        register.findViewById(R.id.registerSubmitButton).performClick();
        waitFor(() -> "Verification captcha is wrong".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // After the wrong answer the form must stay on step four, so the same captcha can be
        // answered again.
        waitFor(() -> shown(R.id.registerStep4));

        JSONObject captchas = server.data.getJSONObject("captchas");
        // The answer is read from the stub server's captchas store, taking the value under its
        // first key, which is the picture the retry still shows.
        type(R.id.registerCaptchaInput, captchas.getString(captchas.keys().next()));
        register.findViewById(R.id.registerSubmitButton).performClick();
        waitFor(() -> shown(R.id.registerSuccessView));
        assertEquals("Registration successful. Check your email for login details.",
                text(register, R.id.registerSuccessMessage));
        JSONObject account = server.account("new.user@example.com");
        assertEquals("newuser", account.getString("username"));
        assertEquals("Khartoum", account.getString("city"));
        // Exactly one mail must be stored for the new account, matching the success message's
        // promise of login details by email.
        assertEquals(1, server.owned("mails", account).length());

        // Signs in with the email as the username, proving the new password works.
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.usernameInput)).setText("new.user@example.com");
        ((EditText) login.findViewById(R.id.passwordInput)).setText("Newuser@2026");
        login.findViewById(R.id.loginButton).performClick();
        // The stored API token appears only once the sign-in has finished.
        waitFor(() -> Api.token(login) != null);

        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        waitFor(() -> profile.findViewById(R.id.saveProfileButton).isEnabled());
        // The profile must show the phone entered in step three and the country chosen by default
        // in step two.
        assertEquals("+249912345678", text(profile, R.id.phoneInput));
        assertEquals("SD", text(profile, R.id.countryInput));
    }

    @Test
    public void statesOfACountryLeftWhileTheyLoadStayOff() throws Exception {
        open();
        stepOne("new.user@example.com", "Newuser@2026", "Newuser@2026");
        waitFor(() -> shown(R.id.registerStep2));
        Spinner country = register.findViewById(R.id.registerCountrySpinner);
        Spinner state = register.findViewById(R.id.registerStateSpinner);
        Spinner city = register.findViewById(R.id.registerCitySpinner);
        waitFor(() -> city.getCount() > 0);

        // The latch holds back the address answer for the country about to be chosen; answerLate
        // releases it later.
        CountDownLatch unitedStates = ShopServer.hold("/api/register_address.php");
        country.setSelection(1);
        // Waiting on holding makes sure the held request for position 1 is in flight before the
        // selection moves to position 2.
        waitFor(() -> !ShopServer.holding("/api/register_address.php"));
        country.setSelection(2);
        waitFor(() -> state.getCount() == 1);
        // The held answer for position 1 arrives only after position 2's states are shown. The
        // asserts below require it to be ignored, leaving Ontario as the only state.
        answerLate(unitedStates);
        assertEquals(1, state.getCount());
        assertEquals("Ontario", state.getItemAtPosition(0));
    }

    @Test
    public void stepOneMistakesAreRefusedWithTheirMessages() {
        open();
        // Different password and confirmation are refused with a toast before anything is sent to
        // the server.
        stepOne("demo@example.com", "Demo@12345", "Demo@12346");
        assertEquals(register.getString(R.string.register_password_mismatch), ShadowToast.getTextOfLatestToast());

        // Matching passwords with an email the stub already holds: the server refuses it, and the
        // error shows beside the email while step one stays open.
        stepOne("demo@example.com", "Demo@12345", "Demo@12345");
        waitFor(() -> shown(R.id.registerEmailError));
        assertEquals("Email already exists", text(register, R.id.registerEmailError));
        assertEquals(View.VISIBLE, register.findViewById(R.id.registerStep1).getVisibility());
    }
}
