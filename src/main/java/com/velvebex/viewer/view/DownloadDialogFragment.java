/*
 * Updates stored publications whose size on disk no longer matches the catalog, and shows the
 * overall percentage while they download. Once the dialog is shown, download() picks books from
 * the pending update catalog or the user catalog, queues each one through the shared
 * PublicationStorageLoader, and registers mMessageReceiver for local "loadBook" broadcasts. The
 * receiver tracks per-file byte counts in the progress maps. When the queued count reaches zero it
 * runs downloadSuccessful() on a worker thread, which swaps the temporary files into place and
 * goes back to the UI thread to close. Cancelling, an error or finishing each unregister the
 * receiver, and isPause holds back closing until onResume.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener, View.OnClickListener,
        OnLoadListener, DialogInterface.OnShowListener {
    /**
     * Argument keys read in onCreate. With ARGS_IS_LIB false, cancelling closes the user session
     * and finishing starts the library; with it true, finishing closes the session instead.
     */
    public static String ARGS_IS_LIB = "isLib";
    public static String ARGS_KEEP_MARKUPS = "keepMarkups";
    private boolean isInitLibrary = false;
    private ImageButton btn_close;
    private Button btn_cancel;
    /**
     * When false, downloadSuccessful clears the stored publication data of each updated book after
     * its files are replaced.
     */
    private boolean keepMarkups = true;
    /**
     * Sum of the byte sizes of every queued file; it is the denominator of the percentage in
     * redrawProgress.
     */
    private long totalBytes = 0L;

    /**
     * Assigned in download() only when at least one book is queued.
     */
    private PublicationStorageLoader loader;

    /**
     * Book id mapped to the expected bytes of its main, .idx and .res files together; only ids in
     * this map are handled by the receiver.
     */
    private Map<String, Long> queueDownload = new HashMap<String, Long>();
    /**
     * Book id mapped to the bytes still remaining; redrawProgress sums these values.
     */
    private Map<String, Long> progressDownload = new HashMap<String, Long>();
    /**
     * Keyed by id, id + ".idx" and id + ".res"; each holds the bytes reported so far for that one
     * file.
     */
    private Map<String, Long> currentProgressDownload = new HashMap<String, Long>();
    private List<BookInfo> updateBooks = new ArrayList<BookInfo>();
    /**
     * Queued books whose success broadcast has not yet arrived; reaching zero triggers
     * downloadSuccessful.
     */
    private int queueSuccessfulCount = 0;
    /**
     * Once set, the receiver ignores every broadcast until a retry calls download(), which clears
     * it.
     */
    private boolean downloadError = false;
    /**
     * Set by the worker after the files are swapped, so that onResume can close the dialog if
     * finishing happened while paused.
     */
    private boolean downloadComplete = false;
    private boolean isPause = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_bookinfo_theme);

        // Missing keys read as false.
        isInitLibrary = getArguments().getBoolean(ARGS_IS_LIB);
        keepMarkups = getArguments().getBoolean(ARGS_KEEP_MARKUPS);

        updateBooks.clear();
        queueDownload.clear();
        progressDownload.clear();
        currentProgressDownload.clear();
        totalBytes = 0L;
        queueSuccessfulCount = 0;
        downloadError = false;
        downloadComplete = false;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dlg_library_download, container,
                false);
        // Registering the show listener defers download() until the dialog is visible.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnShowListener(this);

        btn_close = v.findViewById(R.id.btn_close);
        btn_cancel = v.findViewById(R.id.btn_cancel);

        btn_close.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    /**
     * Back-press path: it stops the same work as the close buttons, but it does not call dismiss
     * because the dialog is already being cancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        loader.shutdownDownload();
        if (!isInitLibrary) {
            ((LibraryAct) getActivity()).closeUserSession();
        }
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View v) {

        LibraryAct act = (LibraryAct) getActivity();

        switch (v.getId()) {
            case R.id.btn_close:
            case R.id.btn_cancel: {
                LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
                loader.shutdownDownload();
                if (!isInitLibrary) {
                    act.closeUserSession();
                }
                dismiss();
                break;
            }
        }
    }

    /**
     * Both loader callbacks do nothing; progress arrives through mMessageReceiver instead.
     */
    @Override
    public void OnLoad() {
    }

    @Override
    public void OnLoad(String url, Bitmap bmp) {
    }

    /**
     * Resets all tracking state, so a retry after an error starts from zero, and then queues every
     * book that needs an update.
     */
    private void download() {

        updateBooks.clear();
        queueDownload.clear();
        progressDownload.clear();
        currentProgressDownload.clear();
        totalBytes = 0L;

        queueSuccessfulCount = 0;
        downloadError = false;
        downloadComplete = false;

        // Registering before any LoadUrl call ensures that broadcasts sent as soon as a download
        // starts are received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, new IntentFilter("loadBook"));

        List<BookInfo> bookList;
        // A pending update catalog with a book list takes precedence over the user catalog.
        if (SyncronizeCalatog.UPDATE_USER_CATALOG != null && SyncronizeCalatog.UPDATE_USER_CATALOG.books != null)
            bookList = SyncronizeCalatog.UPDATE_USER_CATALOG.books;
        else
            bookList = SyncronizeCalatog.USER_CATALOG;

        for (int i = 0; i < bookList.size(); i++) {
            BookInfo book = bookList.get(i);
            if (SyncronizeCalatog.updatedPublication(book.id) != null) {
                File f = new File(PublicationStorage.getPublicationStorage(getActivity()), book.id);
                File ft = new File(PublicationStorage.getPublicationStorage(getActivity()), book.id + PublicationStorageLoader.DOWNLOAD_TEMP_EXT);
                File f_idx = new File(PublicationStorage.getPublicationStorage(getActivity()), book.id + ".idx");
                File ft_idx = new File(PublicationStorage.getPublicationStorage(getActivity()), book.id + ".idx" + PublicationStorageLoader.DOWNLOAD_TEMP_EXT);
                File f_res = new File(PublicationStorage.getPublicationStorage(getActivity()), book.id + ".res");
                File ft_res = new File(PublicationStorage.getPublicationStorage(getActivity()), book.id + ".res" + PublicationStorageLoader.DOWNLOAD_TEMP_EXT);

                // Local size sums the three files; for example, main 500, idx 100 and res 0 give
                // 600 against a catalog total of 500+120+0=620, so the book is queued. A book with
                // no main file on disk is skipped, so only books already stored get updated.
                long fsize = f.length() + f_idx.length() + f_res.length();
                long bookSize = book.size + book.idxsize + book.ressize;

                if (f.length() > 0 && fsize != bookSize) {
                    updateBooks.add(book);
                    UrlType url = new UrlType();
                    url.url = book.id;
                    url.id = book.id;
                    url.type = PublicationStorage.PUBLICATION_FILE_TYPE;
                    url.size = book.size;
                    loader = PublicationStorageLoader.getInstance(getActivity());

                    queueDownload.put(book.id, (book.size + book.idxsize + book.ressize));
                    progressDownload.put(book.id, 0L);
                    currentProgressDownload.put(book.id, 0L);
                    // Seeding all three keys keeps the sum in the receiver from unboxing a missing
                    // entry.
                    currentProgressDownload.put(book.id + ".idx", 0L);
                    currentProgressDownload.put(book.id + ".res", 0L);

                    // The .idx and .res sizes are added, and their haveIndex/haveResources flags
                    // set, only when the catalog lists them as positive.
                    totalBytes += book.size;
                    queueSuccessfulCount++;

                    if (book.idxsize > 0) {
                        url.haveIndex = true;
                        totalBytes += book.idxsize;
                    }
                    if (book.ressize > 0) {
                        url.haveResources = true;
                        totalBytes += book.ressize;
                    }

                    loader.LoadUrl(url, this);
                } else {
                    // Books that don't need an update have any leftover temporary files removed.
                    ft.delete();
                    ft_idx.delete();
                    ft_res.delete();
                }
            }
        }

        // With nothing queued, the dialog closes at once with the same outcome as a finished
        // download.
        if (queueDownload.isEmpty()) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
            LibraryAct act = (LibraryAct) getActivity();
            if (!isInitLibrary) {
                dismiss();
                act.startLibrary();
            } else {
                dismiss();
                act.closeUserSession();
            }
        }
    }

    /**
     * Handles loader broadcasts: "id" is the book, "url" names the file (by suffix), "status" is
     * the phase and "progress" is the bytes so far.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String id = intent.getStringExtra("id");
            final String url = intent.getStringExtra("url");
            final String status = intent.getStringExtra("status");
            long fileDownloadProgress = intent.getLongExtra("progress", 0);

            if (downloadError) {
                return;
            }
            if (queueDownload.containsKey(id)) {
                // An error stops all downloads and offers a retry, which reruns download() and
                // re-registers the receiver. Cancel finishes the activity unless isInitLibrary is
                // set, then dismisses.
                if (status.equals(PublicationStorageLoader.DOWNLOAD_STATUS_ERROR)) {

                    LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
                    if (loader != null)
                        loader.shutdownDownload();
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(Language.getString(getContext(), R.string.alert_login_title));
                    alertDialog.setMessage(Language.getString(getContext(), R.string.alert_server_data_error_message));
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.setPositiveButton(Language.getString(getContext(), R.string.RETRY), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            download();
                        }
                    });
                    alertDialog.setNegativeButton(Language.getString(getContext(), R.string.CANCEL), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (!isInitLibrary) {
                                getActivity().finish();
                            }
                            dismiss();
                        }
                    });
                    alertDialog.show();
                    downloadError = true;
                } else {
                    if (status.equals(PublicationStorageLoader.DOWNLOAD_STATUS_START)) {
                        // The url suffix tells which of the three files this progress belongs to.
                        if (url.endsWith(".idx"))
                            currentProgressDownload.put(id + ".idx", fileDownloadProgress);
                        else if (url.endsWith(".res"))
                            currentProgressDownload.put(id + ".res", fileDownloadProgress);
                        else
                            currentProgressDownload.put(id, fileDownloadProgress);

                        // Remaining bytes equal the expected total minus the three per-file
                        // counts, clamped at 0. For example, expected 620 with main 300, idx 100
                        // and res 0 leaves 220.
                        Long progress = currentProgressDownload.get(id + ".idx")
                                + currentProgressDownload.get(id + ".res")
                                + currentProgressDownload.get(id);
                        progress = Math.max(0, queueDownload.get(id) - progress);
                        progressDownload.put(id, progress);
                        redrawProgress();
                    } else if (status.equals(PublicationStorageLoader.DOWNLOAD_STATUS_SUCCESSFUL)) {
                        progressDownload.put(id, 0L);
                        redrawProgress();

                        // The file swapping in downloadSuccessful runs on a new thread; the toast
                        // is shown here on the receiving thread.
                        queueSuccessfulCount--;
                        if (queueSuccessfulCount <= 0) {
                            Toast toast = Toast.makeText(context,
                                    Language.getString(context, R.string.download_complete), Toast.LENGTH_LONG);
                            toast.show();
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    downloadSuccessful();
                                }
                            }).start();

                        }
                    }
                }
            }
        }
    };

    /**
     * Runs on a worker thread. For each updated book it replaces each file with its temporary copy
     * by deleting the old one and renaming, but only when the temporary file is non-empty;
     * otherwise the existing file is kept.
     */
    private void downloadSuccessful() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        final LibraryAct act = (LibraryAct) getActivity();
        for (int i = 0; i < updateBooks.size(); i++) {
            BookInfo book = updateBooks.get(i);
            File ft = new File(PublicationStorage.getPublicationStorage(getActivity()), book.id + PublicationStorageLoader.DOWNLOAD_TEMP_EXT);
            if (ft.length() > 0) {
                File f = new File(PublicationStorage.getPublicationStorage(getActivity()), book.id);
                f.delete();
                ft.renameTo(f.getAbsoluteFile());
            }

            ft = new File(PublicationStorage.getPublicationStorage(getActivity()), book.id + ".idx" + PublicationStorageLoader.DOWNLOAD_TEMP_EXT);

            if (ft.length() > 0) {
                File f = new File(PublicationStorage.getPublicationStorage(getActivity()), book.id + ".idx");
                f.delete();
                ft.renameTo(f.getAbsoluteFile());
            }
            ft = new File(PublicationStorage.getPublicationStorage(getActivity()), book.id + ".res" + PublicationStorageLoader.DOWNLOAD_TEMP_EXT);

            if (ft.length() > 0) {
                File f = new File(PublicationStorage.getPublicationStorage(getActivity()), book.id + ".res");
                f.delete();
                ft.renameTo(f.getAbsoluteFile());
            }
            if (!keepMarkups) {
                SyncronizeCalatog.clearPublicationData(book.id);
            }
        }
        // Closing is posted to the UI thread because dismiss and the activity calls must run
        // there.
        SyncronizeCalatog.setUpdateCatalog();
        downloadComplete = true;
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeDownload();
            }
        });
    }

    /**
     * While paused it does nothing; onResume sees downloadComplete and performs the same close.
     */
    private void closeDownload() {
        LibraryAct act = (LibraryAct) getActivity();
        if (!isPause) {
            if (!isInitLibrary) {
                dismiss();
                act.startLibrary();
            } else {
                dismiss();
                act.closeUserSession();
            }
        }
    }

    /**
     * Shows 100 minus the remaining share, truncated. For example, 333 of 1000 bytes remaining
     * gives 33.3, cast to 33, shown as 67%.
     */
    private void redrawProgress() {
        // A null view means there are no widgets to update, so the call is skipped.
        if (getView() != null) {
            TextView tv = getView().findViewById(R.id.progress_text);
            Long progress = 0L;
            for (Long entry : progressDownload.values()) {
                progress += entry;
            }
            float remainingPercent = (float) progress / (float) totalBytes * 100;
            int percent = 100 - (int) remainingPercent;
            tv.setText(percent + "%");
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        // Read by closeDownload to put off dismissing while the fragment is not resumed.
        isPause = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        isPause = false;
        // Completes the close that closeDownload skipped if the download finished during a pause.
        if (downloadComplete) {
            LibraryAct act = (LibraryAct) getActivity();
            if (!isInitLibrary) {
                dismiss();
                act.startLibrary();
            } else {
                dismiss();
                act.closeUserSession();
            }
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        });
    }
}
