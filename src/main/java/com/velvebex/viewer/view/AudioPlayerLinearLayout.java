/*
 * A floating audio player panel that copies one audio entry out of a publication's expansion zip
 * into a temp file on a background thread, then plays that file with a MediaPlayer.
 * onFinishInflate wires the buttons, creates the player and starts a timer that pushes the
 * playback position into the seek bar every 100 ms. openAudio needs the view to be inflated and
 * attached to a parent. closeAudio deletes the temp file, raises the shared cancel flag and resets
 * the player, while destroy stops the timer and releases the player. The copy thread, the timer
 * task and the completion handler all read the cancel flag.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.PublicationStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPlayerLinearLayout extends LinearLayout implements View.OnClickListener, View.OnTouchListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	private ImageView btnAudioDrag;
	private ImageButton btnAudioStop;
	private ToggleButton btnAudioPlay;
	private ImageButton btnAudioClose;
	private SeekBar audioSeekBar;
	private MediaPlayer mediaPlayer;

	private Timer timer;
	private TimerTask timerTask;

	/**
	 * dragX and dragY hold the touch point inside the panel recorded on ACTION_DOWN, and xPercent
	 * and yPercent hold the panel's position as fractions of the parent area; setPosition reads
	 * all four.
	 */
	public boolean drag = false;
	public float dragX = 0;
	public float dragY = 0;
	public float xPercent = 0.5f;
	public float yPercent = 0.5f;

	/**
	 * Volatile because the UI thread writes it while the copy thread and the timer thread read it.
	 */
	private volatile boolean cancel = false;

	private String path = null;
	/**
	 * Makes only the first openAudio place the panel at its default position, so later opens keep
	 * where it was.
	 */
	private boolean isInit = false;
	/**
	 * Remembers whether playback was running when the user grabbed the seek bar, so releasing it
	 * resumes only in that case; onClick clears it.
	 */
	private boolean playing = false;

	public AudioPlayerLinearLayout(Context context) {
		super(context);
	}

	public AudioPlayerLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioPlayerLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Must run after inflation, because it looks up child views by id.
	 */
	private void init() {
		// Set Fields
		this.btnAudioDrag = (ImageView) this.findViewById(R.id.btn_audio_drag);
		this.btnAudioStop = (ImageButton) this.findViewById(R.id.btn_audio_stop);
		this.btnAudioPlay = (ToggleButton) this.findViewById(R.id.btn_audio_play);
		this.btnAudioClose = (ImageButton) this.findViewById(R.id.btn_audio_close);
		this.audioSeekBar = (SeekBar) this.findViewById(R.id.audio_seek_bar);

		this.btnAudioStop.setOnClickListener(this);
		this.btnAudioPlay.setOnClickListener(this);
		this.btnAudioClose.setOnClickListener(this);
		this.btnAudioDrag.setOnTouchListener(this);

		this.mediaPlayer = new MediaPlayer();
		this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		this.mediaPlayer.setOnPreparedListener(this);
		this.mediaPlayer.setOnErrorListener(this);
		this.mediaPlayer.setOnCompletionListener(this);

		this.timerTask = new TimerTask() {
			public void run() {
				updateSeekBar();
			}
		};

		this.timer = new Timer();
		// Fires at once and then every 100 ms on the Timer's own thread until destroy cancels it.
		this.timer.scheduleAtFixedRate(this.timerTask, 0, 100);
		// Listen user scrubbing
		this.audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Set Media Player
				if (AudioPlayerLinearLayout.this.mediaPlayer != null) {
					// Progress is in milliseconds, because onPrepared sets the bar's max from the
					// track duration.
					AudioPlayerLinearLayout.this.mediaPlayer.seekTo(seekBar.getProgress());
					// Releasing at the very end counts as finishing the track: for a 60000 ms
					// track the max is 59999, and releasing there calls onCompletion, which
					// rewinds to 0 instead of resuming.
					if (seekBar.getProgress() < seekBar.getMax()) {
						if (AudioPlayerLinearLayout.this.playing) {
							AudioPlayerLinearLayout.this.mediaPlayer.start();
						}
					} else {
						// Auto onCompletion
						onCompletion(AudioPlayerLinearLayout.this.mediaPlayer);
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				if (AudioPlayerLinearLayout.this.mediaPlayer != null) {
					// Records the state before pausing, because after pause isPlaying would report
					// false.
					AudioPlayerLinearLayout.this.playing = AudioPlayerLinearLayout.this.mediaPlayer.isPlaying();
					AudioPlayerLinearLayout.this.mediaPlayer.pause();
				}
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
	}

	@Override
	public void onFinishInflate() {
		this.init();
	}

	@Override
	public void onClick(View v) {
		// Any button click clears the resume flag, so a later seek-bar release only resumes if
		// playback was running when that drag began.
		this.playing = false;
		switch (v.getId()) {
		case R.id.btn_audio_close:
			this.closeAudio();
			break;
		case R.id.btn_audio_play:
			// The toggle's checked state after the click decides the action: checked starts
			// playback and unchecked pauses it.
			if (this.btnAudioPlay.isChecked()) {
				this.mediaPlayer.start();
			} else {
				this.mediaPlayer.pause();
			}
			break;
		case R.id.btn_audio_stop:
			// Stop means pause plus rewind, with the toggle and the slider both reset to match.
			this.btnAudioPlay.setChecked(false);
			this.mediaPlayer.pause();
			this.mediaPlayer.seekTo(0);
			this.audioSeekBar.setProgress(0);
			break;
		default:
			break;
		}
	}

	/**
	 * Needs a parent that is already laid out, because its size feeds the default position. Play
	 * and Stop stay disabled until onPrepared enables them.
	 */
	public void openAudio(final String filePath, final String publicationId) {
		View parent = (View) this.getParent();
		if (!this.isInit) {
			// Negative coordinates ask setPosition for the default: centred horizontally and near
			// the top.
			this.setPosition(-1, -1, parent.getWidth(), parent.getHeight());
			this.isInit = true;
		}
		this.setVisibility(View.VISIBLE);
		this.btnAudioStop.setClickable(false);
		this.btnAudioPlay.setClickable(false);
		this.btnAudioPlay.setChecked(false);
		// Clears a cancel left over from an earlier close, so it cannot abort this copy.
		this.cancel = false;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Uses one fixed name in temp storage, so each open overwrites the same file.
				File file = new File(PublicationStorage.getTempStorage(AudioPlayerLinearLayout.this.getContext()),
						"0000000.dat");
				try {
					file.createNewFile();
					ZipResourceFile expPublicationZip = ZipResourceFile.getInstance(ZipResourceFile
							.getResourceFileNameById(getContext(), publicationId));
					InputStream iStream = expPublicationZip.getInputStream(filePath);
					OutputStream oStream = new FileOutputStream(file);
					byte[] data = new byte[65536];
					int count;
					// Copies in 64 KiB chunks and stops early once closeAudio raises cancel.
					while (!AudioPlayerLinearLayout.this.cancel && (count = iStream.read(data, 0, 65536)) != -1) {
						oStream.write(data, 0, count);
					}
					oStream.close();
					iStream.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Skipped after a cancel, so a player that closeAudio has already reset is not
				// given a source; prepareAsync reports back through onPrepared.
				if (!AudioPlayerLinearLayout.this.cancel) {
					try {
						AudioPlayerLinearLayout.this.path = file.getAbsolutePath();
						AudioPlayerLinearLayout.this.mediaPlayer.setDataSource(AudioPlayerLinearLayout.this.path);
						AudioPlayerLinearLayout.this.mediaPlayer.prepareAsync();
					} catch (Exception e) {
						// ignore
					}
				}
			}
		});
		thread.start();
	}

	public void closeAudio() {
		// The path is set only after the copy has finished, so a close during the copy leaves the
		// temp file in place.
		if (this.path != null) {
			File delFile = new File(this.path);
			if (delFile.exists()) {
				delFile.delete();
			}
			this.path = null;
		}
		this.cancel = true;
		if (this.mediaPlayer != null) {
			// reset returns the player to its idle state, so the next openAudio can call
			// setDataSource again.
			this.mediaPlayer.reset();
		}
		this.setVisibility(View.INVISIBLE);
	}

	/**
	 * Stops the timer thread and releases the player; the path is cleared without deleting its
	 * file.
	 */
	public void destroy() {
		this.timer.cancel();
		this.path = null;
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
	}

	/**
	 * Places the panel by setting margins in its parent, so its layout params must be
	 * RelativeLayout.LayoutParams. A negative x or y selects the default for that axis.
	 */
	public void setPosition(float x, float y, float areaWidth, float areaHeight) {
		float top, left;
		float iconWidth = this.getWidth();
		float iconHeight = this.getHeight();
		if (x < 0) {
			this.xPercent = 0.5f;
			this.dragX = iconWidth / 2;
		} else {
			this.xPercent = x / areaWidth;
		}
		if (y < 0) {
			// Default top: yPercent is 2×iconHeight/areaHeight and dragY is iconHeight/2, so top =
			// 1.5×iconHeight; an icon 100 high in a 1000 area gives yPercent 0.2 and top 200−50 =
			// 150.
			this.yPercent = iconHeight * 2 / areaHeight;
			this.dragY = iconHeight / 2;
		} else {
			this.yPercent = y / areaHeight;
		}
		// Subtracting the grab offset keeps the touched point under the finger. The result is
		// clamped to [0, area − panel].
		top = Math.round(areaHeight * this.yPercent - this.dragY); // top
		top = Math.min(areaHeight - iconHeight, Math.max(0, top));
		// Only a panel larger than the area can leave a negative value here: an area 100 high with
		// a panel 150 high clamps to −50, which abs turns into 50.
		top = Math.abs(top);

		// Default left example: area width 1000 and panel width 300 give 500 − 150 = 350.
		left = Math.round(areaWidth * this.xPercent - this.dragX); // left
		left = Math.min(areaWidth - iconWidth, Math.max(0, left));
		left = Math.abs(left);

		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
		layoutParams.topMargin = (int) top;
		layoutParams.leftMargin = (int) left;
		this.requestLayout();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			this.dragX = event.getX();
			this.dragY = event.getY();
			this.drag = true;
			break;
		case MotionEvent.ACTION_MOVE:

			break;
		case MotionEvent.ACTION_UP:

			break;

		default:
			break;
		}

		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mpr) {
		this.btnAudioStop.setClickable(true);
		this.btnAudioPlay.setClickable(true);
		this.btnAudioPlay.setChecked(true);
		this.audioSeekBar.setMax(this.mediaPlayer.getDuration() - 1);
		this.mediaPlayer.start();
	}

	@Override
	public void onCompletion(MediaPlayer mpr) {
		// Ignores completion after a close or an error, since the player has been reset by then.
		if (this.cancel) {
			return;
		}
		this.btnAudioPlay.setChecked(false);
		this.mediaPlayer.pause();
		this.mediaPlayer.seekTo(0);
		this.audioSeekBar.setProgress(0);
	}

	@Override
	public boolean onError(MediaPlayer mpr, int what, int extra) {
		this.btnAudioStop.setClickable(false);
		this.btnAudioPlay.setClickable(false);
		this.btnAudioPlay.setChecked(false);
		this.cancel = true;
		mpr.reset();
		return false;
	}

	/**
	 * Only ever moves the bar forward: progress 5000 with position 4800 stays at 5000. Rewinds
	 * happen through explicit setProgress(0) calls, and an IllegalStateException from a player in
	 * the wrong state is swallowed.
	 */
	private void updateSeekBar() {
		if (this.cancel) {
			return;
		}
		try {
			if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
				if (this.audioSeekBar.getProgress() < this.mediaPlayer.getCurrentPosition()) {
					this.audioSeekBar.setProgress(this.mediaPlayer.getCurrentPosition());
				}
			}
		} catch (IllegalStateException ie) {
			// ignore
		}
	}
}
