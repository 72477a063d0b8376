/*
 * Builds each of the main screen's four pages as a new RecyclerView whenever the pager asks for
 * one. stationsOf fills each list from data on the phone: favourites and reminders come from
 * FavoritesStore, recordings from .3gp files in the external cache directory. The Explore page
 * starts empty and has the Firestore "stations" collection appended once the query succeeds.
 */
package stations;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.bellelor.radiokenya.MainActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import models.Reminder;
import models.Station;
import utils.FavoritesStore;

/**
 * The main screen's pages: 0 Explore, 1 Favourites, 2 Recordings, 3 Reminders. Each page is a list of
 * stations shown by a StationAdapter with the activity as its listener. The pages are plain views, so
 * the fragment manager is not needed; notifyDataSetChanged builds every page again with fresh lists.
 */
public class MainPagerAdapter extends PagerAdapter {
    private final MainActivity activity;

    public MainPagerAdapter(FragmentManager fragmentManager, MainActivity activity) {
        this.activity = activity;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The activity serves as both the context and the StationAdapter's listener, and
        // stationsOf gives the list's starting content.
        final StationAdapter adapter = new StationAdapter(activity, stationsOf(position), activity);
        list.setAdapter(adapter);
        // Explore has no local data, so every time the page is built it starts empty and is filled
        // by a new Firestore read.
        if (position == 0) {
            // Only success is handled, so if the read fails the page stays empty. Each document is
            // mapped onto Station by its field names.
            FirebaseFirestore.getInstance().collection("stations").get()
                    .addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
                        @Override
                        public void onSuccess(QuerySnapshot snapshot) {
                            ArrayList<Station> stations = new ArrayList<>();
                            for (DocumentSnapshot document : snapshot.getDocuments()) {
                                stations.add(document.toObject(Station.class));
                            }
                            // Appended when the read completes, which may be after the list is
                            // already on screen.
                            adapter.addStations(stations);
                        }
                    });
        }
        // The pager needs the view inside its container. Returning that same view as the page's
        // key lets isViewFromObject match it by identity.
        container.addView(list);
        return list;
    }

    private ArrayList<Station> stationsOf(int position) {
        ArrayList<Station> stations = new ArrayList<>();
        // A new store on each call, so every page reads the preferences as they are now.
        FavoritesStore store = new FavoritesStore(activity);
        if (position == 1) {
            stations.addAll(store.getFavorites());
        } else if (position == 2) {
            // listFiles returns null when the directory cannot be listed, and then the page stays
            // empty.
            File[] files = activity.getExternalCacheDir().listFiles();
            if (files != null) {
                // Sorted by path; all the files share one directory, so the order is alphabetical
                // by file name.
                Arrays.sort(files);
                for (File file : files) {
                    if (!file.getName().endsWith(".3gp")) continue;
                    Station recording = new Station();
                    // The id and the url are both the absolute path, so a recording is played
                    // from, and identified by, its file.
                    recording.id = file.getAbsolutePath();
                    // Drops the four-character ".3gp": "Savanna FM-2026_12_15_101500.3gp" becomes
                    // "Savanna FM-2026_12_15_101500".
                    recording.name = file.getName().substring(0, file.getName().length() - 4);
                    recording.url = file.getAbsolutePath();
                    recording.imageUrl = "Recording";
                    recording.recording = true;
                    stations.add(recording);
                }
            }
        } else if (position == 3) {
            // Shows each reminder's station; a reminder saved without a station object is skipped.
            for (Reminder reminder : store.getReminders()) {
                if (reminder.station != null) stations.add(reminder.station);
            }
        }
        return stations;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // A fixed four pages, matching positions 0 to 3 in stationsOf.
        return 4;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        return POSITION_NONE;
    }
}
