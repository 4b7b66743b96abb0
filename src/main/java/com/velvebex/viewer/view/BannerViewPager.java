/*
 * A ViewPager for banners that turns a confirmed single tap into the action of the current page's
 * SpotLight. A link opens a resource, a video opens the video, and a publication opens a
 * BookInfoDialog for the matching book in the user catalog. Touches pass through its own listener,
 * which feeds the gesture detector and asks parents not to intercept. It expects a
 * BannerPagerAdapter and a LibraryAct context.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.BookInfo;
import com.velvebex.viewer.model.SpotLight;
import com.velvebex.viewer.util.SyncronizeCalatog;
import com.evvoza.qbooks.reader.LibraryAct;

public class BannerViewPager extends ViewPager implements View.OnTouchListener {

	private GestureDetector tapGestureDetector;

	public BannerViewPager(Context context) {
		super(context);
	}

	/**
	 * Only this constructor, used when inflating from XML, creates the detector and registers the
	 * listener.
	 */
	public BannerViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.tapGestureDetector = new GestureDetector(getContext(), new TapGestureListener());
		this.setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		this.tapGestureDetector.onTouchEvent(event);

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!(v instanceof ViewGroup)) {
				break;
			}
			((ViewGroup) v).requestDisallowInterceptTouchEvent(true);
			break;
		default:
			break;
		}
		// Returning false lets the ViewPager's own touch handling still run, so swiping keeps
		// working.
		return false;
	}

	class TapGestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			int currentPage = BannerViewPager.this.getCurrentItem();
			SpotLight spotLight = ((BannerPagerAdapter) BannerViewPager.this.getAdapter()).getData(currentPage);

			LibraryAct ctx = (LibraryAct) BannerViewPager.this.getContext();
			// A link or video with a null or empty url is ignored.
			if (spotLight.type.equals(SpotLight.TYPE_LINK)) {
				if (spotLight.url != null && !spotLight.url.equals("")) {
					LibraryAct.openResource(ctx, spotLight.url, null);
				}
			} else if (spotLight.type.equals(SpotLight.TYPE_VIDEO)) {
				if (spotLight.url != null && !spotLight.url.equals("")) {
					LibraryAct.openVideo(ctx, spotLight.url);
				}
			} else if (spotLight.type.equals(SpotLight.TYPE_PUBLICAION)) {
				BookInfo myBook = null;
				// A linear search for the book whose id equals the banner id; with no match
				// nothing is shown.
				for (BookInfo bookInfo : SyncronizeCalatog.USER_CATALOG) {
					if (bookInfo.id.equals(spotLight.bannerId)) {
						myBook = bookInfo;
						break;
					}
				}
				if (myBook != null) {
					BookInfoDialog dialog = new BookInfoDialog(ctx, R.style.dialog_bookinfo_theme, myBook);
					dialog.show();
				}
			}
			return true;
		}

	}
}
