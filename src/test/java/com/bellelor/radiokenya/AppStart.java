/*
 * Prints a text picture of the main screen after launch: the toolbar title, each Explore row, and
 * the player's station and meta line. It relies on Phone.launch to set up the service and media,
 * and on Phone.rows to lay out page 0.
 */
package com.bellelor.radiokenya;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.nodemtech.radiocanada.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): launches MainActivity as the launcher would, under Robolectric, and prints what the
 * main screen shows. Not a test: surefire's default names leave it out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        MainActivity activity = Phone.launch();
        StringBuilder screen = new StringBuilder();
        screen.append("== ").append(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle()).append(" ==\n");
        screen.append("Explore:\n");
        for (View row : Phone.rows(activity, 0)) {
            TextView header = row.findViewById(R.id.txtHeader);
            // Only the ad row has a txtHeader view; station rows are read through their name and
            // frequency views instead.
            if (header != null) {
                screen.append("  [ad] ").append(header.getText()).append('\n');
            } else {
                screen.append("  ").append(((TextView) row.findViewById(R.id.txtStationName)).getText())
                        .append("  ").append(((TextView) row.findViewById(R.id.txtStationFrequency)).getText()).append('\n');
            }
        }
        View player = activity.findViewById(R.id.player);
        // The lookup is scoped to the player view, so it finds the player's own txtStationName
        // rather than one in a list row.
        screen.append("Player: ").append(((TextView) player.findViewById(R.id.txtStationName)).getText())
                .append(" | ").append(((TextView) player.findViewById(R.id.txtMeta)).getText()).append('\n');
        System.out.print(screen);
    }
}
