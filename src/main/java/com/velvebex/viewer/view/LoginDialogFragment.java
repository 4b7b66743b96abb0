/*
 * Shows a login form over LibraryAct and signs the user in through SyncronizeCalatog. A tap on
 * send first checks that the email and password are not blank. It then keeps both in fields along
 * with an MD5 hex of the password, covers the form with a progress overlay and starts
 * ServiceCatalogTask, which calls login off the main thread with the plain password. serviceResult
 * clears the pending action and then does one of two things: it stores the email and the hashed
 * password in LibraryAct.CONFIG and closes the dialog, or it leaves the form open behind an alert
 * that names the failure. Closing or cancelling the dialog finishes the host activity.
 */
package com.velvebex.viewer.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.Analytics;
import com.velvebex.viewer.util.Language;
import com.velvebex.viewer.util.SupportUtils;
import com.velvebex.viewer.util.SyncronizeCalatog;
import com.evvoza.qbooks.reader.LibraryAct;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Needs arguments and a LibraryAct host, because onCreate reads getArguments() directly and the
 * click, cancel and result handlers all cast getActivity() to LibraryAct.
 */
public class LoginDialogFragment extends DialogFragment implements
        DialogInterface.OnCancelListener, View.OnClickListener {

    public static final String IS_LIBRARY = "is_library";
    /**
     * Never assigned here, so it keeps the default 0; it works only as the shared tag that onClick
     * writes and that doInBackground and serviceResult compare against.
     */
    private static int LOGIN;

    private boolean isInitLibrary = false;
    private ImageButton btn_close;
    private Button btn_send;
    private TextView btn_recover;
    /**
     * Null when no request is pending; holds LOGIN from the send tap until serviceResult handles
     * the answer.
     */
    private Integer currentAction = null;
    /**
     * Filled on send and read later by the background task (_email, _password) and by
     * serviceResult (_email, _md5password), so together they carry one login attempt across
     * threads.
     */
    private String _email = "", _password = "", _md5password = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE,
                R.style.dialog_bookinfo_theme);
        isInitLibrary = getArguments().getBoolean(IS_LIBRARY);
        Analytics.sendAppView(getActivity(),
	        "Identificación");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dlg_library_login, container, false);
        // Back press still cancels the dialog and so reaches onCancel, while a tap outside is
        // ignored so the typed form is not lost.
        setCancelable(true);
        getDialog().setCanceledOnTouchOutside(false);

        // ui
        btn_close = (ImageButton) view.findViewById(R.id.btn_close);
        btn_send = (Button) view.findViewById(R.id.btn_send);
        btn_recover = (TextView) view.findViewById(R.id.btn_recover);

        // listeners
        btn_close.setOnClickListener(this);
        btn_send.setOnClickListener(this);
        btn_recover.setOnClickListener(this);

        // TRICK; Set text typeface in EditText;
        EditText text_pass = (EditText) view.findViewById(R.id.password_input);
        text_pass.setTypeface(Typeface.DEFAULT);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The cast fails with a ClassCastException if the dialog is hosted by any activity other
        // than LibraryAct.
        LibraryAct act = ((LibraryAct) getActivity());
        /*
         * EXIT APP AFTER CANCELING LOGIN
         */
        act.finish();
    }

    @Override
    public void onClick(View v) {

        LibraryAct act = ((LibraryAct) getActivity());

        switch (v.getId()) {
            case R.id.btn_close:
                // Dismissing and then finishing LibraryAct gives the close button the same outcome
                // as a cancel.
                dismiss();
                act.finish();
                break;
            case R.id.btn_recover:


                LibraryAct.openInternetNavigator(getActivity(),
                        "http://accounts.example/login/password/reset/");
                break;
            case R.id.btn_send:

                EditText inputEmail = (EditText) getView().findViewById(R.id.email_input);
                EditText inputPassword = (EditText) getView().findViewById(R.id.password_input);

                /* INI: validate */
                String email = inputEmail.getText().toString();
                String password = inputPassword.getText().toString();

                // Only blank-looking input is rejected; for example "  " trims to length 0 and
                // shows the empty-email toast, while non-blank text is sent untrimmed.
                if (email == null || email.trim().length() == 0) {
                    Toast.makeText(
                            getActivity(),
                            Language.getString(getContext(), R.string.invalid_login_empty),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                if (password == null || password.trim().length() == 0) {
                    Toast.makeText(
                            getActivity(),
                            Language.getString(getContext(), R.string.invalid_pass_empty),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // The hash is the hex of the MD5 of the password bytes in the platform default
                // charset; the login call itself receives the plain text, and the hash is only
                // stored after a successful login.
                MessageDigest md5 = null;
                try {
                    md5 = MessageDigest.getInstance("MD5");
                    md5.update(password.getBytes());
                    _md5password = SupportUtils.byteToHex(md5.digest());
                } catch (NoSuchAlgorithmException e) {
                }
                /* FIN: validate */
                _email = email;
                _password = password;
                // The overlay goes up before the task starts, and serviceResult hides it first on
                // every outcome.
                showProgress(true);
                currentAction = LOGIN;
                new ServiceCatalogTask().execute(currentAction);
                break;
            default:
                // no default action
                break;
        }

    }

    /**
     * Stretches the overlay to the dialog root's current width and height so it covers the whole
     * form; getView() must still return the view here.
     */
    private void showProgress(boolean active) {

        ViewGroup vgProgress = (ViewGroup) getView().findViewById(R.id.progressBar);
        ViewGroup.LayoutParams params = vgProgress.getLayoutParams();
        params.height = getView().getHeight();
        params.width = getView().getWidth();

        if (active) vgProgress.setVisibility(View.VISIBLE);
        else vgProgress.setVisibility(View.GONE);

    }

    private class ServiceCatalogTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            // Starting from STATUS_FAIL means any tag other than LOGIN ends as a plain failure.
            int param = params[0], res = SyncronizeCalatog.STATUS_FAIL;

            if (param == LOGIN)
                res = SyncronizeCalatog.login(_email, _password);

            return res;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A dialog closed or recreated before the answer came has no views left to update.
            if (isAdded())
                serviceResult(result.intValue());
        }

    }

    private void serviceResult(int result) {

        showProgress(false);
        LibraryAct act = (LibraryAct) getActivity();

        // Clearing currentAction before acting means a second result for the same tap is ignored.
        if (currentAction != null) {

            if (currentAction == LOGIN) {
                currentAction = null;
                if (result == SyncronizeCalatog.STATUS_OK) {

                    // The saved password is the MD5 hex, not the typed text, and the same hash is
                    // passed to setPassword before the session is closed and the dialog dismissed.
                    LibraryAct.CONFIG.putString(SyncronizeCalatog.EMAIL_KEY,
                            _email);
                    LibraryAct.CONFIG.putString(SyncronizeCalatog.PASS_KEY,
                            _md5password);
                    SyncronizeCalatog.setPassword(_md5password);
                    act.closeUserSession();
                    dismiss();
                } else {
                    // On failure the login dialog stays up so the user can correct the input and
                    // send again; each known status picks its own message, and any other code gets
                    // the data-error text.
                    AlertDialog.Builder builder = new AlertDialog.Builder(act);
                    builder.setTitle(Language.getString(getContext(),
                            R.string.alert_login_title));

                    if (result == SyncronizeCalatog.STATUS_FAIL)
                        builder.setMessage(Language.getString(getContext(),
                                R.string.alert_login_message));
                    else if (result == SyncronizeCalatog.STATUS_MAX_DEVICES_EXCEEDED)
                        builder.setMessage(Language.getString(getContext(),
                                R.string.alert_login_max_devices_exceeded_message));
                    else if (result == SyncronizeCalatog.STATUS_NO_INTERNET)
                        builder.setMessage(Language.getString(getContext(),
                                R.string.alert_connection_message));
                    else if (result == SyncronizeCalatog.STATUS_FAIL_SERVER)
                        builder.setMessage(Language.getString(getContext(),
                                R.string.alert_server_error_message));
                    else if (result == SyncronizeCalatog.STATUS_EPE_ERROR)
                        builder.setMessage(SyncronizeCalatog.getEpeMessage(getActivity()));
                    else
                        builder.setMessage(Language.getString(getContext(),
                                R.string.alert_server_data_error_message));

                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    // The listener is empty; tapping the button just closes the alert and returns
                    // to the form.
                    builder.setPositiveButton(Language.getString(getContext(),
                            R.string.AGREE),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                    builder.show();
                }
            }
        }
    }
}
