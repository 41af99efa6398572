/*
 * Builds a clickable card as one TextView meant for a LinearLayout parent, stacking up to three
 * trimmed text parts on separate lines over a rounded, outlined background. All sizes go through
 * dp, which turns density-independent units into pixels.
 */
package com.zenvorix.app;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class Ui {
    /**
     * Adding .5 before the int cast rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 +
     * .5 = 28.
     */
    public static int dp(Context context, int value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + .5f);
    }

    public static TextView card(Context context, String title, String subtitle, String rightText) {
        // A 10dp gap is left below each card.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, dp(context, 10));

        TextView card = new TextView(context);
        card.setLayoutParams(params);
        card.setMinHeight(dp(context, 96));
        card.setPadding(dp(context, 16), dp(context, 16), dp(context, 16), dp(context, 16));

        // A null part becomes empty and is then skipped, so "null" is never shown.
        String safeTitle = title == null ? "" : title.trim();
        String safeSubtitle = subtitle == null ? "" : subtitle.trim();
        String safeRight = rightText == null ? "" : rightText.trim();
        StringBuilder content = new StringBuilder();
        content.append(safeTitle);
        if (!safeSubtitle.isEmpty()) {
            // A newline goes in only when text already precedes, so an empty title with subtitle
            // "A" and right text "B" yields "A\nB" with no blank first line.
            if (content.length() > 0) content.append("\n");
            content.append(safeSubtitle);
        }
        if (!safeRight.isEmpty()) {
            if (content.length() > 0) content.append("\n");
            content.append(safeRight);
        }

        card.setText(content.toString());
        card.setTextColor(ContextCompat.getColor(context, R.color.text_primary));
        card.setTextSize(16);
        card.setLineSpacing(dp(context, 3), 1.08f);
        card.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        // Text beyond eight lines is cut and ends with an ellipsis.
        card.setMaxLines(8);
        card.setEllipsize(TextUtils.TruncateAt.END);
        card.setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY);
        card.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NORMAL);
        card.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        // Direction follows the first strong character, so right-to-left text lays out correctly.
        card.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);

        GradientDrawable background = new GradientDrawable();
        background.setColor(ContextCompat.getColor(context, R.color.card));
        background.setCornerRadius(dp(context, 18));
        background.setStroke(dp(context, 1), ContextCompat.getColor(context, R.color.stroke));
        card.setBackground(background);
        // Being clickable and focusable lets callers attach a click listener and reach the card by
        // keyboard.
        card.setClickable(true);
        card.setFocusable(true);

        return card;
    }
}
