/*
 * Asks whether to update a single publication before opening it, shows its size in MB, and passes
 * the choice to the hosting LibraryAct. Close only dismisses the dialog, and continue opens the
 * publication without updating. Update checks for a network and free storage; on 3G it then goes
 * through openDialog3G, and otherwise it starts the download directly. Both paths pass the
 * markup-sync checkbox value.
 */
package com.velvebex.viewer.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.Language;
import com.velvebex.viewer.util.PublicationStorage;
import com.velvebex.viewer.util.SupportUtils;
import com.velvebex.viewer.util.SyncronizeCalatog;
import com.evvoza.qbooks.reader.LibraryAct;

public class UpdatePubDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener, View.OnClickListener {
	
	private Button btn_update;
	private Button btn_continue;
	private ImageButton btn_close;
	
	/**
	 * Size in MB taken from ARGS_SIZE, defaulting to 0, which makes the required space zero.
	 */
	private long mSize;
	private boolean isChromeOS = false;
	
	public static String ARGS_SIZE = "size";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_bookinfo_theme);
		mSize = getArguments().getLong(ARGS_SIZE, 0);
		isChromeOS = SupportUtils.isChromeOS(getContext());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dlg_library_update_pub_alert, container, false);
		
		// Back cancels the dialog, but touches outside it are ignored.
		setCancelable(true);
		getDialog().setCanceledOnTouchOutside(false);
		
		btn_close   	= (ImageButton) v.findViewById(R.id.btn_close);
		btn_update 		= (Button)v.findViewById(R.id.btn_update);
		btn_continue 	= (Button)v.findViewById(R.id.btn_continue);
		
		TextView size = (TextView) v.findViewById(R.id.total_mb);
		size.setText(Language.getString(getContext(),R.string.alert_update_total_mb,mSize));
		
		btn_close.setOnClickListener(this);
		btn_update.setOnClickListener(this);
		btn_continue.setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public void onClick(View v) {
		LibraryAct act = (LibraryAct) getActivity();
		
		switch (v.getId()) {
		case R.id.btn_close:
			this.dismiss();
			break;
		case R.id.btn_continue:
			// The activity is told to open the publication without an update before this dialog
			// goes away.
			act.openNoUpdatePublication();
			this.dismiss();
			break;
		case R.id.btn_update:
			// Without a network, an informational alert is shown and the dialog stays open for
			// another try.
			if (!SyncronizeCalatog.isNetworkAvailable()) {			
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle(Language.getString(getContext(),R.string.alert_login_title));
				builder.setMessage(Language.getString(getContext(),R.string.alert_connection_message));
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton(Language.getString(getContext(),R.string.AGREE), new DialogInterface.OnClickListener() {
					
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            return;						
			        }
				});
				builder.show();
				return;
			}
			long freeMemory = PublicationStorage.getAvailableMemorySize(getActivity());
			// Required space: twice the size in MB
			long sizeMemory = mSize * 2097152;
			// ChromeOS devices skip the free-space comparison.
			if (!isChromeOS && sizeMemory > freeMemory) {			
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle(Language.getString(getContext(),R.string.alert_login_title));
				builder.setMessage(Language.getString(getContext(), R.string.alert_update_disk_space));
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setPositiveButton(Language.getString(getContext(), R.string.AGREE), new DialogInterface.OnClickListener() {
			
			    		@Override
			    		public void onClick(DialogInterface dialog, int which) {
			        		return;						
			    		}
				});
				builder.show();
				return;
			}			
	    	// The update_markups checkbox state goes to the activity on both connection paths.
	    	CheckBox checkSync = (CheckBox) this.getView().findViewById(R.id.update_markups);
		 	// On 3G the activity's openDialog3G takes over with three true flags and the checkbox
		 	// value; otherwise startDownloadPublication runs with true and the same value. In both
		 	// cases the dialog is dismissed afterwards.
		 	if(SyncronizeCalatog.isNetwork3G())
		 	{
		 		act.openDialog3G(true, true,true,checkSync.isChecked());
		 		this.dismiss();
		 	}
		 	else
		 	{	    		
		 		act.startDownloadPublication(true, checkSync.isChecked());
		 		this.dismiss();
		 	}
			break;
		default:
			return;
		}
	}

	/**
	 * Cancelling only closes the dialog; unlike the library update dialog, the activity is not
	 * notified.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

	}

}
