/*
 * Plays one video from a URL given in the intent extras, in a VideoView with a MediaController,
 * and closes itself when playback completes. onCreate applies the stored catalog theme and sets up
 * the controller, the URI and the listeners. It throws IllegalArgumentException when the extras or
 * the url extra are missing.
 */
package com.evvoza.qbooks.reader;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.MediaController;
import android.widget.VideoView;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.SyncronizeCalatog;

public class VideoPlayerActivity extends Activity implements  MediaPlayer.OnCompletionListener {

	public final static String URL = "url";

	private VideoView mContent;
	private MediaController mMediaController;
	private Handler mHandler;
	
	/**
	 * Handler() binds to the looper of the thread that builds the activity.
	 */
	public VideoPlayerActivity() {
		this.mHandler = new Handler();
	}
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int theme = LibraryAct.CONFIG.getInt(SyncronizeCalatog.USER_CATALOG_THEME);//1 blue 2 green 3 yellow 

		if(theme == 1) {
			setTheme(R.style.BaseThemeBlue); 
		} else if(theme == 2){
			setTheme(R.style.BaseThemeGreen); 
		} else if(theme == 3){
			setTheme(R.style.BaseThemeYellow); 
		} else {
			setTheme(R.style.BaseTheme);
		}
        setContentView(R.layout.dlg_video);

        String url = null;
        if(getIntent().getExtras() != null) {
        	url = getIntent().getExtras().getString(URL);
	        if(url != null) {
				mContent = (VideoView)findViewById(R.id.content);
				mMediaController = (MediaController) findViewById(R.id.media_controller);
				mContent.setMediaController(mMediaController);
				mContent.setVideoURI(Uri.parse(url));
				mContent.setOnCompletionListener(this);
				
				// Playback starts only once the media is prepared, and start is posted through the
				// handler instead of being called inside the callback.
				mContent.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	
					public void onPrepared(MediaPlayer arg0) {
		                mHandler.post(new Runnable() {
		                    public void run() {
		                        mContent.start();
		                    }
		                });
		            }
		    	});
	        }
		}
        // Also reached when the extras are absent, since url is then still null.
        if(url == null) {
        	throw new IllegalArgumentException("Must set url extra paremeter in intent.");
        }
    }

	/**
	 * Finishing on completion returns to the previous screen without any user action.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		this.finish();
	}
}
