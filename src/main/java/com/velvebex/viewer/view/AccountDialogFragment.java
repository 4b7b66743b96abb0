/*
 * Shows the saved account email and lets the user close the session after confirming in an alert.
 * On confirmation, the dialog shows a progress overlay, stores the pending action in
 * currentAction, and runs ServiceCatalogTask, which calls SyncronizeCalatog.unRegister off the UI
 * thread. serviceResult then hides the overlay. On success it clears the stored config and
 * interface text, dismisses the dialog and tells LibraryAct to close the session; on any other
 * status it shows an alert. currentAction is the state shared between the confirm handler and the
 * result handler.
 */
package com.velvebex.viewer.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.Analytics;
import com.velvebex.viewer.util.Language;
import com.velvebex.viewer.util.SyncronizeCalatog;
import com.evvoza.qbooks.reader.LibraryAct;

public class AccountDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener, View.OnClickListener {

	/**
	 * Never assigned, so it keeps the int default 0, and 0 is the action code passed to the task
	 * and compared against later.
	 */
	private static int CLOSE_SESSION; 

	/**
	 * Null means no request is pending. It is set just before the task starts and reset to null
	 * when that result is handled.
	 */
	private Integer currentAction = null; 
	private ImageButton btn_close;
	private Button btn_close_session;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = DialogFragment.STYLE_NO_TITLE;
		int theme = R.style.dialog_bookinfo_theme; // The library theme
		setStyle(style, theme);

		Analytics.sendAppView(getActivity(), "Mi cuenta");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.dlg_library_account, container, false);
		setCancelable(true);
		getDialog().setCanceledOnTouchOutside(false);
			
		// Set text with the email account saved
		TextView emailText = (TextView) view.findViewById(R.id.text_email);
		// The email comes from the static LibraryAct.CONFIG under SyncronizeCalatog.EMAIL_KEY.
		emailText.setText(LibraryAct.CONFIG.getString(SyncronizeCalatog.EMAIL_KEY));
		
		btn_close = (ImageButton) view.findViewById(R.id.btn_close);
		btn_close_session = (Button) view.findViewById(R.id.btn_close_session);
		btn_close.setOnClickListener(this);
		btn_close_session.setOnClickListener(this);
		
		EditText edt = (EditText)view.findViewById(R.id.password_input);
		// The layout contains a password field, but this dialog only shows account data, so the
		// field is hidden.
		edt.setVisibility(View.GONE);
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}
	
	@Override
	public void onClick(View v) {
		// Casting assumes the host activity is a LibraryAct.
		final LibraryAct activity = (LibraryAct) getActivity();

		int id = v.getId();
		if (id == R.id.btn_close) {
			this.dismiss();
		} else if (id == R.id.btn_close_session) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		 	builder.setTitle(Language.getString(getContext(), R.string.CLOSE_SESSION));
 			builder.setMessage(Language.getString(getContext(), R.string.alert_close_session));
 			builder.setIcon(android.R.drawable.ic_dialog_alert);
 			builder.setPositiveButton(Language.getString(getContext(), R.string.AGREE), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
		        // The overlay goes up before the task starts, so it covers the dialog for the
		        // whole time unRegister runs.
		        showProgress(true);
		        currentAction = CLOSE_SESSION;
				new ServiceCatalogTask().execute(currentAction);
			  }
			});
			builder.setNegativeButton(Language.getString(getContext(), R.string.CANCEL), new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int id) {
			  }
			});
			builder.show();
		}
	}
	
	private class ServiceCatalogTask extends AsyncTask<Integer, Void, Integer> {

	    protected Integer doInBackground(Integer... actionIndicator) {
			// Any action code other than CLOSE_SESSION returns STATUS_FAIL without calling the
			// service.
			int res = SyncronizeCalatog.STATUS_FAIL;			
			if (actionIndicator[0] == CLOSE_SESSION) {
				// try to close session
				res = SyncronizeCalatog.unRegister();
			}
	        return res;
	    }

	    /**
	     * Runs on the UI thread, so serviceResult can touch views and show dialogs. A dialog that
	     * was closed or recreated meanwhile has no views left, so its result is dropped.
	     */
	    protected void onPostExecute(Integer result) {
	        if (isAdded())
	            serviceResult(result);
	    }
	}

	@SuppressWarnings("deprecation")
	private void showProgress(boolean show) {
		// Launch progress
		ViewGroup progress = (ViewGroup) getView().findViewById(R.id.progressBar);
		ViewGroup.LayoutParams params = progress.getLayoutParams();
		params.height = getView().getHeight();
		params.width = getView().getWidth();
		if (show)
			progress.setVisibility(View.VISIBLE);
		else
			progress.setVisibility(View.GONE);
	}
	
	
	private void serviceResult(int result) {
		showProgress(false);

		final LibraryAct activity = (LibraryAct) getActivity();
	
		// The null check must come first, because comparing a null Integer with == against an int
		// unboxes it and throws a NullPointerException.
		if (currentAction != null && currentAction == CLOSE_SESSION) {
			// Clearing the action first means a later result cannot be handled twice as a
			// close-session result.
			currentAction = null;
			
			// Close session
			if (result == SyncronizeCalatog.STATUS_OK) {
				// Remove current account register
				LibraryAct.CONFIG.clearAll();
				// The dialog is dismissed before closeUserSession runs, so the account dialog does
				// not stay over whatever the activity shows next.
				LibraryAct.interfaceText = null;
				dismiss();
				activity.closeUserSession();
			} else {
				// Alert failed connection
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(Language.getString(getContext(), R.string.alert_login_title));
				// The message depends on the status: STATUS_FAIL gives the unregister failure
				// text, STATUS_NO_INTERNET gives the connection text, and any other code gives the
				// server data error text.
				if (result == SyncronizeCalatog.STATUS_FAIL) {
					builder.setMessage(Language.getString(getContext(), R.string.alert_unregister_fail));
				}
				else if (result == SyncronizeCalatog.STATUS_NO_INTERNET) {
					builder.setMessage(Language.getString(getContext(), R.string.alert_connection_message));
				}
				else
					builder.setMessage(Language.getString(getContext(), R.string.alert_server_data_error_message));
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton(Language.getString(getContext(), R.string.AGREE), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				builder.show();
			}
		}
	}
}
