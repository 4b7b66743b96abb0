/*
 * Shows a swipeable gallery of the items of one resource, found by resource id through
 * ResourceMarkup.get, with a header title, an item caption, a close button and one indicator
 * toggle per item. onCreate applies the stored catalog theme and reads the publication id,
 * resource id and start page from the saved state, or else from the intent. It then turns the
 * resource's item map into an array that the pager adapter, the toggles and the captions all index
 * by position. Swipes and toggle taps both end in onPageSelected. onSaveInstanceState stores only
 * the two ids and the page, so the items are fetched again on recreation.
 */
package com.evvoza.qbooks.reader;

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
import com.velvebex.viewer.model.ResourceMarkup;
import com.velvebex.viewer.util.SyncronizeCalatog;
import com.velvebex.viewer.view.GalleryPagerAdapter;

import java.util.Collection;

public class ScreenSlidePagerActivity extends FragmentActivity implements ViewPager.OnPageChangeListener,
		View.OnClickListener {

    private ViewPager mPager;
    private GalleryPagerAdapter mPagerAdapter;

	private ImageButton btn_close; 

	private TextView title;
	private TextView description;

	private int numPages = 1;
	private int currentPage = 0;
	private String publicationId = null;
	/**
	 * Key passed to ResourceMarkup.get in both onCreate and updateData.
	 */
	private String resourceId = null;
	
    /**
     * Replaced in onCreate by one toggle per item.
     */
    private ToggleButton[] circle = new ToggleButton[20];
    
    /**
     * Bundle keys shared by the launching intent and the saved state.
     */
    public static final String ARG_PUBLICATION_ID = "publicationId";
	public static final String ARG_RESOURCE_ID = "resourceId";
	public static final String ARG_CURRENT_PAGE = "currentPage";

    /**
     * Items in the iteration order of the resource's map values; an index into this array is the
     * page index used by the pager, the toggles and updateData.
     */
    ResourceMarkup.ResourceItem resourceItems[] = null;
    
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setTheme must run before setContentView for the chosen style to apply to the layout;
        // unknown values fall back to the base theme.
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
        
        this.currentPage = 0;
        // Saved state wins over the intent, so recreation restores the page that was showing.
        if (savedInstanceState != null) {
        	this.publicationId = savedInstanceState.getString(ARG_PUBLICATION_ID);
        	this.resourceId = savedInstanceState.getString(ARG_RESOURCE_ID);
        	this.currentPage = savedInstanceState.getInt(ARG_CURRENT_PAGE);
        } else {
        	Bundle extras = getIntent().getExtras(); 
        	if(extras != null) {
	        	this.publicationId = extras.getString(ARG_PUBLICATION_ID);
	        	this.resourceId = extras.getString(ARG_RESOURCE_ID);
	        	this.currentPage = extras.getInt(ARG_CURRENT_PAGE);
        	}
        }
        
        // Only ids travel in the intent and the saved state; the items are fetched here by
        // resourceId each time the activity is created.
        ResourceMarkup.Resource resourceMarkup = ResourceMarkup.get(resourceId);
		Collection<ResourceMarkup.ResourceItem> values = resourceMarkup.resourceItems.values();
		resourceItems = values.toArray(new ResourceMarkup.ResourceItem[0]);
		this.numPages = resourceItems.length;
        
        // Instantiate a ViewPager and a PagerAdapter.
        
        mPagerAdapter = new GalleryPagerAdapter(getSupportFragmentManager(), publicationId, resourceItems);
        mPager = (ViewPager) findViewById(R.id.gallery_pager);
        mPager.setAdapter(mPagerAdapter);
        // The start page is set before the listener is attached, so updateData and the toggle
        // state for it are applied by hand further down.
        mPager.setCurrentItem(currentPage);
        mPager.setOnPageChangeListener(this);
        mPager.setOnClickListener(this);
        
        LinearLayout ll = (LinearLayout)findViewById(R.id.toggles);
    	int size = getResources().getDimensionPixelSize(R.dimen.gallery_circle);
    	LinearLayout.LayoutParams spaceParam = new LinearLayout.LayoutParams(size, size);
    	spaceParam.gravity = Gravity.CENTER;
    	// A third of the toggle size, by integer division: a 30 px toggle gets a 10 px top margin.
    	spaceParam.topMargin = size / 3;
    	circle = new ToggleButton[resourceItems.length];
    	for(int i = 0; i < resourceItems.length; i++){
    		ToggleButton t_button = new ToggleButton(this );
    		t_button.setBackgroundResource(R.drawable.toggle_banners_button);
    		t_button.setFocusable(false);
    		t_button.setFocusableInTouchMode(false);
    		t_button.setVisibility( View.VISIBLE );
    		t_button.setText("");
    		t_button.setTextOff("");
    		t_button.setTextOn("");
    		// The id doubles as the page index that onClick passes to setCurrentItem.
    		t_button.setId(i);
    		ll.addView(t_button, spaceParam);
    		circle[i] = t_button;
    	}
    	
    	// A single item hides the whole indicator row and leaves its toggle without a click
    	// listener.
    	if(resourceItems.length > 1){
    		for(int i = 0; i < resourceItems.length; i++){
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
		// Any view other than the close button is taken as a toggle, and its id is used as the
		// page index.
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
	 * Records the page for onSaveInstanceState, refreshes the captions and checks only the toggle
	 * at the new index.
	 */
	public void onPageSelected(int current) {
		this.currentPage = current;
		updateData(currentPage);
		if(resourceItems.length == 1) return;
		for(int i = 0; i < resourceItems.length; i++){
			this.circle[i].setChecked(i == current);
		}
	}

	/**
	 * The header shows the resource's own title on every page, while the description line shows
	 * the title of the item at the given index. Null values become empty text, and the resource is
	 * looked up again on each call.
	 */
	private void updateData(int current) {
		ResourceMarkup.Resource resourceMarkup = ResourceMarkup.get(resourceId);
		String t = resourceMarkup.title;
		title.setText(t == null ? "" : t);
		String d = resourceItems[current].title;
		description.setText(d == null ? "" : d);
	}

	
	/**
	 * Both bars take the state opposite to the top bar's current visibility, so they always change
	 * together.
	 */
	public void openCloseMenu(){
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
		super.onSaveInstanceState(outState);
		outState.putInt(ARG_CURRENT_PAGE, currentPage);
		outState.putString(ARG_PUBLICATION_ID, publicationId);
		outState.putString(ARG_RESOURCE_ID, resourceId);
	}

}
