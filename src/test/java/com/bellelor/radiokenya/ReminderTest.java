/*
 * Tests station reminders: setting one from the bell dialog in the station list, the alarm that
 * fires it, and how ReminderScheduler picks trigger times. Reminders are stored in FavoritesStore
 * and alarms are read back from the AlarmManager shadow. A scheduled alarm's saved Intent is
 * handed to AlarmReceiver.onReceive by hand, and the resulting notification's content intent then
 * launches the app. The reminder helper builds a Savanna FM reminder from a time string and
 * optional day codes; with no days the alarm fires once, shown by its zero repeat interval.
 */
package com.bellelor.radiokenya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellelor.radiokenya.broadcast.AlarmReceiver;
import com.nodemtech.radiocanada.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import models.Reminder;
import models.Station;
import utils.FavoritesStore;
import utils.ReminderScheduler;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The shadow lists alarms as they are scheduled, and the test clears its list between cases.
     */
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Sets both the station object and the id and name copied from it. Day codes such as MON
     * become repeat days, and none means a single reminder.
     */
    private static Reminder reminder(String time, String... days) {
        Station station = new Station();
        station.id = "savanna";
        station.name = "Savanna FM";
        station.url = "https://stream.example.com/savanna";
        Reminder reminder = new Reminder();
        reminder.station = station;
        reminder.stationId = station.id;
        reminder.stationName = station.name;
        reminder.time = time;
        reminder.days.addAll(Arrays.asList(days));
        return reminder;
    }

    @Test
    public void bellSetsAlarmSavesReminderAndListsIt() throws Exception {
        MainActivity activity = Phone.launch();
        // The bell on the second card of list 0 opens the reminder dialog with a time already
        // filled in; that time is kept so it can be restored after the bad input.
        Phone.rows(activity, 0).get(1).findViewById(R.id.imgReminder).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView time = dialog.findViewById(R.id.editTextTime);
        String chosen = time.getText().toString();

        // An unparsable time must set an error on the field, keep the dialog open and schedule
        // nothing.
        time.setText("soon");
        dialog.findViewById(R.id.btnSet).performClick();
        assertNotNull(time.getError());
        assertTrue(dialog.isShowing());
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        time.setText(chosen);
        dialog.findViewById(R.id.btnSet).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(chosen, new FavoritesStore(app).getReminders().get(0).time);
        // The row is fetched again after saving; its bell now carries the accent tint, marking a
        // station with a reminder.
        ImageView bell = Phone.rows(activity, 0).get(1).findViewById(R.id.imgReminder);
        assertEquals(new PorterDuffColorFilter(app.getColor(R.color.colorAccent), PorterDuff.Mode.SRC_IN), bell.getColorFilter());
        // Row list 3 shows saved reminders by station name.
        List<View> reminders = Phone.rows(activity, 3);
        assertEquals("Savanna FM", ((TextView) reminders.get(0).findViewById(R.id.txtStationName)).getText().toString());
    }

    @Test
    public void alarmNotifiesOpensAppThatPlaysAndPrunesAndBootReschedules() throws Exception {
        FavoritesStore store = new FavoritesStore(app);
        Reminder reminder = reminder("07:30");
        store.saveReminder(reminder);
        ReminderScheduler.schedule(app, reminder, true);

        // The pending alarm's saved Intent goes to the receiver directly, instead of waiting for
        // the alarm time.
        Intent fired = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();
        new AlarmReceiver().onReceive(app, fired);
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().get(0);
        assertEquals("Savanna FM", notification.extras.getString(Notification.EXTRA_TITLE));
        // The text is the reminder's time followed by "H Reminder.".
        assertEquals("07:30H Reminder.", notification.extras.getString(Notification.EXTRA_TEXT));

        // Opening the app through the notification's intent must play the station and remove the
        // single reminder from the store.
        Phone.launch(shadowOf(notification.contentIntent).getSavedIntent());
        assertEquals("Savanna FM", Phone.service.getShow().name);
        assertTrue(store.getReminders().isEmpty());

        // By now the store holds only this weekly reminder, because the earlier one was removed.
        // At boot each of its two days gets its own alarm, hence exactly two more.
        store.saveReminder(reminder("20:00", "MON", "WED"));
        int before = alarms.getScheduledAlarms().size();
        new AlarmReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(before + 2, alarms.getScheduledAlarms().size());
    }

    @Test
    public void schedulerPicksTheNextTimeOnceOrWeekly() {
        // HH:mm drops the seconds. For example, at 10:15:40 an hour ahead formats as "11:15",
        // which is 59 min 20 s away; hence the 58-minute lower bound.
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm");
        long now = System.currentTimeMillis();
        long hour = 3600_000L;

        ReminderScheduler.schedule(app, reminder(hhmm.format(now + hour)), true);
        ScheduledAlarm later = alarms.getNextScheduledAlarm();
        assertTrue(later.triggerAtTime - now > 58 * 60_000L && later.triggerAtTime - now <= hour);
        assertEquals(0, later.interval);
        // Clearing the shadow's live list leaves only the next call's alarms for
        // getNextScheduledAlarm.
        alarms.getScheduledAlarms().clear();

        // A time already past today moves to tomorrow. At 10:15:40 an hour back formats as
        // "09:15", and 09:15 tomorrow is 22 h 59 min 20 s away, inside the 22-to-23-hour window.
        ReminderScheduler.schedule(app, reminder(hhmm.format(now - hour)), false);
        long past = alarms.getNextScheduledAlarm().triggerAtTime - now;
        assertTrue(past > 22 * hour && past <= 23 * hour);
        alarms.getScheduledAlarms().clear();

        // Each day code gets its own alarm, first due on the next such weekday at 08:00 and
        // repeating every week, so MON and FRI give two.
        ReminderScheduler.schedule(app, reminder("08:00", "MON", "FRI"), false);
        assertEquals(2, alarms.getScheduledAlarms().size());
        for (ScheduledAlarm weekly : alarms.getScheduledAlarms()) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(weekly.triggerAtTime);
            assertTrue(Arrays.asList(Calendar.MONDAY, Calendar.FRIDAY).contains(at.get(Calendar.DAY_OF_WEEK)));
            assertEquals(8, at.get(Calendar.HOUR_OF_DAY));
            assertTrue(weekly.triggerAtTime > now && weekly.triggerAtTime <= now + 7 * 24 * hour);
            assertEquals(7 * 24 * hour, weekly.interval);
        }
    }
}
