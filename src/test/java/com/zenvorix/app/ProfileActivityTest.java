/*
 * Covers the profile screen's tabs: edit profile, password, order PIN, two-step sign-in, Telegram
 * pairing and login security. open signs in as demo, waits for the save button to enable, then
 * switches tab. tap clicks and waits for the toast count to rise, so each answer is checked before
 * the next action. Results are checked on screen and in demo's account JSON on the server, and
 * password and security changes are proven by later sign-in attempts through signInWith. Native
 * graphics mode is set for the saved screenshot and the QR check.
 */
package com.zenvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.zenvorix.stub.StartApp;
import com.zenvorix.stub.Totp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileActivityTest extends ShopTest {

    private ProfileActivity open(int tab) throws Exception {
        signIn("demo");
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        // The save button stays disabled until the profile has loaded, so it serves as a ready
        // signal before any tab is touched.
        waitFor(() -> profile.findViewById(R.id.saveProfileButton).isEnabled());
        profile.findViewById(tab).performClick();
        return profile;
    }

    private static void type(ProfileActivity profile, int id, String value) {
        ((EditText) profile.findViewById(id)).setText(value);
    }

    /** Taps the view and waits for the toast that the answer brings. */
    private void tap(ProfileActivity profile, int id, String expectedToast) {
        // The count is taken before the click because the latest toast may be an older one with
        // the same text.
        int shown = ShadowToast.shownToastCount();
        profile.findViewById(id).performClick();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Presses the positive button of the latest alert dialog; callers take the toast count first,
     * because the answer's toast follows the press.
     */
    private static void confirmDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private JSONObject demo() throws Exception {
        return server.account("demo");
    }

    @Test
    public void profileIsSavedAndShownAgainAfterReopening() throws Exception {
        ProfileActivity profile = open(R.id.tabEditProfile);
        assertEquals("demo", text(profile, R.id.profileUsername));
        assertEquals("Sam", text(profile, R.id.firstNameInput));
        type(profile, R.id.firstNameInput, "Jordan");
        type(profile, R.id.cityInput, "Austin");
        // The limit 25 comes back formatted as 25.00, and spinner index 9 is French.
        type(profile, R.id.creditLimitInput, "25");
        ((Spinner) profile.findViewById(R.id.languageSpinner)).setSelection(9);
        ((CheckBox) profile.findViewById(R.id.newsletterCheck)).setChecked(true);
        tap(profile, R.id.saveProfileButton, profile.getString(R.string.profile_saved));

        // A fresh sign-in and a new activity mean the values are read back from the server, not
        // from the old screen.
        ProfileActivity again = open(R.id.tabEditProfile);
        assertEquals("Jordan", text(again, R.id.firstNameInput));
        assertEquals("Austin", text(again, R.id.cityInput));
        assertEquals("25.00", text(again, R.id.creditLimitInput));
        assertEquals("French", ((Spinner) again.findViewById(R.id.languageSpinner)).getSelectedItem());
        assertTrue(((CheckBox) again.findViewById(R.id.newsletterCheck)).isChecked());
        StartApp.screenshot(again, "target/profile.png");
    }

    /**
     * Puts the same value in both new and confirm, so only server-side checks can refuse it.
     */
    private void changePassword(ProfileActivity profile, String current, String next, String toast) {
        type(profile, R.id.currentPasswordInput, current);
        type(profile, R.id.newPasswordInput, next);
        type(profile, R.id.confirmPasswordInput, next);
        tap(profile, R.id.changePasswordButton, toast);
    }

    @Test
    public void afterAPasswordChangeOnlyTheNewOneSignsIn() throws Exception {
        ProfileActivity profile = open(R.id.tabChangePassword);
        changePassword(profile, "Demo@1234", "Newer#5678", profile.getString(R.string.profile_password_changed));
        // Clearing the token makes the next login screen ask for credentials instead of forwarding
        // to home.
        Api.saveToken(context, null);

        LoginActivity old = signInWith("Demo@1234");
        waitFor(() -> !text(old, R.id.statusText).isEmpty());
        assertEquals(old.getString(R.string.invalid_credentials), text(old, R.id.statusText));
        assertNull(Api.token(context));
        signInWith("Newer#5678");
        waitFor(() -> Api.token(context) != null);
    }

    @Test
    public void aWrongCurrentPasswordOrAWeakNewOneIsRefused() throws Exception {
        ProfileActivity profile = open(R.id.tabChangePassword);
        changePassword(profile, "Wrong@1234", "Newer#5678", "Current password is incorrect");
        changePassword(profile, "Demo@1234", "newer5678", "Password must include at least one uppercase letter");
        // Both refusals leave the stored password unchanged.
        assertEquals("Demo@1234", demo().getString("password"));
    }

    @Test
    public void orderPinIsChangedOnlyWithTheCurrentOne() throws Exception {
        ProfileActivity profile = open(R.id.tabMasterPin);
        // The wrong PIN 9999 is tried first and refused, then 1234 succeeds, and 4321 ends up
        // stored.
        for (String current : new String[] {"9999", "1234"}) {
            type(profile, R.id.currentPinInput, current);
            type(profile, R.id.newPinInput, "4321");
            type(profile, R.id.confirmPinInput, "4321");
            tap(profile, R.id.changePinButton, current.equals("1234")
                    ? profile.getString(R.string.profile_pin_changed) : "Current PIN is incorrect");
        }
        assertEquals("4321", demo().getString("order_pin"));
    }

    @Test
    public void twoStepTurnsOnWithACodeFromTheShownSecretAndOff() throws Exception {
        ProfileActivity profile = open(R.id.tabTwoStep);
        waitFor(() -> !text(profile, R.id.twoStepSecretText).isEmpty());
        // Stripping the label prefix leaves the bare secret used for the codes and the QR check.
        String secret = text(profile, R.id.twoStepSecretText).replace("Secret: ", "");

        // The QR image holds the key URI that an authenticator app reads.
        assertEquals("otpauth://totp/ZenvoRix%3Ademo?secret=" + secret + "&issuer=ZenvoRix",
                qr(profile, R.id.twoStepQrImage));

        // A code for ten minutes earlier (600000 ms) is refused, while one for the current time is
        // accepted.
        type(profile, R.id.twoStepOtpInput, Totp.code(secret, System.currentTimeMillis() - 600000));
        tap(profile, R.id.activateTwoStepButton, "Wrong OTP. Please enter the current 6-digit code.");
        type(profile, R.id.twoStepOtpInput, Totp.code(secret, System.currentTimeMillis()));
        tap(profile, R.id.activateTwoStepButton, profile.getString(R.string.profile_two_step_activated));
        assertEquals(View.VISIBLE, profile.findViewById(R.id.twoStepActiveContent).getVisibility());
        assertTrue(demo().getBoolean("two_step_enabled"));
        assertEquals(secret, demo().getString("two_step_secret"));

        profile.findViewById(R.id.disableTwoStepButton).performClick();
        // Only the confirm sends the request, so the count is read between the click and the
        // confirm.
        int shown = ShadowToast.shownToastCount();
        confirmDialog();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(profile.getString(R.string.profile_two_step_disabled), ShadowToast.getTextOfLatestToast());
        assertFalse(demo().getBoolean("two_step_enabled"));
        // After it is turned off, the section loads a fresh secret and shows the setup view again.
        waitFor(() -> !text(profile, R.id.twoStepSecretText).isEmpty());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.twoStepSetupContent).getVisibility());
    }

    @Test
    public void telegramIsPairedThroughTheBotLinkSetAndUnpaired() throws Exception {
        signIn("demo");
        // The controller is kept so the screen can be paused and resumed as on return from
        // Telegram.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        profile.findViewById(R.id.tabTelegram).performClick();
        View connect = profile.findViewById(R.id.connectTelegramButton);
        // Once the section loads, the connect button's tag holds the pairing URL; adding 6 to the
        // index of "start=" skips those six characters and leaves the code.
        waitFor(() -> connect.getTag() != null);
        connect.performClick();
        String pairingUrl = connect.getTag().toString();
        String code = pairingUrl.substring(pairingUrl.indexOf("start=") + 6);
        Intent telegram = Shadows.shadowOf(profile).getNextStartedActivity();
        assertEquals("tg://resolve?domain=sample_service_bot&start=" + code, telegram.getDataString());

        // The bot's side: visiting the pairing link pairs the account.
        HttpURLConnection visit = (HttpURLConnection) new URL(pairingUrl).openConnection();
        assertEquals(200, visit.getResponseCode());
        visit.disconnect();

        // Back from Telegram the screen looks again.
        controller.pause().resume();
        // Idling the main looper for 800 ms runs the delayed work queued on resume before the wait
        // begins.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        waitFor(() -> profile.findViewById(R.id.telegramConnectedContent).getVisibility() == View.VISIBLE);
        assertEquals("@sample_service_bot", text(profile, R.id.telegramAccountText));

        ((CheckBox) profile.findViewById(R.id.telegramPlaceOrderCheck)).setChecked(true);
        // Allowing orders from Telegram needs the order PIN: 9999 is refused, while 1234 saves and
        // sets telegram_place_order.
        type(profile, R.id.telegramPinInput, "9999");
        tap(profile, R.id.saveTelegramSettingsButton, "The order PIN is incorrect");
        type(profile, R.id.telegramPinInput, "1234");
        tap(profile, R.id.saveTelegramSettingsButton, profile.getString(R.string.profile_telegram_saved));
        assertTrue(demo().getBoolean("telegram_place_order"));
        // The save reloads the section, which brings the next form token.
        waitFor(() -> profile.findViewById(R.id.telegramProgress).getVisibility() == View.GONE);

        // Unpairing asks for confirmation, and optBoolean gives false once the key is gone.
        profile.findViewById(R.id.disconnectTelegramButton).performClick();
        int shown = ShadowToast.shownToastCount();
        confirmDialog();
        waitFor(() -> ShadowToast.shownToastCount() > shown);
        assertEquals(profile.getString(R.string.profile_unpaired), ShadowToast.getTextOfLatestToast());
        assertFalse(demo().optBoolean("telegram_paired"));
    }

    @Test
    public void loginSecurityIsSavedReadBackAndReset() throws Exception {
        ProfileActivity profile = open(R.id.tabLoginSecurity);
        Spinner countries = profile.findViewById(R.id.loginCountrySpinner);
        // The country list comes from a request, and more than one entry means it has loaded.
        waitFor(() -> countries.getCount() > 1);
        type(profile, R.id.ipRangeInput, "10.0.0.0/8, 192.168.1.5");
        tap(profile, R.id.saveLoginSecurityButton, profile.getString(R.string.profile_security_saved));
        // France is chosen by its label, since its position depends on the server's list.
        for (int i = 0; i < countries.getCount(); i++) {
            if (countries.getItemAtPosition(i).equals("France")) {
                countries.setSelection(i);
            }
        }
        tap(profile, R.id.addLoginCountryButton, profile.getString(R.string.profile_country_added));
        refusedSignIn("Sign-in from this IP address is not allowed for this account");

        ProfileActivity again = open(R.id.tabLoginSecurity);
        Spinner shown = again.findViewById(R.id.loginCountrySpinner);
        waitFor(() -> shown.getCount() > 1);
        assertEquals("10.0.0.0/8, 192.168.1.5", text(again, R.id.ipRangeInput));
        assertEquals("France", shown.getSelectedItem());
        // This address is let in, but the account's country (US) is not France.
        type(again, R.id.ipRangeInput, "127.0.0.0/8");
        tap(again, R.id.saveLoginSecurityButton, again.getString(R.string.profile_security_saved));
        refusedSignIn("Sign-in from this country is not allowed for this account");

        // refusedSignIn cleared the token, so a new sign-in is needed before the reset.
        signIn("demo");
        tap(again, R.id.resetLoginSecurityButton, again.getString(R.string.profile_security_reset));
        // The reset puts the spinner back at position 0, empties the range and removes
        // login_countries, so a plain sign-in succeeds.
        waitFor(() -> shown.getSelectedItemPosition() == 0);
        assertEquals("", text(again, R.id.ipRangeInput));
        assertFalse(demo().has("login_countries"));
        Api.saveToken(context, null);
        signInWith("Demo@1234");
        waitFor(() -> Api.token(context) != null);
    }

    /**
     * Clears the token, signs in with the original password and expects the given message with no
     * token stored.
     */
    private void refusedSignIn(String message) {
        Api.saveToken(context, null);
        LoginActivity login = signInWith("Demo@1234");
        waitFor(() -> !text(login, R.id.statusText).isEmpty());
        assertEquals(message, text(login, R.id.statusText));
        assertNull(Api.token(context));
    }
}
