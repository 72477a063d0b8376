/*
 * Base screen that binds to MusicService and sets up ads, Firestore, analytics and the
 * FavoritesStore that subclasses use as dataManager. Binding is asynchronous: musicService is
 * filled in only inside the connection callback, which then calls onServiceBound so subclasses can
 * react. isServiceBound makes unbind run once and lets onResume rebind after a subclass has
 * unbound.
 */
package com.bellelor.radiokenya;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bellelor.radiokenya.service.MusicService;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreSettings;
import com.ironsource.mediationsdk.IronSource;

import utils.FavoritesStore;

public class BaseActivity extends AppCompatActivity {


    /**
     * Set as soon as bindService is called, not when the connection arrives, so true means a bind
     * is pending or active.
     */
    private boolean isServiceBound = false;
    protected FirebaseFirestore firestore;
    protected FirebaseAnalytics analytics;
    protected MusicService musicService;
    protected FavoritesStore dataManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Hardware volume keys adjust the music stream while this screen is in front, even when
        // nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        bindMusicService();


        // Initialise the Google mobile ads sdk
        MobileAds.initialize(this);


        // Access a Cloud Firestore instance from your Activity
        firestore = FirebaseFirestore.getInstance();
        FirebaseFirestoreSettings settings = new FirebaseFirestoreSettings.Builder()
                .build();
        firestore.setFirestoreSettings(settings);
        analytics = FirebaseAnalytics.getInstance(this);

        dataManager = new FavoritesStore(this);


    }

    @Override
    protected void onDestroy() {
        unbindMusicService();
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        IronSource.onPause(this);
    }

    @Override
    protected void onResume() {

        super.onResume();
        IronSource.onResume(this);
        // The first bind happened in onCreate, so this fires only after an earlier unbind, such as
        // MainActivity.onPause.
        if (!isServiceBound) {
            bindMusicService();
        }
    }


    void bindMusicService() {
        Intent bindingIntent = new Intent(this, MusicService.class);
        bindService(bindingIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        isServiceBound = true;
    }

    void unbindMusicService() {
        if (isServiceBound) {
            unbindService(serviceConnection);
            isServiceBound = false;
        }
    }

    /**
     * Empty hook, run after musicService is assigned; subclasses override it to attach listeners.
     */
    protected void onServiceBound(MusicService service) {
    }

    /**
     * Returns true only when recording may start now. On API 23+ without the grant it asks the
     * system with request code 1 and returns false, so the caller must finish the work in
     * onRequestPermissionsResult.
     */
    public boolean requestRecordPermission() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                Log.v("StoragePermission", "Permission is granted");
                return true;
            } else {

                Log.v("StoragePermission", "Permission is revoked");
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
                return false;
            }
        } else {
            Log.v("StoragePermission", "Permission is granted");
            return true;
        }
    }

    private final ServiceConnection serviceConnection = new ServiceConnection() {


        public void onServiceConnected(final ComponentName name, final IBinder iBinder) {
            musicService = ((MusicService.LocalBinder) iBinder).getService();
            onServiceBound(musicService);
        }

        public void onServiceDisconnected(final ComponentName name) {
            // Runs only when the service is lost unexpectedly; an explicit unbindService does not
            // clear musicService.
            musicService = null;
        }
    };

}
