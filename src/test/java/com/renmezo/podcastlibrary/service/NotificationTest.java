/*
 * Drives MusicService through the custom notification it posts once it is in the foreground. Each
 * test inflates the notification's RemoteViews and clicks a button. It then replays the service
 * start that the click causes on the controller. Finally it checks the player state, the
 * foreground state, the bound app widget and the broadcasts the service sends. The status query's
 * answer is also checked, and so is the claim that the notification's content intent opens
 * MainActivity.
 */
package com.renmezo.podcastlibrary.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.view.View;

import com.renmezo.podcastlibrary.MainActivity;
import com.renmezo.podcastlibrary.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer.State;

/** The notification's buttons, pressed as the system does: the click's broadcast starts the service. */
public class NotificationTest extends ServiceFixture {

    /**
     * appStoped sent while playing is what moves the service to the foreground, so the
     * notification exists only after both steps.
     */
    Notification playingInForeground() {
        play();
        send(command("appStoped"));
        return shadowOf(service).getLastForegroundNotification();
    }

    void click(View views, int button) {
        views.findViewById(button).performClick();
        // The click only sends a broadcast, and idle(0) delivers it; the service start it causes
        // is recorded rather than run.
        idle(0);
        // That recorded start is handed to the controller by hand; startId 2 follows the fixture's
        // startId 1.
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Lets work posted by onStartCommand run before the caller asserts.
        idle(0);
    }

    @Test
    public void playPauseButtonTogglesPlaybackAndUpdatesTheWidget() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Binds a widget under the notification's id; the check after the first click expects the
        // service to push the notification layout to it.
        int widgetId = app.getResources().getInteger(R.integer.notification_id);
        shadowOf(widgets).addBoundWidget(widgetId, new AppWidgetProviderInfo());
        // Applying the RemoteViews gives real views whose click handlers fire the notification's
        // pending intents.
        View views = playingInForeground().contentView.apply(app, null);

        click(views, R.id.PlayPauseButtonNotification);
        assertFalse(player.isPlaying());
        assertNotNull(shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.StopButtonNotification));
        click(views, R.id.PlayPauseButtonNotification);
        assertTrue(player.isPlaying());

        // After 2 s of play, pausing by broadcast instead of the button checks that the button
        // then resumes from the paused position rather than restarting.
        idle(2000);
        send(command("pauseMusic"));
        int pausedAt = player.getCurrentPosition();
        click(views, R.id.PlayPauseButtonNotification);
        assertTrue(player.isPlaying());
        assertTrue(pausedAt > 0);
        assertEquals(pausedAt, player.getCurrentPosition());
    }

    @Test
    public void stopButtonStopsPlaybackLeavesTheForegroundAndTellsTheApp() {
        View views = playingInForeground().contentView.apply(app, null);
        click(views, R.id.StopButtonNotification);
        assertEquals(State.STOPPED, shadowOf(player).getState());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "stopMus").size());
        // Counted right after the stop, so the equal count after 2 s shows the progress updates
        // have ended.
        int updates = sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "seekbarUpdate").size();
        idle(2000);
        assertEquals(updates, sent(R.string.INTENT_FILTER_MUSIC_PLAYER, "seekbarUpdate").size());
    }

    @Test
    public void statusAnswersWhetherItIsPlaying() {
        play();
        // Asks for the status directly with the ACTION1 extra instead of through a notification
        // click.
        controller.withIntent(new Intent(app, MusicService.class).putExtra("ACTION1", MusicService.EVENT_STATUS)).startCommand(0, 2);
        Intent answer = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> MusicService.EVENT_STATUS.equals(i.getAction())).findFirst().get();
        assertTrue(answer.getBooleanExtra("answer", false));
    }

    @Test
    public void tappingTheNotificationOpensMainActivity() throws Exception {
        // Sending the content intent does what a tap on the notification body does.
        playingInForeground().contentIntent.send();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
