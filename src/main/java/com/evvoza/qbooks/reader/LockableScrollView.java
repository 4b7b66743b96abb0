package com.evvoza.qbooks.reader;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/**
 * ScrollView whose scrolling can be switched on and off. It starts locked.
 */
public class LockableScrollView extends ScrollView {
	private boolean mScrollable = false;
	private View mContentView = null;

	public LockableScrollView(Context context) {
		super(context);
	}

	public LockableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LockableScrollView(Context context, AttributeSet attrs, int style) {
		super(context, attrs, style);
	}

	public LockableScrollView(Context context, AttributeSet attrs, int style, int other) {
		super(context, attrs, style, other);
	}

	public void setScrollingEnabled(boolean enabled){
		mScrollable = enabled;
	}

	public boolean isScrollable() {
		return mScrollable;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
			// Returning false on ACTION_DOWN when locked means this view gets no further events of
			// that gesture.
			case MotionEvent.ACTION_DOWN:
				// if we can scroll pass the event to the superclass
				if (mScrollable) return super.onTouchEvent(ev);
				// only continue to handle the touch event if scrolling enabled
				return mScrollable; // mScrollable is always false at this point
			default:
				return super.onTouchEvent(ev);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Don't do anything with intercepted touch events if
		// we are not scrollable
		if (!mScrollable) return false;
		else return super.onInterceptTouchEvent(ev);
	}

	/**
	 * Resizes the content view, then scrolls. The scroll is posted so it runs later on the UI
	 * thread. Without a content view only the scroll happens.
	 */
	public void scrollTo(final int x, final int y, int x_content, int y_content) {
		if (mContentView != null)
		{
			mContentView.setLayoutParams(new LinearLayout.LayoutParams(x_content, y_content));
		}
		post(new Runnable() {
			@Override
			public void run() {
				// This calls the two-argument ScrollView.scrollTo, not this overload.
				scrollTo(x,y);
			}
		});
	}

	public void setContentView(View view){
		mContentView = view;
	}
}
