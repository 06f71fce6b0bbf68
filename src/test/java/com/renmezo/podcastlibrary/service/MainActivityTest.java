/*
 * Checks what launching MainActivity leaves behind, using the start that ServiceFixture performs
 * before each test. MusicService is the started component, the service holds a notification, it
 * has created a media player, and exactly one receiver listens for the app's seek bar commands.
 */
package com.renmezo.podcastlibrary.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.renmezo.podcastlibrary.R;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class MainActivityTest extends ServiceFixture {

    @Test
    public void mainActivityStartsTheServiceWithItsNotificationPlayerAndReceiver() {
        assertEquals(MusicService.class.getName(), startIntent.getComponent().getClassName());
        // The notification is a private field, so it is read by reflection.
        assertNotNull(ReflectionHelpers.getField(service, "notification"));
        assertNotNull(player);
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(app.getString(R.string.INTENT_FILTER_SEEKBAR))).size());
    }
}
