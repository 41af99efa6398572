/*
 * Checks that each of the contact screen's six link buttons starts a view intent for its own
 * address. Buttons and addresses are paired by array position, so a button that opens the wrong
 * link, or nothing, fails at its own index.
 */
package com.zenvorix.app;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class ContactActivityTest {

    @Test
    public void eachLinkOpensItsAddress() {
        ContactActivity activity = Robolectric.setupActivity(ContactActivity.class);
        int[] buttons = {R.id.websiteButton, R.id.telegramChannelButton, R.id.whatsappChannelButton,
                R.id.supportButton, R.id.whatsappGroupButton, R.id.administrationButton};
        String[] addresses = {"https://shop.example", "https://t.me/example_channel",
                "https://whatsapp.com/channel/EXAMPLE_CHANNEL_ID", "https://t.me/example_support_bot",
                "https://chat.whatsapp.com/EXAMPLE_INVITE_ID?mode=gi_t", "https://wa.me/10000000000"};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // intent started by its own click.
            Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(addresses[i], intent.getDataString());
        }
    }
}
