/*
 * Runs podcast playback in a background service that owns one MediaPlayer and talks to the rest of
 * the app almost only through broadcasts. The activity sends commands such as play, pause, seek
 * and app-stopped on the seek-bar filter; SeekBarListener turns these into calls on the player.
 * Notification buttons send broadcasts that NotificationButtonListener turns into startService
 * intents carrying an ACTION1 extra, which onStartCommand dispatches. While playing, a Handler
 * loop broadcasts progress to the activity about every 400 ms. onStartCommand must run first,
 * because it creates the player, the handler, the audio-focus objects and the receiver that every
 * other method uses.
 */
package com.renmezo.podcastlibrary.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.renmezo.podcastlibrary.MainActivity;
import com.renmezo.podcastlibrary.R;
import com.renmezo.podcastlibrary.helper.MusicPlayerHelper;

public class MusicService extends Service {

    /**
     * Created once in onStartCommand; set back to null by StopMusic and on permanent audio-focus
     * loss, after which play and pause fail inside their own try blocks.
     */
    private MediaPlayer mediaPlayer;
    private Handler handler;
    public static final String EVENT_STATUS="STATUS";
    private static final String EVENT_PLAY="playorPause";
    private static final String EVENT_STOP="Stop";



    /**
     * The URI last given to play; cleared to an empty string on stop so a later play-toggle from
     * the notification replays nothing.
     */
    private String currentSong;
    private boolean isPaused;
    private Notification notification;
    private RemoteViews remoteViews;
    private Handler musicHandler;
    private int appProcessId;
    /**
     * Cached in onPrepared and used as the denominator for the progress broadcast, so it only
     * holds a value after a track has finished preparing.
     */
    private long totalDuration;
    private SeekBarListener seekBarListener;

    public boolean isPaused() {
        return isPaused;
    }

