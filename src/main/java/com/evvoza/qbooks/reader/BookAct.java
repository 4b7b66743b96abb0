/*
 * Hosts the reading screen for one publication: it opens a book's document through a decrypting
 * stream, hands it to the page viewer, and drives the top command bar, bottom page bar, search
 * bar, drawing bar, thumbnail preview and audio player around it. onCreate checks that the shared
 * catalog and config exist, applies the configured theme, builds and wires every view in init, and
 * only then calls openPublication, which fills the page count, seek bar and viewer. Most controls
 * route through the single onClick switch. State is shared through fields: the bar visibility
 * flags decide what back and the auto-hide timer do, and the internal page history backs the
 * back-page button. publicationClose releases the viewer, document, thumbnail, timer and audio
 * player in sequence before finishing.
 */
package com.evvoza.qbooks.reader;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.syrilin.qbooks.R;
import com.velvebex.viewer.FontManager;
import com.velvebex.viewer.model.BookInfo;
import com.velvebex.viewer.model.MarkupDrawData;
import com.velvebex.viewer.pdf.PDFFileDecryptStream;
import com.velvebex.viewer.util.Analytics;
import com.velvebex.viewer.util.CustomAnimationUtils;
import com.velvebex.viewer.util.SupportUtils;
import com.velvebex.viewer.util.SyncronizeCalatog;
import com.velvebex.viewer.view.AudioPlayerLinearLayout;
import com.velvebex.viewer.view.LibraryViewFragment;
import com.velvebex.viewer.view.MenuDialog;
import com.velvebex.viewer.view.SearchDialog;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.util.PDFThumbImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class BookAct extends FragmentActivity implements
		View.OnClickListener, PopupWindow.OnDismissListener, SeekBar.OnSeekBarChangeListener,
		TextView.OnEditorActionListener, View.OnTouchListener {

	/**
	 * Intent extra keys: onCreate reads the document path under PATH and the catalog id under ID,
	 * and passes both to openPublication.
	 */
	public final static String PATH = "path";
	public final static String ID = "id";

	/**
	 * Contents of "resources.xml" from the book's expansion archive, with all lines joined without
	 * separators; it stays empty if reading fails.
	 */
	protected String resources = null;

	/**
	 * Created at construction so openPublication can Close it before reopening; publicationClose
	 * sets it to null, which stops a second close from touching it again.
	 */
	private Document m_doc = new Document();
	RelativeLayout m_layoutViewer;
	private RelativeLayout bookmark;
	private PDFReader m_vPDF;
	private MenuDialog menuDialog = null;

	private Dialog menu_viewer;
	private ImageButton btn_bookmark = null, btn_search = null,
			btn_menu = null, btn_close = null, btn_draw = null;
	private ToggleButton btn_note = null;
	private ImageButton btn_search_next = null, btn_search_previous = null,
												btn_close_search = null, btn_close_draw = null;
	private ImageButton btn_dec_scale = null, btn_inc_scale = null,
												btn_h_scale = null, btn_v_scale = null;
	private ToggleButton btn_draw_area, btn_draw_arrow, btn_draw_circle,
											btn_draw_erase, btn_draw_hand, btn_draw_highlight_1,
											btn_draw_highlight_2, btn_draw_highlight_3, btn_draw_line,
											btn_draw_pencil_1, btn_draw_pencil_2, btn_draw_pencil_3,
											btn_draw_square;
	private Button btn_draw_color, btn_draw_pencil;
	private Button btn_draw_color_1, btn_draw_color_2, btn_draw_color_3,
							btn_draw_color_4, btn_draw_color_5, btn_draw_color_6,
							btn_draw_color_7;
	private RelativeLayout page_dec_inc;
	private EditText scale_edit;
	private View popup_draw_cancel;
	private LinearLayout popup_draw_pencil;
	private LinearLayout popup_draw_color;
	private ViewGroup viewer_loader = null;
	private Button btn_bin;

	private PDFThumbImageView m_vPDFThumb = null;
	private RelativeLayout m_vThumbPage = null;
	private TextView page_thumb_text = null;
	private SeekBar seek_bar = null;
	private Button btn_back_page = null;
	private List<Integer> internalPageHistory;
	private TextView page_text = null;
	private TextView pub_title = null;
	private LibraryViewFragment m_libChildFragment;
	private EditText search_input;

	/**
	 * Whether the command and page bars are currently shown; showHideMenu flips it, and the timer
	 * task reads it to hide the bars only if they are still up.
	 */
	private boolean _isShowMenu = true;
	/**
	 * Search and draw bar states; while either is true, back closes that bar instead of the book,
	 * and showHideMenu leaves the main bars alone.
	 */
	private boolean _isSearchMenu = false;
	private boolean _isDrawMenu = false;
	private RelativeLayout bar_cmd;
	private LinearLayout bar_down;
	private LinearLayout bar_search;
	private ViewGroup bar_draw;

	/**
	 * Set once in onCreate; when true, init builds the scroll container, zoom buttons and scale
	 * field, which stay null otherwise.
	 */
	private boolean isChromeOS = false;
	private LockableScrollView lockableScrollView = null;

	/**
	 * View id of the checked shape tool (hand at start). This button is kept unclickable so it
	 * cannot be unchecked; it becomes clickable again once another tool replaces it.
	 */
	private int selectedTool = R.id.btn_draw_hand;
	/**
	 * View id of the checked pencil or highlight brush, applied through selectorDrawType.
	 */
	private int selectedToolType = R.id.btn_draw_pencil_1;
	/**
	 * Drawable resource resolved from the current theme's color attribute, shown as the background
	 * of the color button.
	 */
	private int selectedToolColor;

	private AudioPlayerLinearLayout audioPlayer = null;
	private View modalView = null;

	/**
	 * Page count of the open document, set in openPublication; defaults to 1 until a document
	 * opens.
	 */
	private int num_pages = 1;

	/**
	 * Reset to 0 whenever a popup this activity listens to is dismissed.
	 */
	private int edit_type = 0;
	private int sel_index = -1;
	private boolean m_modified = false;

	private boolean forceExit = false;
	Dialog searchDialog = null;

	/**
	 * The timer fires a single MenuTimerTask 3000 ms after onCreate; publicationClose cancels it.
	 */
	private Timer timer;
	private MenuTimerTask timerTask;
	/**
	 * Created with the activity on the main thread, so runnables posted from the timer thread run
	 * where views may be touched.
	 */
	private Handler handler = new Handler();

	private TypedValue typedValue = new TypedValue();
	private Resources.Theme theme;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (SyncronizeCalatog.USER_CATALOG == null || LibraryAct.CONFIG == null) {
			finish();
			Intent i = getApplicationContext().getPackageManager().getLaunchIntentForPackage(
					getApplicationContext().getPackageName());
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);

        } else{

            isChromeOS = SupportUtils.isChromeOS(this);

            // Theme numbers 1, 2 and 3 pick the blue, green and yellow styles; 0 and any other
            // value fall back to the base theme.
            int i_theme = LibraryAct.CONFIG.getInt(SyncronizeCalatog.USER_CATALOG_THEME);
            switch (i_theme) {
                case 1:
                    setTheme(R.style.BaseThemeBlue);
                    break;
                case 2:
                    setTheme(R.style.BaseThemeGreen);
                    break;
                case 3:
                    setTheme(R.style.BaseThemeYellow);
                    break;
                case 0:
                default:
                    setTheme(R.style.BaseTheme);
                    break;
            }

            theme = getTheme();
            // The initial tool color comes from the theme's first color attribute, so each theme
            // can supply its own palette.
            theme.resolveAttribute(R.attr.btn_draw_color_1, typedValue, true);
            selectedToolColor = typedValue.resourceId;

            Global.Init(this);
            init();

            // Schedules the one-time auto-hide of the bars three seconds after the screen opens.
            if (timer == null) {
                timer = new Timer();
                timerTask = new MenuTimerTask();
                timer.schedule(timerTask, 3000);
            }

            Bundle bundle = getIntent().getExtras();
            openPublication(bundle.getString(ID), bundle.getString(PATH));

            // Enables the horizontal or vertical fit button to match the viewer's current mode on
            // the first screen.
            if (isChromeOS) {
                switchViewMode(PDFReader.isVerticalMode());
            }
        }
	}

	@Override
	public void onSaveInstanceState(Bundle state) {

        super.onSaveInstanceState(state);
    }

	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    	
        super.onRestoreInstanceState(savedInstanceState);
    }
	
	/**
	 * Inflates the viewer layout, finds each control, attaches this activity as the listener, and
	 * hands the viewer the controls it updates itself: loading view, draw, bin and note buttons,
	 * seek bar and page text. The configured bar color is parsed up to three times; an empty,
	 * missing or unparseable value keeps the layout's color.
	 */
	private void init() {
		// A task that is never executed starts in PENDING state, which lets updateThumbPage launch
		// the first real render.
		thumbTask = new ThumbImageTask();

		m_layoutViewer = (RelativeLayout) LayoutInflater
				.from(this).inflate(R.layout.viewer, null);
		m_vPDF = (PDFReader) m_layoutViewer.findViewById(R.id.PDFView);
		
		viewer_loader = (ViewGroup)m_layoutViewer.findViewById(R.id.loading);
		m_vPDF.setLoading(viewer_loader);

		m_vThumbPage = (RelativeLayout) m_layoutViewer.findViewById(R.id.page_thumb);
		page_thumb_text = (TextView) m_layoutViewer.findViewById(R.id.page_thumb_text);
		m_vPDFThumb = (PDFThumbImageView) m_layoutViewer.findViewById(R.id.PDFThumb);

		bar_cmd = (RelativeLayout) m_layoutViewer.findViewById(R.id.bar_cmd);
		bar_cmd.setOnClickListener(this);
		
		String b_color = LibraryAct.CONFIG.getString(SyncronizeCalatog.USER_CATALOG_COLOR);
		if (b_color != null && !b_color.equals("")) {
			try {
				int backgroundColor = Color.parseColor(b_color);
				bar_cmd.setBackgroundColor(backgroundColor);
			} catch (Exception ex) {
			}
		}
		
		btn_close = (ImageButton) bar_cmd.findViewById(R.id.btn_close);
		btn_close.setOnClickListener(this);
		btn_search = (ImageButton) bar_cmd.findViewById(R.id.btn_search);
		btn_search.setOnClickListener(this);
		btn_menu = (ImageButton) bar_cmd.findViewById(R.id.btn_menu);
		btn_menu.setOnClickListener(this);
		btn_bookmark = (ImageButton) bar_cmd.findViewById(R.id.btn_bookmark);
		btn_bookmark.setOnClickListener(this);
		btn_draw = (ImageButton) bar_cmd.findViewById(R.id.btn_draw);
		btn_draw.setOnClickListener(this);
		m_vPDF.setDrawButton(btn_draw);
		btn_bin = (Button) m_layoutViewer.findViewById(R.id.btn_draw_bin);
		m_vPDF.setBinButton(btn_bin);
		btn_note = (ToggleButton) bar_cmd.findViewById(R.id.btn_note);
		m_vPDF.setNoteButton(btn_note);

		bar_search = (LinearLayout) m_layoutViewer.findViewById(R.id.bar_search);
		bar_search.setOnClickListener(this);
		search_input = (EditText) bar_search.findViewById(R.id.search_input);
		search_input.setOnEditorActionListener(this);
		btn_search_next = (ImageButton) bar_search.findViewById(R.id.btn_search_next);
		btn_search_previous = (ImageButton) bar_search.findViewById(R.id.btn_search_previous);
		btn_close_search = (ImageButton) bar_search.findViewById(R.id.btn_close_search);
		btn_search_next.setOnClickListener(this);
		btn_search_previous.setOnClickListener(this);
		btn_close_search.setOnClickListener(this);

		bar_draw = (ViewGroup) m_layoutViewer.findViewById(R.id.bar_draw);
		bar_draw.setOnClickListener(this);
		
		if (b_color != null && !b_color.equals("")) {
			try {
				int backgroundColor = Color.parseColor(b_color);
				bar_draw.setBackgroundColor(backgroundColor);
			} catch (Exception ex) {
			}
		}
		
		btn_close_draw = (ImageButton) bar_draw.findViewById(R.id.btn_close_draw);
		btn_close_draw.setOnClickListener(this);
		btn_draw_area = (ToggleButton) m_layoutViewer.findViewById(R.id.btn_draw_area);
        btn_draw_arrow = (ToggleButton) m_layoutViewer.findViewById(R.id.btn_draw_arrow);
        btn_draw_circle = (ToggleButton) m_layoutViewer.findViewById(R.id.btn_draw_circle);
        btn_draw_color = (Button) m_layoutViewer.findViewById(R.id.btn_draw_color);
        btn_draw_color_1 = (Button) m_layoutViewer.findViewById(R.id.btn_draw_color_1);
        btn_draw_color_2 = (Button) m_layoutViewer.findViewById(R.id.btn_draw_color_2);
        btn_draw_color_3 = (Button) m_layoutViewer.findViewById(R.id.btn_draw_color_3);
        btn_draw_color_4 = (Button) m_layoutViewer.findViewById(R.id.btn_draw_color_4);
        btn_draw_color_5 = (Button) m_layoutViewer.findViewById(R.id.btn_draw_color_5);
        btn_draw_color_6 = (Button) m_layoutViewer.findViewById(R.id.btn_draw_color_6);
        btn_draw_color_7 = (Button) m_layoutViewer.findViewById(R.id.btn_draw_color_7);
        btn_draw_erase = (ToggleButton) m_layoutViewer.findViewById(R.id.btn_draw_erase);
        btn_draw_hand = (ToggleButton) m_layoutViewer.findViewById(R.id.btn_draw_hand);
        btn_draw_highlight_1 = (ToggleButton) m_layoutViewer.findViewById(R.id.btn_draw_highlight_1);
        btn_draw_highlight_2 = (ToggleButton) m_layoutViewer.findViewById(R.id.btn_draw_highlight_2);
        btn_draw_highlight_3 = (ToggleButton) m_layoutViewer.findViewById(R.id.btn_draw_highlight_3);
        btn_draw_line = (ToggleButton) m_layoutViewer.findViewById(R.id.btn_draw_line);
        btn_draw_pencil = (Button) m_layoutViewer.findViewById(R.id.btn_draw_pencil);
        btn_draw_pencil_1 = (ToggleButton) m_layoutViewer.findViewById(R.id.btn_draw_pencil_1);
        btn_draw_pencil_2 = (ToggleButton) m_layoutViewer.findViewById(R.id.btn_draw_pencil_2);
        btn_draw_pencil_3 = (ToggleButton) m_layoutViewer.findViewById(R.id.btn_draw_pencil_3);
        btn_draw_square = (ToggleButton) m_layoutViewer.findViewById(R.id.btn_draw_square);
		// Marks the starting tool and makes it unclickable, the same rule onClick keeps when tools
		// change.
		ToggleButton tb = (ToggleButton) m_layoutViewer.findViewById(selectedTool);
		tb.setChecked(true);
		tb.setClickable(false);
		btn_draw_color.setBackgroundResource(selectedToolColor);
		selectorDrawType(selectedToolType);
        popup_draw_cancel = m_layoutViewer.findViewById(R.id.popup_draw_cancel);
        popup_draw_color = (LinearLayout) m_layoutViewer.findViewById(R.id.popup_draw_color);
        popup_draw_pencil = (LinearLayout) m_layoutViewer.findViewById(R.id.popup_draw_pencil);
        
        if (b_color != null && !b_color.equals("")) {
			try {
				int backgroundColor = Color.parseColor(b_color);
				popup_draw_color.setBackgroundColor(backgroundColor);
				popup_draw_pencil.setBackgroundColor(backgroundColor);
			} catch (Exception ex) {
			}
		}
        
        btn_draw_area.setOnClickListener(this);
        btn_draw_arrow.setOnClickListener(this);
        btn_draw_circle.setOnClickListener(this);
        btn_draw_color.setOnClickListener(this);
        btn_draw_color_1.setOnClickListener(this);
        btn_draw_color_2.setOnClickListener(this);
        btn_draw_color_3.setOnClickListener(this);
        btn_draw_color_4.setOnClickListener(this);
        btn_draw_color_5.setOnClickListener(this);
        btn_draw_color_6.setOnClickListener(this);
        btn_draw_color_7.setOnClickListener(this);
        btn_draw_erase.setOnClickListener(this);
        btn_draw_hand.setOnClickListener(this);
        btn_draw_highlight_1.setOnClickListener(this);
        btn_draw_highlight_2.setOnClickListener(this);
        btn_draw_highlight_3.setOnClickListener(this);
        btn_draw_line.setOnClickListener(this);
        btn_draw_pencil.setOnClickListener(this);
        btn_draw_pencil_1.setOnClickListener(this);
        btn_draw_pencil_2.setOnClickListener(this);
        btn_draw_pencil_3.setOnClickListener(this);
        btn_draw_square.setOnClickListener(this);
        popup_draw_cancel.setOnClickListener(this);

		bar_down = (LinearLayout) m_layoutViewer.findViewById(R.id.bar_down);
		bar_down.setOnClickListener(this);
		seek_bar = (SeekBar) bar_down.findViewById(R.id.seek_bar);
		seek_bar.setOnSeekBarChangeListener(this);
		m_vPDF.setSeekBar(seek_bar);
		btn_back_page = (Button) bar_down.findViewById(R.id.btn_back_page);
		btn_back_page.setOnClickListener(this);
		// Disabled until internalPageChange records a page to return to.
		btn_back_page.setEnabled(false);

		internalPageHistory = new ArrayList<Integer>();

		page_text = (TextView) m_layoutViewer.findViewById(R.id.page_text);
		Typeface font;
		font = FontManager.getInstance(null).getFontStyle(FontManager.FONT_FACE.TitilliumText25L003);
		page_text.setTypeface(font);
		page_thumb_text.setTypeface(font);

		bookmark = (RelativeLayout) m_layoutViewer.findViewById(R.id.bookmark);
		m_vPDF.setPageTextView(page_text);
		
		audioPlayer = (AudioPlayerLinearLayout) m_layoutViewer.findViewById(R.id.audio_player);

		modalView = m_layoutViewer.findViewById(R.id.modalView);
		modalView.setOnTouchListener(this);
		
		// Only these devices get the scroll container, the zoom and fit buttons, and the editable
		// scale field; every other method checks these fields for null before using them.
		if (isChromeOS) {
			m_layoutViewer.findViewById(R.id.lockableScrollContainer).setVisibility(View.VISIBLE);
			lockableScrollView = (LockableScrollView) m_layoutViewer.findViewById(R.id.lockableScrollView);
			View contentView = m_layoutViewer.findViewById(R.id.contentView);
			lockableScrollView.setContentView(contentView);
			m_vPDF.setScrollView(lockableScrollView);
			m_layoutViewer.findViewById(R.id.bar_nav).setVisibility(View.VISIBLE);
			scale_edit = (EditText) m_layoutViewer.findViewById(R.id.scale_edit);
			scale_edit.setTypeface(font);
			m_vPDF.setScaleEditText(scale_edit);
			btn_dec_scale = (ImageButton) bar_cmd.findViewById(R.id.btn_dec_scale);
			btn_dec_scale.setOnClickListener(this);
			btn_dec_scale.setVisibility(View.VISIBLE);
			btn_inc_scale = (ImageButton) bar_cmd.findViewById(R.id.btn_inc_scale);
			btn_inc_scale.setOnClickListener(this);
			btn_inc_scale.setVisibility(View.VISIBLE);
			btn_h_scale = (ImageButton) bar_cmd.findViewById(R.id.btn_h_scale);
			btn_h_scale.setOnClickListener(this);
			btn_h_scale.setVisibility(View.VISIBLE);
			btn_v_scale = (ImageButton) bar_cmd.findViewById(R.id.btn_v_scale);
			btn_v_scale.setOnClickListener(this);
			btn_v_scale.setVisibility(View.VISIBLE);
			scale_edit
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							// Done, Next and Go from the keyboard all apply the typed scale; other
							// actions fall through to default handling.
							if (actionId == EditorInfo.IME_ACTION_DONE
									|| actionId == EditorInfo.IME_ACTION_NEXT
									|| actionId == EditorInfo.IME_ACTION_GO) {
								setScale();
								return true;
							}
							return false;
						}
					});
			page_dec_inc = (RelativeLayout) m_layoutViewer.findViewById(R.id.page_dec_inc);
			page_dec_inc.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {

		if (_isSearchMenu) {
			showHideSearchMenu();
		} else if (_isDrawMenu) {
			showHideDrawMenu();
		} else {
			publicationClose();
		}
	}

	/**
	 * Releases resources in sequence: the viewer, then the document (cleared with the last search
	 * text so a later search restarts), the thumbnail view, the library's temporary files, the
	 * auto-hide timer and the audio player, then logs the library view and finishes.
	 */
	public void publicationClose() {

		if (m_vPDF != null)
			m_vPDF.close();

		if (m_modified) {
			m_modified = false;
		}

		if (m_doc != null) {
			m_doc.Close();
			m_doc = null;
			str_find = null;
		}

		if (m_vPDFThumb != null)
			m_vPDFThumb.Close();

		Global.RemoveTmp();

		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		
		audioPlayer.destroy();
		
		Analytics.sendAppView(this, "Librer\u00eda");
		finish();
	}

	private String str_find = null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_menu:
			// The menu dialog is created once and reused; its markups are refreshed on every
			// opening.
			if (menuDialog == null) {
				menuDialog = new MenuDialog(this,
						R.style.dialog_menu_theme);
			}
			menuDialog.updateMarkups();
			menuDialog.show();
			break;
		case R.id.btn_search_next:
			findNext();
			break;
		case R.id.btn_search_previous:
			findPrevious();
			break;
		case R.id.btn_bookmark:
			setBookmark(m_vPDF.getCurrentPage());
			break;
		case R.id.btn_back_page:
			internalPageBack();
			break;
		case R.id.btn_inc_scale:
			PDFReader.incScale();
			break;
		case R.id.btn_dec_scale:
			PDFReader.decScale();
			break;
		// Both fit buttons pass a scale of 0.0f to the viewer; switchViewMode decides which of the
		// two is enabled.
		case R.id.btn_h_scale:
			PDFReader.setScale(0.0f);
			break;
		case R.id.btn_v_scale:
			PDFReader.setScale(0.0f);
			break;
		case R.id.btn_close:
			publicationClose();
			break;
		case R.id.btn_draw:
			// Unchecks the note toggle before opening or closing the draw bar, since showHideMenu
			// ignores requests while it is checked.
			btn_note.setChecked(false);
			showHideDrawMenu();
			break;
		case R.id.btn_draw_pencil:
			// Positions the brush popup under its button: the left margin is the button's x in the
			// window minus the popup's left padding, so a button at x 300 with 12 padding gives a
			// margin of 288.
			int[] locationPencil = new int[2];
			btn_draw_pencil.getLocationInWindow(locationPencil);
			popup_draw_cancel.setVisibility(View.VISIBLE);
			((ViewGroup.MarginLayoutParams) popup_draw_pencil.getLayoutParams()).leftMargin = locationPencil[0]
					- popup_draw_pencil.getPaddingLeft();
			popup_draw_pencil.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_draw_pencil_1:
			selectedToolType = v.getId();
			selectorDrawType(selectedToolType);
			closePopUpDrawSubMenu();
			m_vPDF.setDrawBrush(MarkupDrawData.BrushPencil1);
			break;
		case R.id.btn_draw_pencil_2:
			selectedToolType = v.getId();
			selectorDrawType(selectedToolType);
			closePopUpDrawSubMenu();
			m_vPDF.setDrawBrush(MarkupDrawData.BrushPencil2);
			break;
		case R.id.btn_draw_pencil_3:
			selectedToolType = v.getId();
			selectorDrawType(selectedToolType);
			closePopUpDrawSubMenu();
			m_vPDF.setDrawBrush(MarkupDrawData.BrushPencil3);
			break;
		case R.id.btn_draw_highlight_1:
			selectedToolType = v.getId();
			selectorDrawType(selectedToolType);
			closePopUpDrawSubMenu();
			m_vPDF.setDrawBrush(MarkupDrawData.BrushHighlight1);
			break;
		case R.id.btn_draw_highlight_2:
			selectedToolType = v.getId();
			selectorDrawType(selectedToolType);
			closePopUpDrawSubMenu();
			m_vPDF.setDrawBrush(MarkupDrawData.BrushHighlight2);
			break;
		case R.id.btn_draw_highlight_3:
			selectedToolType = v.getId();
			selectorDrawType(selectedToolType);
			closePopUpDrawSubMenu();
			m_vPDF.setDrawBrush(MarkupDrawData.BrushHighlight3);
			break;
		case R.id.btn_draw_square:
			// This tool's own ToggleButton has already checked itself on click; making it
			// unclickable keeps a second tap from unchecking it.
			btn_draw_square.setClickable(false);
			ToggleButton tb = (ToggleButton) m_layoutViewer.findViewById(selectedTool);
			tb.setClickable(true);
			selectedTool = v.getId();
			btn_draw_area.setChecked(false);
			btn_draw_arrow.setChecked(false);
			btn_draw_circle.setChecked(false);
			btn_draw_erase.setChecked(false);
			btn_draw_hand.setChecked(false);
			btn_draw_line.setChecked(false);
			m_vPDF.setDrawShape(MarkupDrawData.ShapeSquare);
			break;
		case R.id.btn_draw_area:
			btn_draw_area.setClickable(false);
			tb = (ToggleButton) m_layoutViewer.findViewById(selectedTool);
			tb.setClickable(true);
			selectedTool = v.getId();
			btn_draw_arrow.setChecked(false);
			btn_draw_circle.setChecked(false);
			btn_draw_erase.setChecked(false);
			btn_draw_hand.setChecked(false);
			btn_draw_line.setChecked(false);
			btn_draw_square.setChecked(false);
			m_vPDF.setDrawShape(MarkupDrawData.ShapeArea);
			break;
		case R.id.btn_draw_erase:
			btn_draw_erase.setClickable(false);
			tb = (ToggleButton) m_layoutViewer.findViewById(selectedTool);
			tb.setClickable(true);
			selectedTool = v.getId();
			btn_draw_area.setChecked(false);
			btn_draw_arrow.setChecked(false);
			btn_draw_circle.setChecked(false);
			btn_draw_hand.setChecked(false);
			btn_draw_line.setChecked(false);
			btn_draw_square.setChecked(false);
			m_vPDF.setDrawShape(MarkupDrawData.ShapeErase);
			break;
		case R.id.btn_draw_line:
			btn_draw_line.setClickable(false);
			tb = (ToggleButton) m_layoutViewer.findViewById(selectedTool);
			tb.setClickable(true);
			selectedTool = v.getId();
			btn_draw_area.setChecked(false);
			btn_draw_arrow.setChecked(false);
			btn_draw_circle.setChecked(false);
			btn_draw_erase.setChecked(false);
			btn_draw_hand.setChecked(false);
			btn_draw_square.setChecked(false);
			m_vPDF.setDrawShape(MarkupDrawData.ShapeLine);
			break;
		case R.id.btn_draw_hand:
			btn_draw_hand.setClickable(false);
			tb = (ToggleButton) m_layoutViewer.findViewById(selectedTool);
			tb.setClickable(true);
			selectedTool = v.getId();
			btn_draw_area.setChecked(false);
			btn_draw_arrow.setChecked(false);
			btn_draw_circle.setChecked(false);
			btn_draw_erase.setChecked(false);
			btn_draw_line.setChecked(false);
			btn_draw_square.setChecked(false);
			m_vPDF.setDrawShape(MarkupDrawData.ShapeHand);
			break;
		case R.id.btn_draw_arrow:
			btn_draw_arrow.setClickable(false);
			tb = (ToggleButton) m_layoutViewer.findViewById(selectedTool);
			tb.setClickable(true);
			selectedTool = v.getId();
			btn_draw_area.setChecked(false);
			btn_draw_circle.setChecked(false);
			btn_draw_erase.setChecked(false);
			btn_draw_hand.setChecked(false);
			btn_draw_line.setChecked(false);
			btn_draw_square.setChecked(false);
			m_vPDF.setDrawShape(MarkupDrawData.ShapeArrow);
			break;
		case R.id.btn_draw_circle:
			btn_draw_circle.setClickable(false);
			tb = (ToggleButton) m_layoutViewer.findViewById(selectedTool);
			tb.setClickable(true);
			selectedTool = v.getId();
			btn_draw_area.setChecked(false);
			btn_draw_arrow.setChecked(false);
			btn_draw_erase.setChecked(false);
			btn_draw_hand.setChecked(false);
			btn_draw_line.setChecked(false);
			btn_draw_square.setChecked(false);
			m_vPDF.setDrawShape(MarkupDrawData.ShapeCircle);
			break;
		case R.id.btn_draw_color:
			int[] locationColor = new int[2];
			btn_draw_color.getLocationInWindow(locationColor);
			popup_draw_cancel.setVisibility(View.VISIBLE);
			((ViewGroup.MarginLayoutParams) popup_draw_color.getLayoutParams()).leftMargin = locationColor[0]
					- popup_draw_color.getPaddingLeft();
			popup_draw_color.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_draw_color_1:
			// Each color resolves a theme attribute to a drawable for the button background and
			// sends the matching color constant to the viewer; typedValue is reused for every
			// resolution.
			theme.resolveAttribute(R.attr.btn_draw_color_1, typedValue, true);
			selectedToolColor = typedValue.resourceId;
			btn_draw_color.setBackgroundResource(selectedToolColor);
			closePopUpDrawSubMenu();
			m_vPDF.setDrawColor(MarkupDrawData.Color1);
			break;
		case R.id.btn_draw_color_2:
			theme.resolveAttribute(R.attr.btn_draw_color_2, typedValue, true);
			selectedToolColor = typedValue.resourceId;
			btn_draw_color.setBackgroundResource(selectedToolColor);
			closePopUpDrawSubMenu();
			m_vPDF.setDrawColor(MarkupDrawData.Color2);
			break;
		case R.id.btn_draw_color_3:
			theme.resolveAttribute(R.attr.btn_draw_color_3, typedValue, true);
			selectedToolColor = typedValue.resourceId;
			btn_draw_color.setBackgroundResource(selectedToolColor);
			closePopUpDrawSubMenu();
			m_vPDF.setDrawColor(MarkupDrawData.Color3);
			break;
		case R.id.btn_draw_color_4:
			theme.resolveAttribute(R.attr.btn_draw_color_4, typedValue, true);
			selectedToolColor = typedValue.resourceId;
			btn_draw_color.setBackgroundResource(selectedToolColor);
			closePopUpDrawSubMenu();
			m_vPDF.setDrawColor(MarkupDrawData.Color4);
			break;
		case R.id.btn_draw_color_5:
			theme.resolveAttribute(R.attr.btn_draw_color_5, typedValue, true);
			selectedToolColor = typedValue.resourceId;
			btn_draw_color.setBackgroundResource(selectedToolColor);
			closePopUpDrawSubMenu();
			m_vPDF.setDrawColor(MarkupDrawData.Color5);
			break;
		case R.id.btn_draw_color_6:
			theme.resolveAttribute(R.attr.btn_draw_color_6, typedValue, true);
			selectedToolColor = typedValue.resourceId;
			btn_draw_color.setBackgroundResource(selectedToolColor);
			closePopUpDrawSubMenu();
			m_vPDF.setDrawColor(MarkupDrawData.Color6);
			break;
		case R.id.btn_draw_color_7:
			theme.resolveAttribute(R.attr.btn_draw_color_7, typedValue, true);
			selectedToolColor = typedValue.resourceId;
			btn_draw_color.setBackgroundResource(selectedToolColor);
			closePopUpDrawSubMenu();
			m_vPDF.setDrawColor(MarkupDrawData.Color7);
			break;
		case R.id.btn_close_draw:
			btn_note.setChecked(false);
			showHideDrawMenu();
			break;
		case R.id.btn_search:
		case R.id.btn_close_search:
			// Both the search and close-search buttons open the same dialog, created once with the
			// current book's id and then reused.
			if (searchDialog == null) {
				searchDialog = new SearchDialog(this, R.style.dialog_search_theme, PDFReader.BOOK_INFO.id);
			}
			searchDialog.show();
			break;
		case R.id.popup_draw_cancel:
			closePopUpDrawSubMenu();
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if ( null != audioPlayer && audioPlayer.drag) {
			PointF p = new PointF(event.getX(), event.getY());

			switch (event.getAction()) {
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				audioPlayer.drag = false;
				break;
			case MotionEvent.ACTION_MOVE:
				audioPlayer.setPosition(p.x, p.y, v.getWidth(),
						v.getHeight());
				break;
			}

			return true;
		}

        return false;
    }
	
	public void openAudioWindow(String filename, String folder){
		audioPlayer.openAudio(filename, folder);
	}
	
	public void closeAudioWindow(){
		audioPlayer.closeAudio();
	}

	@Override
	public void onLowMemory() {
	}
	
	/**
	 * Hides the transparent cancel layer together with both popups, so a tap outside a popup and a
	 * choice inside it both close everything.
	 */
	private void closePopUpDrawSubMenu(){
		popup_draw_cancel.setVisibility(View.GONE);
		popup_draw_pencil.setVisibility(View.GONE);
		popup_draw_color.setVisibility(View.GONE);
	}

	/**
	 * Makes the brush buttons act as a single-choice group: all six are cleared and made
	 * clickable, then only the chosen one is checked and locked.
	 */
	private void selectorDrawType(int id) {
		btn_draw_highlight_1.setChecked(false);
		btn_draw_highlight_2.setChecked(false);
		btn_draw_highlight_3.setChecked(false);
		btn_draw_pencil_1.setChecked(false);
		btn_draw_pencil_2.setChecked(false);
		btn_draw_pencil_3.setChecked(false);
		
		btn_draw_highlight_1.setClickable(true);
		btn_draw_highlight_2.setClickable(true);
		btn_draw_highlight_3.setClickable(true);
		btn_draw_pencil_1.setClickable(true);
		btn_draw_pencil_2.setClickable(true);
		btn_draw_pencil_3.setClickable(true);
		
		ToggleButton tb = (ToggleButton) m_layoutViewer.findViewById(id);
		tb.setChecked(true);
		tb.setClickable(false);
	}

	@Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_MENU) {
		    if (m_vPDF != null && m_vPDF.get_viewer() != null) {
                new MenuDialog(this,
                        R.style.dialog_menu_theme).show();
                return true;
            }
        }

    	return super.onKeyUp(keyCode, event);
    }

	/**
	 * Repeating the last query steps backwards through its results. A different non-empty query
	 * starts a new search first and then steps backwards. Empty text with no matching previous
	 * query does nothing.
	 */
	private void findPrevious() {
		String find = search_input.getText().toString();
		if (str_find != null && find != null
				&& find.compareTo(str_find) == 0) {
			m_vPDF.find(-1);
		} else if (find != null && find.length() > 0) {
			str_find = find;
			m_vPDF.findStart(find, false, false);
			m_vPDF.find(-1);
		}
	}

	/**
	 * Same as findPrevious but steps forward; the Next button and the keyboard search action both
	 * come here.
	 */
	private void findNext() {
		String find = search_input.getText().toString();
		if (str_find != null && find != null
				&& find.compareTo(str_find) == 0) {
			m_vPDF.find(1);
		} else if (find != null && find.length() > 0) {
			str_find = find;
			m_vPDF.findStart(find, false, false);
			m_vPDF.find(1);
		}
	}

	/**
	 * Reads the book's resource text from its expansion archive, opens the document, then sets up
	 * paging and opens the viewer at the saved page. Any open error or a catalog id not found in
	 * the user catalog finishes the activity. setContentView is called only after a successful
	 * open, so a failed book never shows the viewer.
	 */
	public void openPublication(String source, String filename) {

		StringBuilder everything = new StringBuilder();
		BufferedReader in = null;
		try {
			ZipResourceFile mExpansionFile = ZipResourceFile
					.getInstance(ZipResourceFile.getResourceFileNameById(
							getApplicationContext(), source));
			
			InputStream iS = mExpansionFile
					.getInputStream("resources.xml");

			in = new BufferedReader(new InputStreamReader(iS));
			
			String line;
			// readLine drops line breaks, so the saved text is the lines joined with no
			// separators.
			while ((line = in.readLine()) != null) {
			    everything.append(line);
			}
			
		} catch (IOException e) {

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
		resources = everything.toString();
		
		m_doc.Close();
		// Sets the notified flag first, so the lock_file call inside open_doc takes that flag and
		// returns without waiting on this thread.
		unlock_file();
		int iRet = open_doc(m_doc, source, filename);
		// Zero is the only success code; -10, -3, -2, -1 and every other value all finish the
		// activity, and the return below stops further setup.
		switch (iRet) {
		case -10:
			finish();
			break;
		case -3:
			finish();
			break;
		case -2:
			finish();
			break;
		case -1:
			finish();
			break;
		case 0:
			break;
		default:
			finish();
			break;
		}
		if (iRet != 0) return;
		num_pages = m_doc.GetPageCount();
		// The seek bar's progress is a zero-based page index, so a 200-page book gets a maximum of
		// 199.
		seek_bar.setMax(num_pages - 1);
		m_vPDF.setNumPages(num_pages);
		page_text.setText("1/" + num_pages);

		m_vPDFThumb.setDocument(m_doc);

		BookInfo b = null;
		// b is reset to null after each non-matching entry, so it is null after the loop unless an
		// id matched; a match is cloned so the viewer does not change the catalog's entry.
		for (int i = 0; i < SyncronizeCalatog.USER_CATALOG.size(); i++) {
			b = SyncronizeCalatog.USER_CATALOG.get(i);
			if (b.id.equals(source)) {
				b = b.clone();
				break;
			}
			b = null;
		}
		if (b == null) {
			finish();
			return;
		}

		int page = 0;
		// The saved page is clamped into range: with 200 pages a stored 250 opens page 199 and a
		// stored -3 opens page 0.
		if (LibraryAct.CONFIG.contains(b.id + "_lastpage"))
			page = Math.min(Math.max(0, LibraryAct.CONFIG.getInt(b.id + "_lastpage")), num_pages-1);

		m_vPDF.open(m_doc, b, page);
		setContentView(m_layoutViewer);

		// The id is split on '-': "123-45" gives take id "123" and source id "45", while "123"
		// leaves the source id null.
		String[] source_ids = b.id.split("-");
		String take_id = source_ids[0];
		String source_id = null;
		if (source_ids.length > 1) {
			source_id = source_ids[1];
		}

		Analytics.putDimensionExtras(take_id,
				b.authors != null ? b.authors[0].name: null, b.date, b.course,
				b.language, num_pages,
				b.phase, b.quarter, b.title, source_id);

		// The analytics view carries a custom dimension at index 2 set to "1" along with the book
		// title.
		Map<Integer, String> parametros = new HashMap<Integer, String>();
		parametros.put(2, "1");
		Analytics.sendAppView(this, "Libro/" + b.title,
				Analytics.DIMENSION_EXTRAS, parametros);

		m_doc.CanSave();
	}

	/**
	 * Opens the document from a decrypting stream for the given catalog id and file, inside a
	 * lock_file and unlock_file pair; the library's result code is returned unchanged.
	 */
	private int open_doc(Document pdoc, String catalog_id, String id) {
		lock_file();
		PDFFileDecryptStream input = new PDFFileDecryptStream();
		input.open(catalog_id, id);
		int iret = pdoc.OpenStream(input, null);
		unlock_file();
		return iret;
	}

	/**
	 * Handshake flags for lock_file and unlock_file: is_notified records an unlock that came with
	 * nobody waiting, and is_waiting marks a thread blocked in lock_file.
	 */
	private boolean is_notified = false, is_waiting = false;

	/**
	 * If an unlock is already recorded, it is consumed and the call returns at once; otherwise the
	 * caller waits on this activity's monitor until unlock_file notifies it. Exceptions, including
	 * interruption, are swallowed and the method just returns.
	 */
	private synchronized void lock_file() {
		try {
			if (is_notified) {
				is_notified = false;
			} else {
				is_waiting = true;
				wait();
				is_waiting = false;
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Wakes a waiting locker if there is one; otherwise records the unlock so the next lock_file
	 * passes without waiting.
	 */
	private synchronized void unlock_file() {
		if (is_waiting)
			notify();
		else
			is_notified = true;
	}

	private ThumbImageTask thumbTask;

	/**
	 * Renders a page thumbnail off the main thread. At most one runs at a time: when it ends and
	 * the seek bar has moved on, it starts one more for the current progress, so dragging from
	 * page 5 to 12 during a render skips pages 6 to 11 and renders 12 next.
	 */
	private class ThumbImageTask extends AsyncTask<Integer,
    Void, Integer> {
		@Override
		protected Integer doInBackground(Integer... params) {
			m_vPDFThumb.render_page(params[0]);
			return params[0];
		}

		@Override
		protected void onPostExecute(Integer result) {
			m_vPDFThumb.invalidate();
			// Both values are unboxed and compared as ints.
			if (result != seek_bar.getProgress()) {
				thumbTask = new ThumbImageTask();
				thumbTask.execute(seek_bar.getProgress());
			}
		}
	}

	/**
	 * Works only while the preview is visible. A new render starts only if no task is running; a
	 * running one picks up the latest progress itself when it finishes. The preview is centred on
	 * the thumb's position: with max 99, progress 49, width 500, paddings 20 each, left 10 and a
	 * 100-pixel preview, x is about 237.7 and the left margin becomes round(187.7) + 20 = 208.
	 */
	private void updateThumbPage(SeekBar v, int i) {
		if (m_vThumbPage.getVisibility() == View.VISIBLE) {
			AsyncTask.Status taskStatus = thumbTask.getStatus();
			if (taskStatus == AsyncTask.Status.PENDING
					|| taskStatus == AsyncTask.Status.FINISHED) {
				thumbTask = new ThumbImageTask();
				thumbTask.execute(i);
			}
			page_thumb_text.setText(String.valueOf(i + 1));
			float x = (i / (float) v.getMax())
					* (v.getWidth() - v.getPaddingLeft() - v.getPaddingRight())
					+ v.getLeft();
			((RelativeLayout.LayoutParams) m_vThumbPage.getLayoutParams()).leftMargin = Math
					.round(x - m_vThumbPage.getWidth() / 2) + v.getPaddingLeft();
			m_vThumbPage.requestLayout();
		}
	}

	@Override
	public void onProgressChanged(SeekBar v, int i, boolean arg2) {
		updateThumbPage(v, i);
	}

	@Override
	public void onStartTrackingTouch(SeekBar v) {
		m_vThumbPage.setVisibility(View.VISIBLE);
		updateThumbPage(v, v.getProgress());
	}

	/**
	 * Hides the preview and jumps to the released page; onProgressChanged only moves the preview,
	 * so pages change only when the drag ends.
	 */
	@Override
	public void onStopTrackingTouch(SeekBar v) {
		m_vThumbPage.setVisibility(View.INVISIBLE);
		int progress = v.getProgress();
		PDFReader.goToPage(progress);
	}

	
	@Override
	public void onDismiss() {
		edit_type = 0;
	}

	@Override
	public boolean onSearchRequested() {
		if (m_vPDF != null) {
			search_input.requestFocus();
			search_input.selectAll();
		}
		return false;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		// IME_ACTION_UNSPECIFIED is what a hardware Enter key sends. Returning false
		// keeps the default handling.
		if(actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
			findNext();
		}
		
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
			if (search_input != null)
				search_input.requestFocus();
		} else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
			if (search_input != null)
				search_input.clearFocus();
		}
		
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT ||
				newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// popup_draw_cancel is null only before init has run; the popups are found at the same
			// point, so one check covers all three.
			if (popup_draw_cancel != null) {
				popup_draw_cancel.setVisibility(View.GONE);
				popup_draw_pencil.setVisibility(View.GONE);
				popup_draw_color.setVisibility(View.GONE);
			}
			
			audioPlayer.drag = false;
			audioPlayer.dragX = 0;
			audioPlayer.dragY = 0;
			
			final int oldHeight = modalView.getHeight();
			final int oldWidth = modalView.getWidth();
			modalView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
					    // Waits for a layout where both width and height differ from the old size,
					    // as in 1080x1920 turning into 1920x1080; the listener removes itself only
					    // then. The player position is its stored fractions times the new size, so
					    // 0.5 of a new 1920 width gives x 960.
					    if (modalView.getHeight() != oldHeight && modalView.getWidth() != oldWidth) {
					    	int h_Device = modalView.getHeight();
					    	int w_Device = modalView.getWidth();
					    	audioPlayer.setPosition(w_Device * audioPlayer.xPercent, h_Device * audioPlayer.yPercent, modalView.getWidth(), modalView.getHeight());
					    	modalView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					    }
				    }
				});
		}
	}

	/**
	 * Runs on the Timer thread and posts to the main-thread handler, since the bars may only be
	 * animated on the UI thread.
	 */
	public class MenuTimerTask extends TimerTask {
		
		@Override
		public void run() {
			handler.post(runnable);
		}
		
		private Runnable runnable = new Runnable() {
		    public void run() {
		    	// Hides the bars only if they are still shown, so a timer firing after the user
		    	// hid them does not bring them back.
		    	if (_isShowMenu) {
					BookAct.this.showHideMenu();
				}
		    }
		};
	}

	/**
	 * Slides the top bar up and the bottom bar down together, out or back in. Requests are ignored
	 * while the search or draw bar is open or the note toggle is checked, so the flag only changes
	 * when an animation actually runs.
	 */
	public void showHideMenu() {

		if (_isSearchMenu || _isDrawMenu || (btn_note != null && btn_note.isChecked()))
			return;

		if (_isShowMenu) {
			CustomAnimationUtils.pushUp(bar_cmd, false);
			CustomAnimationUtils.pushDown(bar_down, false);
		} else {
			CustomAnimationUtils.pushUp(bar_cmd, true);
			CustomAnimationUtils.pushDown(bar_down, true);
		}
		_isShowMenu = !_isShowMenu;
	}

	public void showHideSearchMenu() {

		if (_isSearchMenu) {
			CustomAnimationUtils.pushUp(bar_search, false);
		} else {
			CustomAnimationUtils.pushUp(bar_search, true);
		}
		_isSearchMenu = !_isSearchMenu;
	}

	/**
	 * Closing the draw bar asks the viewer to save markups; opening or closing it also closes any
	 * popup, and the draw button's selected state follows the new flag.
	 */
	public void showHideDrawMenu() {

		if (_isDrawMenu) {
			CustomAnimationUtils.pushUp(bar_draw, false);
			if (m_vPDF != null) m_vPDF.saveMarkups();
		} else {
			CustomAnimationUtils.pushUp(bar_draw, true);
		}
		closePopUpDrawSubMenu();
		_isDrawMenu = !_isDrawMenu;
		btn_draw.setSelected(_isDrawMenu);
	}

	/**
	 * Toggles the bookmark of the given page in the viewer and expands or collapses the ribbon to
	 * match.
	 */
	public void setBookmark(int p_index) {

		Boolean isBookmark = m_vPDF.isPageBookMark(p_index);

		if (isBookmark == false) {
			m_vPDF.putPageBookMark(p_index, true);
			CustomAnimationUtils.expand(bookmark);
		} else {
			m_vPDF.putPageBookMark(p_index, false);
			CustomAnimationUtils.collapse(bookmark);
		}
	}

	/**
	 * Brings the ribbon in line with the page's bookmark state, animating only when its visibility
	 * disagrees, so calling it again for the same page does nothing.
	 */
	public void showBookmark(int p_index) {

		Boolean isBookmark = m_vPDF.isPageBookMark(p_index);

		if (isBookmark == false && bookmark.getVisibility() != View.GONE) {
			CustomAnimationUtils.collapse(bookmark);
		} else if (isBookmark == true && bookmark.getVisibility() != View.VISIBLE) {
			CustomAnimationUtils.expand(bookmark);
		}
	}

	public void internalPageChange() {
		internalPageChange(m_vPDF.getCurrentPage());
	}

	/**
	 * Pushes a page onto the back history unless it equals the last entry, so repeated calls for
	 * one page store it once; it also enables the back button and brings back hidden bars.
	 */
	private void internalPageChange(int pageIndex) {

		if (internalPageHistory.size() != 0 && internalPageHistory.get(internalPageHistory.size() - 1) == pageIndex) {
			return;
		}

		internalPageHistory.add(pageIndex);
		btn_back_page.setEnabled(true);
		if (!_isShowMenu) showHideMenu();
	}

	/**
	 * Pops the newest entry and goes to that page: with history [3, 10] it goes to page 10 and
	 * leaves [3]. The button is disabled once the history is empty.
	 */
	private void internalPageBack() {

		if (internalPageHistory.size() > 0) {
			int lastIndex = internalPageHistory.size() - 1;
			int back = internalPageHistory.remove(lastIndex);
			PDFReader.goToPage(back);
			if (internalPageHistory.size() == 0) {
				btn_back_page.setEnabled(false);
			}
		}
	}

	private void setScale() {

		String scale = scale_edit.getText().toString();
		// Accepts the value with or without a trailing percent sign: "150%" and "150" both give
		// 1.5. A '%' at index 0 is not stripped, so "%150", like any text that is not a number,
		// leaves the scale as it is.
		int i = scale.lastIndexOf('%');

		// Empty text leaves the scale unchanged; the keyboard is hidden only after a value parses
		// and is applied.
		if (!scale.equals("")) {
			float newScale;
			try {
				if (i > 0)
					newScale = (Float.parseFloat(scale.substring(0, i))) / 100;
				else
					newScale = (Float.parseFloat(scale)) / 100;
			} catch (NumberFormatException e) {
				return;
			}
			PDFReader.setScale(newScale);
			
			InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
		                                InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * In vertical mode the horizontal fit button is enabled and the vertical one disabled, and the
	 * reverse otherwise; the page step control is hidden in vertical mode. The null checks make
	 * this a no-op on devices where init did not create these views.
	 */
	public void switchViewMode(boolean vertical) {

		if (btn_h_scale != null && btn_v_scale != null) {
			btn_h_scale.setEnabled(vertical);
			btn_v_scale.setEnabled(!vertical);
		}

		if (page_dec_inc != null) {
			page_dec_inc.setVisibility(vertical ? View.GONE : View.VISIBLE);
		}
	}
}
