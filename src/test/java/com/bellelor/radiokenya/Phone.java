/*
 * Prepares a launch in a fixed order. Every stream URL in stubs/firestore.json is registered with
 * the shadow media player, then a MusicService is created and registered as the result of binding
 * to it. Only after that is MainActivity built and set up, so its bindService connects at once.
 * service and controller are static and overwritten on each launch. rows builds a page from the
 * pager's adapter and lays it out so that every row has a view holder.
 */
package com.bellelor.radiokenya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bellelor.radiokenya.service.MusicService;
import com.nodemtech.radiocanada.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Android's part around the app, for the tests and the start: MusicService created and handed to
 * bindService, the stream URLs of stubs/firestore.json (and any file given) made known to the media player.
 */
public final class Phone {
    public static MusicService service;
    public static ActivityController<MainActivity> controller;

    public static MainActivity launch(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The path is relative, so the run must start in the directory that holds stubs/.
        JSONArray stations = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/firestore.json"))))
                .getJSONArray("stations");
        for (int i = 0; i < stations.length(); i++) {
            String url = stations.getJSONObject(i).optString("url");
            // A station with no url gets optString's default and is skipped.
            if (!url.isEmpty()) knowMedia(url);
        }
        service = Robolectric.setupService(MusicService.class);
        // Must happen before the activity is built, or the activity's bind would find no service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MusicService.class), service.onBind(null));
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity activity = controller.get();
        // Runs the work posted to the main looper during setup before the activity is returned.
        idle();
        return activity;
    }

    public static MainActivity launch() throws Exception {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public static void knowMedia(String url) {
        // Every registered URL plays as 60,000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until done holds, for work that other threads (Glide) hand back to it. */
    public static boolean await(BooleanSupplier done) throws InterruptedException {
        // Tries up to 200 rounds of 20 ms, about 4 seconds, then returns false if done still does
        // not hold.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    /** The rows of one page of the main screen's pager, laid out. */
    public static List<View> rows(MainActivity activity, int page) {
        ViewPager pager = activity.findViewById(R.id.container);
        // Asks the adapter for a new page in a throwaway FrameLayout instead of using the pager's
        // own page, so the list reflects the current data.
        RecyclerView list = (RecyclerView) pager.getAdapter().instantiateItem(new FrameLayout(activity), page);
        // Lets callbacks posted while the page was created add their rows before layout.
        idle();
        // A fixed 480 by 4000 size, so every row gets laid out and
        // findViewHolderForAdapterPosition finds a holder for each one.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(list.findViewHolderForAdapterPosition(i).itemView);
        }
        return rows;
    }
}
