/*
 * Collects a feedback subject from the user and sends it, together with the stored account email,
 * through SyncronizeCalatog on a background AsyncTask. Pressing send validates the text, shows the
 * progress overlay and records the action in currentAction. onPostExecute hands the status back to
 * serviceResult on the UI thread, which hides the overlay and either confirms and closes or shows
 * an alert that matches the failure status.
 */
package com.velvebex.viewer.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.Analytics;
import com.velvebex.viewer.util.Language;
import com.velvebex.viewer.util.SyncronizeCalatog;
import com.evvoza.qbooks.reader.LibraryAct;

public class FeedbackDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener, View.OnClickListener {
    /**
     * Never assigned, so it holds 0 and serves as the action code passed to the task.
     */
    private static int SEND_FEEDBACK;
    /**
     * Null when no request is pending; serviceResult ignores results while it is null.
     */
    private Integer currentAction = null;

    private ImageButton btn_close;
    private Button btn_send;
    private String _email;
    private String _subject;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_bookinfo_theme);

        Analytics.sendAppView(getActivity(), "Feedback");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dlg_library_feedback, container,
                false);
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(false);

        btn_close = v.findViewById(R.id.btn_close);
        btn_send = v.findViewById(R.id.btn_send);
        btn_close.setOnClickListener(this);
        btn_send.setOnClickListener(this);

        // Falls back to an empty string, so feedBack never receives a null email.
        if (LibraryAct.CONFIG.contains(SyncronizeCalatog.EMAIL_KEY)) {
            _email = LibraryAct.CONFIG.getString(SyncronizeCalatog.EMAIL_KEY);
        } else {
            _email = "";
        }
        final EditText inputText = (EditText) v.findViewById(R.id.subject_input);
        inputText.requestFocus();

        return v;
    }

    /**
     * Rejects empty or whitespace-only input with a toast; on success it stores the untrimmed text
     * in _subject for the background task.
     */
    private boolean verifySubject() {
        final EditText inputText = (EditText) getView().findViewById(R.id.subject_input);
        String subjectString = inputText.getText().toString();

        if (subjectString == null || subjectString.trim().length() == 0 ) {
            Toast.makeText(getActivity(), Language.getString(getContext(), R.string.invalid_text_empty), Toast.LENGTH_LONG).show();
            return false;
        } else {
            _subject = subjectString;
            return true;
        }
    }

    /**
     * Cancelling needs no cleanup here; a task that is still running has its result dropped by the
     * isAdded check in onPostExecute.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_close:
                this.dismiss();
                break;
            case R.id.btn_send:
                if (verifySubject()) {
                    showProgress(true);
                    currentAction = SEND_FEEDBACK;
                    new ServiceCatalogTask().execute(currentAction);
                }
                break;
        }
    }


    private void showProgress(boolean status) {
        ViewGroup progressBar = getView().findViewById(R.id.progressBar);
        ViewGroup.LayoutParams params = progressBar.getLayoutParams();
        // The overlay takes the dialog view's current size so that it covers the input while the
        // request runs.
        params.height = getView().getHeight();
        params.width = getView().getWidth();

        if (status)
            progressBar.setVisibility(View.VISIBLE);
        else
            progressBar.setVisibility(View.GONE);
    }

    private void serviceResult(int result) {
        showProgress(false);
        LibraryAct act = (LibraryAct) getActivity();
        if (currentAction != null) {
            // Clearing currentAction before handling the result means that a later duplicate
            // result is ignored.
            if (currentAction == SEND_FEEDBACK) {
                currentAction = null;

                if (result == SyncronizeCalatog.STATUS_OK) {
                    Analytics.sendEvent(getActivity(), "Feedback", null, null,
                            "Feedback", "Enviado", null, false);
                    Toast toast = Toast.makeText(getActivity(), Language.getString(getContext(), R.string.send_successful), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    this.dismiss();
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(act);
                    alertDialog.setTitle(Language.getString(getContext(), R.string.alert_login_title));
                    // The alert text follows the status: FAIL, NO_INTERNET, or a generic server
                    // error for any other value.
                    if (result == SyncronizeCalatog.STATUS_FAIL)
                        alertDialog.setMessage(Language.getString(getContext(), R.string.alert_feedback_fail));
                    else if (result == SyncronizeCalatog.STATUS_NO_INTERNET)
                        alertDialog.setMessage(Language.getString(getContext(), R.string.alert_connection_message));
                    else
                        alertDialog.setMessage(Language.getString(getContext(), R.string.alert_server_data_error_message));
                    alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                    alertDialog.setPositiveButton(Language.getString(getContext(), R.string.AGREE), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    alertDialog.show();
                }
            }
        }
    }

    /**
     * The single parameter is the action code; any code other than SEND_FEEDBACK returns
     * STATUS_FAIL without a request.
     */
    private class ServiceCatalogTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {

            int resultStatus = SyncronizeCalatog.STATUS_FAIL;

            if (params[0] == SEND_FEEDBACK) {
                resultStatus = SyncronizeCalatog.feedBack(_email, _subject);
            }

            return resultStatus;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A dialog closed before the answer came has no views left to update.
            if (isAdded())
                serviceResult(result);
        }
    }
}
