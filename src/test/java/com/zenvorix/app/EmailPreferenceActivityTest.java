/*
 * Checks that e-mail preference boxes saved on one screen come back the same on a newly opened
 * one. open waits for the save button to become enabled before handing the screen over, and the
 * test uses that as the point where the stored preferences are in the boxes.
 */
package com.zenvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class EmailPreferenceActivityTest extends ShopTest {

    private EmailPreferenceActivity open() {
        EmailPreferenceActivity screen = Robolectric.setupActivity(EmailPreferenceActivity.class);
        waitFor(() -> screen.findViewById(R.id.saveEmailPreferenceButton).isEnabled());
        return screen;
    }

    private static CheckBox box(EmailPreferenceActivity screen, int id) {
        return screen.findViewById(id);
    }

    @Test
    public void preferencesAreSavedAndReadBack() throws Exception {
        signIn("demo");
        EmailPreferenceActivity screen = open();
        // The file order box starts checked, so unchecking it is a real change the reload has to
        // show.
        assertTrue(box(screen, R.id.checkFileOrder).isChecked());
        box(screen, R.id.checkFileOrder).setChecked(false);
        box(screen, R.id.checkPriceUpdate).setChecked(false);
        screen.findViewById(R.id.saveEmailPreferenceButton).performClick();
        // The saved toast arrives only after the request returns, so the test waits for any toast
        // before reading its text.
        waitFor(() -> ShadowToast.shownToastCount() > 0);
        assertEquals(screen.getString(R.string.email_pref_saved), ShadowToast.getTextOfLatestToast());

        // The second screen reads the preferences back: the two boxes turned off stay off, while
        // the two left alone still come back checked.
        EmailPreferenceActivity again = open();
        assertFalse(box(again, R.id.checkFileOrder).isChecked());
        assertFalse(box(again, R.id.checkPriceUpdate).isChecked());
        assertTrue(box(again, R.id.checkImeiOrder).isChecked());
        assertTrue(box(again, R.id.checkShopOrder).isChecked());
    }
}
