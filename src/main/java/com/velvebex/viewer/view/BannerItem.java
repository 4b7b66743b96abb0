/*
 * A base banner view that holds the banner's id, link, publication id and type for one pager page;
 * init and onClick do nothing here and are meant to be overridden.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class BannerItem extends RelativeLayout implements View.OnClickListener {

	public String bannerId = null;
	public String url = null;
	public String publicationId = null;
	public String type = null;

	public BannerItem(Context context) {
		super(context);
	}

	public BannerItem(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BannerItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * BannerPagerAdapter's fragment calls this after filling the fields, so an override can read
	 * them.
	 */
	public void init() {
		// Use to override
	}

	@Override
	public void onClick(View v) {
		// Use to override
	}
}
