/*
 * Checks FavoritesStore's reminder rules with two stations, along with the fallbacks of
 * getCurrentStation and TimeUtils.
 */
package com.bellelor.radiokenya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import models.Reminder;
import models.Station;
import utils.FavoritesStore;
import utils.TimeUtils;

@RunWith(RobolectricTestRunner.class)
public class FavoritesStoreTest {

    /**
     * A bare station whose id and name are the same string.
     */
    private static Station station(String id) {
        Station station = new Station();
        station.id = id;
        station.name = id;
        return station;
    }

    @Test
    public void remindersAreFoundByStationAndPrunedByMainActivity() throws Exception {
        MainActivity activity = Phone.launch();
        FavoritesStore store = new FavoritesStore(activity);
        for (String id : new String[]{"savanna", "rift"}) {
            // Before anything is saved, the lookup gives a fresh reminder, so the test sets
            // stationId itself so that saveReminder can match it later.
            Reminder reminder = store.getReminder(station(id));
            assertNull(reminder.time);
            assertTrue(reminder.days.isEmpty());
            reminder.stationId = id;
            reminder.time = "06:15";
            store.saveReminder(reminder);
        }
        // Saving rift again with a day added must replace its reminder, so the count stays at 2.
        Reminder rift = store.getReminder(station("rift"));
        rift.days.add("TUE");
        store.saveReminder(rift);
        assertEquals(2, store.getReminders().size());
        assertEquals("[TUE]", store.getReminder(station("rift")).days.toString());
        assertTrue(store.getReminder(station("savanna")).days.isEmpty());

        // pruneReminder is expected to remove the savanna reminder from the same preferences key,
        // leaving only rift.
        activity.pruneReminder(store.getReminder(station("savanna")));
        assertEquals(1, store.getReminders().size());
        assertEquals("rift", store.getReminders().get(0).stationId);
    }

    @Test
    public void emptyCurrentStationAndProgressRules() throws Exception {
        // Nothing was saved in this test, so the current station is an empty one with a null name.
        assertNull(new FavoritesStore(RuntimeEnvironment.getApplication()).getCurrentStation().name);
        assertEquals("01:05", TimeUtils.formatTime(65_000));
        assertEquals(25, TimeUtils.progressPercent(15_000, 60_000));
        // A duration of zero is treated as unknown and gives 0 instead of dividing by zero.
        assertEquals(0, TimeUtils.progressPercent(15_000, 0));
    }
}
