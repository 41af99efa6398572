/*
 * Runs once per process start to apply the stored night-mode choice and the saved language before
 * any activity is created. The theme is read from a different preferences file than the language.
 */
package com.zenvorix.app;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.appcompat.app.AppCompatDelegate;

public class ZenvoRixApp extends Application {

    private static final String APP_PREFS = "lol_app_settings";
    private static final String KEY_THEME = "app_theme";

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences preferences =
                getSharedPreferences(APP_PREFS, MODE_PRIVATE);

        String theme = preferences.getString(KEY_THEME, "system");

        applySavedTheme(theme);

        LanguageManager.applySavedLanguage(this);
    }

    /**
     * "light" and "dark" force the night mode; "system", which is the default, and any other
     * stored value follow the device setting.
     */
    private void applySavedTheme(String theme) {
        if ("light".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO
            );
        } else if ("dark".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES
            );
        } else {
            AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            );
        }
    }
}
