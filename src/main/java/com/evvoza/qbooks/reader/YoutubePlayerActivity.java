/*
 * Shows one video, whose id comes from the intent extras, in a player view, using the same theme
 * selection as the other reader screens. Initializing the view registers this activity as the
 * callback. When initialization succeeds, the fullscreen button is hidden and the video is cued
 * unless the player state was restored. The parent class gets the player view through
 * getYouTubePlayerProvider.
 */
package com.evvoza.qbooks.reader;

import android.os.Bundle;

import com.syrilin.qbooks.R;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.velvebex.viewer.util.SyncronizeCalatog;

public class YoutubePlayerActivity extends YouTubeFailureRecoveryActivity {
    public static final String VIDEO_ID = "video_id";

    /**
     * Stays null when there are no extras; in that case nothing is cued.
     */
    private String videoId = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int theme = LibraryAct.CONFIG.getInt(SyncronizeCalatog.USER_CATALOG_THEME);
        /** Sets up the UI Theme */
        switch(theme)
        {
            case 1:
                setTheme(R.style.BaseThemeBlue);
                break;
            case 2:
                setTheme(R.style.BaseThemeGreen);
                break;
            case 3:
                setTheme(R.style.BaseThemeYellow);
                break;
            default:
                setTheme(R.style.BaseTheme);
                break;
        }

        setContentView(R.layout.youtube_view);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            videoId = bundle.getString(VIDEO_ID);
        }


        YouTubePlayerView youtubeView = (YouTubePlayerView) findViewById(R.id.player);
        youtubeView.initialize("YOUR_YOUTUBE_API_KEY", this);

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider,
            YouTubePlayer player, boolean wasRestored) {
        player.setShowFullscreenButton(false);
        // A restored player keeps its earlier video, so the video is cued only on a fresh start.
        if (!wasRestored && videoId != null) {
            player.cueVideo(videoId);
        }
    }

    @Override
    protected YouTubePlayer.Provider getYouTubePlayerProvider() {
        return (YouTubePlayerView) findViewById(R.id.player);
    }
}
