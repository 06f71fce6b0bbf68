/*
 * Exercises MusicService's command handling: commands arrive as broadcasts carrying an eventKey,
 * and its answers and progress updates are read back from the recorded broadcasts. The tests cover
 * playing, pausing and resuming, and seeking from the seek bar. They also cover buffering reports,
 * moving into and out of the foreground, audio focus changes and teardown. Progress updates are
 * timed by advancing the main looper's clock, so expected counts and percents follow from 400 ms
 * steps over the fixture's 10000 ms podcast.
 */
package com.renmezo.podcastlibrary.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import com.renmezo.podcastlibrary.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

public class PlaybackTest extends ServiceFixture {

    @Test
    public void playMusicPlaysTheUriOnceAndAnswers() {
        // Extra start commands come before any play; the single answer below shows they did not
        // register a second receiver.
        controller.startCommand(0, 2).startCommand(0, 3);
        send(command("playMusic").putExtra("songUri", ""));
        // An empty songUri produces no play answer.
        assertEquals(0, sent(R.string.INTENT_FILTER_MUSIC_BUTTON_SYNC, "audioStateChangedPlay").size());

        play();
        assertTrue(player.isPlaying());
        List<Intent> answers = sent(R.string.INTENT_FILTER_MUSIC_BUTTON_SYNC, "audioStateChangedPlay");
        assertEquals(1, answers.size());
        assertEquals(SONG, answers.get(0).getStringExtra("AudioUri"));
    }

    @Test
    public void pauseAndResumeStopAndRestartTheUpdates() {
        play();
        send(command("pauseMusic"));
        assertFalse(player.isPlaying());
        assertEquals(1, sent(R.string.INTENT_FILTER_MUSIC_BUTTON_SYNC, "audioStateChangedPause").size());
        int updates = sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "seekbarUpdate").size();
        idle(2000);
        // An equal count after 2 s shows that pausing stopped the progress updates.
        assertEquals(updates, sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "seekbarUpdate").size());

        send(command("resumeMusic"));
        assertTrue(player.isPlaying());
        // Two play answers in total: the first play and this resume.
        assertEquals(2, sent(R.string.INTENT_FILTER_MUSIC_BUTTON_SYNC, "audioStateChangedPlay").size());
        idle(2000);
        // 2000 ms at one update per 400 ms gives exactly 5 more.
        assertEquals(updates + 5, sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "seekbarUpdate").size());
    }

    @Test
    public void progressIsSentEvery400msAndTheNotificationShowsTheDuration() {
        play();
        idle(1900);
        List<Intent> updates = sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "seekbarUpdate");
        // Five updates by 1900 ms, the last at 1900 of 10000 ms or 19 percent, fit a first update
        // at 300 ms and then one every 400 ms.
        assertEquals(5, updates.size());
        assertEquals(19, updates.get(4).getIntExtra("progress", -1));

        send(command("appStoped"));
        idle(400);
        View views = shadowOf(service).getLastForegroundNotification().contentView.apply(app, null);
        // The podcast's 10000 ms is shown as minutes and seconds, 0:10.
        assertEquals("Duration: 0:10", ((TextView) views.findViewById(R.id.tvDuration)).getText().toString());
    }

    @Test
    public void progressIsZeroUntilThePlayerIsPrepared() {
        String slow = "http://podcasts.test/slow.mp3";
        // A 1000 ms preparation delay keeps the player unprepared when the first update arrives at
        // 300 ms, so its progress is 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(slow), new MediaInfo(10000, 1000));
        send(command("playMusic").putExtra("songUri", slow));
        idle(300);
        assertEquals(0, sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "seekbarUpdate").get(0).getIntExtra("progress", -1));
    }

    @Test
    public void seekBarTouchHoldsTheUpdatesAndMpSeeksToThePercent() {
        play();
        send(command("seekBarTouch"));
        idle(2000);
        // While the user holds the seek bar, no progress updates are sent at all.
        assertEquals(0, sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "seekbarUpdate").size());

        send(command("mp").putExtra("mpprogress", 50));
        // 50 percent of the 10000 ms podcast is 5000 ms.
        assertEquals(5000, player.getCurrentPosition());
        idle(300);
        List<Intent> updates = sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "seekbarUpdate");
        assertEquals(1, updates.size());
        // Updates restart after the seek; 300 ms later the position is 5300 of 10000 ms, which is
        // 53 percent.
        assertEquals(53, updates.get(0).getIntExtra("progress", -1));
    }

    @Test
    public void fullBufferingIsReported() {
        play();
        // The service's buffering listener is read from the player's field so the test can report
        // buffering levels itself.
        MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        listener.onBufferingUpdate(player, 99);
        // Anything below 100 percent is not reported.
        assertEquals(0, sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "bufferingFinished").size());
        listener.onBufferingUpdate(player, 100);
        assertEquals(1, sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "bufferingFinished").size());
    }

    @Test
    public void appStopedGoesToTheForegroundOnlyWhilePlaying() {
        send(command("appStoped"));
        // Before anything plays, appStoped does not enter the foreground.
        assertNull(shadowOf(service).getLastForegroundNotification());

        play();
        send(command("appStoped"));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(R.layout.customnotification, notification.contentView.getLayoutId());
        assertEquals(app.getResources().getInteger(R.integer.notification_id), shadowOf(service).getLastForegroundNotificationId());
    }

    @Test
    public void appRestartedTellsWhatIsPlayingAndLeavesTheForeground() {
        play();
        send(command("appStoped"));
        send(command("apprestarted"));
        Intent nowPlaying = sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "nowPlaying").get(0);
        assertEquals(SONG, nowPlaying.getStringExtra("songUri"));
        // isPausedState is 0 while playing and 1 once paused.
        assertEquals(0, nowPlaying.getIntExtra("isPausedState", -1));
        assertTrue(shadowOf(service).isForegroundStopped());
        idle(2000);
        // Progress updates resume after apprestarted while playing: 5 in 2000 ms.
        assertEquals(5, sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "seekbarUpdate").size());

        send(command("pauseMusic"));
        send(command("apprestarted"));
        assertEquals(1, sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "nowPlaying").get(1).getIntExtra("isPausedState", -1));
        idle(2000);
        // Still 5: apprestarted while paused does not restart the updates.
        assertEquals(5, sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "seekbarUpdate").size());
    }

    @Test
    public void audioFocusChangesPauseResumeAndRelease() {
        play();
        AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player.isPlaying());
        // The transient loss pauses playback and broadcasts AudioFocusReqst with 4441 under the
        // key 21510.
        assertEquals(4441, sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "AudioFocusReqst").get(0).getIntExtra("21510", 0));

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(player.isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss releases the player instead of pausing it, and the broadcast carries
        // 5214.
        assertEquals(State.END, shadowOf(player).getState());
        assertEquals(5214, sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "AudioFocusReqst").get(1).getIntExtra("21510", 0));
        // The test passes only if these commands run without throwing after the player was
        // released.
        send(command("appStoped"));
        send(command("apprestarted"));
    }

    @Test
    public void destroyReleasesThePlayerAndStopsListening() {
        play();
        controller.destroy();
        assertEquals(State.END, shadowOf(player).getState());
        send(command("pauseMusic"));
        idle(2000);
        // After destroy, commands get no answer and no progress updates arrive, so the receiver
        // and the update timer are gone.
        assertEquals(0, sent(R.string.INTENT_FILTER_MUSIC_BUTTON_SYNC, "audioStateChangedPause").size());
        assertEquals(0, sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "seekbarUpdate").size());
    }
}
