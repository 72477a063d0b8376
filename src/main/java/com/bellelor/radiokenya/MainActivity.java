/*
 * Main radio screen: a four-page ViewPager kept in step with a bottom navigation bar, plus a
 * player bar that mirrors and drives the bound MusicService. Playback starts through playStation
 * (StationListener callbacks from the pages), the album art, the play button or a reminder passed
 * in the launch intent, and each path calls musicService.play with metaText so the service can
 * update the status line. The activity registers itself as the service's buffering, prepared and
 * stream listener in onServiceBound, and onPrepared starts a 100 ms loop that moves the seek bar.
 * It also records from the microphone to the external cache directory, toggles favourites and
 * shows the rating and privacy dialogs.
 */
package com.bellelor.radiokenya;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bellelor.radiokenya.service.MusicService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.nodemtech.radiocanada.R;

import eu.gsottbauer.equalizerview.EqualizerView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import utils.FavoritesStore;
import utils.ObjectStore;
import utils.TimeUtils;
import stations.MainPagerAdapter;
import rating.RatingDialog;
import listeners.StationListener;
import models.Reminder;
import models.Station;

public class MainActivity extends BaseActivity implements StationListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener {

    private final Handler handler = new Handler();
    String logTag = "Main-Activity";
    /**
     * Rating from the last submit, kept so a later feedback event can send it too.
     */
    float rating = 0;

    private MainPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private BottomNavigationView bottomNav;
    private SeekBar playbackSeekBar;
    private LinearLayout playerLayout, progressTimerLayout;
    private TextView maxTimeText;
    private TextView progressTimeText;
    private ImageView favButton;
    private ImageView playButton, recordButton;
    private ImageView albumArt;
    private TextView metaText;
    private TextView stationNameText;
    private EqualizerView equalizerView;
    private Chronometer recordChronometer;
    /**
     * Can stay null until a station is played or a fallback from the FavoritesStore is copied in.
     */
    private Station currentStation = null;
    private MediaRecorder recorder = null;
    /**
     * Set to true before startRecording runs; startRecording sets it back to false on failure, so
     * callers check it again afterwards.
     */
    private boolean isRecording = false;

    private void setRecordingActive(boolean active) {
        if (active) startRecording();
        else stopRecording();
    }

    /**
     * Keeps rescheduling itself every 100 ms while the service holds a player and stops when the
     * player is gone. It shows duration and position through TimeUtils and sets the seek bar to
     * TimeUtils.progressPercent, which matches the 0 to 100 range set in onPrepared.
     */
    private final Runnable progressUpdater = new Runnable() {
        public void run() {

            if (musicService.getPlayer()==null && playButton!=null) {
                playButton.setImageResource(R.drawable.ic_play);
                equalizerView.stopBars();
            } else {


                long duration = musicService.getPlayer().getDuration();
                long position = musicService.getPlayer().getCurrentPosition();
                maxTimeText.setText(TimeUtils.formatTime(duration));
                progressTimeText.setText(TimeUtils.formatTime(position));
                int progress = TimeUtils.progressPercent(position, duration);
                // progress is an int, so this is true only at 0; the position label then reads
                // "00:00".
                if (progress < 0.01) {
                    progressTimeText.setText("00:00");
                }
                playbackSeekBar.setProgress(progress);
                handler.postDelayed(this, 100);
            }
        }
    };

    private void showRatingDialog() {
        RatingDialog ratingDialog = new RatingDialog.RatingDialogBuilder(this)
                .setThreshold(2)
                .setMessage("Do you enjoy using " + getString(R.string.app_name) + "? " +
                        "Please take a moment and rate us. " +
                        "Thank you for your support. ")
                .setFeedbackTitle("Send us Feedback")
                .setFeedbackHint("Tell us where we can improve")
                .setSubmitText("Submit")
                .setCancelText("Cancel")
                .setRatingListener(new RatingDialog.RatingDialogBuilder.RatingListener() {
                    @Override
                    public void onRatingSubmitted(float rateValue, boolean directToPlaystore) {
                        // Kept in the field because the feedback listener below logs the same
                        // rating.
                        rating = rateValue;

                        if (directToPlaystore) {
                            Bundle bundle = new Bundle();
                            bundle.putString("message", "Redirected to PlayStore");
                            bundle.putFloat("rating", rating);
                            analytics.logEvent("APP_RATE", bundle);
                        }
                        dataManager.markRated();
                    }
                })
                .setFeedbackListener(new RatingDialog.RatingDialogBuilder.FeedbackListener() {
                    @Override
                    public void onFeedbackSubmitted(String feedback) {
                        Bundle bundle = new Bundle();
                        bundle.putString("message", "" + feedback);
                        bundle.putFloat("rating", rating);
                        analytics.logEvent("APP_RATE", bundle);
                    }
                })

                .build();

        // Shows the dialog only on launch counts that divide by 3, such as 0, 3 or 6, and never
        // after markRated. For example, a count of 7 gives 7 % 3 = 1, so the dialog stays hidden.
        if (dataManager.getLaunchCount() % 3 == 0 && !dataManager.hasRatedApp())
            ratingDialog.show();
    }

