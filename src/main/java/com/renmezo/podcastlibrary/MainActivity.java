/*
 * Starts MusicService as soon as the activity is created, so playback lives in the service, not
 * the activity.
 */
package com.renmezo.podcastlibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.renmezo.podcastlibrary.service.MusicService;

public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startService(new Intent(this, MusicService.class));
    }
}
