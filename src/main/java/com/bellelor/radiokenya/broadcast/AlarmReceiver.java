/*
 * Shows a reminder notification when an alarm broadcast fires, and registers every stored reminder
 * again after the device boots. onReceive branches on the intent action. The boot action walks the
 * reminders held by FavoritesStore and hands each one to ReminderScheduler. Any other action is
 * treated as a fired alarm whose "show" extra holds a Reminder serialized as a string, which is
 * decoded with ObjectStore and turned into a notification that reopens MainActivity carrying the
 * same extra.
 */
package com.bellelor.radiokenya.broadcast;

import utils.FavoritesStore;
import utils.ObjectStore;
import utils.ReminderScheduler;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.bellelor.radiokenya.MainActivity;
import com.nodemtech.radiocanada.R;

import java.io.IOException;

import models.Reminder;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        FavoritesStore favoritesStore = new FavoritesStore(context);
        Log.v("AlarmReciever", "FIRED "+intent.getAction());
        // action broadcast via the boot receive
        if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED"))
        {
            // reset alarms if the device reboots
            for (Reminder reminder : favoritesStore.getReminders())
            {
                // Each stored reminder goes back to the scheduler so its alarm exists again after
                // the reboot.
                ReminderScheduler.schedule(context, reminder, false);
            }
        }
        // action broadcast via the alarm service
        else
        {
            // on alarm, show a reminder notification for the show
            Reminder reminder = null;
            PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the reminder is decoded and posted;
            // it is released after the try block, including when decoding fails.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "Radio-Kenya:"+AlarmReceiver.class.getSimpleName());
            wakeLock.acquire();
            // generate a notification
            try
            {
                // A decoding failure is caught below, so that alarm shows no notification.
                reminder = (Reminder) ObjectStore.deserialize(intent.getStringExtra("show"));

                showAlarmNotification(context, reminder, intent);
            }
            catch (ClassNotFoundException | IOException e)
            {
                e.printStackTrace();
            }
            wakeLock.release();
        }
    }

    private void showAlarmNotification(Context context, Reminder reminder, Intent intent)
    {
        // intent to get back to the app
        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.putExtra("show", intent.getStringExtra("show"));
        resultIntent.addCategory("android.intent.category.LAUNCHER");

        // Appending the current time makes every action unique, e.g. station "Jazz " at 12345 ms
        // gives "Jazz_12345"; intents with different actions are not equal, so getActivity with
        // request code 0 creates a new PendingIntent each time.
        String action = reminder.stationName.trim()+"_"+System.currentTimeMillis();
        resultIntent.setAction(action);

        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_MUTABLE);

        // build the notification
        NotificationCompat.Builder notification = new NotificationCompat.Builder(context, context.getString(R.string.app_name))
            .setSmallIcon(R.mipmap.radio_icon)
            .setContentTitle(""+reminder.stationName)
            .setContentText(reminder.time+"H Reminder.")
            .setAutoCancel(true)
            .setContentIntent(resultPendingIntent)
            .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; the id is the app name, matching the id given to
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // create a notification channel
            NotificationChannel notificationChannel = new NotificationChannel(
                context.getString(R.string.app_name),
                "Reminders", NotificationManager.IMPORTANCE_HIGH);
            notification.setChannelId(context.getString(R.string.app_name));
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // show the notification with a unique identifier
        int notificationIdentifier = (int) System.currentTimeMillis();
        // The clock in milliseconds, truncated to an int, gives each alarm its own id, so one
        // reminder does not replace another.
        notificationManager.notify(notificationIdentifier, notification.build());
    }
}
