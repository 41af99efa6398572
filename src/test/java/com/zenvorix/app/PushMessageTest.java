/*
 * Checks the push path of the app: a password sign-in must leave the device's messaging token
 * stored on the stub server's account, and the messaging service must turn each incoming message
 * into a notification. The notification test feeds three messages straight into the service. It
 * then reads every posted notification from Robolectric's shadow of the notification manager and
 * checks each one's title, text and tap target.
 */
package com.zenvorix.app;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PushMessageTest extends ShopTest {

    @Test
    public void signingInRegistersTheDevicesTokenForTheAccount() throws Exception {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.usernameInput)).setText("demo");
        ((EditText) login.findViewById(R.id.passwordInput)).setText("Demo@1234");
        login.findViewById(R.id.loginButton).performClick();

        JSONObject account = server.account("demo");
        // The token record is written after the sign-in completes, so the test waits for the key
        // before reading it.
        waitFor(() -> account.has("fcm_tokens"));
        JSONObject device = account.getJSONObject("fcm_tokens");
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // The device's record is taken as the first key of fcm_tokens, so the check expects that
        // record to hold the token the messaging library reports.
        assertEquals(token, device.getJSONObject(device.keys().next()).getString("fcm_token"));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog())
                .getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    }

    @Test
    public void messagesPostNotificationsThatOpenHome() throws Exception {
        LolFirebaseMessagingService service = Robolectric.setupService(LolFirebaseMessagingService.class);
        Map<String, String> data = new HashMap<>();
        data.put("title", "Data title");
        data.put("body", "Data body");

        // Each notification's id is the clock's millisecond, so the messages come a few apart.
        service.onMessageReceived(new RemoteMessage(
                new RemoteMessage.Notification("Order ready", "Your order 1001 is available"), data));
        // Without this gap two messages could get the same id, the later would replace the
        // earlier, and fewer than three notifications would be found.
        Thread.sleep(5);
        // A data-only message with no notification part must still post, with its title and body
        // taken from the data map.
        service.onMessageReceived(new RemoteMessage(null, data));
        Thread.sleep(5);
        // A blank title with no body and no data; the final assertion expects it shown under the
        // title LOL Unlocker with empty text.
        service.onMessageReceived(new RemoteMessage(new RemoteMessage.Notification(" ", null), null));

        NotificationManager manager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = Shadows.shadowOf(manager).getAllNotifications();
        assertEquals(3, posted.size());
        // Maps each posted title to its text, so the checks below do not depend on the order the
        // shadow returns notifications in.
        Map<String, String> shown = new HashMap<>();
        for (Notification notification : posted) {
            shown.put(notification.extras.getString(Notification.EXTRA_TITLE),
                    notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
            // The shadow of the content PendingIntent gives back the Intent it wraps, which is
            // what a tap would start.
            Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
            assertEquals(HomeActivity.class.getName(), tap.getComponent().getClassName());
        }
        assertEquals("Your order 1001 is available", shown.get("Order ready"));
        assertEquals("Data body", shown.get("Data title"));
        assertEquals("", shown.get("LOL Unlocker"));
    }
}
