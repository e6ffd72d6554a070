package com.google.android.youtube.player;

import android.app.Activity;

/**
 * Stand-in for the YouTube Android Player API's YouTubeBaseActivity (a service that can't be had):
 * a plain Activity.
 */
public class YouTubeBaseActivity extends Activity {
}
