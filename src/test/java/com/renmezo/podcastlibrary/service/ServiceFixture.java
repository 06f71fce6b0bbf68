/*
 * Builds the same start MainActivity performs and hands each test the pieces: the app, the
 * recorded start intent, the service controller and the MediaPlayer the service creates. Helpers
 * send commands as broadcasts and let the paused main looper run. They advance its clock for timed
 * updates and filter the recorded broadcasts by action and eventKey. Every helper that sends or
 * clicks idles afterwards, so assertions see delivered results.
 */
package com.renmezo.podcastlibrary.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import com.renmezo.podcastlibrary.MainActivity;
import com.renmezo.podcastlibrary.R;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** MusicService started as MainActivity starts it, with a 10 s podcast as the host's media. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceFixture {
    /**
     * Registered below as a 10000 ms podcast, so percents and positions in the tests derive from
     * that length.
     */
    static final String SONG = "http://podcasts.test/episode1.mp3";

    Application app;
    Intent startIntent;
    ServiceController<MusicService> controller;
    MusicService service;
    MediaPlayer player;

    @Before
    public void startAsMainActivityDoes() {
        app = RuntimeEnvironment.getApplication();
        // A preparation delay of 0 lets the player prepare and start within play()'s idle(0).
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG), new MediaInfo(10000, 0));
        // Captures each MediaPlayer as it is created, so player is the most recently created one.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        // The activity only records the service start under Robolectric; the start is run on the
        // next lines.
        Robolectric.buildActivity(MainActivity.class).setup();
        startIntent = shadowOf(app).getNextStartedService();
        // Creates the service and runs onStartCommand with flags 0 and startId 1; later starts in
        // tests use higher ids.
        controller = Robolectric.buildService(MusicService.class, startIntent).create().startCommand(0, 1);
        service = controller.get();
    }

    /** The app's command to the service, on INTENT_FILTER_SEEKBAR. */
    Intent command(String eventKey) {
        // The eventKey extra selects which command the service carries out.
        return new Intent(app.getString(R.string.INTENT_FILTER_SEEKBAR)).putExtra("eventKey", eventKey);
    }

    void send(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery on the main looper; idle(0) runs it before returning.
        idle(0);
    }

    void idle(long millis) {
        // Advances the paused looper's clock, running every delayed post that falls due within the
        // span, in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    void play() {
        send(command("playMusic").putExtra("songUri", SONG));
    }

    /** The broadcasts sent on one action with one eventKey, oldest first. */
    List<Intent> sent(int action, String eventKey) {
        // The recorded broadcasts include the tests' own commands, which go on
        // INTENT_FILTER_SEEKBAR, so filtering on action and eventKey keeps only the replies asked
        // for.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> app.getString(action).equals(i.getAction()) && eventKey.equals(i.getStringExtra("eventKey")))
                .collect(Collectors.toList());
    }
}
