/*
 * Shows a swipeable gallery of pages described by PDFResourceMarkup entries, with a title, a
 * description, a close button and a row of page indicator toggles. onCreate picks a theme from the
 * stored catalog setting and reads the page file names, start page, publication id and markup
 * string from the saved state, or else from the launching intent. It then matches each file name
 * to a parsed markup entry. The resulting array feeds the pager adapter, the indicator row and the
 * captions. Swipes and toggle taps both end in onPageSelected, and onSaveInstanceState writes back
 * the same four values so a recreated activity rebuilds the same gallery.
 */
package com.evvoza.qbooks.reader;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.PDFResourceMarkup;
import com.velvebex.viewer.util.SyncronizeCalatog;
import com.velvebex.viewer.view.PDFGalleryPagerAdapter;

import java.util.ArrayList;
import java.util.List;

public class PDFScreenSlidePagerActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
		View.OnClickListener {

	private ViewPager mPager;

	private ImageButton btn_close; 

	private TextView title;
	private TextView description;

    /**
     * File names of the pages in display order; the length sets the number of resources entries
     * and indicator toggles.
     */
    private String[] imagesRes;
    /**
     * Parallel to imagesRes: entry i holds the markup entry matched to imagesRes[i], or a
     * placeholder built from that file name.
     */
    private PDFResourceMarkup resources[];
	
	private int numPages = 1;
	private int currentPage = 0;
	
	/**
	 * Stays empty only when there is neither saved state nor intent extras; it is passed to the
	 * pager adapter as read.
	 */
	private String publicationId = "";
	
	/**
	 * Replaced in onCreate by one toggle per page.
	 */
	private ToggleButton[] circle = new ToggleButton[20];
	
	/**
	 * Bundle keys shared by the launching intent and the saved state, so both restore paths read
	 * the same names.
	 */
	public static final String ARG_CURRENT_PAGE = "currentPage";
	public static final String ARG_IMAGES_RES = "imagesRes";
	public static final String ARG_IMAGES_DATA = "imagesData";
	public static final String ARG_PUBLICATION_ID = "publicationId";
	

    
    private PDFGalleryPagerAdapter mPagerAdapter;
    
    /**
     * Raw markup string kept as received, because onSaveInstanceState stores this string rather
     * than the parsed entries.
     */
    private String xml;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // setTheme runs before setContentView so the inflated layout uses the chosen style; any
        // value other than 1, 2 or 3 falls back to the base theme.
        int theme = LibraryAct.CONFIG.getInt(SyncronizeCalatog.USER_CATALOG_THEME);//1 blue 2 green 3 yellow 

		if(theme == 1) {
			setTheme(R.style.BaseThemeBlue); 
		} else if(theme == 2){
			setTheme(R.style.BaseThemeGreen); 
		} else if(theme == 3){
			setTheme(R.style.BaseThemeYellow); 
		} else {
			setTheme(R.style.BaseTheme);
		}
        
        setContentView(R.layout.gallery_view);
        
        // Defaults for a launch without saved state or extras: two null file names and an empty
        // markup list, which later yield two placeholder resources.
        this.imagesRes = new String[2];
		this.currentPage = 0;
		List<PDFResourceMarkup> rlist = new ArrayList<PDFResourceMarkup>();
        // Saved state wins over the intent, so a recreated activity returns to the page that was
        // showing instead of the launch page.
        if (savedInstanceState != null) {
            // For when the Activity has been on the background but not dead
            this.imagesRes = savedInstanceState.getStringArray(ARG_IMAGES_RES);
        	this.currentPage = savedInstanceState.getInt(ARG_CURRENT_PAGE);
        	this.publicationId = savedInstanceState.getString(ARG_PUBLICATION_ID);
        	String res = savedInstanceState.getString(ARG_IMAGES_DATA);
        	rlist = PDFResourceMarkup.parseGalleryXML(res);
        	this.xml = res;
            this.numPages = imagesRes.length;
        } else {
        	Bundle extras = getIntent().getExtras(); 
        	if(extras != null) {
	        	this.imagesRes = extras.getStringArray(ARG_IMAGES_RES);
	        	this.currentPage = extras.getInt(ARG_CURRENT_PAGE);
	        	this.publicationId = extras.getString(ARG_PUBLICATION_ID);
	        	String res = extras.getString(ARG_IMAGES_DATA);
	        	rlist = PDFResourceMarkup.parseGalleryXML(res);
	        	this.xml = res;
	            this.numPages = imagesRes.length;
        	}
        }
        this.mPager = (ViewPager) findViewById(R.id.gallery_pager);
        this.resources = new PDFResourceMarkup[imagesRes.length];
        // Each file name is compared by equality with the parsed entries, and the first match
        // wins. For example, with files [a, b] and markup only for b, resources becomes
        // [placeholder for a, entry for b].
        for(int i = 0; i < imagesRes.length; i++) {
        	for(PDFResourceMarkup r: rlist){
        		if(r.file.equals(imagesRes[i])){
        			resources[i] = r;
        			break;
        		}
        	}
        	// The placeholder keeps every slot non-null, so updateData can read a title and
        	// description for any index.
        	if(resources[i] == null) {
        		resources[i] = new PDFResourceMarkup(imagesRes[i], null, null);
        	}
        }

        // Instantiate a ViewPager and a PagerAdapter.
        mPagerAdapter = new PDFGalleryPagerAdapter(getSupportFragmentManager(), resources, publicationId);
        mPager.setAdapter(mPagerAdapter);
        // The start page is set before the listener is attached, so it fires no onPageSelected;
        // the captions and the toggle are set explicitly further down.
        mPager.setCurrentItem(currentPage);
        mPager.setOnPageChangeListener(this);
        mPager.setOnClickListener(this);

        LinearLayout ll = (LinearLayout)findViewById(R.id.toggles);
    	// Toggles are squares of the gallery_circle size with a top margin of a third of it, using
    	// integer division: a 30 px size gives a 10 px margin.
    	int size = getResources().getDimensionPixelSize(R.dimen.gallery_circle);
    	LinearLayout.LayoutParams spaceParam = new LinearLayout.LayoutParams(size, size);
    	spaceParam.gravity = Gravity.CENTER;
    	spaceParam.topMargin = size / 3;
    	circle = new ToggleButton[resources.length];
    	for(int i = 0; i < resources.length; i++){
    		ToggleButton t_button = new ToggleButton(this );
    		t_button.setBackgroundResource(R.drawable.toggle_banners_button);
    		t_button.setFocusable(false);
    		t_button.setFocusableInTouchMode(false);
    		t_button.setVisibility( View.VISIBLE );
    		t_button.setText("");
    		t_button.setTextOff("");
    		t_button.setTextOn("");
    		// The toggle id equals its page index; onClick turns a tap into setCurrentItem with
    		// that id.
    		t_button.setId(i);
    		ll.addView(t_button, spaceParam);
    		circle[i] = t_button;
    	}
    	
    	// With one page the indicator row is hidden and its toggle gets no click listener.
    	if(resources.length > 1){
    		for(int i = 0; i < resources.length; i++){
    			this.circle[i].setVisibility(View.VISIBLE);
    			this.circle[i].setOnClickListener(this);
    		}
    		this.circle[currentPage].setChecked(true);
    	} else {
    		ll.setVisibility(View.GONE);
    	}

    	btn_close = (ImageButton)findViewById(R.id.btn_close);
    	btn_close.setOnClickListener(this);
        
        title = (TextView)findViewById(R.id.title);
    	description = (TextView)findViewById(R.id.description);
    	updateData(currentPage);

		mPager.getRootView().postInvalidateDelayed(100);
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
    
	@Override
	public void onClick(View v) {
		// Every click other than the close button is taken as a toggle tap, and the view id is
		// used as the target page index.
		if(v.getId() != R.id.btn_close){
			mPager.setCurrentItem(v.getId());
		} else {
			finish();
		}
	}

	public void onPageScrollStateChanged(int arg0) {
	}
	
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * Runs for swipes and for setCurrentItem calls from toggle taps. It keeps currentPage up to
	 * date for onSaveInstanceState and checks only the toggle at the new index.
	 */
	public void onPageSelected(int current) {
		currentPage = current;
		updateData(currentPage);
		if(resources.length == 1) return;
		for(int i = 0; i < resources.length; i++){
			this.circle[i].setChecked(i == current);
		}
	}

	/**
	 * Null title or description fields are shown as empty text; the index must lie within
	 * resources.
	 */
	private void updateData(int currentPage) {
		String t = resources[currentPage].title;
		title.setText(t == null ? "" : t);
		String d = resources[currentPage].description;
		description.setText(d == null ? "" : d);
	}

	/**
	 * The top bar's visibility decides the new state for both bars, so the two bars always end up
	 * with the same visibility.
	 */
	@SuppressLint("NewApi") public void openCloseMenu(){
		Log.i("OPENCLOSE", "MENU");
		ViewGroup topB = (ViewGroup)findViewById(R.id.topbar);
		ViewGroup bottomB = (ViewGroup)findViewById(R.id.bottombar);
		if(topB.getVisibility() == View.VISIBLE){
			topB.setVisibility(View.GONE);
			bottomB.setVisibility(View.GONE);
		} else {
			topB.setVisibility(View.VISIBLE);
			bottomB.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// On restore, onCreate parses this string again and repeats the file-name matching.
		super.onSaveInstanceState(outState);
		outState.putStringArray(ARG_IMAGES_RES, imagesRes);
		outState.putInt(ARG_CURRENT_PAGE, currentPage);
		outState.putString(ARG_PUBLICATION_ID, publicationId);
		outState.putString(ARG_IMAGES_DATA, xml);
	}
}
