/*
 * Checks the main screen's pages through rows laid out by Phone.rows: Explore from the station
 * data, Recordings from files in the cache directory, and Favourites changed by the heart buttons.
 * Taps go through each row's card_container, and playback is checked on Phone.service.
 */
package com.bellelor.radiokenya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.nodemtech.radiocanada.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import utils.FavoritesStore;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.txtStationName)).getText().toString();
    }

    @Test
    public void exploreListsTheStationsWithAdHeaderAndTapPlays() throws Exception {
        MainActivity activity = Phone.launch();
        List<View> rows = Phone.rows(activity, 0);

        // Four rows: the sponsored header at index 0, then three stations, so station rows start
        // at index 1.
        assertEquals(4, rows.size());
        assertEquals("Sponsored", ((TextView) rows.get(0).findViewById(R.id.txtHeader)).getText().toString());
        assertEquals("Savanna FM", name(rows.get(1)));
        assertEquals("100.3 FM", ((TextView) rows.get(3).findViewById(R.id.txtStationFrequency)).getText().toString());
        rows.get(2).findViewById(R.id.card_container).performClick();
        assertEquals("Rift Talk", Phone.service.getShow().name);
    }

    @Test
    public void recordingsListTheCacheFilesAndTapPlaysWithTimer() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getExternalCacheDir();
        // Named like a recording and ending in .3gp, so MainPagerAdapter lists it. notes.txt is
        // there to check that other files are skipped.
        File recording = new File(cache, "Savanna FM-2026_12_15_101500.3gp");
        Files.write(recording.toPath(), new byte[]{1});
        Files.write(new File(cache, "notes.txt").toPath(), new byte[]{1});
        // Registered with the media player as 60,000 ms long, which the timer later shows as
        // "01:00".
        Phone.knowMedia(recording.getAbsolutePath());
        MainActivity activity = Phone.launch();

        List<View> rows = Phone.rows(activity, 2);
        assertEquals(1, rows.size());
        assertEquals("Savanna FM-2026_12_15_101500", name(rows.get(0)));
        rows.get(0).findViewById(R.id.card_container).performClick();
        // Advances the main looper by 300 ms so that delayed player work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        assertEquals(recording.getAbsolutePath(), Phone.service.getShow().url);
        assertTrue(Phone.service.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lyProgressTimer).getVisibility());
        assertEquals("01:00", ((TextView) activity.findViewById(R.id.txt_max_2)).getText().toString());
    }

    @Test
    public void heartsAddAndRemoveFavouritesKeptAcrossRestart() throws Exception {
        MainActivity activity = Phone.launch();
        // Row 2 is Rift Talk, and its heart adds it to favourites.
        Phone.rows(activity, 0).get(2).findViewById(R.id.imgFav).performClick();

        // A second launch reads favourites from preferences again, showing they were stored and
        // not just held in memory.
        MainActivity restarted = Phone.launch();
        List<View> favourites = Phone.rows(restarted, 1);
        assertEquals(1, favourites.size());
        assertEquals("Rift Talk", name(favourites.get(0)));

        // Playing the favourite first, so the player's heart button is expected to remove it from
        // favourites.
        favourites.get(0).findViewById(R.id.card_container).performClick();
        restarted.findViewById(R.id.btnFav).performClick();
        assertEquals(0, Phone.rows(restarted, 1).size());
        assertTrue(new FavoritesStore(restarted).getFavorites().isEmpty());
    }
}
