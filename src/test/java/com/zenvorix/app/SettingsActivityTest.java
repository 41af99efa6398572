/*
 * Tests the Settings screen and biometric sign-in against the stub shop server, a stub Android
 * keystore provider and Robolectric's biometric shadow. Before each test the provider is installed
 * and the app's biometric preferences are opened. After each test the global night mode is reset.
 * signInByPassword leaves the post-sign-in biometric offer showing. passPrompt and cancelPrompt
 * answer whichever prompt is open, and enableFromTheOffer and enableInSettings reach that prompt
 * from the login screen or from Settings. signOutAndReturn brings back a login screen whose
 * automatic prompt has opened. The tests cover the theme, the language, the last login record,
 * enabling, failing, refusing, key invalidation and turning biometric off.
 */
package com.zenvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.hardware.biometrics.BiometricPrompt;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.biometric.BiometricViewModel;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.zenvorix.stub.AndroidKeyStoreProvider;
import com.zenvorix.stub.ShopServer;
import com.zenvorix.stub.StartApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.security.KeyStore;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest extends ShopTest {

    /**
     * The app's biometric preferences file; tests read biometric_enabled and credential_encrypted
     * from it to check what the device kept.
     */
    private SharedPreferences biometricPrefs;

    @Before
    public void freshDevice() {
        // Each test installs the stub keystore provider before any screen opens; enrolBiometric
        // later acts on it.
        AndroidKeyStoreProvider.install();
        biometricPrefs = context.getSharedPreferences("lol_biometric_settings", 0);
    }

    @After
    public void systemTheme() {
        // The night mode is AppCompat's static state, kept by the sandbox across tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * ShadowAlertDialog keeps the latest dialog statically, so this can be a dialog from an
     * earlier step or null before any has been shown.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Reads the fill colour of the scroll view's GradientDrawable background, used to compare the
     * day and night screens.
     */
    private static int screenColour(Activity settings) {
        GradientDrawable screen = (GradientDrawable) settings.findViewById(R.id.settingsScrollView).getBackground();
        return screen.getColor().getDefaultColor();
    }

    private LoginActivity signInByPassword() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.usernameInput)).setText("demo");
        ((EditText) login.findViewById(R.id.passwordInput)).setText("Demo@1234");
        login.findViewById(R.id.loginButton).performClick();
        // The sign-in ends with the biometric offer dialog showing; callers accept or decline it
        // through its buttons.
        waitFor(() -> dialog() != null && dialog().isShowing());
        return login;
    }

    /**
     * Answers the open prompt as a recognised finger would. The shadow's own success carries no
     * CryptoObject, so the framework callback it captured gets the cipher the app handed to the
     * prompt (kept in androidx's view model), unlocked as the device would unlock it.
     */
    private void passPrompt(FragmentActivity activity) {
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // The shadow's current session holds the framework callback, which must be read before
        // reset clears the session.
        Object session = ReflectionHelpers.getStaticField(ShadowBiometricPrompt.class, "currentAuthenticateSession");
        BiometricPrompt.AuthenticationCallback callback = ReflectionHelpers.getField(session, "callback");
        androidx.biometric.BiometricPrompt.CryptoObject crypto = ReflectionHelpers.callInstanceMethod(
                new ViewModelProvider(activity).get(BiometricViewModel.class), "getCryptoObject");
        // Resetting before answering means a later wait for getCurrentPrompt sees only a prompt
        // opened after this one.
        ShadowBiometricPrompt.reset();
        callback.onAuthenticationSucceeded(ReflectionHelpers.callConstructor(BiometricPrompt.AuthenticationResult.class,
                ClassParameter.from(BiometricPrompt.CryptoObject.class, new BiometricPrompt.CryptoObject(crypto.getCipher())),
                ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)));
    }

    /** Signs in by password and takes the offer; returns the finished login screen. */
    private LoginActivity enableFromTheOffer() {
        LoginActivity login = signInByPassword();
        // Accepting the offer opens the prompt; once it passes, the login screen finishes and
        // hands over to home.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        passPrompt(login);
        waitFor(login::isFinishing);
        return login;
    }

    /** Answers the open prompt as the user who cancels it. */
    private void cancelPrompt() {
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // Reported as a user cancel; reset afterwards for the same reason as in passPrompt.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        ShadowBiometricPrompt.reset();
    }

    /** Taps enable in Settings and confirms the password, which opens the prompt. */
    private void enableInSettings(SettingsActivity settings) {
        settings.findViewById(R.id.biometricActionButton).performClick();
        waitFor(() -> dialog() != null && dialog().isShowing());
        // The dialog's custom view holds the password field as its second child, index 1.
        ViewGroup form = (ViewGroup) Shadows.shadowOf(dialog()).getView();
        ((EditText) form.getChildAt(1)).setText("Demo@1234");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Signs out from home; the login screen's automatic prompt opens 350 ms after it starts. */
    private LoginActivity signOutAndReturn(Activity login) {
        // Home follows the finished login screen; logging out from home returns to a new login
        // screen.
        HomeActivity home = next(login);
        home.findViewById(R.id.logoutButton).performClick();
        LoginActivity again = next(home);
        // Advancing the main looper by 350 ms lets the login screen's delayed automatic prompt
        // open before the caller answers it.
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        return again;
    }

    @Test
    public void darkThemeIsSavedAndAppliedAtTheNextStart() throws Exception {
        // A new mode recreates every activity AppCompat counts as live; the sandbox keeps that
        // list across tests, and earlier tests' screens were never destroyed.
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
        signIn("demo");
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        // Taken before the theme changes, as the day value to compare with the next screen's
        // background.
        int dayColour = screenColour(settings);
        settings.findViewById(R.id.appearanceButton).performClick();
        // Item 2 is the dark choice; the saved value and status text below confirm it.
        Shadows.shadowOf(dialog()).clickOnItem(2);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the change, so the saved value and the night mode
        // are in place before the checks.
        ShadowLooper.idleMainLooper();

        assertEquals("dark", context.getSharedPreferences("lol_app_settings", 0).getString("app_theme", ""));
        assertEquals(settings.getString(R.string.settings_dark_mode), text(settings, R.id.appearanceStatusText));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());

        // The next start: a new process begins at the default, then the application applies the
        // saved theme before the first screen.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        ((ZenvoRixApp) context).onCreate();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        SettingsActivity next = Robolectric.setupActivity(SettingsActivity.class);
        // The new screen's configuration must report night, and its background must differ from
        // the day colour read earlier.
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
                next.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
        assertEquals(next.getString(R.string.settings_dark_mode_title), text(next, R.id.currentThemeText));
        assertNotEquals(dayColour, screenColour(next));
    }

    @Test
    public void arabicIsSavedAndTurnsTheScreenRightToLeft() throws Exception {
        signIn("demo");
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("English", text(settings, R.id.settingsLanguageStatusText));
        settings.findViewById(R.id.settingsLanguageButton).performClick();
        // Item 1 picks Arabic; the choice is saved by LanguageManager and also set as AppCompat's
        // application locales.
        Shadows.shadowOf(dialog()).clickOnItem(1);

        assertEquals("ar", LanguageManager.getSavedLanguage(context));
        assertEquals("ar", AppCompatDelegate.getApplicationLocales().toLanguageTags());
        SettingsActivity next = Robolectric.setupActivity(SettingsActivity.class);
        assertEquals("العربية", text(next, R.id.settingsLanguageStatusText));
        // A screen created after the change shows the language's own name and lays out right to
        // left.
        assertEquals(View.LAYOUT_DIRECTION_RTL, next.getWindow().getDecorView().getLayoutDirection());
    }

    @Test
    public void lastLoginShowsTheServersRecordOfTheSignIn() throws Exception {
        LoginActivity login = signInByPassword();
        // Declining the offer lets the login screen go straight to home.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        HomeActivity home = next(login);
        home.findViewById(R.id.settingsButton).performClick();
        SettingsActivity settings = next(home);
        // The last login details appear only after the screen has loaded them.
        waitFor(() -> settings.findViewById(R.id.lastLoginDetails).getVisibility() == View.VISIBLE);

        // Country and time are compared with the record the stub server wrote for this sign-in,
        // and the IP is the local address the test's requests come from.
        JSONObject record = server.account("demo").getJSONObject("last_login");
        assertEquals(settings.getString(R.string.settings_recent_access), text(settings, R.id.lastLoginStatusText));
        assertEquals("127.0.0.1", text(settings, R.id.lastLoginIpText));
        assertEquals(record.getString("country"), text(settings, R.id.lastLoginCountryText));
        assertEquals(record.getString("time"), text(settings, R.id.lastLoginTimeText));
        StartApp.screenshot(settings, "target/settings.png");
    }

    @Test
    public void biometricEnabledFromTheOfferSignsInByThePromptAlone() throws Exception {
        LoginActivity first = enableFromTheOffer();
        assertTrue(server.account("demo").getBoolean("biometric_enabled"));
        assertTrue(biometricPrefs.getBoolean("biometric_enabled", false));
        // The stored credential is Base64; even decoded it must not contain the password as plain
        // text.
        String sealed = new String(Base64.decode(biometricPrefs.getString("credential_encrypted", ""), 0));
        assertFalse(sealed.contains("Demo@1234"));

        LoginActivity login = signOutAndReturn(first);
        // After signing out there is no token until the automatic prompt passes.
        assertNull(Api.token(login));
        passPrompt(login);
        waitFor(login::isFinishing);
        assertNotNull(Api.token(login));
        HomeActivity home = next(login);
        // Reaching home with the account's balance shows the prompt alone produced a working
        // session.
        waitFor(() -> text(home, R.id.balanceText).equals("$150.00"));
    }

    @Test
    public void failedPromptLeavesTheUserOnTheLoginScreenWithItsMessage() {
        LoginActivity login = signOutAndReturn(enableFromTheOffer());
        waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // A single unrecognised finger shows a retry message and keeps the prompt going; the
        // lockout error that follows replaces the message.
        ShadowBiometricPrompt.failCurrentSessionOnce();
        waitFor(() -> text(login, R.id.statusText).equals("Biometric not recognized. Try again."));
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(
                BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts. Try again later.");
        waitFor(() -> text(login, R.id.statusText).equals("Too many attempts. Try again later."));
        // After the lockout the user stays on the login screen with no token.
        assertFalse(login.isFinishing());
        assertNull(Api.token(login));
    }

    @Test
    public void theOfferLeadsHomeWhenItsPromptIsCancelledOrTheServerRefuses() throws Exception {
        LoginActivity cancelled = signInByPassword();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        cancelPrompt();
        // Cancelling the prompt still finishes the login screen toward home, but nothing is
        // enabled on the device.
        waitFor(cancelled::isFinishing);
        assertFalse(biometricPrefs.getBoolean("biometric_enabled", false));
        // Signs out so the next password sign-in starts from a fresh login screen.
        signOutAndReturn(cancelled);

        // From here the stub server refuses every biometric enable request with this message.
        server.on("biometric_enable.php", request -> ShopServer.fail("Biometric sign-in is paused"));
        LoginActivity refused = signInByPassword();
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        passPrompt(refused);
        waitFor(refused::isFinishing);
        // The server's refusal is shown as a toast, the login still leads home, and the device
        // keeps biometric off.
        assertEquals("Biometric sign-in is paused", ShadowToast.getTextOfLatestToast());
        assertTrue(next(refused) instanceof HomeActivity);
        assertFalse(biometricPrefs.getBoolean("biometric_enabled", false));
    }

    @Test
    public void aKeyThatANewFingerprintInvalidatedIsReplacedOnEnabling() throws Exception {
        // From the login screen: the automatic sign-in finds the key invalidated and forgets the
        // credential; the offer after a password sign-in then enables it again.
        LoginActivity first = enableFromTheOffer();
        // A new enrolment invalidates the key made when biometric was enabled, so the next
        // automatic sign-in cannot use it.
        AndroidKeyStoreProvider.enrolBiometric();
        LoginActivity login = signOutAndReturn(first);
        // The default of true means a false result proves the flag was written false, not merely
        // absent.
        assertFalse(biometricPrefs.getBoolean("biometric_enabled", true));
        assertNull(Api.token(login));
        enableFromTheOffer();
        assertTrue(biometricPrefs.getBoolean("biometric_enabled", false));

        // From Settings: a key left by a cancelled prompt, then a new fingerprint.
        server.account("demo").put("biometric_enabled", false);
        biometricPrefs.edit().clear().commit();
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        String enabled = settings.getString(R.string.settings_biometric_enabled);
        waitFor(() -> text(settings, R.id.biometricStatusText).equals(settings.getString(R.string.settings_biometric_disabled)));
        enableInSettings(settings);
        // The cancelled prompt leaves a key behind; the new enrolment then invalidates it, and the
        // second enable must replace it to succeed.
        cancelPrompt();
        AndroidKeyStoreProvider.enrolBiometric();
        enableInSettings(settings);
        passPrompt(settings);
        waitFor(() -> text(settings, R.id.biometricStatusText).equals(enabled));
    }

    @Test
    public void turningBiometricOffInSettingsMakesServerAndDeviceForgetIt() throws Exception {
        signIn("demo");
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        String enabled = settings.getString(R.string.settings_biometric_enabled);
        String disabled = settings.getString(R.string.settings_biometric_disabled);
        waitFor(() -> text(settings, R.id.biometricStatusText).equals(disabled));

        // Enabling here asks for the password, checked by a sign-in, before the prompt.
        enableInSettings(settings);
        passPrompt(settings);
        waitFor(() -> text(settings, R.id.biometricStatusText).equals(enabled));
        assertTrue(server.account("demo").getBoolean("biometric_enabled"));
        KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before it can be queried; null loads it with no input stream
        // or password.
        keys.load(null);
        assertTrue(keys.containsAlias("lol_unlocker_biometric_key"));

        settings.findViewById(R.id.biometricActionButton).performClick();
        // Tapping the action while enabled asks for confirmation; the positive button turns
        // biometric off.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(settings, R.id.biometricStatusText).equals(disabled));
        assertFalse(server.account("demo").getBoolean("biometric_enabled"));
        assertFalse(biometricPrefs.getBoolean("biometric_enabled", true));
        // Turning off removes the stored credential and deletes the key, as well as clearing the
        // flag on server and device.
        assertFalse(biometricPrefs.contains("credential_encrypted"));
        assertFalse(keys.containsAlias("lol_unlocker_biometric_key"));
    }
}
