/*
 * Feeds a ViewPager with one page per image markup entry, each shown by an ImageObjectFragment.
 * getItem passes the position, the entry's file name and the publication id to a new fragment
 * through its arguments Bundle. onCreateView reads them back, opens the publication's expansion
 * zip, decodes the named image and shows it. Whenever a page becomes primary, the pager is resized
 * to its parent's measured height. Tapping an image toggles the hosting activity's menu, so the
 * fragment must live in a PDFScreenSlidePagerActivity.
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
import com.velvebex.viewer.model.PDFResourceMarkup;
import com.evvoza.qbooks.reader.PDFScreenSlidePagerActivity;

import java.io.IOException;
import java.io.InputStream;

public class PDFGalleryPagerAdapter extends FragmentStatePagerAdapter
{
    private String publicationId;

    /**
     * One page per entry. getCount and getItem index this array directly, so it must not be null.
     */
    private PDFResourceMarkup[] data;

    public PDFGalleryPagerAdapter(FragmentManager iFragmentManager, PDFResourceMarkup[] iData, String publicationId)
    {
        super(iFragmentManager);

        this.data = iData;
        this.publicationId = publicationId;
    }

    @Override
    public int getCount()
    {
        return data.length;
    }

    @Override
    public Fragment getItem(int pos)
    {
        // A fresh fragment is built on each call, carrying only plain values in its arguments, so
        // the state adapter can recreate it later from the Bundle alone.
        Fragment	fragment;
        Bundle		args;

        fragment = new ImageObjectFragment();
        args = new Bundle();
        args.putInt(ImageObjectFragment.ARG_OBJECT, pos);
        // Only the entry's file name goes to the fragment, which opens the zip itself.
        args.putString(ImageObjectFragment.ARG_OBJECT_RES, data[pos].file);
        args.putString(ImageObjectFragment.ARG_PUBLICATION_ID, publicationId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Titles use the zero-based position, e.g. "IMAGE 0" for the first page.
        return "IMAGE " + position;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        ViewPager	viewPager;
        int			parentHeight;

        super.setPrimaryItem(container, position, object);

        // Each time a page becomes primary, the pager's layout height is set to the measured
        // height of the view that holds it.
        viewPager = (ViewPager) container;
        parentHeight = ((ViewGroup)container.getParent()).getMeasuredHeight();        
        viewPager.getLayoutParams().height = parentHeight;
    }

    public static class ImageObjectFragment extends Fragment
    {

        /**
         * Keys shared by getItem and onCreateView; renaming one side only makes the fragment read
         * null.
         */
        public static final String ARG_OBJECT = "object";
        public static final String ARG_OBJECT_RES = "object_res";
        public static final String ARG_PUBLICATION_ID = "publication_id";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            View rootView;
            Bundle args;
            ImageView imageView;
            InputStream is;
            String objectRes;
            String publicationId;
            Drawable d;
            ZipResourceFile expansionFile;

            rootView = inflater.inflate(R.layout.gallery_page, container, false);
            args = getArguments();
            imageView = (ImageView) rootView.findViewById(R.id.gallery_image);
            objectRes = args.getString(ARG_OBJECT_RES);
            publicationId = args.getString(ARG_PUBLICATION_ID);

            is = null;

            try
            {
                // The zip file name is looked up from the publication id. On an IOException the
                // trace is printed and the stream stays null, so the page shows an empty image
                // that can still be tapped.
                expansionFile = ZipResourceFile.getInstance(ZipResourceFile.getResourceFileNameById(rootView.getContext(), publicationId));
                is = expansionFile.getInputStream(objectRes);
            }
            catch (IOException iException)
            {
                iException.printStackTrace();
            }

            if(is != null)
            {
                // The drawable is fully decoded before the stream is closed, so closing it does
                // not affect the image.
                d = Drawable.createFromStream(is, null);
                imageView.setImageDrawable(d);
                try { is.close(); } catch (IOException e) { e.printStackTrace(); }
            }

            imageView.setClickable(true);
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The view's context is cast straight to the reader activity; any other host
                    // throws ClassCastException on tap.
                    PDFScreenSlidePagerActivity screenSlidePagerActivity = (PDFScreenSlidePagerActivity) v.getContext();
                    screenSlidePagerActivity.openCloseMenu();
                }
            });

            return rootView;
        }
    }
}
