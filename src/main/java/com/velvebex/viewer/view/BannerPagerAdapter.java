/*
 * Feeds a ViewPager with one fragment per SpotLight banner. Each fragment receives the banner, the
 * phone flag and the type as arguments, then inflates a BannerItem and loads its image through a
 * shared static ImageLoader. The image URL is built from the banner id and the screen orientation.
 * The impressions array gives the analytics flag only to the first page created for each position
 * since the last data change. setPrimaryItem sizes the pager and a stub image to the configured
 * banner aspect ratio.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.SpotLight;
import com.velvebex.viewer.util.ImageLoader;
import com.velvebex.viewer.util.PublicationStorageLoader;

import java.util.List;

public class BannerPagerAdapter extends FragmentStatePagerAdapter {

	private List<SpotLight> data;

	private int _type;

	/**
	 * One flag per position, sized from the list and rebuilt on each setData.
	 */
	private boolean[] impressions;

	/**
	 * Shared by all adapters and fragments; it is created on the first construction with that
	 * call's Context.
	 */
	public static ImageLoader imageLoader;

	private boolean isPhone = true;

	private static int bannerHeightLand = -1;
	private static int bannerHeightPortrait = -1;

	public BannerPagerAdapter(FragmentManager fm, Context ctx, boolean isPhone, int type, List<SpotLight> data) {
		super(fm);
		this.data = data;
		this._type = type;
		this.impressions = new boolean[data.size()];
		this.isPhone = isPhone;

		if (imageLoader == null) {
			imageLoader = new ImageLoader(ctx);
		}

	}

	public void setData(List<SpotLight> data) {
		this.data = data;
		this.impressions = new boolean[data.size()];
		notifyDataSetChanged();
	}

	/** Every page is rebuilt after setData, so no page keeps showing a banner of the old list. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}

	@Override
	public int getCount() {
		return this.data.size();
	}

	@Override
	public Fragment getItem(int position) {
		Fragment page = new ImageObjectFragment();
		Bundle args = new Bundle();
		args.putSerializable(ImageObjectFragment.ARG_OBJECT_AR, this.data.get(position));

		args.putBoolean(ImageObjectFragment.ARG_OBJECT_PHONE, this.isPhone);
		args.putInt(ImageObjectFragment.ARG_TYPE, this._type);

		// The length check guards positions beyond the array. Only the first build of each page
		// gets the analytics flag; later rebuilds of a destroyed page do not.
		if (this.impressions != null && this.impressions.length > position) {
			if (!this.impressions[position]) {
				this.impressions[position] = true;
				args.putBoolean(ImageObjectFragment.ARG_SEND_ANALYTICS, true);
			}
		}
		page.setArguments(args);
		return page;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The title is only the index, e.g. "IMAGE 2".
		return "IMAGE " + position;
	}

	public SpotLight getData(int position) {
		return this.data.get(position);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		super.setPrimaryItem(container, position, object);
		ViewPager viewPager = (ViewPager) container;
		ViewGroup parent = (ViewGroup) container.getParent();
		ViewGroup.LayoutParams currentParams = viewPager.getLayoutParams();
		// The measured width is 0 before the first measure pass, and then resizing is skipped.
		int calculatedWidth = parent.getMeasuredWidth();
		if (calculatedWidth > 0) {
			int width = container.getResources().getInteger(R.integer.banner_width);
			// Height ratio example: with banner_width 1024 and banner_height 300 the ratio is
			// 0.29296875, so a width of 1080 gives a height of 316 after truncation.
			float height = (container.getResources().getInteger(R.integer.banner_height) / (float) width);
			currentParams.height = (int) (calculatedWidth * height);
			// The parent must contain banner_stub, which gets the same height as the pager.
			ImageView stub = (ImageView) parent.findViewById(R.id.banner_stub);
			stub.setImageResource(R.drawable.banner_stub_tablet);
			stub.getLayoutParams().height = currentParams.height;
		}

	}

	public static class ImageObjectFragment extends Fragment {

		public static final String ARG_OBJECT = "object";
		public static final String ARG_OBJECT_AR = "objectar";
		public static final String ARG_OBJECT_PHONE = "objectphone";
		public static final String ARG_SEND_ANALYTICS = "sendanalytics";
		public static final String ARG_TYPE = "objecttype";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The banner_item layout's root must be a BannerItem, or this cast fails.
			BannerItem banneritem = (BannerItem) inflater.inflate(R.layout.banner_item, container, false);
			Bundle args = getArguments();
			ImageView imageView = (ImageView) banneritem.findViewById(R.id.image);

			SpotLight spot = (SpotLight) args.getSerializable(ARG_OBJECT_AR);

			banneritem.url = spot.url;
			banneritem.type = spot.type;
			banneritem.bannerId = spot.bannerId;
			// The screen_land resource chooses the "tablet-land" or the "tablet" image folder.
			if (this.getResources().getBoolean(R.bool.screen_land)) {

				imageLoader.DisplayImage((PublicationStorageLoader.WEB_DOWNLOAD_BASE_URL + "banner/" + "tablet-land" + "/" + spot.bannerId),
						imageView);
			} else {

				imageLoader.DisplayImage((PublicationStorageLoader.WEB_DOWNLOAD_BASE_URL + "banner/" + "tablet" + "/" + spot.bannerId), imageView);
			}
			// Called after the fields are set, so an overriding init can read them.
			banneritem.init();
			return banneritem;
		}
	}
}
