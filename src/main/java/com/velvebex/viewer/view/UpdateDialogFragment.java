/*
 * Asks the user whether to download updates for several library publications, then passes the
 * answer back to the hosting LibraryAct. onCreate reads the arguments once: parallel arrays
 * indexed by list position, plus a total size in MB. onCreateView and the inner adapter then
 * render that data. Closing, declining or cancelling all call startLibrary. Accepting first checks
 * for a network and for free storage, and only when both pass does it dismiss the dialog and call
 * startUpdate.
 */
package com.velvebex.viewer.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.Language;
import com.velvebex.viewer.util.PublicationStorage;
import com.velvebex.viewer.util.SupportUtils;
import com.velvebex.viewer.util.SyncronizeCalatog;
import com.evvoza.qbooks.reader.LibraryAct;

public class UpdateDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener, View.OnClickListener {
	/**
	 * The adapter indexes mTitle by the same positions as mState, so the title array must be at
	 * least as long as the state array.
	 */
	public static String ARGS_STATE = "state";
	public static String ARGS_CATEGORY = "category";
	public static String ARGS_NUMBER = "number";
	public static String ARGS_TITLE = "title";
	public static String ARGS_SIZE = "size";
	
	private Button btn_yes;
	private Button btn_no;
	private ImageButton btn_close;
	private int[] mState;
	private int[] mCategory;
	private String[] mNumber;
	private String[] mTitle;
	private long mSize;
	
	/**
	 * Passed unchanged as the first argument of startUpdate; nothing in this class sets it.
	 */
	private boolean isInitLibrary = false;
	/**
	 * Set once in onCreate; when true, the free-space check before updating is skipped.
	 */
	private boolean isChromeOS = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_bookinfo_theme);
		mState = getArguments().getIntArray(ARGS_STATE);
		mCategory = getArguments().getIntArray(ARGS_CATEGORY);
		mNumber = getArguments().getStringArray(ARGS_NUMBER);
		mTitle = getArguments().getStringArray(ARGS_TITLE);
		// A missing size defaults to 0 MB, which makes the required space zero so the disk check
		// passes.
		mSize = getArguments().getLong(ARGS_SIZE, 0);
		isChromeOS = SupportUtils.isChromeOS(getContext());
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dlg_library_update_alert, container, false);
		// The back button can still cancel the dialog, which leads to onCancel and startLibrary,
		// but a touch outside it cannot.
		setCancelable(true);
		getDialog().setCanceledOnTouchOutside(false);
		TextView info = (TextView) v.findViewById(R.id.text);
		
		// A single entry gets the singular message; more entries pass the count as a format
		// argument, so three entries format alert_update_more with 3.
		if (mState.length > 1) {
			info.setText(Language.getString(getContext(),R.string.alert_update_more,mState.length));
		} else {
			info.setText(Language.getString(getContext(),R.string.alert_update_one));
		}
		
		TextView size = (TextView) v.findViewById(R.id.total_mb);
		size.setText(Language.getString(getContext(),R.string.alert_update_total_mb,mSize));
		
		ListView lv = (ListView) v.findViewById(R.id.update_list);
		// The backing array holds only nulls of the right length and serves as the row count;
		// getView reads the real data from mTitle and mState by position.
		UpdateArrayAdapter adapter = new UpdateArrayAdapter(getActivity(),R.layout.update_list_item, new Integer[mState.length]);
		lv.setAdapter(adapter);
		
		btn_close   = (ImageButton) v.findViewById(R.id.btn_close);
		btn_yes 	= (Button)v.findViewById(R.id.btn_yes);
		btn_no 		= (Button)v.findViewById(R.id.btn_no);
		
		btn_close.setOnClickListener(this);
		btn_yes.setOnClickListener(this);
		btn_no.setOnClickListener(this);
		
		return v;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling goes on into the library exactly as the close and no buttons do.
		LibraryAct act = (LibraryAct) getActivity();
		act.startLibrary();
	}
	
	@Override
	public void onClick(View v) {
		LibraryAct act = (LibraryAct) getActivity();
		switch (v.getId()) {
		// Close and no behave the same: the dialog is dismissed before the activity starts the
		// library.
		case R.id.btn_close:
			this.dismiss();
			act.startLibrary();
			break;
		case R.id.btn_no:
			this.dismiss();
			act.startLibrary();
			break;
		case R.id.btn_yes:
			// Without a network, an informational alert is shown and this dialog stays open, so
			// the user can try again.
			if (!SyncronizeCalatog.isNetworkAvailable()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle(Language.getString(getContext(),R.string.alert_login_title));
				builder.setMessage(Language.getString(getContext(), R.string.alert_connection_message));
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
			long freeMemory = PublicationStorage.getAvailableMemorySize(getActivity());
			
			// Required space: total size in MB plus an average-sized extra publication
			long sizeMemory = mSize * 1048576;
			// For example, 30 MB over 3 titles gives 31457280 bytes plus a third of that,
			// 10485760, for 41943040 bytes required.
			sizeMemory = sizeMemory + sizeMemory/mTitle.length;
			// On ChromeOS the space check is skipped entirely.
			if (!isChromeOS && sizeMemory > freeMemory) {
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setTitle(Language.getString(getContext(),R.string.alert_login_title));
				builder.setMessage(Language.getString(getContext(),R.string.alert_update_disk_space));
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
        	this.dismiss();	
        	// The checkbox is read from the fragment's inflated layout, and its state becomes the
        	// second argument of startUpdate.
        	CheckBox checkSync = (CheckBox) this.getView().findViewById(R.id.update_markups);
        	act.startUpdate(isInitLibrary, checkSync.isChecked());        	
			break;
		default:
			return;
		}
	}
	
	/**
	 * Shows one row per entry: the title, plus an icon that is visible only when that entry's
	 * state equals 4.
	 */
	private class UpdateArrayAdapter extends ArrayAdapter<Integer> {

		public UpdateArrayAdapter(Context context, int resource, Integer[] objects) {
			super(context, resource, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused as they are; both visibility branches always set the icon,
			// so a reused row never keeps the previous row's icon.
			if (v == null) {
				LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.update_list_item, null);				
			}
			TextView text = (TextView) v.findViewById(R.id.text);
			ImageView imagen = (ImageView)v.findViewById(R.id.icon);
			text.setText(mTitle[position]);
			if (mState[position]==4) {
				imagen.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE keeps the icon's space in the row.
				imagen.setVisibility(View.INVISIBLE);
			}
            return v;
		}
	}

}
