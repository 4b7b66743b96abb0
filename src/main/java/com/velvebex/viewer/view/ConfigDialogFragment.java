/*
 * A settings dialog with two pairs of radio buttons, day/night and horizontal/vertical, that are
 * preset from PDFReader's static mode flags. When Apply is pressed it reads the buttons back,
 * pushes only the settings that differ from the current state to PDFReader and the hosting
 * BookAct, and then dismisses. Close dismisses without changing anything.
 */
package com.velvebex.viewer.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;

import com.syrilin.qbooks.R;
import com.evvoza.qbooks.reader.BookAct;
import com.evvoza.qbooks.reader.PDFReader;

public class ConfigDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener, View.OnClickListener{
	private ImageButton btn_close;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_bookinfo_theme);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dlg_viewer_config, container, false);
		setCancelable(true);
		// Back still cancels the dialog, but a tap outside it does not, so a half-made choice is
		// only dropped through Close or Back.
		getDialog().setCanceledOnTouchOutside(false);

		RadioButton modeD = (RadioButton) view.findViewById(R.id.mode_d);
		RadioButton modeN = (RadioButton) view.findViewById(R.id.mode_n);
		// Exactly one button of each pair starts checked, so Apply always sees a definite choice.
		modeD.setChecked(!PDFReader.isNocturneMode());
		modeN.setChecked(PDFReader.isNocturneMode());

		RadioButton viewH = (RadioButton) view.findViewById(R.id.view_h);
		RadioButton viewV = (RadioButton) view.findViewById(R.id.view_v);
		viewH.setChecked(!PDFReader.isVerticalMode());
		viewV.setChecked(PDFReader.isVerticalMode());

		btn_close = (ImageButton) view.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(this);
		
		Button apply = (Button) view.findViewById(R.id.btn_apply);
		apply.setOnClickListener(this);

		return view;
	}

	@Override
	public void onViewCreated( View view, Bundle savedInstanceState) {
	}

	public void onCancel(DialogInterface dialog) {
	}

	@Override
	public void onClick(View v) {
		// The cast requires the host activity to be a BookAct; any other host throws
		// ClassCastException on the first click, even on Close.
		BookAct bookAct = (BookAct)this.getActivity();
		switch ( v.getId() ) {
			case R.id.btn_close:
				dismiss();
				break;
			case R.id.btn_apply:
				// The buttons are looked up again through getView() because onCreateView keeps
				// them only in locals.
				RadioButton modeD = (RadioButton) getView().findViewById(R.id.mode_d);
				RadioButton modeN = (RadioButton) getView().findViewById(R.id.mode_n);
				// Changes are applied only, never re-sent: checking night while nocturne mode is
				// already on calls nothing.
				if(modeN.isChecked() && !PDFReader.isNocturneMode()){
					PDFReader.nocturneMode(true);
				}
				else if(modeD.isChecked() && PDFReader.isNocturneMode()){
					PDFReader.nocturneMode(false);
				}
				
				RadioButton viewH = (RadioButton) getView().findViewById(R.id.view_h);
				RadioButton viewV = (RadioButton) getView().findViewById(R.id.view_v);
				if(viewV.isChecked() && !PDFReader.isVerticalMode()){
					// A view-mode change goes to PDFReader first and then to the activity, so both
					// hold the same orientation.
					PDFReader.switchViewMode(true);
					bookAct.switchViewMode(true);
				}
				else if(viewH.isChecked() && PDFReader.isVerticalMode()){
					PDFReader.switchViewMode(false);
					bookAct.switchViewMode(false);
				}
				
				
				dismiss();
				break;
			default:
				break;
		}
	}
}
