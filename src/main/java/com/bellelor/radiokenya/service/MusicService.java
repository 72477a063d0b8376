/*
 * Streams a station's audio URL through one MediaPlayer inside a service that activities bind to
 * through LocalBinder. play resets the player and prepares it asynchronously. onPrepared then
 * starts playback, posts a media notification, saves the station in FavoritesStore and forwards
 * the event to any registered listener. The notification's play and stop buttons send intents back
 * to this service, and onStartCommand toggles playback or releases the player. The player field is
 * shared by all these paths and becomes null after releasePlayer, onError or onDestroy; isPlaying
 * allows for that, but pause and start do not.
 */
package com.bellelor.radiokenya.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.bellelor.radiokenya.MainActivity;
import com.nodemtech.radiocanada.R;

import java.io.IOException;

import listeners.StationListener;

import models.Station;

import utils.FavoritesStore;

/**
 * Implement MediaPlayer Service <br/>
 * Will be used to stream audio
 *
 */
public class MusicService extends Service implements MediaPlayer.OnErrorListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnBufferingUpdateListener
{
    /**
     * Created once in the constructor and returned to every client from onBind.
     */
    private final IBinder binder;
    private PendingIntent contentIntent;
    private Notification notification;

    /**
     * Created in onCreate and created again by play if it is null; set to null by releasePlayer,
     * onError and onDestroy.
     */
    private MediaPlayer player;

    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private MediaPlayer.OnPreparedListener preparedListener;
    private StationListener streamListener;

    /**
     * Actions put on the notification button intents and matched in onStartCommand; mainAction
     * goes on the intent that reopens MainActivity.
     */
    private final String playAction = "ACTION_PLAY";
    private final String removeAction = "ACTION_REMOVE";
    private final String mainAction = "ACTION_MAIN";
    private int position = 0;
    /**
     * Station from the latest play call; onPrepared uses it to post the notification and to store
     * it as the current station.
     */
    private Station currentShow = null;

    public MusicService()
    {
        binder = new LocalBinder();
    }

