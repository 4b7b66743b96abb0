/*
 * Turns an array of raw resource ids into swipeable help pages, one ImageObjectFragment per id.
 * The adapter passes each page's id and the phone flag to its fragment through an argument Bundle.
 * In onCreateView the fragment reads those arguments and compiles the raw resource as a Mustache
 * template. It fills the template with localized strings and the current theme's text color, then
 * loads the resulting HTML into a WebView that swallows every touch. setData swaps the id array
 * and asks the pager to re-query its pages.
 */
package com.velvebex.viewer.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.Language;
import com.evvoza.qbooks.reader.LibraryAct;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class HelpPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Each element is the raw resource id of one help page; its length is the page count, and
     * getCount and getItem index it directly.
     */
    private int[] data;
    /**
     * Forwarded unchanged to every page through its ARG_OBJECT_PHONE argument.
     */
    private boolean isPhone;

    /**
     * Replaces the id array, then notifyDataSetChanged makes the pager call getCount and getItem
     * again for the new array.
     */
    public void setData(int[] data) {
        this.data = data;
        notifyDataSetChanged();
    }

    public HelpPagerAdapter(FragmentManager fm, boolean isPhone, int[] data) {
        super(fm);
        this.data = data;
        this.isPhone = isPhone;
    }

    @Override
    public Fragment getItem(int i) {
        // A new fragment is built on every call, and its page data travels in the argument Bundle,
        // which the FragmentManager keeps when it re-creates the fragment later.
        Fragment fragment = new ImageObjectFragment();
        Bundle args = new Bundle();
        args.putInt(ImageObjectFragment.ARG_OBJECT, data[i]);
        args.putBoolean(ImageObjectFragment.ARG_OBJECT_PHONE, isPhone);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    /**
     * Called to determine the page title for the top strip.
     *
     * @param position Index of the page.
     * @return Page title for the <code>position</code> page.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // Titles use the zero-based position, so the first page is titled "IMAGE 0".
        return "IMAGE " + position;
    }

    /**
     * Called to inform the adapter of which page is the primary one. Does nothing here.
     *
     * @param container The containing View in which the page will be shown.
     * @param position  The page position that is now the primary one.
     * @param object    The object representing that page.
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {

    }

    /**
     * Fragment that shows a help page, rendered from a Mustache template into a WebView
     */
    public static class ImageObjectFragment extends Fragment {
        /**
         * Bundle keys shared with the adapter: getItem writes ARG_OBJECT and ARG_OBJECT_PHONE, and
         * onCreateView reads them back.
         */
        public static final String ARG_OBJECT = "object";
        public static final String ARG_OBJECT_AR = "objectar";
        public static final String ARG_OBJECT_PHONE = "objectphone";

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The last two arguments ensure LayoutParams are inflated properly.
            RelativeLayout rootView;
            // The cast needs the root of help_item to be a RelativeLayout; any other root type
            // makes it throw ClassCastException.
            rootView = (RelativeLayout)inflater.inflate(
                    R.layout.help_item, container, false);
            Bundle args = getArguments();
            WebView image = (WebView)rootView.findViewById(R.id.image);
            // JavaScript is enabled so that scripts inside the rendered template can run in the
            // page.
            image.getSettings().setJavaScriptEnabled(true);
            // Hides the on-screen zoom buttons; the touch listener below already blocks pinch and
            // scroll gestures.
            image.getSettings().setDisplayZoomControls(false);
            // consume all touches so the page cannot be scrolled or zoomed
            image.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            boolean isPhone = args.getBoolean(ARG_OBJECT_PHONE);
                // The raw resource id from getItem; if the key were absent getInt returns 0,
                // openRawResource then throws, and the catch below leaves the WebView blank.
                int id = args.getInt(ARG_OBJECT);

                try {
                    InputStream helpFile = getResources().openRawResource(id);
                    // The template is read as characters with the platform default charset, which
                    // is UTF-8 on Android.
                    Reader helpFileReader = new InputStreamReader(helpFile);
                    Mustache.Compiler c = Mustache.compiler();
                    Template tmpl = c.compile(helpFileReader);
                    // Starts from the default text color; the switch swaps in a theme color only
                    // for themes 1 to 3, and any other theme value keeps this default, just as
                    // case 0 does.
                    int color = ContextCompat.getColor(getContext(), R.color.textcolor);
                    switch (LibraryAct.theme) {
                        case 0: color = ContextCompat.getColor(getContext(), R.color.textcolor); break;
                        case 1: color = ContextCompat.getColor(getContext(), R.color.theme_blue_textcolor); break;
                        case 2: color = ContextCompat.getColor(getContext(), R.color.theme_green_textcolor); break;
                        case 3: color = ContextCompat.getColor(getContext(), R.color.theme_yellow_textcolor); break;
                    }
                    Map<String, String> scopes = new HashMap<String, String>();
                    scopes.put("html_path", "file:///android_asset");
                    // The color is an ARGB int, so masking with 0xFFFFFF drops the alpha byte and
                    // %06X prints six upper-case hex digits with leading zeros, e.g. 0xFF1A2B3C
                    // gives "#1A2B3C" and 0xFF00000F gives "#00000F".
                    scopes.put("color", String.format("#%06X", (0xFFFFFF & color)));
                    // Every template variable needs a key in this map; with the default jmustache
                    // compiler a missing key makes execute throw, and the catch below then leaves
                    // the page blank.
                    scopes.put("help_text_1", Language.getString(getContext(), R.string.help_text_1));
                    scopes.put("help_text_2", Language.getString(getContext(), R.string.help_text_2));
                    scopes.put("help_text_3", Language.getString(getContext(), R.string.help_text_3));
                    scopes.put("help_text_4", Language.getString(getContext(), R.string.help_text_4));
                    scopes.put("help_text_5", Language.getString(getContext(), R.string.help_text_5));
                    scopes.put("help_text_6", Language.getString(getContext(), R.string.help_text_6));
                    scopes.put("help_text_7", Language.getString(getContext(), R.string.help_text_7));
                    scopes.put("help_text_8", Language.getString(getContext(), R.string.help_text_8));
                    scopes.put("help_text_9", Language.getString(getContext(), R.string.help_text_9));
                    scopes.put("help_text_10", Language.getString(getContext(), R.string.help_text_10));
                    scopes.put("help_text_11", Language.getString(getContext(), R.string.help_text_11));
                    scopes.put("help_text_12", Language.getString(getContext(), R.string.help_text_12));
                    scopes.put("help_text_13", Language.getString(getContext(), R.string.help_text_13));
                    scopes.put("help_text_14", Language.getString(getContext(), R.string.help_text_14));
                    scopes.put("help_text_15", Language.getString(getContext(), R.string.help_text_15));
                    scopes.put("help_text_16", Language.getString(getContext(), R.string.help_text_16));
                    scopes.put("help_text_17", Language.getString(getContext(), R.string.help_text_17));
                    scopes.put("help_text_18", Language.getString(getContext(), R.string.help_text_18));
                    scopes.put("help_text_19", Language.getString(getContext(), R.string.help_text_19));
                    scopes.put("help_text_20", Language.getString(getContext(), R.string.help_text_20));
                    scopes.put("help_text_21", Language.getString(getContext(), R.string.help_text_21));
                    scopes.put("help_text_22", Language.getString(getContext(), R.string.help_text_22));
                    scopes.put("help_text_23", Language.getString(getContext(), R.string.help_text_23));
                    scopes.put("help_text_24", Language.getString(getContext(), R.string.help_text_24));
                    scopes.put("help_text_25", Language.getString(getContext(), R.string.help_text_25));
                    scopes.put("help_text_26", Language.getString(getContext(), R.string.help_text_26));
                    scopes.put("help_text_27", Language.getString(getContext(), R.string.help_text_27));
                    scopes.put("help_text_28", Language.getString(getContext(), R.string.help_text_28));
                    scopes.put("help_text_29", Language.getString(getContext(), R.string.help_text_29));
                    scopes.put("help_text_30", Language.getString(getContext(), R.string.help_text_30));
                    scopes.put("help_text_31", Language.getString(getContext(), R.string.help_text_31));
                    scopes.put("help_text_32", Language.getString(getContext(), R.string.help_text_32));
                    scopes.put("help_text_33", Language.getString(getContext(), R.string.help_text_33));
                    scopes.put("help_text_34", Language.getString(getContext(), R.string.help_text_34));
                    scopes.put("help_text_35", Language.getString(getContext(), R.string.help_text_35));
                    scopes.put("text", Language.getString(getContext(), R.string.text));
                    scopes.put("page", Language.getString(getContext(), R.string.page));
                    scopes.put("url", Language.getString(getContext(), R.string.url));
                    scopes.put("image", Language.getString(getContext(), R.string.image));
                    scopes.put("gallery", Language.getString(getContext(), R.string.gallery));
                    scopes.put("video1", Language.getString(getContext(), R.string.video1));
                    scopes.put("video2", Language.getString(getContext(), R.string.video2));
                    scopes.put("video3", Language.getString(getContext(), R.string.video3));
                    scopes.put("html1", Language.getString(getContext(), R.string.html1));
                    scopes.put("html2", Language.getString(getContext(), R.string.html2));
                    scopes.put("html3", Language.getString(getContext(), R.string.html3));
                    scopes.put("html4", Language.getString(getContext(), R.string.html4));
                    scopes.put("html5", Language.getString(getContext(), R.string.html5));
                    scopes.put("html6", Language.getString(getContext(), R.string.html6));
                    scopes.put("html7", Language.getString(getContext(), R.string.html7));
                    scopes.put("html8", Language.getString(getContext(), R.string.html8));
                    scopes.put("html9", Language.getString(getContext(), R.string.html9));
                    scopes.put("html10", Language.getString(getContext(), R.string.html10));
                    scopes.put("html11", Language.getString(getContext(), R.string.html11));
                    scopes.put("html12", Language.getString(getContext(), R.string.html12));
                    scopes.put("file", Language.getString(getContext(), R.string.file));
                    scopes.put("audio", Language.getString(getContext(), R.string.audio));
                    scopes.put("multi", Language.getString(getContext(), R.string.multi));
                    // Upper-case copies of two strings for templates that show them as headings;
                    // toUpperCase follows the device's default locale.
                    scopes.put("help_text_9_upper", Language.getString(getContext(), R.string.help_text_9).toUpperCase());
                    scopes.put("tooltip_zoom_hfit_upper", Language.getString(getContext(), R.string.tooltip_zoom_hfit).toUpperCase());
                    // jmustache escapes HTML in substituted values by default, so markup inside a
                    // localized string is shown as text, not rendered.
                    String output = tmpl.execute(scopes);
                    helpFileReader.close();
                    // Relative links and images in the output resolve against the app's assets;
                    // the null MIME type makes the WebView treat the data as text/html.
                    image.loadDataWithBaseURL("file:///android_asset", output, null, null, null);
                } catch (Exception e) {
                    // Any failure to read, compile or render is only logged, and the page still
                    // returns its layout with an empty WebView.
                    e.printStackTrace();
                }
            // Returned even when rendering failed, so the pager always gets a view for the page.
            return rootView;
        }

        /**
         * Reads data from Raw file
         * @param resourceId file identifier
         * @return String with file contents
         */
        private String readFileFromRawDirectory(int resourceId){
            InputStream iStream = getResources().openRawResource(resourceId);
            ByteArrayOutputStream byteStream = null;
            try {
                // The buffer is sized from available(), and a single read fills it before the
                // bytes are copied into the output stream.
                byte[] buffer = new byte[iStream.available()];
                iStream.read(buffer);
                byteStream = new ByteArrayOutputStream();
                byteStream.write(buffer);
                byteStream.close();
                iStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Decodes the bytes with the platform default charset; if an IOException is thrown
            // before byteStream is assigned, this call throws NullPointerException.
            return byteStream.toString();
        }

    }
}
