/*
 * Drives LoginActivity through its views against the per-test server from ShopTest. One test signs
 * the two-step account in on an Arabic screen, checks that a wrong code is refused with no token
 * saved, then that the right code with the trust box ticked lets a later sign-in skip the code.
 * The other test clicks the language buttons and checks the saved language and the layout
 * direction. Each click starts a request on another thread, so every check after one waits with
 * waitFor.
 */
package com.zenvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;
import android.widget.EditText;

import com.zenvorix.stub.Totp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;

/** LoginActivity beyond the plain sign-in: the two-step code and the language buttons. */
public class SignInTest extends ShopTest {

    private static void type(LoginActivity login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    /**
     * Like signInWith in ShopTest but for any account; it only clicks, so the caller waits for the
     * result.
     */
    private LoginActivity signIn(String username, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.usernameInput, username);
        type(login, R.id.passwordInput, password);
        login.findViewById(R.id.loginButton).performClick();
        return login;
    }

    /**
     * Puts one character in each of the six boxes, so the code needs at least six characters or
     * substring throws, then clicks the same button, which by now reads as the verify button.
     */
    private static void enterCode(LoginActivity login, String code) {
        int[] boxes = {R.id.otp1, R.id.otp2, R.id.otp3, R.id.otp4, R.id.otp5, R.id.otp6};
        for (int i = 0; i < 6; i++) {
            type(login, boxes[i], code.substring(i, i + 1));
        }
        login.findViewById(R.id.loginButton).performClick();
    }

    @Test
    public void twoStepAccountSignsInOnlyWithTheRightCode() throws Exception {
        // The code as the user types it (ASCII digits), while the app is in Arabic.
        String right = Totp.code(server.account("secure").getString("two_step_secret"), System.currentTimeMillis());
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        controller.get().findViewById(R.id.langArabicButton).performClick();
        // The click saves Arabic; the new qualifiers plus recreate rebuild the screen with Arabic
        // resources, so the strings checked below are the Arabic ones.
        RuntimeEnvironment.setQualifiers("+ar");
        LoginActivity login = controller.recreate().get();
        type(login, R.id.usernameInput, "secure");
        type(login, R.id.passwordInput, "Secure@1234");
        login.findViewById(R.id.loginButton).performClick();
        waitFor(() -> login.findViewById(R.id.otpContainer).getVisibility() == View.VISIBLE);
        assertEquals("أدخل رمز التحقق", text(login, R.id.otpInfoText));
        assertEquals(login.getString(R.string.verify_login_button), text(login, R.id.loginButton));

        // A six-digit code one above the right one, wrapping at a million: "004211" gives
        // "004212", "999999" gives "000000".
        enterCode(login, String.format(Locale.US, "%06d", (Integer.parseInt(right) + 1) % 1000000));
        waitFor(() -> !text(login, R.id.otpErrorText).isEmpty());
        assertEquals(login.getString(R.string.otp_invalid_or_expired), text(login, R.id.otpErrorText));
        assertNull(Api.token(login));

        // With "trust this device" ticked, this device needs no code the next time.
        login.findViewById(R.id.trustDeviceCheck).performClick();
        enterCode(login, right);
        waitFor(() -> Api.token(login) != null);

        // Clearing the token forces a full login again; only the device the server now lists as
        // trusted lets it skip the code.
        Api.saveToken(context, null);
        LoginActivity again = signIn("secure", "Secure@1234");
        waitFor(() -> Api.token(again) != null);
        assertEquals(View.GONE, again.findViewById(R.id.otpContainer).getVisibility());
    }

    @Test
    public void languageButtonsSwitchTheSavedLanguage() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        assertEquals("en", LanguageManager.getSavedLanguage(login));
        login.findViewById(R.id.langArabicButton).performClick();
        assertEquals("ar", LanguageManager.getSavedLanguage(login));

        // A new screen reads the saved language, so it comes up right-to-left without any
        // qualifiers being set.
        LoginActivity arabic = Robolectric.setupActivity(LoginActivity.class);
        assertEquals(View.LAYOUT_DIRECTION_RTL, arabic.getWindow().getDecorView().getLayoutDirection());
        arabic.findViewById(R.id.langEnglishButton).performClick();
        assertEquals("en", LanguageManager.getSavedLanguage(arabic));
    }
}