    /**
     * Records the microphone, not the stream, as AMR narrowband in a 3GP container. The file name
     * is built from the station name with non-word and non-space characters removed, followed by a
     * second-level timestamp, for example "Capital FM!" at that moment gives "Capital
     * FM-2024_01_31_142501.3gp".
     */
    private void startRecording() {

        // A station with no name falls back to the one saved in the FavoritesStore.
        if (currentStation.name == null) {
            currentStation = dataManager.getCurrentStation();
        }
        String timeStamp = new SimpleDateFormat("yyyy_MM_dd_HHmmss").format(new Date());
        String stationName = currentStation.name.replaceAll("[^\\w\\s]", "").trim();

        String path = this.getExternalCacheDir().getAbsolutePath()
                + "/" + stationName + "-"
                + timeStamp + ".3gp";
        // MediaRecorder needs this exact order: source, output format, then output file and
        // encoder, before prepare and start.
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        recorder.setOutputFile(path);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            recorder.prepare();
            recorder.start();
        } catch (IOException e) {
            // On failure the recorder is freed and isRecording reset, so the click handlers see
            // the failure and skip starting the chronometer.
            Log.e("Record-Audio", "prepare() failed! :: " + e.getMessage());
            e.printStackTrace();
            recorder.release();
            recorder = null;
            isRecording = false;
            metaText.setText("Recording failed");
        }


    }

    private void stopRecording() {

        // The null check makes this safe to call when nothing is recording, as onDestroy does.
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Syncs the player bar with the service and with show. If the service is bound but has no
     * player, it re-runs the service's onCreate and starts show, so calling this can begin
     * playback. A null show hides the bar; otherwise the timer row appears only for recordings.
     */
    private void updatePlayerUi(Station show) {
        if(isFinishing()){
            return;
        }

        if (musicService != null) {

            if (musicService.getPlayer() != null) {
                if (musicService.getPlayer().isPlaying()) {
                    playButton.setImageResource(R.drawable.ic_pause);
                    equalizerView.animateBars();
                    metaText.setText("Now playing ");
                } else {
                    playButton.setImageResource(R.drawable.ic_play);
                    equalizerView.stopBars();
                    metaText.setText("Loading...");
                }
            } else {
                musicService.onCreate();
                musicService.play(show, metaText);
                metaText.setText("Loading...");
            }
        }

        if (show == null) {
            playerLayout.setVisibility(View.GONE);
        } else {

            if(show.recording){
                progressTimerLayout.setVisibility(View.VISIBLE);
            }else{
                progressTimerLayout.setVisibility(View.GONE);
            }
            playerLayout.setVisibility(View.VISIBLE);
            // A null imageUrl leaves the current art unchanged; empty shows the radio outline; the
            // value "Recording" shows the recordings illustration; anything else is loaded by
            // Glide.
            if (show.imageUrl != null) {
                if (show.imageUrl.isEmpty()) {
                    albumArt.setImageResource(R.drawable.ic_radio_outline);
                } else {
                    if (show.imageUrl.equals("Recording")) {
                        albumArt.setImageResource(R.drawable.ill_recordings_empty);
                    } else {
                        Glide.with(this)
                                .load(show.imageUrl)
                                .into(albumArt);
                    }
                }
            }
            stationNameText.setText(show.name == null ? "" : show.name);

            // Red marks a favourite and grey a non-favourite, matching the colours the favourite
            // button sets on click.
            if (isFavourite(show)) {
                favButton.setColorFilter(getResources().getColor(R.color.colorRedLove), PorterDuff.Mode.SRC_IN);
            } else {
                favButton.setColorFilter(getResources().getColor(R.color.colorGrey), PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Matches by id only, so a copy of a stored favourite still counts. Stored entries with a null
     * id are skipped, and a show whose id is null never matches.
     */
    public boolean isFavourite(Station show) {
        ArrayList<Station> favourites = dataManager.getFavorites();
        for (Station fav : favourites) {
            if(fav.id==null) continue;
            if (fav.id.equals(show.id)) return true;
        }
        return false;
    }

    /**
     * Rebuilds the reminder list without the entries for show's station that have no stations
     * left, keeping all others. For example, if two reminders share stationId "7" and one has an
     * empty stations list, only that one is dropped. The list is serialized with ObjectStore and
     * written under "reminder" in the "PREFS" preferences; commit writes synchronously, and a
     * serialization error leaves the stored list unchanged.
     */
    public void pruneReminder(Reminder show) {
        ArrayList<Reminder> shows = dataManager.getReminders();
        ArrayList<Reminder> showsNew = new ArrayList<>();
        for (Reminder reminder : shows) {
            if (reminder.stationId.equals(show.stationId) && reminder.stations.size() == 0) continue;
            showsNew.add(reminder);
        }

        try {
            SharedPreferences prefs = getSharedPreferences("PREFS", MODE_PRIVATE);
            String shows_str = ObjectStore.serialize(showsNew);
            prefs.edit().putString("reminder", shows_str).commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the system share sheet with a plain-text message built from the app name and package
     * name.
     */
    public void shareApp() {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT,
                "I'm Listening to Kenyan Radio on " + getString(R.string.app_name) + " App: https://galaxystore.samsung.com/detail/" + getPackageName() + " Check it out, its Free!");
        sendIntent.setType("text/plain");
        startActivity(sendIntent);
    }

    public void showPrivacyPolicy() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must pick a button: accept clears the pending flag so the
        // dialog is not shown on later launches, reject closes the activity.
        builder.setTitle("Privacy Policy")
                .setCancelable(false)
                .setMessage(getString(R.string.privacy_policy))
                .setPositiveButton("Accept & Continue", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dataManager.setPrivacyPending(false);
                    }
                }).setNegativeButton("Reject & Exit", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.show();

    }

    /**
     * StationListener callback; it redraws for currentStation, which with a bound service but no
     * player also starts playback through updatePlayerUi.
     */
    @Override
    public void refreshPlayer() {
        updatePlayerUi(currentStation);
    }

    /**
     * Stops the service's player without releasing it, then hides the player bar; both steps are
     * guarded because this can be called before the views or the service exist.
     */
    @Override
    public void stopPlayback() {
        if (musicService != null && musicService.getPlayer() != null) {
            musicService.getPlayer().stop();
        }

        if (playerLayout != null) {
            playerLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Entry point for starting a station from the pages, the reminder intent and the listener
     * interface. It records the station, fades the player bar in from transparent, and updates the
     * name, art and buttons before asking the service to play. If the service is not bound yet,
     * only the UI changes and no playback starts.
     */
    @Override
    public void playStation(Station station) {

        currentStation = station;

        playerLayout.setVisibility(View.VISIBLE);
        playerLayout.setAlpha(0);
        playerLayout.animate().translationY(0).alpha(1);

        if (stationNameText != null) {
            stationNameText.setText(station.name);
        }


        metaText.setText("Loading...");

        // Recording entries use the local illustration instead of a remote image.
        if (station.imageUrl != null && !station.imageUrl.equals("Recording")) {
            Glide.with(this)
                    .load(station.imageUrl)
                    .into(albumArt);


        } else if ("Recording".equals(station.imageUrl)) {
            albumArt.setImageResource(R.drawable.ill_recordings_empty);
        }

        // Recorded files can't be recorded again or added as favourites, so those buttons are
        // hidden and the progress timer row is shown.
        if (station.recording) {
            albumArt.setPadding(5, 5, 5, 5);
            albumArt.setImageResource(R.drawable.ill_recordings_empty);
            recordButton.setVisibility(View.GONE);
            favButton.setVisibility(View.GONE);

            progressTimerLayout.setVisibility(View.VISIBLE);
        } else {
            progressTimerLayout.setVisibility(View.GONE);
            recordButton.setVisibility(View.VISIBLE);
            favButton.setVisibility(View.VISIBLE);
        }
        // Set to pause right away, before the stream is ready; onPrepared later confirms it.
        playButton.setImageResource(R.drawable.ic_pause);


        if (musicService != null) {
            musicService.play(station, metaText);
        }

        Bundle bundle = new Bundle();
        bundle.putString("station_name", station.name);
        analytics.logEvent("ACTION_PLAY_RADIO", bundle);

    }


    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.v("MusicUtil", "Buffering Main" + percent);
        // Changes the status text only when buffering reports full, at 100 percent.
        if (percent == 100) {
            metaText.setText("Now Playing|");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        // Ensure that device's orientation is always portrait mode
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        //Bind the new toolbar as the navigationbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Starting the service as well as binding it keeps it running after this activity unbinds
        // in onPause, so playback survives the activity going to the background.
        Intent serviceIntent = new Intent();
        serviceIntent.setClass(this, MusicService.class);
        startService(serviceIntent);

        // Last saved station, used by the listeners below whenever currentStation is still null.
        Station lastPlayedStation = dataManager.getCurrentStation();

        AdView mAdView = findViewById(R.id.adBannerFixed);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        equalizerView = findViewById(R.id.equalizer);
        equalizerView.stopBars();

        viewPager = findViewById(R.id.container);
        bottomNav = findViewById(R.id.bottomNav);

        // Keeps the bottom bar in step with swipes: pages 0 to 3 map to explore, favourites,
        // recordings and reminders.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    bottomNav.setSelectedItemId(R.id.nav_explore);
                }
                if (position == 1) {
                    bottomNav.setSelectedItemId(R.id.nav_favs);
                }
                if (position == 2) {
                    bottomNav.setSelectedItemId(R.id.nav_recordings);
                }
                if (position == 3) {
                    bottomNav.setSelectedItemId(R.id.nav_reminders);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Maps bottom bar items back to pages 0 to 3; an unknown item goes to page 0.
        bottomNav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                item.setChecked(true);
                switch (item.getItemId()) {
                    case R.id.nav_explore:
                        // Refreshes the pages when returning to explore, so favourite changes made
                        // from the player bar show up.
                        viewPager.getAdapter().notifyDataSetChanged();
                        viewPager.setCurrentItem(0);
                        break;

                    case R.id.nav_favs:
                        viewPager.setCurrentItem(1);
                        break;

                    case R.id.nav_recordings:
                        viewPager.setCurrentItem(2);
                        break;
                    case R.id.nav_reminders:
                        viewPager.setCurrentItem(3);
                        break;
                    default:
                        viewPager.setCurrentItem(0);
                }

                // Returning false stops BottomNavigationView from marking the item itself, which
                // is why setChecked is called at the top.
                return false;
            }
        });

        // Create an adapter that when requested, will return a fragment corresponding to
        // either one of the main categories.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), this);
        viewPager.setAdapter(pagerAdapter);
        // Keeps one page on each side of the current page alive.
        viewPager.setOffscreenPageLimit(1);
        maxTimeText = findViewById(R.id.txt_max_2);
        progressTimeText = findViewById(R.id.txt_progress);
        playbackSeekBar = findViewById(R.id.seekBar);
        playerLayout = findViewById(R.id.player);
        progressTimerLayout = findViewById(R.id.lyProgressTimer);
        stationNameText = findViewById(R.id.txtStationName);
        metaText = findViewById(R.id.txtMeta);
        favButton = findViewById(R.id.btnFav);
        albumArt = findViewById(R.id.albumArt);
        // Tapping the art replays the current station, or the last saved one when none was chosen
        // this session.
        albumArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentStation == null) {
                    currentStation = lastPlayedStation;
                }

                if (musicService != null) {
                    musicService.play(currentStation, metaText);
                    metaText.setText("Loading...");
                }

            }
        });
        playButton = findViewById(R.id.btnPlay);


        recordChronometer = findViewById(R.id.txtRecord);
        recordChronometer.setVisibility(View.GONE);

        recordButton = findViewById(R.id.btnRecord);
        // While recording, a confirm dialog offers to stop and save. Otherwise it falls back to
        // the last saved station, checks the microphone permission and starts recording only for a
        // named, non-recording station. When the permission is still being requested, the same
        // start steps run from onRequestPermissionsResult instead.
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Recording In progress prompt user to stop
                if (isRecording && currentStation.name != null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("Stop Recoding " + currentStation.name + " and Save File.");
                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                            setRecordingActive(false);
                            isRecording = false;
                            // Restores the station's meta text, or an empty line, in place of
                            // "Recording...".
                            metaText.setText(currentStation.meta == null ? "" : currentStation.meta);
                            recordChronometer.stop();
                            recordButton.setImageResource(R.drawable.ic_record);
                            recordChronometer.setVisibility(View.GONE);
                            Bundle bundle = new Bundle();
                            bundle.putString("station_name", currentStation.name);
                            analytics.logEvent("ACTION_SAVE_RECORDING", bundle);

                            Toast.makeText(MainActivity.this, "Recording Saved :)", Toast.LENGTH_LONG).show();

                        }
                    });
                    builder.setNegativeButton("Keep Recording", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    //    Load last Station
                    if (currentStation == null) {
                        currentStation = lastPlayedStation;
                    }
                    if (requestRecordPermission()) {
                        if (currentStation.name == null) {
                            Toast.makeText(getApplicationContext(), "Please choose a station to record!", Toast.LENGTH_SHORT).show();
                        } else if (currentStation.recording == false) {
                            metaText.setText("Recording...");
                            isRecording = true;
                            setRecordingActive(true);
                            // startRecording resets isRecording on failure, so this stops the
                            // button and chronometer from showing a recording that never began.
                            if (!isRecording) return;

                            recordButton.setImageResource(R.drawable.ic_stop_recording);
                            recordChronometer.setVisibility(View.VISIBLE);
                            // The chronometer counts from the current elapsed realtime, so it
                            // shows time since recording began.
                            recordChronometer.setBase(SystemClock.elapsedRealtime());
                            recordChronometer.start();

                            Bundle bundle = new Bundle();
                            bundle.putString("station_name", currentStation.name);
                            analytics.logEvent("ACTION_RECORD_RADIO", bundle);

                        }
                    }
                }

            }
        });

        // Binding is asynchronous, so on a first launch musicService is usually still null here
        // and the icon starts as play.
        if (musicService != null) {
            if (musicService.isPlaying()) {
                playButton.setImageResource(R.drawable.ic_pause);
            } else {
                playButton.setImageResource(R.drawable.ic_play);
            }
        } else {
            playButton.setImageResource(R.drawable.ic_play);
        }

        // Toggles pause and resume. If there is no player or no chosen station, it recreates the
        // player when needed and plays the current or last saved station; otherwise it resumes the
        // existing player. The notification is refreshed on every path.
        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (musicService == null) return;

                if (musicService.isPlaying()) {
                    musicService.pause();
                    playButton.setImageResource(R.drawable.ic_play);
                    metaText.setText("paused");
                    equalizerView.stopBars();
                } else {

                    if (currentStation == null || musicService.getPlayer() == null) {

                        if (musicService.getPlayer() == null) {
                            musicService.onCreate();
                        }
                        metaText.setText("Loading...");
                        musicService.play(currentStation == null ? lastPlayedStation : currentStation, metaText);
                        playButton.setImageResource(R.drawable.ic_pause);
                    } else {
                        musicService.start();

                        metaText.setText("Now playing");
                        equalizerView.animateBars();
                        playButton.setImageResource(R.drawable.ic_pause);
                    }
                }
                musicService.showNotification(currentStation == null ? lastPlayedStation : currentStation);

            }
        });

        dataManager.getFavorites();

        // Toggles the favourite for the current station, falling back to the saved one. It then
        // refreshes the pages and jumps to the explore tab.
        favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (currentStation == null) {
                    currentStation = dataManager.getCurrentStation();
                }

                if (!isFavourite(currentStation)) {

                    dataManager.addFavorite(currentStation);
                    ((ImageView) view).setColorFilter(getResources().getColor(R.color.colorRedLove), PorterDuff.Mode.SRC_IN);

                    Bundle bundle = new Bundle();
                    bundle.putString("station_name", currentStation.name);
                    analytics.logEvent("ACTION_ADD_FAV", bundle);

                    Toast.makeText(MainActivity.this,
                            "Added to favourites", Toast.LENGTH_SHORT).show();

                } else {

                    // Removal is by id, matching how isFavourite compares.
                    dataManager.removeFavorite(currentStation.id);
                    ((ImageView) view).setColorFilter(getResources().getColor(R.color.colorGrey), PorterDuff.Mode.SRC_IN);
                    Bundle bundle = new Bundle();
                    bundle.putString("station_name", currentStation.name);
                    analytics.logEvent("ACTION_REMOVE_FAV", bundle);

                    Toast.makeText(MainActivity.this,
                            "Removed from favourites", Toast.LENGTH_SHORT).show();
                }
                viewPager.getAdapter().notifyDataSetChanged();
                bottomNav.setSelectedItemId(R.id.nav_explore);
            }
        });


        showRatingDialog();
        updatePlayerUi(lastPlayedStation);


        // Check if user has seen the privacy policy

        if (dataManager.isPrivacyPending()) {
            showPrivacyPolicy();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {

        // Save the current session before exiting the page
        if (currentStation != null) {
            FavoritesStore favoritesStore = new FavoritesStore(this);
            favoritesStore.saveCurrentStation(currentStation);
        }
        // Releases the microphone before the activity goes; this does nothing when no recording is
        // active.
        stopRecording();

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        if (id == R.id.action_share) {
            shareApp();
            return true;
        }
        if (id == R.id.action_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // Unbinds whenever the screen leaves the foreground; BaseActivity.onResume binds again
        // because isServiceBound is now false.
        unbindMusicService();
        updatePlayerUi(currentStation);
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The seek bar runs from 0 to 100 to match the percentages set by progressUpdater.
        playbackSeekBar.setProgress(0);
        playbackSeekBar.setMax(100);
        metaText.setText("Now Playing...");
        playButton.setImageResource(R.drawable.ic_pause);
        // Starts the progress loop, which then keeps rescheduling itself every 100 ms.
        handler.postDelayed(progressUpdater, 100);

        equalizerView.animateBars();
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Request code 1 comes from requestRecordPermission; on a grant it repeats the
            // start-recording steps that the record button could not finish.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("Recording Permission", "accepted");
                    //resume tasks needing this permission

                    if (currentStation == null) {
                        currentStation = dataManager.getCurrentStation();
                    }
                    if (currentStation.name == null) {
                        Toast.makeText(getApplicationContext(), "Please choose a station to record!", Toast.LENGTH_SHORT).show();
                    } else if (currentStation.recording == false) {
                        isRecording = true;
                        setRecordingActive(true);
                        // The break leaves the switch without updating the UI when startRecording
                        // failed and reset isRecording.
                        if (!isRecording) break;
                        recordButton.setImageResource(R.drawable.ic_stop_recording);
                        recordChronometer.setVisibility(View.VISIBLE);
                        recordChronometer.setBase(SystemClock.elapsedRealtime());
                        recordChronometer.start();

                        Bundle bundle = new Bundle();
                        bundle.putString("station_name", currentStation.name);
                        analytics.logEvent("ACTION_RECORD_RADIO", bundle);

                    }


                } else {

                    Toast.makeText(this, "Need Write access to save recordings offline", Toast.LENGTH_LONG).show();
                }
                break;
            }

        }
    }


    @Override
    protected void onResume() {

        super.onResume();
        // super.onResume has already asked for a new bind when needed, but musicService may still
        // point to the service from before. When set, the station is taken from the service so the
        // bar reflects what is really playing.
        if (musicService != null) {
            Station station = musicService.getShow();
            currentStation = station;
            if (currentStation != null) updatePlayerUi(currentStation);

        } else {
            bindMusicService();
        }


    }


    /**
     * Runs on each new connection. It registers this activity for buffering, prepared and stream
     * callbacks. If the launch intent carries a serialized Reminder under "show", it plays that
     * reminder's station and prunes the reminder; otherwise it shows the saved current station. A
     * payload that fails to deserialize is logged and ignored.
     */
    @Override
    protected void onServiceBound(MusicService service) {
        super.onServiceBound(service);
        musicService.setBufferingListener(this);
        musicService.setPreparedListener(this);
        musicService.setStreamListener(this);

        if (getIntent().hasExtra("show")) {

            try {
                Reminder reminder = (Reminder) ObjectStore.deserialize(getIntent().getStringExtra("show"));
                Station station = reminder.station;
                if (station != null) {
                    playStation(station);
                }
                pruneReminder(reminder);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }


        } else {
            // show currently playing
            updatePlayerUi(dataManager.getCurrentStation());
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
    }

}
