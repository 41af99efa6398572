/*
 * Checks that picking Arabic on the login screen turns both the login screen and the home screen
 * after sign-in into Arabic text with right-to-left layout, and that picking English after logging
 * out turns them back. tapLanguage clicks a language button, sets the matching resource qualifier
 * and recreates the login screen, then the test reads the saved language, a translated label and
 * the window's layout direction. The qualifier set for Arabic stays in force through the sign-in,
 * so the home screen is checked under the same configuration.
 */
package com.zenvorix.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class ArabicScreenTest extends ShopTest {

    /**
     * Taps a language button, then plays the system's part: Robolectric's LocaleManager only stores
     * the per-app locale, so the host applies it to the configuration and recreates the screen.
     */
    private LoginActivity tapLanguage(ActivityController<LoginActivity> login, int button, String qualifier) {
        // The click saves the choice first; only then are the qualifiers changed and the screen
        // rebuilt, so the recreated screen loads resources for the new locale.
        login.get().findViewById(button).performClick();
        RuntimeEnvironment.setQualifiers(qualifier);
        return login.recreate().get();
    }

    private static int direction(Activity activity) {
        // Reads the direction resolved at the top of the window rather than that of any single
        // child view.
        return activity.getWindow().getDecorView().getLayoutDirection();
    }

    @Test
    public void arabicOnLoginTurnsLoginAndHomeArabicAndBack() throws Exception {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        // "+ar" adds Arabic to the current resource qualifiers, so the recreated login screen
        // picks up the Arabic strings.
        LoginActivity login = tapLanguage(controller, R.id.langArabicButton, "+ar");
        assertEquals("ar", LanguageManager.getSavedLanguage(context));
        assertEquals("تسجيل الدخول", text(login, R.id.loginButton));
        assertEquals(View.LAYOUT_DIRECTION_RTL, direction(login));

        signIn("demo");
        HomeActivity home = Robolectric.setupActivity(HomeActivity.class);
        // The account line is filled only after the screen starts, so the test waits for it before
        // checking the fixed labels.
        waitFor(() -> text(home, R.id.accountText).equals("الحساب: demo"));
        assertEquals("تسجيل الخروج", text(home, R.id.logoutButton));
        assertEquals("الرئيسية", text(home, R.id.menuHomeButton));
        assertEquals(View.LAYOUT_DIRECTION_RTL, direction(home));

        home.findViewById(R.id.logoutButton).performClick();
        // A fresh login screen is built for the way back while the saved language and qualifiers
        // are still Arabic, so tapping English has to both save "en" and flip the direction to
        // left-to-right.
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = tapLanguage(controller, R.id.langEnglishButton, "+en");
        assertEquals("en", LanguageManager.getSavedLanguage(context));
        assertEquals("Sign in", text(login, R.id.loginButton));
        assertEquals(View.LAYOUT_DIRECTION_LTR, direction(login));
    }
}
