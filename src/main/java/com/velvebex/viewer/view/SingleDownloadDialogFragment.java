/*
 * Downloads one publication from the user catalog (its main file plus optional index and resource
 * files), shows a percentage while it runs and moves the finished temporary files into place.
 * Showing the dialog posts download(). That method registers a receiver for local "loadBook"
 * broadcasts, finds the catalog entry and starts the shared loader when the local files do not
 * match the catalog sizes. The receiver tracks progress for each part, offers a retry on error,
 * and on success hands off to a worker thread that renames the files and then dismisses the dialog
 * on the UI thread. Cancel, close and back all unregister the receiver and stop the loader.
 */
package com.velvebex.viewer.view;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.BookInfo;
import com.velvebex.viewer.model.UrlType;
import com.velvebex.viewer.util.Language;
import com.velvebex.viewer.util.OnLoadListener;
import com.velvebex.viewer.util.PublicationStorage;
import com.velvebex.viewer.util.PublicationStorageLoader;
import com.velvebex.viewer.util.SyncronizeCalatog;
import com.evvoza.qbooks.reader.LibraryAct;

import java.io.File;
import java.util.List;

public class SingleDownloadDialogFragment extends DialogFragment implements
        DialogInterface.OnCancelListener, View.OnClickListener, OnLoadListener,
        DialogInterface.OnShowListener {

    /**
     * Argument key for the publication id; onCreate reads it straight from getArguments(), so the
     * caller must set the arguments.
     */
    public static String ARGS_PUB_ID = "publicationid";

    private Button btn_cancel;
    private ImageButton btn_close;

    /**
     * Matched case-insensitively against catalog ids in download(), but compared exactly with the
     * broadcast "id" extra in the receiver.
     */
    private String publicationId;
    private boolean keepMarkups = true;
    /**
     * Sum of the catalog sizes of the parts being fetched, for example 5000 + 300 + 0 = 5300 for a
     * book with an index and no resources.
     */
    private long totalBytes = 0;
    /**
     * Once true, the receiver ignores every later broadcast until download() clears it on retry.
     */
    private boolean downloadError = false;
    /**
     * Set by the worker thread after renaming, so onResume can dismiss a dialog whose download
     * finished while it was paused.
     */
    private boolean downloadComplete = false;
    /**
     * True between onPause and onResume; while it is set, closeDownload leaves the dismissal to
     * onResume.
     */
    private boolean isPause = false;

    private PublicationStorageLoader loader;

    /**
     * Expected byte sizes taken from the catalog entry; their sum is the denominator of the
     * progress percentage.
     */
    private long m_ressize;
    private long m_idxsize;
    private long m_size;
    /**
     * Latest byte count reported by broadcasts for each part; the three are summed for the
     * percentage.
     */
    private long m_progress;
    private long m_progressIdx;
    private long m_progressRes;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_bookinfo_theme);
        publicationId = getArguments().getString(ARGS_PUB_ID);
        totalBytes = 0;
        downloadError = false;
        downloadComplete = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dlg_library_download,
                container, false);
        ((TextView) view.findViewById(R.id.title)).setText(Language
                .getString(getContext(), R.string.DOWNLOAD));
        ((TextView) view.findViewById(R.id.text))
                .setText(Language.getString(getContext(),
                        R.string.alert_single_download));

        // Back press cancels and so reaches onCancel, but touches outside the dialog do not close
        // it.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(false);
        // The download starts from onShow, so it begins only once the dialog is visible.
        getDialog().setOnShowListener(this);

        btn_close = (ImageButton) view.findViewById(R.id.btn_close);
        btn_cancel = (Button) view.findViewById(R.id.btn_cancel);

        btn_close.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Tears down the same way as the buttons: stop listening, stop the loader, then dismiss.
     */
    public void onCancel(DialogInterface dialog) {
        LocalBroadcastManager.getInstance(this.getActivity())
                .unregisterReceiver(mMessageReceiver);
        loader.shutdownDownload();
        dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
            case R.id.btn_close:
                LocalBroadcastManager.getInstance(this.getActivity())
                        .unregisterReceiver(mMessageReceiver);
                loader.shutdownDownload();
                dismiss();
                break;
        }
    }

    /**
     * Resets the flags and registers the receiver before LoadUrl is called, so broadcasts sent
     * once loading starts are received. Retry from the error alert runs this method again.
     */
    private void download() {
        totalBytes = 0;
        boolean isFind = false;
        downloadError = false;
        downloadComplete = false;

        LocalBroadcastManager.getInstance(this.getActivity())
                .registerReceiver(mMessageReceiver, new IntentFilter("loadBook"));

        // Scans the shared catalog list for entries whose id matches, ignoring case.
        List<BookInfo> publicationsList = SyncronizeCalatog.USER_CATALOG;

        for (BookInfo book : publicationsList) {
            if (book.id.equalsIgnoreCase(publicationId)) {
                File file = new File(
                        PublicationStorage.getPublicationStorage(getActivity()),
                        book.id);
                File fileDownload = new File(
                        PublicationStorage.getPublicationStorage(getActivity()),
                        book.id + PublicationStorageLoader.DOWNLOAD_TEMP_EXT);
                File fileIdx = new File(
                        PublicationStorage.getPublicationStorage(getActivity()),
                        book.id + ".idx");
                File fileIdxDownload = new File(
                        PublicationStorage.getPublicationStorage(getActivity()),
                        book.id + ".idx" + PublicationStorageLoader.DOWNLOAD_TEMP_EXT);
                File fileRes = new File(
                        PublicationStorage.getPublicationStorage(getActivity()),
                        book.id + ".res");
                File fileResDownload = new File(
                        PublicationStorage.getPublicationStorage(getActivity()),
                        book.id + ".res" + PublicationStorageLoader.DOWNLOAD_TEMP_EXT);

                // File.length() is 0 for missing files, so a book never downloaded (0 != 5000 +
                // 300 + 0) is fetched. An equal total means the book is already present, and its
                // leftover temporary files are deleted.
                if (file.length() + fileIdx.length() + fileRes.length() != book.size
                        + book.idxsize + book.ressize) {
                    UrlType urlDownload = new UrlType();
                    urlDownload.url = book.id;
                    urlDownload.id = book.id;
                    urlDownload.type = PublicationStorage.PUBLICATION_FILE_TYPE;
                    urlDownload.size = book.size;

                    loader = PublicationStorageLoader.getInstance(getActivity());
                    // Example: size 5000, idxsize 300 and ressize 0 give totalBytes 5300,
                    // haveIndex true and haveResources false.
                    totalBytes += book.size;
                    if (book.idxsize > 0) {
                        urlDownload.haveIndex = true;
                        totalBytes += book.idxsize;
                    }
                    if (book.ressize > 0) {
                        urlDownload.haveResources = true;
                        totalBytes += book.ressize;
                    }
                    m_size = book.size;
                    m_idxsize = book.idxsize;
                    m_ressize = book.ressize;

                    // Progress starts again from zero, so a retry counts from 0%.
                    m_progress = 0;
                    m_progressIdx = 0;
                    m_progressRes = 0;
                    isFind = true;
                    // This fragment is passed as the listener, but its OnLoad callbacks do
                    // nothing; progress arrives through broadcasts.
                    loader.LoadUrl(urlDownload, this);
                } else {
                    fileDownload.delete();
                    fileIdxDownload.delete();
                    fileResDownload.delete();
                }
            }

        }
        // No matching entry needed downloading, so the dialog closes at once.
        if (!isFind) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
            this.dismiss();
        }
    }

    /**
     * Runs on the worker thread started by the receiver, so file work stays off the UI thread,
     * then posts closeDownload back to it. The host activity must be a LibraryAct because of the
     * cast.
     */
    private void downloadSuccessful() {
        LocalBroadcastManager.getInstance(this.getActivity())
                .unregisterReceiver(mMessageReceiver);
        LibraryAct activity = (LibraryAct) getActivity();
        File fd = new File(
                PublicationStorage.getPublicationStorage(getActivity()),
                publicationId + PublicationStorageLoader.DOWNLOAD_TEMP_EXT);
        // Each non-empty temporary file replaces its final file by delete and rename. An empty or
        // absent one, such as the resource file of a book with ressize 0, leaves the final file
        // untouched.
        if (fd.length() > 0) {
            File f = new File(
                    PublicationStorage.getPublicationStorage(getActivity()),
                    publicationId);
            f.delete();
            fd.renameTo(f.getAbsoluteFile());
        }
        File fidxd = new File(
                PublicationStorage.getPublicationStorage(getActivity()),
                publicationId + ".idx" + PublicationStorageLoader.DOWNLOAD_TEMP_EXT);
        if (fidxd.length() > 0) {
            File fidx = new File(
                    PublicationStorage.getPublicationStorage(getActivity()),
                    publicationId + ".idx");
            fidx.delete();
            fidxd.renameTo(fidx.getAbsoluteFile());
        }
        File fresd = new File(
                PublicationStorage.getPublicationStorage(getActivity()),
                publicationId + ".res" + PublicationStorageLoader.DOWNLOAD_TEMP_EXT);
        if (fresd.length() > 0) {
            File fres = new File(
                    PublicationStorage.getPublicationStorage(getActivity()),
                    publicationId + ".res");
            fres.delete();
            fresd.renameTo(fres.getAbsoluteFile());
        }
        // Set before the close is posted so onResume can finish the job if the fragment is paused.
        downloadComplete = true;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                closeDownload();
            }
        });
    }

    private void closeDownload() {
        if (!isPause) {
            this.dismiss();
        }
    }

    /**
     * getView() is null once the view is destroyed, and the update is then skipped.
     */
    private void redrawProgress(int progress) {
        if (this.getView() != null) {
            ((TextView) this.getView().findViewById(R.id.progress_text))
                    .setText(progress + "%");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        isPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
        // Performs the dismissal that closeDownload skipped while the fragment was paused.
        if (downloadComplete) {
            this.dismiss();
        }
    }

    /**
     * The listener callbacks are intentionally empty; this dialog follows the download through
     * broadcasts.
     */
    @Override
    public void OnLoad(String id, Bitmap bm) {
    }

    @Override
    public void OnLoad() {
    }


    /**
     * Handles "loadBook" broadcasts carrying id, url, status and progress extras; only those for
     * this publication are acted on.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id = intent.getStringExtra("id");
            String url = intent.getStringExtra("url");
            String status = intent.getStringExtra("status");
            long progress = intent.getLongExtra("progress", 0);

            if (downloadError) {
                return;
            }

            if (publicationId.equals(id)) {
                // On error it stops listening and loading, then offers Retry, which reruns
                // download(), or Cancel, which dismisses the dialog.
                if (status.equals(PublicationStorageLoader.DOWNLOAD_STATUS_ERROR)) {
                    LocalBroadcastManager.getInstance(getActivity())
                            .unregisterReceiver(mMessageReceiver);
                    if (loader != null) {
                        loader.shutdownDownload();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(Language.getString(getContext(), R.string.alert_login_title));
                    builder.setMessage(Language.getString(getContext(), R.string.alert_server_data_error_message));
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.setPositiveButton(Language.getString(getContext(), R.string.RETRY),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    download();
                                }
                            });
                    builder.setNegativeButton(Language.getString(getContext(), R.string.CANCEL),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    SingleDownloadDialogFragment.this.dismiss();
                                }
                            });
                    builder.show();
                    // Set after the alert is shown so that any broadcast still delivered is
                    // ignored.
                    downloadError = true;

                } else if (status.equals(PublicationStorageLoader.DOWNLOAD_STATUS_START)) {
                    // The url suffix tells which part the progress belongs to; anything without
                    // .idx or .res counts as the main file.
                    if (url.endsWith(".idx")) {
                        m_progressIdx = progress;
                    } else if (url.endsWith(".res")) {
                        m_progressRes = progress;
                    } else {
                        m_progress = progress;
                    }

                    // The sum is divided as a float before scaling, for example (300 + 0 + 2500) /
                    // (5000 + 300 + 0) * 100 = 52.8, truncated to 52.
                    int i = (int) (((float) (m_progressIdx + m_progressRes + m_progress))
                            / (m_size + m_idxsize + m_ressize) * 100);
                    redrawProgress(i);
                } else if (status.equals(PublicationStorageLoader.DOWNLOAD_STATUS_SUCCESSFUL)) {
                    // The toast shows at once, while renaming runs on a new thread to keep file
                    // operations off the receiver.
                    Toast.makeText(context,
                            Language.getString(context, R.string.download_complete),
                            Toast.LENGTH_LONG).show();
                    new Thread(new Runnable() {
                        public void run() {
                            downloadSuccessful();
                        }
                    }).start();
                }
            }
        }
    };

    @Override
    public void onShow(final DialogInterface dialog) {
        // Posted to the UI thread so download() runs after the show callback returns.
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                download();
            }
        });
    }
}
