/*
 * Stand-in for the YouTube player API's base activity (an outside service not rebuilt here).
 */
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
