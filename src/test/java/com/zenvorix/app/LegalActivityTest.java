/*
 * Opens the legal screen, checks that the fourth term's body appears exactly once in its view
 * tree, and checks that the back button finishes the screen.
 */
package com.zenvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LegalActivityTest {

    @Test
    public void legalPageShowsItsTermsAndCloses() {
        LegalActivity activity = Robolectric.setupActivity(LegalActivity.class);
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches by content across the whole decor view, so a count of one
        // shows the body is present and not duplicated.
        activity.getWindow().getDecorView().findViewsWithText(found,
                activity.getString(R.string.legal_term_4_body), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        activity.findViewById(R.id.legalBackButton).performClick();
        assertTrue(activity.isFinishing());
    }
}
