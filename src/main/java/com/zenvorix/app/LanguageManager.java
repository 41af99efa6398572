/*
 * Stores one language tag in private shared preferences, defaulting to "en", and pushes it to
 * AppCompat as the app-wide locale list. setLanguage writes the tag and then applies it, while
 * applySavedLanguage only re-applies the stored tag. Layout direction comes from the same stored
 * tag, so only an exact "ar" gives right-to-left.
 */
package com.zenvorix.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

public class LanguageManager {

    private static final String PREFS = "lol_app_language";
    private static final String KEY_LANGUAGE = "language";

    public static String getSavedLanguage(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_LANGUAGE, "en");
    }

    /**
     * The preference write uses apply(), which is asynchronous, but the locale is built from the
     * argument itself, so the change does not wait on the disk write.
     */
    public static void setLanguage(Context context, String languageTag) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_LANGUAGE, languageTag)
                .apply();

        AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(languageTag)
        );
    }

    public static void applySavedLanguage(Context context) {
        String languageTag = getSavedLanguage(context);

        AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(languageTag)
        );
    }

    public static boolean isArabic(Context context) {
        // The match is exact and case-sensitive, so a stored "ar-EG" or "AR" stays left-to-right.
        return getSavedLanguage(context).equals("ar");
    }

    public static void applyLayoutDirection(Activity activity) {
        if (isArabic(activity)) {
            activity.getWindow().getDecorView().setLayoutDirection(
                    View.LAYOUT_DIRECTION_RTL
            );
        } else {
            activity.getWindow().getDecorView().setLayoutDirection(
                    View.LAYOUT_DIRECTION_LTR
            );
        }
    }
}
