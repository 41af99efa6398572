/*
 * Runs a two-step password reset against one server script. A GET fetches a session id and a
 * Base64 captcha image. A POST then sends that session id with the typed user and captcha answer.
 * Both calls run on plain background threads and report back through runOnUiThread, and only that
 * thread touches resetSessionId, the views and the button. resetSessionId links the two steps:
 * submitReset refuses to post while it is empty, a success clears it, and a failure fetches a new
 * captcha. Server messages are mapped to fixed Arabic text when the app language is Arabic.
 */
package com.zenvorix.app;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

import org.json.JSONObject;

public class ForgotPasswordActivity extends AppCompatActivity {
    private EditText resetUserInput;
    private EditText captchaInput;
    private ImageView captchaImage;
    private TextView reloadCaptchaButton;
    private TextView resetStatusText;
    private TextView backToLoginButton;
    private Button resetPasswordButton;
    private ProgressBar resetProgress;
    private ScrollView resetScrollView;
    /**
     * Session id from the latest captcha that loaded. While it is empty, submitReset stops with
     * the expired-captcha error. Set and cleared only on the UI thread.
     */
    private String resetSessionId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved language is applied before inflation so the layout's strings resolve in it;
        // layout direction is applied after, once the views exist.
        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_forgot_password);
        LanguageManager.applyLayoutDirection(this);

        resetUserInput = findViewById(R.id.resetUserInput);
        captchaInput = findViewById(R.id.captchaInput);
        captchaImage = findViewById(R.id.captchaImage);
        reloadCaptchaButton = findViewById(R.id.reloadCaptchaButton);
        resetStatusText = findViewById(R.id.resetStatusText);
        backToLoginButton = findViewById(R.id.backToLoginButton);
        resetPasswordButton = findViewById(R.id.resetPasswordButton);
        resetProgress = findViewById(R.id.resetProgress);
        resetScrollView = findViewById(R.id.resetScrollView);

        reloadCaptchaButton.setOnClickListener(view -> loadCaptcha());
        resetPasswordButton.setOnClickListener(view -> submitReset());
        backToLoginButton.setOnClickListener(view -> finish());

        setupKeyboardScrolling();
        // A captcha is fetched straight away because submitting needs its session id.
        loadCaptcha();
    }

    /**
     * Disables submit while loading so no post is sent mid-load. Each failure path (server success
     * false, missing fields, bad Base64, an undecodable image) throws an exception whose message
     * is shown in red. The button is re-enabled on success and on failure.
     */
    private void loadCaptcha() {
        resetProgress.setVisibility(View.VISIBLE);
        resetPasswordButton.setEnabled(false);
        resetStatusText.setText("");

        new Thread(() -> {
            try {
                JSONObject json = Api.request(this, "forgot_password.php");

                // The server's own message is preferred; the load-failed string is used only when
                // the response has none.
                if (!json.optBoolean("success", false)) {
                    throw new Exception(json.optString("message", getString(R.string.reset_load_captcha_failed)));
                }

                String sessionId = json.optString("session_id", "");
                String captchaBase64 = json.optString("captcha_base64", "");

                // Both fields are required, because the image is useless without the session it
                // belongs to.
                if (sessionId.isEmpty() || captchaBase64.isEmpty()) {
                    throw new Exception(getString(R.string.reset_invalid_captcha_response));
                }

                byte[] imageBytes = Base64.decode(captchaBase64, Base64.DEFAULT);
                Bitmap captchaBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);

                // decodeByteArray returns null when the bytes are not a recognizable image, so
                // that case gets its own message.
                if (captchaBitmap == null) {
                    throw new Exception(getString(R.string.reset_decode_captcha_failed));
                }

                runOnUiThread(() -> {
                    // The session and the image are swapped together. The old answer is cleared
                    // because it belongs to the previous image.
                    resetSessionId = sessionId;
                    captchaImage.setImageBitmap(captchaBitmap);
                    captchaInput.setText("");
                    resetProgress.setVisibility(View.GONE);
                    resetPasswordButton.setEnabled(true);
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    resetProgress.setVisibility(View.GONE);
                    resetPasswordButton.setEnabled(true);
                    resetStatusText.setTextColor(getColor(R.color.danger));
                    resetStatusText.setText(e.getMessage() == null ? getString(R.string.reset_load_captcha_failed) : e.getMessage());
                });
            }
        }).start();
    }

    /**
     * Checks the inputs locally in a fixed order (user, captcha, session) and shows only the first
     * one missing. After that it posts a JSON body with session_id, users and captcha.
     */
    private void submitReset() {
        String users = resetUserInput.getText().toString().trim();
        String captcha = captchaInput.getText().toString().trim();

        if (users.isEmpty()) {
            showError(getString(R.string.reset_enter_user));
            return;
        }

        if (captcha.isEmpty()) {
            showError(getString(R.string.reset_enter_captcha));
            return;
        }

        if (resetSessionId.isEmpty()) {
            showError(getString(R.string.reset_captcha_expired));
            return;
        }

        resetProgress.setVisibility(View.VISIBLE);
        resetPasswordButton.setEnabled(false);
        resetStatusText.setText("");

        new Thread(() -> {
            try {
                JSONObject payload = new JSONObject();
                payload.put("session_id", resetSessionId);
                payload.put("users", users);
                payload.put("captcha", captcha);

                JSONObject json = Api.request(this, "forgot_password.php", "POST", payload.toString());

                runOnUiThread(() -> {
                    resetProgress.setVisibility(View.GONE);
                    resetPasswordButton.setEnabled(true);

                    // On success the answer and the session are cleared, so the same captcha
                    // cannot be reused. Another submit then shows the expired error until reload
                    // is tapped.
                    if (json.optBoolean("success", false)) {
                        resetStatusText.setTextColor(getColor(R.color.success));
                        resetStatusText.setText(translateResetServerMessage(json.optString("message", getString(R.string.reset_success_default))));
                        captchaInput.setText("");
                        resetSessionId = "";
                    } else {
                        // loadCaptcha empties the status text as soon as it is called. showError
                        // must therefore run after it, or the failure message would be wiped.
                        loadCaptcha();
                        showError(translateResetServerMessage(json.optString("message", getString(R.string.reset_failed))));
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    resetProgress.setVisibility(View.GONE);
                    resetPasswordButton.setEnabled(true);
                    // A null exception message falls back to the connection-error text; any other
                    // message goes through the Arabic mapping.
                    showError(e.getMessage() == null ? getString(R.string.reset_connection_error) : translateResetServerMessage(e.getMessage()));
                });
            }
        }).start();
    }

    private void showError(String message) {
        resetStatusText.setTextColor(getColor(R.color.danger));
        resetStatusText.setText(message);
    }


    /**
     * Null or blank input returns "", and non-Arabic languages get the message back unchanged.
     * Otherwise lowercase keyword rules run in order and the first match wins. For example,
     * "Captcha is incorrect" hits the first rule, and "User email not found" hits the email rule
     * before the user rule. When nothing matches, the original untrimmed message is returned.
     */
    private String translateResetServerMessage(String message) {
        if (message == null || message.trim().isEmpty()) {
            return "";
        }

        if (!LanguageManager.isArabic(this)) {
            return message;
        }

        // Locale.US keeps case folding independent of the device locale, so for example a Turkish
        // locale cannot change how "I" lowercases.
        String lower = message.trim().toLowerCase(java.util.Locale.US);

        if (lower.contains("captcha") && (lower.contains("wrong") || lower.contains("invalid") || lower.contains("incorrect"))) {
            return "رمز التحقق غير صحيح";
        }

        if (lower.contains("password reset") && (lower.contains("send successful") || lower.contains("sent successful") || lower.contains("sent successfully") || lower.contains("link sent"))) {
            return "تم إرسال رابط إعادة تعيين كلمة المرور بنجاح. يرجى التحقق من بريدك الإلكتروني المسجل لإعادة تعيين كلمة المرور.";
        }

        // Gives the same success text as the rule above, for wording that mentions the registered
        // email instead of a sent link.
        if (lower.contains("registered email") && lower.contains("reset") && lower.contains("password")) {
            return "تم إرسال رابط إعادة تعيين كلمة المرور بنجاح. يرجى التحقق من بريدك الإلكتروني المسجل لإعادة تعيين كلمة المرور.";
        }

        if (lower.contains("email") && lower.contains("not found")) {
            return "البريد الإلكتروني غير موجود";
        }

        if (lower.contains("user") && lower.contains("not found")) {
            return "الحساب غير موجود";
        }

        if (lower.contains("password reset failed")) {
            return "فشلت عملية إعادة تعيين كلمة المرور";
        }

        return message;
    }

    /**
     * One shared focus listener on both inputs scrolls the focused field close to the top of the
     * scroll view.
     */
    private void setupKeyboardScrolling() {
        View.OnFocusChangeListener moveFocusedInputAboveKeyboard = (view, hasFocus) -> {
            if (hasFocus && resetScrollView != null) {
                // Delay so the keyboard has time to resize the layout before scrolling
                resetScrollView.postDelayed(() -> {
                    Rect rect = new Rect();
                    view.getDrawingRect(rect);
                    // Converts the field's bounds into the scroll view's content coordinates, so
                    // rect.top can be used directly as a scroll position.
                    resetScrollView.offsetDescendantRectToMyCoords(view, rect);

                    // Leaves a 28dp margin above the field. At density 2.0 that is 56 px, so a
                    // field with top 400 scrolls to 344. A field near the top clamps to 0.
                    int offset = (int) (28 * getResources().getDisplayMetrics().density);
                    int targetY = Math.max(0, rect.top - offset);
                    resetScrollView.smoothScrollTo(0, targetY);
                }, 250);
            }
        };

        resetUserInput.setOnFocusChangeListener(moveFocusedInputAboveKeyboard);
        captchaInput.setOnFocusChangeListener(moveFocusedInputAboveKeyboard);
    }
}
