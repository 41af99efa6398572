package com.zenvorix.app;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForgotPasswordActivityTest extends ShopTest {

    /** The code the server drew into the picture the screen shows (the only open captcha). */
    private String captchaAnswer() throws Exception {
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
        waitFor(() -> forgot.findViewById(R.id.resetPasswordButton).isEnabled());
        send(forgot, "nobody", captchaAnswer(), "User not found");
        waitFor(() -> forgot.findViewById(R.id.resetPasswordButton).isEnabled());
        send(forgot, "demo@example.com", captchaAnswer(),
                "Password reset link sent successfully. Please check your registered email to reset your password.");
        assertEquals("Password reset", server.owned("mails", server.account("demo"))
                .getJSONObject(0).getString("subject"));
    }
}