    /**
     * reset puts the player back in the idle state, which MediaPlayer needs before setDataSource
     * will accept a new source; actual start happens in the OnPreparedListener set in
     * onStartCommand.
     */
    public void play(String musicUri) {
        try {
            currentSong = musicUri;
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(musicUri);
                /**Playback starts once the player is prepared **/
                mediaPlayer.prepareAsync();
            } catch (Exception ex) {
                Log.i("Music Service", "Exception Occured", ex);
            }
        }catch (Exception e){e.printStackTrace();}
    }

    public void StopMusic() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
                currentSong = "";
            }
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Stops the progress loop as well, so a paused track sends no more seekbarUpdate broadcasts
     * until resume restarts it.
     */
    public void pause() {
        try {
            mediaPlayer.pause();
            isPaused = true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        isPaused = true;
        try {
            handler.removeCallbacks(mUpdateActivitySeekBar);
        }catch (Exception e){e.printStackTrace();}
    }

    /**
     * Restarts the progress loop after starting the player so the activity's seek bar follows
     * playback again.
     */
    public void resume() {
        try {
            mediaPlayer.start();
            isPaused = false;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        updateActivitySeekBar();
    }

    /**
     * Takes a position in milliseconds; the loop is removed before seeking and restarted only if
     * the player is still playing, so a seek while paused does not restart updates.
     */
    public void updateMediaPlayerProgress(int time){
        try {
            handler.removeCallbacks(mUpdateActivitySeekBar);
            Log.i("Test1", "Time to change" + time);
            mediaPlayer.seekTo(time);
            if (mediaPlayer.isPlaying()) updateActivitySeekBar();
        }catch (Exception e){e.printStackTrace();}
    }



    public void removeActivitySeekBarHandler(){
        handler.removeCallbacks(mUpdateActivitySeekBar);
    }

    /**
     * Removing first keeps at most one copy of the runnable queued, however often this is called.
     */
    public void updateActivitySeekBar() {
        /**Starts the periodic seek bar updates sent to the activity
         */
        handler.removeCallbacks(mUpdateActivitySeekBar);
        handler.postDelayed(mUpdateActivitySeekBar,300);
    }

    /**
     * Each run reads the position, refreshes the duration text on the notification view,
     * broadcasts the progress and reposts itself 400 ms later. An exception before the repost,
     * such as a released player, ends the loop.
     */
    private Runnable mUpdateActivitySeekBar=new Runnable() {

        @Override
        public void run() {
            try {
                long current = mediaPlayer.getCurrentPosition();
                Log.i("TestPos","Current is "+current);
                remoteViews.setTextViewText(R.id.tvDuration,"Duration: "+getTimeString(mediaPlayer.getDuration()));

                Intent intent = new Intent(getString(R.string.INTENT_FILTER_MUSIC_PLAYER));
                intent.putExtra("eventKey", "seekbarUpdate");
                intent.putExtra("progress",MusicPlayerHelper.getProgressPercentage(current,totalDuration));
                sendBroadcast(intent);
                handler.postDelayed(this, 400);
            }catch (Exception e){e.printStackTrace();}
        }
    };

    /**
     * Returning null means components can only start this service, never bind to it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Reports false when the player has been released, so callers can treat a stopped service as
     * not playing.
     */
    public boolean isPlaying() {
        if (mediaPlayer != null)
            return mediaPlayer.isPlaying();
        else
            return false;
    }


    /**
     * Rebuilt on every onStartCommand, so remoteViews and notification always point to the latest
     * layout and button intents.
     */
    public void CustomNotification(){
        // build notification
        remoteViews = new RemoteViews(getPackageName(),
                R.layout.customnotification);
        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.img_btn_play)
                        .setTicker("Podcast playing. . .")
                        .setAutoCancel(true)
                        .setContentIntent(pIntent)
                        .setContent(remoteViews);




        Intent intentPlay = new Intent(this, NotificationButtonListener.class);
        intentPlay.putExtra("EVENT", EVENT_PLAY);
        Intent intentStop= new Intent(this,NotificationButtonListener.class);
        intentStop.putExtra("EVENT", EVENT_STOP);

        // assign the button on click with the pendingIntent
        PendingIntent pendingIntentPlay = PendingIntent.getBroadcast(this, 0, intentPlay, 0);
        PendingIntent pendingIntentStop = PendingIntent.getBroadcast(this, 1, intentStop, 0);
        remoteViews.setOnClickPendingIntent(R.id.PlayPauseButtonNotification, pendingIntentPlay);
        remoteViews.setOnClickPendingIntent(R.id.StopButtonNotification, pendingIntentStop);



        notification=builder.build();

    }

    /**
     * Promotes the service using the notification built by CustomNotification, so
     * CustomNotification must have run first.
     */
    public void startForeground(){
        startForeground(getResources().getInteger(R.integer.notification_id), notification);
    }

    public void hideNotificationManager(){
        notification.priority=Notification.PRIORITY_LOW;
    }


    //The system calls this method when another component,
    // such as an activity, requests that the service be started,
    // by calling startService()
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        CustomNotification();
        initAudioFocus();
        Log.i("Test1","Service started");
        // The player and its listeners are set up only once, so later start commands reuse the
        // same instance.
        if(mediaPlayer==null){
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // Fires when the stream reports being fully buffered, letting the activity react
                // through the bufferingFinished event.
                if (percent == 100) {
                    Intent intent = new Intent(getString(R.string.INTENT_FILTER_MUSIC_PLAYER));
                    intent.putExtra("eventKey", "bufferingFinished");
                    sendBroadcast(intent);
                }
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                /*Audio Request for focus*/
                int result = am.requestAudioFocus(afChangeListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);

                // Playback starts only if focus is granted, but isPaused is cleared and the
                // progress loop started either way.
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    // Start playback.
                    mediaPlayer.start();
                }

                isPaused = false;
                totalDuration=mediaPlayer.getDuration();
                updateActivitySeekBar();
            }
        });}

        if (handler == null) {
            handler = new Handler();
        }

        // The receiver is registered once and unregistered in onDestroy through
        // unRegisterReceivers.
        if (seekBarListener == null) {
            seekBarListener = new SeekBarListener();
            registerReceiver(seekBarListener, new IntentFilter(getString(R.string.INTENT_FILTER_SEEKBAR)));
        }

        if (intent!=null&&intent.getStringExtra("ACTION1")!=null) {
            String action = intent.getStringExtra("ACTION1");

            if(action!=null) {
                // The play action toggles: resume when paused, pause when playing, otherwise
                // replay currentSong. Widgets are refreshed after each case.
                if (action.equals(EVENT_PLAY)) {
                    if (isPaused()) {
                        resume();
                        Log.i("Test1", "notification:is Paused");
                        updateWidgets();

                    } else if (isPlaying()) {
                        pause();
                        Log.i("Test1", "notification:is playing to pause");
                        updateWidgets();
                    } else {
                        play(currentSong);
                        Log.i("Test1", "notification:start Playing");
                        updateWidgets();
                    }

                } else if (action.endsWith(EVENT_STATUS)) {
                    Intent statusIntent = new Intent(EVENT_STATUS);
                    statusIntent.putExtra("answer", isPlaying());
                    sendBroadcast(statusIntent);
                } else {
                    //Stop playback
                    Log.i("321","stop Service called");
                    mediaPlayer.stop();
                    currentSong="";
                    removeActivitySeekBarHandler();
                    stopForeground(true);
                }
            }else {
                Log.i("TestINTENT","No Value returned");
            }
        }
        return START_STICKY;


    }

    /**
     * Pushes the notification's RemoteViews to the app widget whose id is the notification_id
     * integer resource.
     */
    public void updateWidgets(){
        final AppWidgetManager widgetManager=AppWidgetManager.getInstance(this);
        widgetManager.updateAppWidget(getResources().getInteger(R.integer.notification_id), remoteViews);
    }

    public void stopForeground(){
    }


    public void stopTheService() {
        Intent i = new Intent(this, MusicService.class);
        stopService(i);
    }

    public void unRegisterReceivers() {
        unregisterReceiver(seekBarListener);
    }

    /**
     * Static so the manifest can create it without a service instance. It forwards the
     * notification button's EVENT extra to the service as ACTION1, and expects EVENT to be set.
     */
    public static class NotificationButtonListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("Test","Broadcast Receiver detected Click outside switch");
            String event = intent.getStringExtra("EVENT");

            if (event.equals(EVENT_PLAY)) {
                Log.i("Test","Broadcast Receiver detected Click");
                Intent intentService = new Intent(context, MusicService.class);

                intentService.putExtra("ACTION1", EVENT_PLAY);
                context.startService(intentService);
            } else if (event.equals(EVENT_STOP)) {

                // Besides stopping the service's player, Stop also tells the activity through a
                // stopMus broadcast so its controls can reset.
                Intent intentStop = new Intent(context, MusicService.class);

                intentStop.putExtra("ACTION1", EVENT_STOP);
                context.startService(intentStop);
                Log.i("123","Received in EVENT STOP");
                Intent i2=new Intent(context.getString(R.string.INTENT_FILTER_MUSIC_PLAYER));
                i2.putExtra("eventKey","stopMus");
                 context.sendBroadcast(i2);
                Log.i("Test","Broadcast Receiver detected Click-STOP");
            }
        }
    }

    @Override
    public boolean stopService(Intent name) {
        return super.stopService(name);
    }

    /**
     * Inner, non-static class, so it calls the service's own methods and reads its fields
     * directly; it dispatches on the eventKey extra, which it expects to be present.
     */
    class SeekBarListener extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String event=intent.getStringExtra("eventKey");
            // An empty songUri is ignored. Otherwise play starts preparation, and the button-sync
            // broadcast reports the new URI to listeners.
            if (event.equals("playMusic")){
                /*This intent containes songuri*/
                String songUri=intent.getStringExtra("songUri");
                if (songUri.length()>0) {
                    play(songUri);
                    Intent intPlay = new Intent(getString(R.string.INTENT_FILTER_MUSIC_BUTTON_SYNC));
                    intPlay.putExtra("eventKey", "audioStateChangedPlay");
                    intPlay.putExtra("AudioUri", currentSong);
                    sendBroadcast(intPlay);
                    updateActivitySeekBar();
                }else {Log.i("Test1","Song Uri Empty");}
            }
            else if (event.equals("pauseMusic")){
                Intent intPause = new Intent(getString(R.string.INTENT_FILTER_MUSIC_BUTTON_SYNC));
                intPause.putExtra("eventKey", "audioStateChangedPause");
                intPause.putExtra("AudioUri", currentSong);
                sendBroadcast(intPause);
                // The sync broadcast goes out before the player is paused, so listeners update
                // even if pause fails.
                pause();
                isPaused=true;
            }
            else if(event.equals("resumeMusic")){
                Intent intPlay = new Intent(getString(R.string.INTENT_FILTER_MUSIC_BUTTON_SYNC));
                intPlay.putExtra("eventKey", "audioStateChangedPlay");
                intPlay.putExtra("AudioUri", currentSong);
                sendBroadcast(intPlay);
                resume();
            }
            else if (event.equals("mp")) {
                int seekbarProgress=intent.getIntExtra("mpprogress", 0);

                try {
                    updateMediaPlayerProgress(MusicPlayerHelper.progressToTimer(seekbarProgress, mediaPlayer.getDuration()));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }else if (event.equals("seekBarTouch")){
               removeActivitySeekBarHandler();
            }else if(event.equals("appStoped")){
                Log.i("Test321","App Stopped");
                if (isPlaying())
                startForeground();

            }else if (event.equals("apprestarted")){
                Log.i("Test321","APP RESTARTED");
                if (isPlaying() || isPaused) {
                    if (!isPaused) updateActivitySeekBar();
                    if (isPaused){
                        Intent i=new Intent(getString(R.string.INTENT_FILTER_MUSIC_PLAYER));
                        i.putExtra("eventKey","nowPlaying");
                        i.putExtra("isPausedState",1);
                        i.putExtra("songUri",currentSong);
                        sendBroadcast(i);
                    }
                    else {
                        Intent i = new Intent(getString(R.string.INTENT_FILTER_MUSIC_PLAYER));
                        i.putExtra("eventKey", "nowPlaying");
                        i.putExtra("isPausedState", 0);
                        i.putExtra("songUri", currentSong);
                        sendBroadcast(i);

                    }
                }

                stopForeground(true);
            }else if (event.equals("processId")){
                appProcessId=intent.getIntExtra("process_id",0);
            }
        }
    }

    /**
     * Integer division truncates, so 125000 ms gives minutes 125/60 = 2 and seconds 125 - 120 = 5,
     * returned as "2:05".
     */
    public static String getTimeString(long duration) {

        int minutes = (int) Math.floor(duration / 1000 / 60);
        int seconds = (int) (duration / 1000 - minutes * 60);

        return  minutes + ":" + String.format("%02d", seconds);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        removeActivitySeekBarHandler();
        unRegisterReceivers();
        StopMusic();
    }



    //************FOR AUDIO FOCUS*******
    AudioManager am;
    AudioManager.OnAudioFocusChangeListener afChangeListener;
    /**
     * Called on every start command, before any track is prepared, because onPrepared requests
     * focus through am and afChangeListener.
     */
    public void initAudioFocus(){
        am=(AudioManager)getApplicationContext().getSystemService(AUDIO_SERVICE);
    afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {
            // A transient loss pauses the player directly, without setting isPaused, and tells the
            // activity through an AudioFocusReqst broadcast.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {

                if(mediaPlayer!=null)
                if(mediaPlayer.isPlaying()){

                    Intent i = new Intent(getString(R.string.INTENT_FILTER_MUSIC_PLAYER));

                    i.putExtra("eventKey", "AudioFocusReqst");
                    i.putExtra("21510", 4441);
                    sendBroadcast(i);
                    mediaPlayer.pause();
                }


            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                if(mediaPlayer!=null) {
                    if (mediaPlayer.isPlaying() == false) {
                        mediaPlayer.start();
                    }
                }
            } else if(focusChange==AudioManager.AUDIOFOCUS_LOSS){
                am.abandonAudioFocus(afChangeListener);
                if(mediaPlayer!=null){
                   if (mediaPlayer.isPlaying()){
                           if(mediaPlayer!=null){
                           mediaPlayer.stop();
                           mediaPlayer.release();
                           mediaPlayer = null;
                           currentSong= "";
                       }
                       Intent intentStop = new Intent(getString(R.string.INTENT_FILTER_MUSIC_PLAYER));

                       intentStop.putExtra("eventKey", "AudioFocusReqst");
                       intentStop.putExtra("21510", 5214);
                       sendBroadcast(intentStop);
                   }

                }
            }

        }
    };
    }
}
