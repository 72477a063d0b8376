/*
 * Turns each incoming Firebase Cloud Messaging message into a local notification that reopens
 * MainActivity. onMessageReceived first takes the title and body from the notification payload.
 * The "title", "message" and "action" keys of the data payload then override them, and the result
 * goes to showNotification. The action number travels as an extra on the launch intent so the
 * activity can act on it.
 */
package com.bellelor.radiokenya.fcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bellelor.radiokenya.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.nodemtech.radiocanada.R;

import org.json.JSONException;
import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.getFrom());
        Log.d("MyFirebaseMsgService", "Data: " + remoteMessage.getData());
        Log.d("MyFirebaseMsgService", "Message data payload: " + new JSONObject(remoteMessage.getData()));
        // Defaults used when the message has neither a notification payload nor matching data
        // keys.
        String title = "Pixi";
        String message = "";
        if (remoteMessage.getNotification() != null) {
            Log.d("MyFirebaseMsgService", "Message Notification Body: " + remoteMessage.getNotification().getBody());
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
        }

        int action = -1;
        String alert = "";
        /* Always check to see if the data
         * property in remoteMessage is set. If it is,
         * parse the data string for potential data.
        */

        if (remoteMessage.getData().size() > 0)
        {
            try
            {
                // The data map holds strings; getInt turns a numeric string such as "3" into 3,
                // but a non-numeric value throws, and because action is read first the message and
                // title keys are then skipped too.
                JSONObject json = new JSONObject(remoteMessage.getData());
                if (json.has("action"))
                    action = json.getInt("action");

                if (json.has("message"))
                    message = json.getString("message");

                if (json.has("title"))
                    title = json.getString("title");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        showNotification(title, message, alert, action);
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    private void showNotification(String title, String message, String alert, int action) {
        // intent to get back to the app
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("action", action);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // Every message uses request code 0 and an equal intent, so FLAG_UPDATE_CURRENT rewrites
        // the extras of one shared PendingIntent, which then carries the latest action.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        String channelID = "radio-kenya";

        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), channelID)
                .setSmallIcon(R.mipmap.radio_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // create a notification channel
            NotificationChannel notificationChannel = new NotificationChannel(
                    getString(R.string.app_name),
                    "NOTIFICATION_CHANNEL_NAME", NotificationManager.IMPORTANCE_HIGH);
            // On Android O and later this replaces the channel id given to the builder, so the
            // notification goes to the channel named after the app.
            notification.setChannelId(getString(R.string.app_name));
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // show the notification with a unique identifier
        int notificationIdentifier = (int) System.currentTimeMillis();
        // The clock in milliseconds, truncated to an int, gives each message its own id, so a new
        // message adds a notification instead of replacing the previous one.
        notificationManager.notify(notificationIdentifier, notification.build());
    }
}
