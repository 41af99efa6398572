/*
 * Makes an activity draw behind the system bars, then pads a root view so its content stays clear
 * of the bars, the display cutout and, when shown, the on-screen keyboard. Each activity shown
 * calls apply right after setContentView, and the listener it installs recomputes the padding on
 * every insets dispatch; a null activity or view makes it do nothing.
 */
package com.zenvorix.app;

import android.app.Activity;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public final class SystemBarsHelper {

    private SystemBarsHelper() {
    }

    public static void apply(Activity activity, View rootView) {
        if (activity == null || rootView == null) {
            return;
        }

        WindowCompat.setDecorFitsSystemWindows(activity.getWindow(), false);

        // The layout's own padding is captured once, so each dispatch adds insets to this base
        // instead of piling them onto padding from an earlier dispatch.
        final int leftPadding = rootView.getPaddingLeft();
        final int topPadding = rootView.getPaddingTop();
        final int rightPadding = rootView.getPaddingRight();
        final int bottomPadding = rootView.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, insets) -> {
            Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
            );

            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());

            int bottomInset = systemBars.bottom;

            // Example: base bottom 16, navigation bar 48 and a visible keyboard of 300 give 16 +
            // 300 = 316; with the keyboard hidden the bottom is 16 + 48 = 64.
            if (insets.isVisible(WindowInsetsCompat.Type.ime())) {
                bottomInset = Math.max(systemBars.bottom, ime.bottom);
            }

            view.setPadding(
                    leftPadding + systemBars.left,
                    topPadding + systemBars.top,
                    rightPadding + systemBars.right,
                    bottomPadding + bottomInset
            );

            return insets;
        });

        // Requests a dispatch so the padding is applied without waiting for the next insets
        // change.
        ViewCompat.requestApplyInsets(rootView);
    }
}
