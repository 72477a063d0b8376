/*
 * Launches MainActivity through Phone and checks what appears at start and what the toolbar menu
 * items start. It relies on Robolectric recording the services, activities and dialogs that get
 * started or shown. Each test starts with a fresh application and empty preferences, so state
 * saved in one test is not seen by another.
 */
package com.bellelor.radiokenya;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nodemtech.radiocanada.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import models.Station;
import utils.FavoritesStore;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsToolbarTabsAndLastStationWithServiceBound() throws Exception {
        // Saved before launch so the player can show it at start.
        Station last = new Station();
        last.name = "Rift Talk";
        new FavoritesStore(RuntimeEnvironment.getApplication()).saveCurrentStation(last);

        MainActivity activity = Phone.launch();

        assertEquals("Radio Live", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Rift Talk", ((TextView) activity.findViewById(R.id.player).findViewById(R.id.txtStationName)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.player).getVisibility());
        // The activity must hold the same MusicService that Phone registered for bindService,
        // which shows the binding connected.
        assertEquals(Phone.service, activity.musicService);
        assertEquals("com.bellelor.radiokenya.service.MusicService",
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        BottomNavigationView nav = activity.findViewById(R.id.bottomNav);
        ViewPager pager = activity.findViewById(R.id.container);
        int[] tabs = {R.id.nav_explore, R.id.nav_favs, R.id.nav_recordings, R.id.nav_reminders};
        // Walks the tabs from last to first, so every selection moves the pager from a different
        // page.
        for (int page = 3; page >= 0; page--) {
            nav.setSelectedItemId(tabs[page]);
            assertEquals(page, pager.getCurrentItem());
        }
    }

    @Test
    public void privacyPolicyAcceptIsKeptAndRejectFinishes() throws Exception {
        MainActivity first = Phone.launch();
        // A fresh install has the privacy step pending, so the policy dialog is the latest one
        // shown on the first launch.
        AlertDialog policy = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Privacy Policy", shadowOf(policy).getTitle().toString());
        // Rejecting the policy is expected to finish the activity.
        policy.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Phone.idle();
        assertTrue(first.isFinishing());

        // Clears the recorded dialogs, so the next getLatestAlertDialog only sees dialogs from the
        // next launch.
        ShadowAlertDialog.reset();
        Phone.launch();
        // Acceptance should be stored in preferences, so the launch after it must not show the
        // policy again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Phone.idle();
        ShadowAlertDialog.reset();
        Phone.launch();
        // the privacy dialog comes last in onCreate, so it would be the latest one shown
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(latest == null || !"Privacy Policy".equals(String.valueOf(shadowOf(latest).getTitle())));
    }

    @Test
    public void shareSendsText() throws Exception {
        MainActivity activity = Phone.launch();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is expected to contain the app name.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).contains("Radio Live"));
    }

    @Test
    public void aboutOpensAboutScreen() throws Exception {
        MainActivity activity = Phone.launch();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), opened.getComponent().getClassName());
        // Robolectric only records the started intent, so the about screen is built from it here.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, opened).setup().get();
        // AboutActivity sets its TextView as the content view, which makes it the first child of
        // android.R.id.content.
        TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("Radio Live"));
    }
}
