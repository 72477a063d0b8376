/*
 * Turns a reminder's time and days into AlarmManager alarms. The time is first set on today's date
 * and then moved forward: a one-time alarm moves to tomorrow if the time has passed, and a weekly
 * alarm moves to the next matching weekday. Each alarm's PendingIntent is keyed by station and
 * day, so scheduling the same reminder again replaces its alarms instead of adding new ones.
 */
package utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.bellelor.radiokenya.broadcast.AlarmReceiver;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import models.Reminder;

/**
 * Sets the alarms of a reminder: at reminder.time ("HH:mm"), once, or every week on each of its days.
 * Each alarm is a broadcast to AlarmReceiver with the reminder in extra "show".
 */
public class ReminderScheduler {
    private static final String ACTION_REMINDER = "com.bellelor.radiokenya.REMINDER";
    // Calendar.SUNDAY is 1, so a day's Calendar value is its index here plus one
    private static final List<String> DAYS = Arrays.asList("SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT");

    public static void schedule(Context context, Reminder reminder, boolean oneTime) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Expects "HH:mm". A null time, a missing part or a non-numeric part throws.
        String[] time = reminder.time.split(":");
        Calendar now = Calendar.getInstance();
        Calendar at = (Calendar) now.clone();
        at.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time[0].trim()));
        at.set(Calendar.MINUTE, Integer.parseInt(time[1].trim()));
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);

        if (oneTime || reminder.days.isEmpty()) {
            // A time that is now or earlier today fires tomorrow: at 09:00, a reminder for 08:30
            // is set for 08:30 the next day.
            if (!at.after(now)) at.add(Calendar.DAY_OF_YEAR, 1);
            alarmManager.set(AlarmManager.RTC_WAKEUP, at.getTimeInMillis(), alarmIntent(context, reminder, 0));
            return;
        }
        for (String day : reminder.days) {
            int dayOfWeek = DAYS.indexOf(day) + 1;
            Calendar weekly = (Calendar) at.clone();
            // Counts the days ahead to that weekday, and adding 7 keeps the value non-negative
            // before the %. For example, with today Thursday (5) and day MON (2), (2 - 5 + 7) % 7
            // = 4, which lands on Monday.
            weekly.add(Calendar.DAY_OF_YEAR, (dayOfWeek - weekly.get(Calendar.DAY_OF_WEEK) + 7) % 7);
            // On the same weekday with the time already past, the offset is 0 days, so the alarm
            // moves a week on.
            if (!weekly.after(now)) weekly.add(Calendar.DAY_OF_YEAR, 7);
            // Repeats every seven days from that first time.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, weekly.getTimeInMillis(),
                    AlarmManager.INTERVAL_DAY * 7, alarmIntent(context, reminder, dayOfWeek));
        }
    }

    // request code: one per station and day (0 for a one-time alarm)
    private static PendingIntent alarmIntent(Context context, Reminder reminder, int day) {
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(ACTION_REMINDER);
        try {
            // If serializing fails, the alarm is still set, but without the "show" extra.
            intent.putExtra("show", ObjectStore.serialize(reminder));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Multiplying by 8 leaves room for days 0 to 7, giving each station and day its own code;
        // any int overflow wraps without error. String.valueOf turns a null stationId into "null",
        // so all such reminders share codes.
        int requestCode = String.valueOf(reminder.stationId).hashCode() * 8 + day;
        return PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
}
