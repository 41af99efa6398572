/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification that
 * opens HomeActivity. Title and body come from the notification payload first, then from the data
 * map, then from fixed fallbacks, and showNotification builds and posts the result. Token
 * refreshes are only logged.
 */
package com.zenvorix.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class LolFirebaseMessagingService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "lol_notifications";
    private static final String TAG = "LOL_FCM";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        // Only the event is logged; this method neither writes out the token value nor sends it
        // anywhere.
        Log.d(TAG, "FCM token refreshed");
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        super.onMessageReceived(message);

        String title = "";
        String body = "";

        if (message.getNotification() != null) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
        }

        // Payload fields win, and the data-map "title" and "body" are used when the payload is
        // absent or its field is null or whitespace-only. For example, a notification body of "  "
        // with a data body of "Ready" gives body "Ready".
        if (title == null || title.trim().isEmpty()) {
            title = message.getData().get("title");
        }

        if (body == null || body.trim().isEmpty()) {
            body = message.getData().get("body");
        }

        // A title that is still blank after both sources gets the fixed app name. A body may stay
        // blank; only null is replaced, so the builder never receives a null body.
        if (title == null || title.trim().isEmpty()) {
            title = "LOL Unlocker";
        }

        if (body == null) {
            body = "";
        }

        showNotification(title, body);
    }

    private void showNotification(String title, String body) {
        NotificationManager manager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (manager == null) {
            return;
        }

        // Channels are required from API 26, and this runs on every message, so the channel is
        // registered again before each post.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "LOL Unlocker Notifications",
                    NotificationManager.IMPORTANCE_HIGH
            );

            channel.setDescription("Order, credit and account notifications");

            manager.createNotificationChannel(channel);
        }

        Intent intent = new Intent(this, HomeActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent; the intent carries no extras, so that reuse changes nothing.
        // FLAG_IMMUTABLE is required when targeting API 31 and later.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent);

        // The id is the current millisecond modulo Integer.MAX_VALUE, a non-negative int, so
        // successive messages stack as separate notifications rather than replacing one another.
        manager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
    }
}
