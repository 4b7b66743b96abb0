/*
 * Pages through images of one publication. The adapter makes one ImageObjectFragment per
 * ResourceItem and passes it the item's value and the publication id as arguments. The fragment
 * opens the publication's zip resource file, reads the entry named by the value and shows it as a
 * drawable. Tapping an image calls openCloseMenu on the host, which must be a
 * ScreenSlidePagerActivity. Whenever a page becomes primary, the adapter sets the pager's layout
 * height to its parent's measured height.
 */
package com.velvebex.viewer.view;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.ResourceMarkup;
import com.evvoza.qbooks.reader.ScreenSlidePagerActivity;

import java.io.IOException;
import java.io.InputStream;

public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

    private ResourceMarkup.ResourceItem[] resourceItems;
    private String publicationId;


    public GalleryPagerAdapter(FragmentManager fm, String publicationId, ResourceMarkup.ResourceItem[] resourceItems) {
        super(fm);
        this.resourceItems = resourceItems;
        this.publicationId = publicationId;
    }

    @Override
    public int getCount() {
        // One page per resource item, in array order.
        return resourceItems.length;
    }

    @Override
    public Fragment getItem(int position) {
        // Each call builds a new fragment. The data goes in the arguments Bundle so that
        // FragmentStatePagerAdapter can recreate the fragment from saved state.
        Fragment fragment = new ImageObjectFragment();
        Bundle args = new Bundle();
        args.putString(ImageObjectFragment.ARG_VALUE, resourceItems[position].value);
        args.putString(ImageObjectFragment.ARG_PUBLICATION_ID, publicationId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles use the zero-based position, so the first page is "IMAGE 0".
        return "IMAGE " + position;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // Assumes the container is the ViewPager and that it sits inside a ViewGroup parent.
        ViewPager pager = (ViewPager)container;
        ViewGroup parent = (ViewGroup)container.getParent();
        int height = parent.getMeasuredHeight();
        ViewGroup.LayoutParams params = pager.getLayoutParams();
        // Changes the existing params object in place, so the new height applies when the pager is
        // next laid out.
        params.height = height;
    }

    public static class ImageObjectFragment extends Fragment {

        public static final String ARG_VALUE = "value";
        public static final String ARG_PUBLICATION_ID = "publicationId";

        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.gallery_page, container, false);
            Bundle args = getArguments();
            ImageView galleryImage = (ImageView) rootView.findViewById(R.id.gallery_image);
            String value = args.getString(ARG_VALUE);
            String publicationId = args.getString(ARG_PUBLICATION_ID);
            InputStream is = null;
            try {
                // Finds the resource file by publication id, then the entry named by value. An
                // IOException is printed and leaves is null, so the page shows no image.
                ZipResourceFile obb = ZipResourceFile.getInstance(ZipResourceFile.getResourceFileNameById(rootView.getContext(),publicationId));
                is = obb.getInputStream(value);
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (is != null) {
                // The drawable is fully decoded from the stream before the stream is closed.
                Drawable d = Drawable.createFromStream(is, null);
                galleryImage.setImageDrawable(d);
                try { is.close(); } catch (IOException e) { e.printStackTrace(); }
            }
            galleryImage.setClickable(true);
            galleryImage.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    ((ScreenSlidePagerActivity)v.getContext()).openCloseMenu();
                }
            });
            return rootView;
        }
    }
}
