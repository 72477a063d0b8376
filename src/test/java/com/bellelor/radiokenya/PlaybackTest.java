/*
 * Drives the main activity and its bound MusicService under Robolectric to check radio playback,
 * notification controls and recording. Most tests start from playSavanna, which launches the
 * activity, taps the second card of the first list and idles until the service is streaming.
 * Checks then read the player panel's text views, the foreground notification held by the
 * service's shadow, and the current station kept in FavoritesStore. Notification buttons are
 * exercised by taking the saved Intent out of each action's PendingIntent and passing it straight
 * to onStartCommand, so the test sets both the order and the start ids. Phone.service and
 * Phone.controller are read after each launch.
 */
package com.bellelor.radiokenya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellelor.radiokenya.service.MusicService;
import com.nodemtech.radiocanada.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import eu.gsottbauer.equalizerview.EqualizerView;
import utils.FavoritesStore;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Card index 1 of row list 0 must be the Savanna FM station, because later assertions expect
     * that name. Idling after the click lets work posted by the click run before anything is
     * checked.
     */
    private static MainActivity playSavanna() throws Exception {
        MainActivity activity = Phone.launch();
        Phone.rows(activity, 0).get(1).findViewById(R.id.card_container).performClick();
        Phone.idle();
        return activity;
    }

    /**
     * Searches inside the player panel rather than the whole activity, because ids such as
     * txtStationName also occur in list rows.
     */
    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(R.id.player).findViewById(id)).getText().toString();
    }

    @Test
    public void playingStreamsShowsNotifiesAndSavesTheStation() throws Exception {
        MainActivity activity = playSavanna();

        assertTrue(Phone.service.isPlaying());
        assertEquals("Savanna FM", text(activity, R.id.txtStationName));
        assertEquals("Now Playing...", text(activity, R.id.txtMeta));
        assertTrue(((EqualizerView) activity.findViewById(R.id.equalizer)).isAnimating());
        // Polls with Phone.await because the foreground notification may be posted after playback
        // has already started.
        assertTrue(Phone.await(() -> shadowOf(Phone.service).getLastForegroundNotification() != null));
        Notification notification = shadowOf(Phone.service).getLastForegroundNotification();
        assertEquals("Savanna FM", notification.extras.getString(Notification.EXTRA_TITLE));
        // Action 0 is titled Play even while the stream is playing; the next test relies on it to
        // toggle between pause and resume.
        assertEquals("Play", notification.actions[0].title);
        assertEquals("Stop Player", notification.actions[1].title);
        // A new FavoritesStore on the same context sees the station that playback saved.
        assertEquals("Savanna FM", new FavoritesStore(activity).getCurrentStation().name);
    }

    @Test
    public void playButtonAndNotificationActionsPauseResumeAndStop() throws Exception {
        MainActivity activity = playSavanna();
        View play = activity.findViewById(R.id.btnPlay);

        play.performClick();
        assertFalse(Phone.service.isPlaying());
        assertEquals("paused", text(activity, R.id.txtMeta));
        play.performClick();
        assertTrue(Phone.service.isPlaying());

        assertTrue(Phone.await(() -> shadowOf(Phone.service).getLastForegroundNotification() != null));
        Notification.Action[] actions = shadowOf(Phone.service).getLastForegroundNotification().actions;
        // The saved Intent of action 0 pauses on its first delivery and resumes on its second,
        // just as the play button does; start ids 1 to 4 only keep the deliveries apart.
        Phone.service.onStartCommand(shadowOf(actions[0].actionIntent).getSavedIntent(), 0, 1);
        assertFalse(Phone.service.isPlaying());
        Phone.service.onStartCommand(shadowOf(actions[0].actionIntent).getSavedIntent(), 0, 2);
        assertTrue(Phone.service.isPlaying());
        // Action 1 releases the player and leaves the foreground, which is why getPlayer then
        // gives null.
        Phone.service.onStartCommand(shadowOf(actions[1].actionIntent).getSavedIntent(), 0, 3);
        assertNull(Phone.service.getPlayer());
        assertTrue(shadowOf(Phone.service).isForegroundStopped());

        // After the notification has stopped playback, stopPlayback hides the panel, and tapping
        // the card again must restart playback on the same bound service.
        activity.stopPlayback();
        assertEquals(View.GONE, activity.findViewById(R.id.player).getVisibility());
        Phone.rows(activity, 0).get(1).findViewById(R.id.card_container).performClick();
        Phone.idle();
        assertTrue(Phone.service.isPlaying());

        // The actions array read earlier is reused. After a second stop, the play button alone
        // must restart the last station, which getShow confirms.
        Phone.service.onStartCommand(shadowOf(actions[1].actionIntent).getSavedIntent(), 0, 4);
        play.performClick();
        Phone.idle();
        assertTrue(Phone.service.isPlaying());
        assertEquals("Savanna FM", Phone.service.getShow().name);
    }

    @Test
    public void playButtonBeforeTheServiceIsBoundDoesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // Because MusicService is declared unbindable, the activity's bind never connects, so the
        // click must leave the icon on ic_play and must not crash.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, MusicService.class));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.btnPlay).performClick();
        assertEquals(R.drawable.ic_play, shadowOf(((ImageView) activity.findViewById(R.id.btnPlay)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void recordButtonRecordsTheStationToTheCacheDirAndSaves() throws Exception {
        // Granting RECORD_AUDIO in advance means no permission request sits between the click and
        // the recorder.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        MainActivity first = Phone.launch();
        first.findViewById(R.id.btnRecord).performClick();
        // With nothing playing, the record button shows only this toast and starts no recorder.
        assertEquals("Please choose a station to record!", ShadowToast.getTextOfLatestToast());

        MainActivity activity = playSavanna();
        activity.findViewById(R.id.btnRecord).performClick();
        // The recorder is a private MainActivity field, read by reflection to reach its
        // Robolectric shadow.
        Field field = MainActivity.class.getDeclaredField("recorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(activity));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // The output lands in the external cache dir, named after the station (its space kept), a
        // dash, then digit groups of 4, 2, 2 and 6 joined by underscores, with a .3gp extension.
        assertTrue(recorder.getOutputPath().matches(
                activity.getExternalCacheDir().getAbsolutePath() + "/Savanna FM-\\d{4}_\\d\\d_\\d\\d_\\d{6}\\.3gp"));

        // A second click stops recording and asks through a dialog; its positive button releases
        // the recorder and reports the save.
        activity.findViewById(R.id.btnRecord).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals("Recording Saved :)", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.btnRecord).performClick();
        // A third click creates a new MediaRecorder, so the field is read again. Destroying the
        // activity without saving must still release that recorder.
        ShadowMediaRecorder unsaved = shadowOf((MediaRecorder) field.get(activity));
        Phone.controller.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, unsaved.getState());
    }
}
