/*
 * Reads and writes the app's saved state in one private preferences file. Object values pass
 * through read and write, which convert them to ObjectStore strings and back and swallow any
 * failure. A value that cannot be read comes back as an empty default, and a failed write leaves
 * the old value in place. Every list change reads the whole list, edits that copy and writes it
 * all back.
 */
package utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import models.Reminder;
import models.Station;

/**
 * What the app keeps on the phone, in SharedPreferences "PREFS": favourites, reminders (key "reminder",
 * also written by MainActivity.pruneReminder), the current station, the launch count and the rating and
 * privacy flags. Lists and stations are stored as ObjectStore strings.
 */
public class FavoritesStore {
    private static final String FAVORITES = "favorites";
    private static final String REMINDERS = "reminder";
    private static final String CURRENT_STATION = "station";
    private static final String LAUNCH_COUNT = "launch_count";
    private static final String RATED = "rated";
    private static final String PRIVACY_PENDING = "privacy_pending";

    private final SharedPreferences prefs;

    public FavoritesStore(Context context) {
        prefs = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
    }

    /**
     * Returns null both when the key was never written and when its string fails to decode, so
     * callers cannot tell these apart and fall back to an empty default.
     */
    private Object read(String key) {
        String text = prefs.getString(key, null);
        if (text == null) return null;
        try {
            return ObjectStore.deserialize(text);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void write(String key, Object value) {
        try {
            // commit writes synchronously, so a read made right after sees the new value.
            prefs.edit().putString(key, ObjectStore.serialize(value)).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Station> getFavorites() {
        Object favorites = read(FAVORITES);
        // A missing or unreadable list becomes a new empty list, never null.
        return favorites == null ? new ArrayList<>() : (ArrayList<Station>) favorites;
    }

    public void addFavorite(Station station) {
        ArrayList<Station> favorites = getFavorites();
        // There is no duplicate check, so adding the same station twice stores it twice.
        favorites.add(station);
        write(FAVORITES, favorites);
    }

    public void removeFavorite(String stationId) {
        ArrayList<Station> favorites = getFavorites();
        // Removes every entry with that id. An entry with a null id is never removed, and an
        // unknown id leaves the list as it was but still writes it back.
        favorites.removeIf(station -> station.id != null && station.id.equals(stationId));
        write(FAVORITES, favorites);
    }

    @SuppressWarnings("unchecked")
    public ArrayList<Reminder> getReminders() {
        Object reminders = read(REMINDERS);
        return reminders == null ? new ArrayList<>() : (ArrayList<Reminder>) reminders;
    }

    /** The saved reminder of the station, or a new one with no time and no days. */
    public Reminder getReminder(Station station) {
        // Matches stationId against station.id, so a null station.id matches nothing.
        for (Reminder reminder : getReminders()) {
            if (reminder.stationId != null && reminder.stationId.equals(station.id)) return reminder;
        }
        // The new Reminder is not saved and has no stationId, so the caller must set one before
        // saveReminder can match it later.
        return new Reminder();
    }

    public boolean hasReminder(Station station) {
        // True only for a saved reminder that has a time, because a new Reminder's time is null.
        return getReminder(station).time != null;
    }

    /** Saves the reminder in place of the one its station had. */
    public void saveReminder(Reminder reminder) {
        ArrayList<Reminder> reminders = getReminders();
        // Keeps at most one reminder per station: any with the same stationId are removed first,
        // so saving twice replaces instead of adding. A reminder with a null stationId replaces
        // nothing and is simply appended.
        reminders.removeIf(saved -> saved.stationId != null && saved.stationId.equals(reminder.stationId));
        reminders.add(reminder);
        write(REMINDERS, reminders);
    }

    /** The station played last, or an empty one (name null) when none was played. */
    public Station getCurrentStation() {
        Object station = read(CURRENT_STATION);
        return station == null ? new Station() : (Station) station;
    }

    public void saveCurrentStation(Station station) {
        write(CURRENT_STATION, station);
    }

    /** Called once per launch of the main screen: counts that launch and gives the count. */
    public int getLaunchCount() {
        // Counts from 1: a fresh install gets 1 on the first call and 2 on the next. Every call
        // increments the count, so calling it twice in one launch counts that launch twice.
        int count = prefs.getInt(LAUNCH_COUNT, 0) + 1;
        prefs.edit().putInt(LAUNCH_COUNT, count).commit();
        return count;
    }

    public boolean hasRatedApp() {
        return prefs.getBoolean(RATED, false);
    }

    public void markRated() {
        prefs.edit().putBoolean(RATED, true).commit();
    }

    public boolean isPrivacyPending() {
        // Defaults to true, so on a fresh install the privacy step is pending until false is
        // stored.
        return prefs.getBoolean(PRIVACY_PENDING, true);
    }

    public void setPrivacyPending(boolean pending) {
        prefs.edit().putBoolean(PRIVACY_PENDING, pending).commit();
    }
}
