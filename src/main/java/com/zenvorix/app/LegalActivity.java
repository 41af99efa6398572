/*
 * Screen that applies the saved locale before inflating its layout, sets window and content
 * direction from the saved language, and closes itself when the back text is tapped.
 */
package com.zenvorix.app;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class LegalActivity extends AppCompatActivity {

    private TextView legalBackButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LanguageManager.applySavedLanguage(this);
        setContentView(R.layout.activity_legal);
        SystemBarsHelper.apply(this, findViewById(R.id.legalRoot));
        LanguageManager.applyLayoutDirection(this);

        View root = findViewById(android.R.id.content);

        // The decor view direction set just above covers layout only; text direction is also set
        // here on the content root, keyed on the same saved "ar" check.
        if (LanguageManager.isArabic(this)) {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            root.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            root.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            root.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        legalBackButton = findViewById(R.id.legalBackButton);

        legalBackButton.setOnClickListener(v -> finish());
    }
}
