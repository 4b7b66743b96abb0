/*
 * Top bar of the library screen, holding a logo and menu, back and refresh buttons.
 * onFinishInflate resolves the children and registers this view as their click handler, so
 * setLogo, setColor and home work only after inflation. Clicks go through the hosting LibraryAct:
 * back returns to the main fragment, and menu opens LibraryMenuDialog. Refresh closes the user
 * session only while no downloads are active; otherwise it just shows a notice.
 */
package com.velvebex.viewer.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.DownloadPublicationManager;
import com.velvebex.viewer.util.Language;
import com.evvoza.qbooks.reader.LibraryAct;

import java.io.File;

public class LibraryView extends RelativeLayout implements View.OnClickListener {
	private ImageView logo;
	private ImageButton btn_back;
	private ImageButton btn_menu;
	private ImageButton btn_refresh;
	private LinearLayout topbar;

	public LibraryView(Context context) {
		super(context);
	}

	public LibraryView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public LibraryView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void init() {
		btn_menu = ((ImageButton) findViewById(R.id.btn_menu));
		btn_back = ((ImageButton) findViewById(R.id.btn_back));
		btn_refresh = ((ImageButton) findViewById(R.id.btn_refresh));
		logo = ((ImageView) findViewById(R.id.logo));
		btn_menu.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_refresh.setOnClickListener(this);
		topbar = ((LinearLayout) findViewById(R.id.topbar));
	}

	public void setLogo(File logoFile) {
		if (logoFile == null)
			return;
		// decodeFile returns null for an unreadable file, which leaves the logo view empty.
		Bitmap bitmap = BitmapFactory.decodeFile(logoFile.getAbsolutePath());
		logo.setImageBitmap(bitmap);
	}

	/**
	 * Accepts strings that Color.parseColor understands, such as #RRGGBB; null, empty or
	 * unparseable values keep the bar's current color.
	 */
	public void setColor(String color) {
		if (color == null)
			return;
		if (color.equals(""))
			return;
		try {
			int id = Color.parseColor(color);
			topbar.setBackgroundColor(id);
		} catch (Exception e) {
		}
	}

	/**
	 * Home state: back hidden, logo and refresh shown.
	 */
	public void home() {
		btn_back.setVisibility(View.GONE);
		logo.setVisibility(View.VISIBLE);
		btn_refresh.setVisibility(View.VISIBLE);

	}

	public void openMenu() {
		final LibraryMenuDialog dialog = new LibraryMenuDialog(getContext(),
				R.style.dialog_menu_theme);
		dialog.show();

	}

	@Override
	public void onFinishInflate() {
		init();
	}

	@Override
	public void onClick(View v) {
		LibraryAct act = ((LibraryAct) getContext());
		switch (v.getId()) {
		case R.id.btn_menu:
			openMenu();
			break;
		case R.id.btn_back:
			act.openChildFragment(LibraryAct.FRAGMENT_MAIN);
			break;
		case R.id.btn_refresh:
			// The session is not closed while any download is active; the dialog's only button
			// just dismisses it.
			if (DownloadPublicationManager.activeDownloads.isEmpty()) {
				act.closeUserSession();
			} else {
				AlertDialog.Builder alert;
				alert = new AlertDialog.Builder(act);
				alert.setTitle(Language.getString(getContext(),
						R.string.alert_active_downloads_title));
				alert.setMessage(Language.getString(getContext(),
						R.string.alert_active_downloads));
				alert.setIcon(android.R.drawable.ic_dialog_alert);
				alert.setPositiveButton(Language.getString(getContext(),
						R.string.AGREE),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						});

				alert.show();
			}
			break;
		default:
			break;
		}
	}
}
