/*
 * Asks the user to confirm a download. Four boolean arguments, read in onCreate, set how it
 * behaves. Yes first checks network availability: with no network it shows a connection alert and
 * leaves this dialog open; otherwise it starts the download through LibraryAct and dismisses. No,
 * close and cancel end the user session when the library flag is false, or cancel the publication
 * download when it is true.
 */
package com.velvebex.viewer.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.DialogFragment;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.Language;
import com.velvebex.viewer.util.SyncronizeCalatog;
import com.evvoza.qbooks.reader.LibraryAct;

public class Alert3GDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener, View.OnClickListener {
	/**
	 * These are the argument keys that callers put in the Bundle, and onCreate reads all four.
	 */
	public static String ARGS_IS_LIB = "isLib";
	public static String ARGS_UPDATE_CURRENT = "updateCurrent";	 
	public static String ARGS_SINGLE_DOWNLOAD = "singleDownload";
	public static String ARGS_KEEP_MARKUPS = "keepMarkups";

	private ImageButton btn_close;
	private Button btn_yes;
	private Button btn_no;
	private boolean isInitLibrary = false;
	private boolean updateCurrent = false;
	private boolean singleUpdateDownload = false;
	private boolean keepMarkups = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int style = DialogFragment.STYLE_NO_TITLE;
		int theme = R.style.dialog_bookinfo_theme; // The library theme
		setStyle(style, theme);
		
		// getArguments() must not be null here. A missing key reads as false, so keepMarkups ends
		// up false, not its field default of true, when the caller leaves it out.
		isInitLibrary = getArguments().getBoolean(ARGS_IS_LIB);
		updateCurrent = getArguments().getBoolean(ARGS_UPDATE_CURRENT);
		singleUpdateDownload = getArguments().getBoolean(ARGS_SINGLE_DOWNLOAD);
		keepMarkups = getArguments().getBoolean(ARGS_KEEP_MARKUPS);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.dlg_library_download_alert, container, false);
		setCancelable(true);
		getDialog().setCanceledOnTouchOutside(false);
		
		btn_close = (ImageButton) view.findViewById(R.id.btn_close);
		btn_yes = (Button) view.findViewById(R.id.btn_yes);
		btn_no = (Button) view.findViewById(R.id.btn_no);
		btn_close.setOnClickListener(this);
		btn_yes.setOnClickListener(this);
		btn_no.setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Runs when the back key cancels the dialog; touches outside do not cancel it.
		LibraryAct activity = (LibraryAct) getActivity();
		
		if (!isInitLibrary) {
			activity.closeUserSession();
		} else {
			activity.cancelDownloadPublication();
		}
	}
	
	@Override
	public void onClick(View v) {
		final LibraryAct activity = (LibraryAct) getActivity();

		int id = v.getId();
		if (id == R.id.btn_close || id == R.id.btn_no) {
			// In the session-closing case this branch does not call dismiss; only the
			// download-cancel case does.
			if (!isInitLibrary) {
				activity.closeUserSession();
			} else {
				activity.cancelDownloadPublication();
				this.dismiss();
			}
		} else if (id == R.id.btn_yes) {
			if(!SyncronizeCalatog.isNetworkAvailable()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			 	builder.setTitle(Language.getString(getContext(), R.string.alert_login_title));
	 			builder.setMessage(Language.getString(getContext(), R.string.alert_connection_message));
	 			builder.setIcon(android.R.drawable.ic_dialog_alert);
	 			builder.setPositiveButton(Language.getString(getContext(), R.string.AGREE), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				builder.show();
			} else {
				// updateCurrent picks the call. When false, startDownload gets the library flag
				// and keepMarkups; when true, startDownloadPublication gets the single-download
				// flag and keepMarkups.
				if (!updateCurrent) {
					activity.startDownload(isInitLibrary, keepMarkups);
				} else {
					activity.startDownloadPublication(singleUpdateDownload, keepMarkups);
				}
				this.dismiss();
			}
		}
	}
}
