/*
 * Shows a cancelable menu dialog with its window gravity set to top-right, whose four buttons each
 * open a dialog fragment in the hosting activity and then close the menu. A swipe reported by the
 * menu container with show false also dismisses it. The context must be a LibraryAct, since clicks
 * cast it to reach its fragment manager.
 */
package com.velvebex.viewer.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.SyncronizeCalatog;
import com.evvoza.qbooks.reader.LibraryAct;

public class LibraryMenuDialog extends Dialog implements android.view.View.OnClickListener, OnSwipeListener{
	
	private final Context context;
	
	private ImageButton btn_account;
	private ImageButton btn_help;
	private ImageButton btn_feedback;
	private ImageButton btn_about;	
	
	private MenuContainerLayout menu;

	public LibraryMenuDialog(Context context, int theme) {
		super(context,theme);
		this.context = context;
		init();
	}
	
	private void init(){
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		setContentView(R.layout.dlg_library_menu);
		Window window = getWindow();		
		WindowManager.LayoutParams wlp = window.getAttributes();	
		
		wlp.gravity = Gravity.TOP | Gravity.RIGHT;	

		btn_account = (ImageButton) findViewById(R.id.btn_menu_account);
		btn_help = (ImageButton) findViewById(R.id.btn_menu_help);
		btn_feedback = (ImageButton) findViewById(R.id.btn_menu_feedback);
		btn_about = (ImageButton) findViewById(R.id.btn_menu_about);
		
		menu = (MenuContainerLayout) findViewById(R.id.menu_viewer_bg);
		menu.setOnSwipe(this);
		
		btn_account.setOnClickListener(this);
		btn_help.setOnClickListener(this);
		btn_feedback.setOnClickListener(this);
		btn_about.setOnClickListener(this);
		
	}	

	@Override
	public void onClick(View v) {
		LibraryAct activity = (LibraryAct)context;		
		
		switch(v.getId()){
			case R.id.btn_menu_account:
				// The account dialog opens only when the config holds an email key; the menu
				// closes either way.
				if(LibraryAct.CONFIG.contains(SyncronizeCalatog.EMAIL_KEY)){
					AccountDialogFragment account = new AccountDialogFragment();
					account.show(activity.getSupportFragmentManager(), "dialogAccount");
				}
				dismiss();
			break;			
			case R.id.btn_menu_help:
				HelpDialogFragment help = new HelpDialogFragment();			
				help.show(activity.getSupportFragmentManager(), "dialogHelp");		
				dismiss();
			break;
			case R.id.btn_menu_feedback:
				FeedbackDialogFragment feedback = new FeedbackDialogFragment();
				feedback.show(activity.getSupportFragmentManager(), "dialogFeedback");			
				dismiss();
			break;
			case R.id.btn_menu_about:
				AboutDialogFragment about = new AboutDialogFragment();			
				about.show(activity.getSupportFragmentManager(), "dialogAbout");
				dismiss();
			break;
			default:
				//ignore
			break;
		}	
	}

	@Override
	public boolean OnSwipe(boolean show) {
		if(!show){
			dismiss();
			return true;
		}
		else return false;
	}
}
