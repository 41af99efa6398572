/*
 * Runs the password reset flow against the test server: a wrong captcha, an unknown user, then a
 * known user given by e-mail address. The last request leaves a mail in the server's data whose
 * action link sets a new password once, after which only the new password signs in. send waits for
 * the reset button to be enabled before typing and then for the exact status text, so each request
 * has finished before the next begins.
 */
package com.zenvorix.app;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.net.HttpURLConnection;
import java.net.URL;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForgotPasswordActivityTest extends ShopTest {

    /** The code the server drew into the picture the screen shows (the only open captcha). */
    private String captchaAnswer() throws Exception {
        // keys().next() takes the first stored captcha, which is the shown picture's code only
        // while exactly one captcha is open.
        JSONObject captchas = server.data.getJSONObject("captchas");
        return captchas.getString(captchas.keys().next());
    }

    private void send(ForgotPasswordActivity forgot, String user, String captcha, String expected) {
        waitFor(() -> forgot.findViewById(R.id.resetPasswordButton).isEnabled());
        ((EditText) forgot.findViewById(R.id.resetUserInput)).setText(user);
        ((EditText) forgot.findViewById(R.id.captchaInput)).setText(captcha);
        forgot.findViewById(R.id.resetPasswordButton).performClick();
        waitFor(() -> text(forgot, R.id.resetStatusText).equals(expected));
    }

    @Test
    public void resetRequestPassesOnlyWithTheRightCaptchaAndAKnownUser() throws Exception {
        ForgotPasswordActivity forgot = Robolectric.setupActivity(ForgotPasswordActivity.class);
        // "O" is never drawn, so this answer is always wrong.
        send(forgot, "demo", "WORD", "Verification captcha is wrong");
        // Waiting for the button again lets the screen settle after the previous reply before the
        // next request is typed.
        waitFor(() -> forgot.findViewById(R.id.resetPasswordButton).isEnabled());
        send(forgot, "nobody", captchaAnswer(), "User not found");
        waitFor(() -> forgot.findViewById(R.id.resetPasswordButton).isEnabled());
        // The user is given by e-mail address here, yet the mail is then found under the demo
        // account, so both forms name the same user.
        send(forgot, "demo@example.com", captchaAnswer(),
                "Password reset link sent successfully. Please check your registered email to reset your password.");
        JSONObject mail = server.owned("mails", server.account("demo")).getJSONObject(0);
        assertEquals("Password reset", mail.getString("subject"));

        // The mail's reader opens its link and sets a new password there; the link is then spent.
        String link = mail.getString("action_url") + "&password=Fresh%235678";
        // "%23" is the URL encoding of "#", so the password set is Fresh#5678, the one used to
        // sign in below; the first visit answers 200 and the repeat 404.
        assertEquals(200, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
        assertEquals(404, ((HttpURLConnection) new URL(link).openConnection()).getResponseCode());
        LoginActivity old = signInWith("Demo@1234");
        // The status line fills in only when the reply arrives, so the test waits for any text
        // before comparing it.
        waitFor(() -> !text(old, R.id.statusText).isEmpty());
        assertEquals(old.getString(R.string.invalid_credentials), text(old, R.id.statusText));
        signInWith("Fresh#5678");
        // A stored token is what shows that the sign-in with the new password went through.
        waitFor(() -> Api.token(context) != null);
    }
}
