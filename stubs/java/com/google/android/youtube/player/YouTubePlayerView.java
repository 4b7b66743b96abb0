/*
 * Stand-in for the YouTube player API's view: initialize calls back success with a player that
 * shows the id it was cued with. It works only inside a YouTubeBaseActivity, as the real one.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class YouTubePlayerView extends TextView implements YouTubePlayer.Provider {
	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!(context instanceof YouTubeBaseActivity))
			throw new IllegalStateException("A YouTubePlayerView can only be created with an Activity which extends YouTubeBaseActivity as its context.");
	}

	@Override
	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		listener.onInitializationSuccess(this, new YouTubePlayer() {
			@Override
			public void setShowFullscreenButton(boolean show) {
			}

			@Override
			public void cueVideo(String videoId) {
				setText(videoId);
			}
		}, false);
	}
}
