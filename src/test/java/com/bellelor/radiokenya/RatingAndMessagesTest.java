/*
 * Checks two features under Robolectric: the rating prompt that appears on the third launch, and
 * how MessagingService turns push payloads into system notifications. promptOnThirdLaunch launches
 * the app three times and answers the star dialog; the rating tests then check what that answer
 * opened and the hasRatedApp flag in FavoritesStore. The push test builds RemoteMessage objects
 * from plain key/value bundles and finds the resulting notifications by title through the
 * NotificationManager shadow.
 */
package com.bellelor.radiokenya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;

import com.bellelor.radiokenya.fcm.MessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import utils.FavoritesStore;

@RunWith(RobolectricTestRunner.class)
public class RatingAndMessagesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Launches three times; the third launch prompts. Gives the prompt with its stars set. */
    private AlertDialog promptOnThirdLaunch(float stars) throws Exception {
        // With the privacy flag cleared, no dialog may appear before the third launch, and the
        // null check after two launches enforces that.
        new FavoritesStore(app).setPrivacyPending(false);
        Phone.launch();
        Phone.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Phone.launch();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) ((ViewGroup) shadowOf(prompt).getView()).getChildAt(0)).setRating(stars);
        // The RatingBar is the first child of the dialog's custom view; the positive button
        // submits whatever stars were set just before it.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        return prompt;
    }

    @Test
    public void highRatingOpensStorePageAndIsNotAskedAgain() throws Exception {
        promptOnThirdLaunch(5);
        // getNextStartedActivity yields the store page started by the high rating: an ACTION_VIEW
        // whose URI ends with the package name.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().endsWith("/" + app.getPackageName()));
        assertTrue(new FavoritesStore(app).hasRatedApp());

        // reset forgets earlier dialogs, so the null check sees only what the three new launches
        // open; once the app is rated, the third launch no longer prompts.
        ShadowAlertDialog.reset();
        for (int i = 0; i < 3; i++) Phone.launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void lowRatingOpensFeedbackForm() throws Exception {
        AlertDialog prompt = promptOnThirdLaunch(2);
        AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
        // A two-star answer opens a second dialog rather than the store, and it still counts as
        // rated.
        assertTrue(feedback != prompt);
        assertEquals("Send us Feedback", shadowOf(feedback).getTitle().toString());
        EditText text = (EditText) shadowOf(feedback).getView();
        assertEquals("Tell us where we can improve", text.getHint().toString());
        assertTrue(new FavoritesStore(app).hasRatedApp());
    }

    /**
     * Keys and values alternate in the arguments. An odd count makes keysAndValues[i + 1] throw
     * ArrayIndexOutOfBoundsException on the last key.
     */
    private static RemoteMessage message(String... keysAndValues) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) bundle.putString(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage(bundle);
    }

    /**
     * Returns the first posted notification whose title matches, or null. Callers dereference the
     * result directly, so a missing notification shows up as a NullPointerException.
     */
    private static Notification shown(NotificationManager notifications, String title) {
        for (Notification shown : shadowOf(notifications).getAllNotifications()) {
            if (title.equals(shown.extras.getString(Notification.EXTRA_TITLE)))
                return shown;
        }
        return null;
    }

    @Test
    public void pushMessagesBecomeNotifications() {
        MessagingService service = Robolectric.setupService(MessagingService.class);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // The gcm.n. prefixed keys, with gcm.n.e set to 1, form a Firebase notification message,
        // so the title and body arrive through getNotification.
        service.onMessageReceived(message("gcm.n.e", "1", "gcm.n.title", "Live tonight", "gcm.n.body", "The match at eight"));
        assertEquals("The match at eight", shown(notifications, "Live tonight").extras.getString(Notification.EXTRA_TEXT));

        // Without gcm.n. keys the message is data-only, so title, message and action come from
        // getData. The string "2" must reach the tap intent as the int extra 2.
        service.onMessageReceived(message("title", "New station", "message", "Lake Beats is on air", "action", "2"));
        Notification latest = shown(notifications, "New station");
        assertEquals("Lake Beats is on air", latest.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, shadowOf(latest.contentIntent).getSavedIntent().getIntExtra("action", 0));
    }
}
