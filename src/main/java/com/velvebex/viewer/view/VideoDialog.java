/*
 * Plays the videos of one publication resource. It first streams each video through a local
 * decrypting HTTP server. If the player reports an error, it copies the video out of the
 * publication's expansion zip into a temporary file and plays that instead. With several items,
 * prior and next move the selected index, and every change goes through playSelectedVideo. The
 * prepared listener starts playback and builds a media controller once the video size is known.
 * Closing or cancelling deletes the temporary file.
 */
package com.velvebex.viewer.view;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.ResourceMarkup;
import com.velvebex.viewer.util.Language;
import com.velvebex.viewer.util.NanoHTTPDDecrypt;
import com.velvebex.viewer.util.PublicationStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

/**
 * Dialog que muestra vídeos alojados en zips de apk expansion
 *
 */
public class VideoDialog extends Dialog implements View.OnClickListener, DialogInterface.OnCancelListener{
    private ImageButton btn_close;
    private LinearLayout linearLayoutContent;
    private LinearLayout linearLayoutTop;
    private TextView titleMultiVideo;
    private TextView priorVideo;
    private TextView nextVideo;
    private TextView pageVideo;
    /**
     * Picks both the local server instance and the expansion zip the videos come from.
     */
    private final String publicationId;
    private ResourceMarkup.Resource resource = null;
    private ResourceMarkup.ResourceItem[] resourceItems = null;

    private Handler handler = new Handler();
    private VideoView videoView;
    private ProgressDialog progress;
    /**
     * Index into resourceItems; the prior and next handlers keep it between 0 and length minus 1.
     */
    private int selected = 0;
    /**
     * True while the current item is being streamed; the error listener sets it to false, so each
     * selection falls back to the zip at most once.
     */
    private boolean isURL = true;
    /**
     * Stays null until the first video size change, which is why swapMenu checks it.
     */
    private MediaController mc;