    public Station getShow() {
        return currentShow;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    /**
     * Check if media is playing
     *
     * @return true: if it is playing false : media not playing
     */
    public boolean isPlaying()
    {
        // Reports false instead of failing once the player has been released.
        return player == null ? false : player.isPlaying();
    }

    /**
     * Pause the player
     */
    public void pause()
    {
        // Assumes a non-null player; a call while already paused does nothing.
        if (player.isPlaying())
        {
            player.pause();
            position = player.getCurrentPosition();
        }
    }

    /**
     * Start playing audio/video of the show
     *
     */
    public void play(Station show, final TextView statusText)
    {
        // The station is recorded before the URL check, so an empty URL changes currentShow but
        // prepares nothing.
        currentShow = show;
        String stream = show.url;
        if (TextUtils.isEmpty(stream))
        {
            return;
        }
        if (player == null)
            player = new MediaPlayer();
        // reset returns the player to the idle state, so a new data source can be set whatever it
        // was doing before.
        player.reset();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try
        {
            player.setDataSource(stream);
            player.setOnBufferingUpdateListener(this);
            // The service takes these callbacks itself and forwards them to the listeners set by
            // callers.
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setLooping(true);
            player.setVolume(100, 100);


            // MediaPlayer keeps one error listener, so the player calls this one and not the
            // service's onError; returning false makes the player also call onCompletion.
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    switch (what) {
                        case MediaPlayer.MEDIA_ERROR_UNKNOWN: {
                            statusText.setText("Stream Offline! Please try again later");
                        }
                    }
                    return false;
                }
            });
            // Preparation runs in the background; playback starts only when onPrepared fires.
            player.prepareAsync();

        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Only an I/O failure while setting the source updates the status text; other
            // exceptions are only logged.
            statusText.setText("Stream Offline! Please try again later");
        }
    }

    /**
     * Start playing the show
     */
    public void start()
    {
        // Assumes a prepared, non-null player; the check stops a repeated call from starting it
        // again.
        if (!player.isPlaying())
            player.start();
    }

    /**
     * Wrapper method to Set buffering update listener <br/>
     * Specifies the listener to be used while buffering
     *
     * @param bufferingListener buffering update listener
     */
    public void setBufferingListener(MediaPlayer.OnBufferingUpdateListener bufferingListener)
    {
        this.bufferingListener = bufferingListener;
    }

    /**
     * Wrapper method to set prepared listener <br/>
     * specifies listener to be used when player has been prepared
     *
     * @param preparedListener prepared listener to be initialized
     */
    public void setPreparedListener(MediaPlayer.OnPreparedListener preparedListener)
    {
        this.preparedListener = preparedListener;
    }

    /**
     * refreshPlayer is called after the notification's play button toggles playback.
     */
    public void setStreamListener(StationListener streamListener)
    {
        this.streamListener = streamListener;
    }

    public void showNotification(final Station show) {
        Log.v("NOTIFY", "Boomba show notification");

        // intent on main activity, will bring already open app, or start it if it's not running
        Intent contentIntent = new Intent(this, MainActivity.class);
        contentIntent.setAction(mainAction);
        contentIntent.putExtra("isFromNotification", 1);
        contentIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The three PendingIntents share request code 0 but differ in target or action, so each is
        // a separate PendingIntent.
        this.contentIntent = PendingIntent.getActivity(this, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent playIntent = new Intent(this, MusicService.class);
        playIntent.setAction(playAction);
        PendingIntent resultPendingIntent = PendingIntent.getService(this, 0, playIntent, PendingIntent.FLAG_IMMUTABLE);

        Intent removeIntent = new Intent(this, MusicService.class);
        removeIntent.setAction(removeAction);
        PendingIntent removePendingIntent = PendingIntent.getService(this, 0, removeIntent, PendingIntent.FLAG_IMMUTABLE);

        // request the image based on the url
        if (show.imageUrl != null)
        {
            // The notification is built only after Glide delivers the station image, so a station
            // without imageUrl gets no notification and the service does not enter the foreground.
            Glide.with(this)
                .asBitmap()
                .load(show.imageUrl)
                .into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        String channelID = "radio-kenya";
                        // The play button icon follows isPlaying when the notification is built,
                        // which is why onStartCommand builds it again after toggling; the compact
                        // view shows both actions.
                        NotificationCompat.Builder notification = new NotificationCompat.Builder(getApplicationContext(), channelID)
                            .setSmallIcon(R.mipmap.radio_icon)
                            .setShowWhen(true)
                            .setColor(getResources().getColor(R.color.colorPrimary))
                            .setColorized(true)
                            .setContentTitle("" + show.name)
                            .setContentText("" + show.description)
                            .addAction(isPlaying() ? R.drawable.ic_notify_pause_small : R.drawable.ic_notify_play_small, "Play", resultPendingIntent)
                            .addAction(R.drawable.ic_stop_small, "Stop Player", removePendingIntent)
                            .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                                .setShowActionsInCompactView(0, 1))
                            .setLargeIcon(resource)
                            .setContentIntent(MusicService.this.contentIntent);

                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        // The live stream channel uses low importance, so its updates make no
                        // sound; on Android O and later setChannelId replaces the builder's
                        // channel id.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // create a notification channel
                            String channelName = getString(R.string.app_name) + " Live Stream";
                            NotificationChannel notificationChannel = new NotificationChannel(
                                getString(R.string.app_name),
                                channelName, NotificationManager.IMPORTANCE_LOW);
                            notification.setChannelId(getString(R.string.app_name));
                            notificationManager.createNotificationChannel(notificationChannel);
                        }
                        MusicService.this.notification = notification.build();

                        // starts the service in foreground mode
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Calling startForeground again with the same id replaces the posted
                            // notification, so each rebuild updates it in place.
                            startForeground(2, MusicService.this.notification);
                        } else {
                            startForeground(1, MusicService.this.notification);
                        }
                    }

                    @Override
                    public void onLoadCleared(Drawable placeholder) {
                    }
                });
        }
    }

    /**
     * Release player so we can destroy it
     */
    public void releasePlayer()
    {
        // Setting the field to null makes isPlaying report false and makes play create a fresh
        // MediaPlayer.
        player.stop();
        player.release();
        player = null;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent)
    {
        Log.v("MusicUtil", "Buffering"+percent);
        // Forwards progress only if a caller registered a listener.
        if (bufferingListener != null)
            bufferingListener.onBufferingUpdate(mediaPlayer, percent);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        Log.v("MusicUtil", "OnCompletion");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Gives the service a player from the start; play reuses it after reset.
        player = new MediaPlayer();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (player != null)
        {
            try
            {
                // The finally clears the field even if stop throws for a player in the wrong
                // state.
                player.stop();
                player.release();
            }
            finally
            {
                player = null;
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        // Stops, releases and clears the player so later calls see no player.
        if (player != null)
        {
            try
            {
                player.stop();
                player.release();
            }
            finally
            {
                player = null;
            }
        }
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        // The callback's player is the one prepared in play; starting it before building the
        // notification makes the play button show the pause icon.
        player = mediaPlayer;
        player.start();

        if (currentShow != null)
        {
            showNotification(currentShow);

            // save the show, mark as last show
            FavoritesStore favoritesStore = new FavoritesStore(this);
            // Saving the station lets the play button handler in onStartCommand rebuild the
            // notification without currentShow.
            favoritesStore.saveCurrentStation(currentShow);
        }

        if (preparedListener != null)
            preparedListener.onPrepared(mediaPlayer);
        Log.v("MusicUtil", "on Prepared isPlaying=="+isPlaying());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {

        // A sticky service restarted by the system receives a null intent, which is ignored.
        if (intent == null || intent.getAction() == null)
            return START_STICKY;

        if (intent.getAction().equals(removeAction))
        {
            if (player != null)
                releasePlayer();

            // Passing true also removes the notification posted by startForeground.
            stopForeground(true);

            // go back to the home screen
            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
            homeIntent.addCategory(Intent.CATEGORY_HOME);
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(homeIntent);
        }

        // This is not an else branch, but the two action strings differ, so at most one branch
        // runs.
        if (intent.getAction().equals(playAction))
        {
            if (player.isPlaying())
                pause();
            else
                start();
            if (streamListener != null) {
                streamListener.refreshPlayer();
            }
            // Reads the station saved in onPrepared, so the notification can be rebuilt with the
            // new play or pause icon.
            Station station = new FavoritesStore(this).getCurrentStation();
            showNotification(station);
        }

        // Let the system restart the service if it gets killed
        return START_STICKY;
    }

    /**
     * Utility class to pass service around
     *
     */
    public class LocalBinder extends Binder
    {
        /**
         * Returns service to be used
         * @return MusicService
         */
        public MusicService getService()
        {
            // Clients bound in the same process cast the IBinder from onBind to LocalBinder and
            // call this to reach the service directly.
            return MusicService.this;
        }
    }// end class LocalBinder
}
