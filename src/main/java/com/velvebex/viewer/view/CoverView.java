/*
 * Draws a publication cover inside a frame image, with optional state, read and update badges. The
 * cover bitmap is scaled to fit the view, aligned to the bottom edge and centred horizontally, and
 * the frame image for the current CoverType is stretched over that same box. The static rectangles
 * give the window inside each frame, in the frame image's own pixels, so the cover is inset to sit
 * in that window. setCover swaps the bitmap, the frame and the badge and then redraws. onDraw and
 * getCoverRect each recompute this layout from the current view size. destroy recycles the bitmap,
 * after which onDraw skips the cover but still draws the frame.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.syrilin.qbooks.R;

public class CoverView extends View {
	/**
	 * The window rectangles are in unscaled frame pixels and are shared by every instance; each
	 * one is converted to view pixels by the frame's scale on every draw.
	 */
	private static Rect RectGroupMagazine;
	private static Rect RectMagazine;
	private static Rect RectBook;


	/**
	 * This view owns the bitmap behind cover: setCover and destroy recycle it.
	 */
	private BitmapDrawable cover;
	private BitmapDrawable foreground;
	private BitmapDrawable foregroundState;
	private BitmapDrawable foregroundRead;
	private BitmapDrawable foregroundUpdate;

	private boolean isRead = false;
	private boolean isUpdate = false;
	/**
	 * These are the size of the sample cover loaded in init. setCover never updates them, so badge
	 * scaling stays tied to the sample's width.
	 */
	private int originalCoverW;
	private int originalCoverH;
	private CoverType coverType = CoverType.COVER_TYPE_BOOK;
	/**
	 * This is null both when no state is given and for NONE. FREE is kept as a state but has no
	 * badge image.
	 */
	private PublicationState coverState = null;


	public enum CoverType {
		COVER_TYPE_GROUP_MAGAZINE,
		COVER_TYPE_MAGAZINE,
		COVER_TYPE_BOOK
	}

	public enum PublicationState {
		NONE,
		FREE,
		RENTING,
		SAMPLE,
		NEWS,
		SOON
	}

	// Cover area inside each foreground frame image
	static
	{
		RectGroupMagazine = new Rect(19, 18, 321, 435);
		RectMagazine = new Rect(16, 15, 318, 432);
		RectBook = new Rect(16, 10, 314, 427);
	}

	public CoverView(Context context) {
		super(context);
		init();
	}


	public CoverView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CoverView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// A placeholder cover and the book frame are set here so that onDraw has drawables to use
		// before setCover is first called.
		setCoverType(CoverType.COVER_TYPE_BOOK);
		cover = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.sample_cover));
		originalCoverW = cover.getIntrinsicWidth();
		originalCoverH = cover.getIntrinsicHeight();
		foregroundRead = (BitmapDrawable)getResources().getDrawable(R.drawable.state_read);
		foregroundUpdate = (BitmapDrawable)getResources().getDrawable(R.drawable.state_update);
	}

	private void setCoverType(CoverType type) {
		switch(type) {
		case COVER_TYPE_GROUP_MAGAZINE: {
			coverType = type;
			foreground = (BitmapDrawable)getResources().getDrawable(R.drawable.magazine_group_fg);
			break;
		}
		case COVER_TYPE_MAGAZINE: {
			coverType = type;
			foreground = (BitmapDrawable)getResources().getDrawable(R.drawable.magazine_fg);
			break;
		}
		case COVER_TYPE_BOOK: {
			coverType = type;
			foreground = (BitmapDrawable)getResources().getDrawable(R.drawable.book_fg);
			break;
		}
		}
	}

	private void setCoverState(PublicationState state) {
		// A null state is treated like NONE, which is how destroy clears the badge.
		if (state == null) {
			coverState = null;
			foregroundState = null;
			return;
		}
		switch(state) {
		case NONE: {
			coverState = null;
			foregroundState = null;
			break;
		}
		case FREE: {
			coverState = state;
			foregroundState = null;
			break;
		}
		case RENTING: {
			coverState = state;
			foregroundState = (BitmapDrawable)getResources().getDrawable(R.drawable.state_renting);
			break;
		}
		case SAMPLE: {
			coverState = state;
			foregroundState = (BitmapDrawable)getResources().getDrawable(R.drawable.state_sample);
			break;
		}
		case NEWS: {
			coverState = state;
			foregroundState = (BitmapDrawable)getResources().getDrawable(R.drawable.state_news);
			break;
		}
		case SOON: {
			coverState = state;
			foregroundState = (BitmapDrawable)getResources().getDrawable(R.drawable.state_soon);
			break;
		}
		}
	}

	public void setCover(CoverType type, Bitmap b, PublicationState state) {
		// The previously set bitmap is recycled, so a caller must not keep drawing a bitmap it
		// passed in earlier once it passes a new one.
		if (cover != null && !cover.getBitmap().isRecycled()) {
			cover.getBitmap().recycle();
		}
		cover = new BitmapDrawable(b);
		setCoverType(type);
		setCoverState(state);
		invalidate();
	}

	/**
	 * These flags do not call invalidate, so a change shows only on the next redraw, for example
	 * the one from setCover.
	 */
	public void setIsRead(boolean flag) { isRead = flag; }
	public void setIsUpdate(boolean flag) { isUpdate = flag; }

	public void destroy() {
		if (cover != null && !cover.getBitmap().isRecycled()) {
			cover.getBitmap().recycle();
		}
		setCoverState(null);
	}

	/**
	 * Returns the same rectangle onDraw gives the cover, but falls back to the cover's intrinsic
	 * size when the view has no size yet. For example, in a 200x400 view a 300x417 cover gets
	 * scale min(0.667, 0.959) = 0.667, which gives a 200x278 box at left 0 and top 122.
	 */
	public Rect getCoverRect() {
		float coverHeight = cover.getIntrinsicHeight();
		float coverWidth = cover.getIntrinsicWidth();
		float originalH = (getHeight() > 0) ? getHeight() : coverHeight;
		float originalW = (getWidth() > 0) ? getWidth() : coverWidth;
		float scale = Math.min(originalW / coverWidth, originalH / coverHeight);

		int newCoverW = (int)(coverWidth * scale);
		int newCoverH = (int)(coverHeight * scale);

		// All the leftover height goes above the cover, so it rests on the bottom edge; the
		// leftover width is split in half to centre it.
		int top = (int) originalH - newCoverH;
		int left = ((int) originalW - newCoverW) / 2;

		float fdScaleX = (float)newCoverW / foreground.getIntrinsicWidth();
		float fdScaleY = (float)newCoverH / foreground.getIntrinsicHeight();
		int fdLeft = 0;
		int fdTop = 0;
		int fdRight = 0;
		int fdBottom = 0;
		switch (coverType) {
			case COVER_TYPE_GROUP_MAGAZINE: {
				fdLeft = (int)(RectGroupMagazine.left * fdScaleX);
				fdTop = (int)(RectGroupMagazine.top * fdScaleY);
				// The right inset equals frame width minus window.right, the same value onDraw
				// computes, because left + width is right.
				fdRight = (int)((foreground.getIntrinsicWidth() - RectGroupMagazine.left - RectGroupMagazine.width()) * fdScaleX);
				fdBottom = (int)((foreground.getIntrinsicHeight() - RectGroupMagazine.top - RectGroupMagazine.height()) * fdScaleY);
				break;
			}
			case COVER_TYPE_MAGAZINE: {
				fdLeft = (int)(RectMagazine.left * fdScaleX);
				fdTop = (int)(RectMagazine.top * fdScaleY);
				fdRight = (int)((foreground.getIntrinsicWidth() - RectMagazine.left - RectMagazine.width()) * fdScaleX);
				fdBottom = (int)((foreground.getIntrinsicHeight() - RectMagazine.top - RectMagazine.height()) * fdScaleY);
				break;
			}
			case COVER_TYPE_BOOK: {
				fdLeft = (int)(RectBook.left * fdScaleX);
				fdTop = (int)(RectBook.top * fdScaleY);
				fdRight = (int)((foreground.getIntrinsicWidth() - RectBook.left - RectBook.width()) * fdScaleX);
				fdBottom = (int)((foreground.getIntrinsicHeight() - RectBook.top - RectBook.height()) * fdScaleY);
				break;
			}
		}
		return new Rect(left + fdLeft, top + fdTop, left+newCoverW  - fdRight, top + newCoverH - fdBottom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int originalH = getHeight();
		int originalW = getWidth();
		float coverHeight = cover.getIntrinsicHeight();
		float coverWidth = cover.getIntrinsicWidth();
		float scale = Math.min(originalW / coverWidth, originalH / coverHeight);
		// Badges scale by the smaller view side over the sample cover's width and ignore the real
		// cover bitmap. For example, a 150x400 view with a 300-wide sample gives 0.5.
		float scaleFont = Math.min(originalW, originalH) / (float)originalCoverW;

		int newCoverW = (int)(coverWidth * scale);
		int newCoverH = (int)(coverHeight * scale);

		int top = getHeight() - newCoverH;
		int left = (getWidth() - newCoverW) / 2;

		Rect rect = RectBook;
		switch (coverType) {
		case COVER_TYPE_GROUP_MAGAZINE: {
			rect = RectGroupMagazine;
			break;
		}
		case COVER_TYPE_MAGAZINE: {
			rect = RectMagazine;
			break;
		}
		case COVER_TYPE_BOOK: {
			rect = RectBook;
			break;
		}
		}
		float fdScaleX = (float)newCoverW / foreground.getIntrinsicWidth();
		float fdScaleY = (float)newCoverH / foreground.getIntrinsicHeight();
		int fdLeft = (int)(rect.left * fdScaleX);
		int fdTop = (int)(rect.top * fdScaleY);
		int fdRight = (int)((foreground.getIntrinsicWidth() - rect.right) * fdScaleX);
		int fdBottom = (int)((foreground.getIntrinsicHeight() - rect.bottom) * fdScaleY);

		// The insets shrink the fitted box down to the frame's window, so the cover shows only
		// where the frame is open.
		cover.setBounds(left + fdLeft, top + fdTop, left+newCoverW  - fdRight, top + newCoverH - fdBottom);
		if (!cover.getBitmap().isRecycled()) {
			cover.draw(canvas);
		}
		Rect bounds = cover.getBounds();
		// Expanding the cover bounds by the same insets gives back the full fitted box, so the
		// frame covers the cover's edges exactly.
		foreground.setBounds(bounds.left - fdLeft, bounds.top - fdTop, bounds.right + fdRight, bounds.bottom + fdBottom);
		foreground.draw(canvas);
		if(foregroundState != null){
			// "Soon" banner spans the cover width, placed at two thirds of its height
			if (coverState == PublicationState.SOON) {
				// The banner's top sits newCoverH - newCoverH/3 below the cover's top; for a
				// height of 300 that is 200. Its height keeps the image's aspect ratio at the
				// cover's width.
				foregroundState.setBounds(bounds.left, bounds.top + (newCoverH-newCoverH/3), bounds.left + bounds.width(), bounds.top + (newCoverH-newCoverH/3) + ( (int)((float)bounds.width() / foregroundState.getIntrinsicWidth() * foregroundState.getIntrinsicHeight()) ) );
				}
			else {
				// Every other state badge goes at the cover's top-left corner, scaled by
				// scaleFont.
				foregroundState.setBounds(bounds.left, bounds.top, bounds.left + (int)(foregroundState.getIntrinsicWidth() * scaleFont), bounds.top + (int)(foregroundState.getIntrinsicHeight() * scaleFont));
			}

			foregroundState.draw(canvas);
		}
		if(foregroundRead != null && isRead) {
			int scaledW = (int)(foregroundRead.getIntrinsicWidth() * scaleFont);
			int scaledH = (int)(foregroundRead.getIntrinsicHeight() * scaleFont);
			// The read badge is anchored to the cover's bottom-right corner. Because it is drawn
			// after the state badge, it lies on top where the two overlap.
			foregroundRead.setBounds(
					bounds.left + bounds.width() - scaledW,
					bounds.top + bounds.height() - scaledH,
					bounds.left + bounds.width(),
					bounds.top + bounds.height() );
			foregroundRead.draw(canvas);
		}
		if(foregroundUpdate != null && isUpdate) {
			int scaledW = (int)(foregroundUpdate.getIntrinsicWidth() * scaleFont);
			int scaledH = (int)(foregroundUpdate.getIntrinsicHeight() * scaleFont);
			// The update badge sits at the top-right corner, so it can be shown together with the
			// read badge without the two touching corners.
			foregroundUpdate.setBounds(
					bounds.left + bounds.width() - scaledW,
					bounds.top,
					bounds.left + bounds.width(),
					bounds.top + scaledH );
			foregroundUpdate.draw(canvas);
		}
	}

	@Override
	public void onDetachedFromWindow() {
		// Only the superclass call runs here; recycling the bitmap is left to destroy.
		super.onDetachedFromWindow();
	}
}