    public VideoDialog(Context context,
                       int theme,
                       String publicationId,
                       ResourceMarkup.Resource resource) {
        super(context, theme);
        this.publicationId = publicationId;
        this.resource = resource;
        // Page order follows the iteration order of the values() collection.
        this.resourceItems = this.resource.resourceItems.values().toArray(new ResourceMarkup.ResourceItem[]{});

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setOnCancelListener(this);
        setContentView(R.layout.dlg_video);

        // With one item the paging row is hidden and its views are never looked up, which is why
        // playSelectedVideo touches them only when there are several items.
        if (this.resourceItems.length == 1) {
            LinearLayout layout = (LinearLayout) this.findViewById(R.id.dlg_video_multi);
            layout.setVisibility(View.GONE);
        } else {
            this.titleMultiVideo = (TextView) this.findViewById(R.id.dlg_video_multi_title);
            this.titleMultiVideo.setText(this.resourceItems[0].title);
            this.pageVideo = (TextView) this.findViewById(R.id.dlg_video_page);
            this.pageVideo.setText("1/" + this.resourceItems.length);
            this.priorVideo = (TextView) this.findViewById(R.id.dlg_video_prior);
            this.priorVideo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // At the first item, prior does nothing; next does the same at the last.
                    if (VideoDialog.this.selected > 0) {
                        VideoDialog.this.selected -= 1;
                        VideoDialog.this.playSelectedVideo();
                    }
                }
            });
            this.nextVideo = (TextView) this.findViewById(R.id.dlg_video_next);
            this.nextVideo.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (VideoDialog.this.selected < VideoDialog.this.resourceItems.length - 1) {
                        VideoDialog.this.selected += 1;
                        VideoDialog.this.playSelectedVideo();
                    }
                }
            });
        }
        TextView title =  (TextView) this.findViewById(R.id.dlg_video_title);
        title.setText(this.resource.title);

        btn_close = (ImageButton) this.findViewById(R.id.btn_video_close);
        btn_close.setOnClickListener(this);

        videoView = (VideoView) findViewById(R.id.content);
        linearLayoutContent = (LinearLayout) this.findViewById(R.id.content_click);
        linearLayoutTop = (LinearLayout) this.findViewById(R.id.menu_top);

        linearLayoutContent.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                swapMenu();
            }
        });

        // The black background covers the view until preparation finishes and makes it
        // transparent.
        videoView.setBackgroundColor(Color.BLACK);

        // Starts with the first item, index 0.
        playSelectedVideo();

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i("Error", "MP ERROR: "+what+" - "+extra);
                // Only the first error for a selection triggers the fallback. Later errors,
                // including one from the extracted file, return true, so they count as handled and
                // are otherwise ignored.
                if (!isURL) {
                    return true;
                }
                else {
                    isURL = false;
                }

                // The progress dialog is created here if the runnable posted by playSelectedVideo
                // has not created one yet.
                if (progress == null) {
                    progress = ProgressDialog.show(getContext(), null, Language.getString(getContext(),R.string.preparing_content), true, false);
                }
                if (!progress.isShowing())
                    progress.show();
                // Streaming failed: extract the video from the expansion zip into a temp file
                new Thread(new Runnable() {
                    public void run() {
                        // Every extraction writes to the same file name, so close and cancel know
                        // exactly which file to delete.
                        File video = new File(PublicationStorage.getTempStorage(getContext()), "0000000.dat");
                        try {
                            video.createNewFile();
                            ZipResourceFile zipFile = ZipResourceFile.getInstance(ZipResourceFile.getResourceFileNameById(getContext(), publicationId));

                            // The item's value serves as the entry path inside the zip; selected
                            // is read on this background thread when the copy begins.
                            InputStream input = zipFile.getInputStream(resourceItems[selected].value);

                            OutputStream output = new FileOutputStream(video);
                            int read = 0;
                            // Copies in 64 KiB chunks until read returns -1.
                            byte[] bytes = new byte[65536];

                            while ((read = input.read(bytes, 0, bytes.length)) != -1) {
                                output.write(bytes, 0, read);
                            }
                            output.close();
                            input.close();
                        } catch (Exception e) {   e.printStackTrace(); }
                        handler.post(new Runnable() {
                            // This gets executed on the UI thread so it can safely modify Views
                            @Override
                            public void run() {
                                progress.dismiss();
                                videoView.setVideoPath(video.getAbsolutePath());
                            }
                        });
                    }
                }).start();
                return true;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            public void onPrepared(final MediaPlayer mp) {
                handler.post(new Runnable() {
                    // This gets executed on the UI thread so it can safely modify Views
                    @Override
                    public void run() {
                        if (progress != null && progress.isShowing())
                            progress.dismiss();

                        // A transparent background lets the prepared video show through.
                        videoView.setBackgroundColor(0x00000000);
                        videoView.requestFocus();
                        videoView.start();

                        mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                            public void onVideoSizeChanged(MediaPlayer mp, int widthIn,
                                                           int heightIn) {
                                // A new controller is built on each size change. Its hide override
                                // shows it again while isActivated is true, so it does not hide
                                // itself automatically.
                                mc = new MediaController(getContext())
                                {
                                    @Override
                                    public void hide() {
                                        if (isActivated()) {
                                            show();
                                        }
                                    }

                                };
                                mc.setAnchorView(videoView);
                                videoView.setMediaController(mc);
                                mc.setAnchorView(videoView);

                                ((ViewGroup)mc.getParent()).removeView(mc);
                                ((FrameLayout) findViewById(R.id.videoViewWrapper)).addView(mc);
                                mc.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
        });


    }

    /**
     * The controller follows the top bar: both are hidden together, and both are shown together,
     * with show called on the controller.
     */
    private void swapMenu() {
        // The controller exists only once the video has reported its size.
        if ( linearLayoutTop.getVisibility() == View.VISIBLE) {
            linearLayoutTop.setVisibility(View.GONE);
            if (mc != null)
                mc.setVisibility(View.GONE);
        }
        else {
            linearLayoutTop.setVisibility(View.VISIBLE);
            if (mc != null) {
                mc.setVisibility(View.VISIBLE);
                mc.show();
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_video_close:
                // The close button dismisses rather than cancels, so onCancel does not run and the
                // temporary file must be deleted here as well.
                File video = new File(PublicationStorage.getTempStorage(getContext()), "0000000.dat");
                video.delete();
                this.dismiss();
                break;
            default:break;
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Back or an outside touch cancels the dialog and removes the extracted copy.
        File video = new File(PublicationStorage.getTempStorage(getContext()), "0000000.dat");
        video.delete();
    }

    private void playSelectedVideo() {

        // The prior label is greyed out at the first item and next at the last. The page label is
        // 1-based, so selected 1 of 3 shows "2/3".
        if (this.resourceItems.length > 1) {
            if (this.selected == 0) {
                this.priorVideo.setTextColor(Color.parseColor("#888888"));
            } else {
                this.priorVideo.setTextColor(Color.BLACK);
            }
            if (this.selected == this.resourceItems.length - 1) {
                this.nextVideo.setTextColor(Color.parseColor("#888888"));
            } else {
                this.nextVideo.setTextColor(Color.BLACK);
            }
            this.titleMultiVideo.setText(this.resourceItems[this.selected].title);
            this.pageVideo.setText(this.selected + 1 + "/" + this.resourceItems.length);
        }

        // Stream through the local decrypting HTTP server
        String url;
        try {
            // The value is split on "/": the first segment goes into the URL as it is and the
            // second is URL-encoded. For example, "videos/my clip.mp4" becomes
            // "/videos/my+clip.mp4".
            String[] values = this.resourceItems[this.selected].value.split("/");
            url = "http://127.0.0.1:" + NanoHTTPDDecrypt.getInstance(getContext(), this.publicationId).getPort() +"/"+values[0] + "/" + URLEncoder.encode(values[1], "UTF-8");
        }
        catch(Exception e){
            // Any failure, such as a value with no "/" or a server lookup error, leaves an empty
            // URL.
            url = "";
        }

        // Resets the fallback flag so the newly selected item can use the zip fallback again.
        isURL = true;
        videoView.setVideoURI(Uri.parse(url));

        // A new progress dialog is created on each call and replaces the reference, after this
        // method returns.
        handler.post(new Runnable() {
            // This gets executed on the UI thread so it can safely modify Views
            @Override
            public void run() {
                progress = ProgressDialog.show(getContext(), null, Language.getString(getContext(), R.string.preparing_content), true, false);
            }
        });
    }

}
