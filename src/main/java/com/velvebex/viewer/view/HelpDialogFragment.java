/*
 * A cancelable help dialog with a ViewPager of help pages, a row of up to ten dot toggles and a
 * close button. onCreate picks the page list (four raw resources on ChromeOS, five elsewhere) and
 * logs the first screen name. onCreateView builds the pager with HelpPagerAdapter and shows one
 * dot per page. Dots and pager stay in step both ways: clicking a dot moves the pager, and
 * PageListener checks only the selected page's dot and logs that page's screen name. The data
 * array chosen in onCreate therefore sets both the dot count and the analytics mapping.
 */
package com.velvebex.viewer.view;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ToggleButton;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.util.Analytics;
import com.velvebex.viewer.util.SupportUtils;

public class HelpDialogFragment extends DialogFragment implements DialogInterface.OnCancelListener, View.OnClickListener {

    private ViewPager helpPager;
    private ImageButton btn_close;
    /**
     * Raw resource ids of the help pages in display order. The length sets how many dots show and
     * must not exceed the ten helpCircle slots.
     */
    private int[] data;
    private HelpPagerAdapter helpPagerAdapter;
    /**
     * Ten slots, one per dot toggle in the layout; each page index addresses the slot of the same
     * number.
     */
    private ToggleButton[] helpCircle = new ToggleButton[10];
    private boolean isChromeOS = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.dialog_video_theme);
        // Decided once per creation; it drives both the page list and the screen names.
        isChromeOS = SupportUtils.isChromeOS(getContext());
        if (isChromeOS)
            data = new int[]{R.raw.help2, R.raw.help3, R.raw.help4_chromeos, R.raw.help5};
        else
            data = new int[]{R.raw.help1, R.raw.help2, R.raw.help3, R.raw.help4, R.raw.help5};

        // Names the first page of whichever list was chosen. help2 comes first on ChromeOS and is
        // logged as "Recursos digitales 1", the same name it gets at position 1 in the other list.
        Analytics.sendAppView(getActivity(), isChromeOS ? "Ayuda/Recursos digitales 1" : "Ayuda/Gestos de navegación");

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.dlg_library_help, container, false);
        setCancelable(true);
        // The dialog closes only through the back key or the close button; taps outside it are
        // ignored.
        getDialog().setCanceledOnTouchOutside(false);

        helpCircle[0] = (ToggleButton)rootView.findViewById(R.id.helptoggle0);
        helpCircle[1] = (ToggleButton)rootView.findViewById(R.id.helptoggle1);
        helpCircle[2] = (ToggleButton)rootView.findViewById(R.id.helptoggle2);
        helpCircle[3] = (ToggleButton)rootView.findViewById(R.id.helptoggle3);
        helpCircle[4] = (ToggleButton)rootView.findViewById(R.id.helptoggle4);
        helpCircle[5]  = (ToggleButton)rootView.findViewById(R.id.helptoggle5);
        helpCircle[6]  = (ToggleButton)rootView.findViewById(R.id.helptoggle6);
        helpCircle[7]  = (ToggleButton)rootView.findViewById(R.id.helptoggle7);
        helpCircle[8]  = (ToggleButton)rootView.findViewById(R.id.helptoggle8);
        helpCircle[9]  = (ToggleButton)rootView.findViewById(R.id.helptoggle9);

        helpPager = (ViewPager) rootView.findViewById(R.id.help_pager_phone);
        helpPagerAdapter = new HelpPagerAdapter(getChildFragmentManager(),false,data);
        helpPager.setAdapter(helpPagerAdapter);
        PageListener pageListener = new PageListener();
        // setOnPageChangeListener replaces any listener set before, so PageListener is the only
        // one notified.
        helpPager.setOnPageChangeListener(pageListener);


        // Only dots for existing pages are shown and clickable; the rest are hidden. For example,
        // four ChromeOS pages leave dots 0 to 3 visible and 4 to 9 gone.
        for(int i=0; i<data.length;i++ ) {
            helpCircle[i].setVisibility(View.VISIBLE);
            helpCircle[i].setOnClickListener(this);
        }
        if(data.length<10){
            for(int e=data.length ; e<10;e++ )
                helpCircle[e].setVisibility(View.GONE);
        }
        // The first dot starts checked because the pager opens on page 0.
        helpCircle[0].setChecked(true);

        btn_close = (ImageButton) rootView.findViewById(R.id.btn_close);
        btn_close.setOnClickListener(this);

        return rootView;
    }


    @Override
    public void onClick(View view) {
        // Each toggle id maps to the page index of the same number; hidden toggles cannot be
        // clicked. A tapped dot stays checked, as the pager raises no event for the page shown.
        if (view instanceof ToggleButton)
            ((ToggleButton) view).setChecked(true);
        switch (view.getId()) {
            case R.id.helptoggle0:
                helpPager.setCurrentItem(0);
                break;
            case R.id.helptoggle1:
                helpPager.setCurrentItem(1);
                break;
            case R.id.helptoggle2:
                helpPager.setCurrentItem(2);
                break;
            case R.id.helptoggle3:
                helpPager.setCurrentItem(3);
                break;
            case R.id.helptoggle4:
                helpPager.setCurrentItem(4);
                break;
            case R.id.helptoggle5:
                helpPager.setCurrentItem(5);
                break;
            case R.id.helptoggle6:
                helpPager.setCurrentItem(6);
                break;
            case R.id.helptoggle7:
                helpPager.setCurrentItem(7);
                break;
            case R.id.helptoggle8:
                helpPager.setCurrentItem(8);
                break;
            case R.id.helptoggle9:
                helpPager.setCurrentItem(9);
                break;
            // dismiss closes the dialog without going through onCancel.
            case R.id.btn_close:
                this.dismiss();
                break;
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    /**
     * Keeps the dots in step with the swiped page and logs a screen view for each newly selected
     * page.
     */
    private class PageListener extends DataSetObserver implements ViewPager.OnPageChangeListener {
        private int mScrollState;

        public int currentPosition = 0;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            int count = data.length;
            // With a single page, no dots are updated and nothing is logged.
            if (count == 1) {
                return;
            }

            for(int i=0; i<data.length;i++ ) {
                // Unchecks every other dot, so exactly one dot is checked, the one at the selected
                // position.
                helpCircle[i].setChecked(i == position);
            }
            // Positions map to different names in each list because the ChromeOS list lacks help1.
            // Each resource keeps the same name in both lists, and positions with no case log
            // nothing.
            if (isChromeOS){
                switch (position) {
                    case 0:
                        Analytics.sendAppView(getActivity(),"Ayuda/Recursos digitales 1");
                        break;
                    case 1:
                        Analytics.sendAppView(getActivity(),"Ayuda/Recursos digitales 2");
                        break;
                    case 2:
                        Analytics.sendAppView(getActivity(),"Ayuda/Herramientas visor 1");
                        break;
                    case 3:
                        Analytics.sendAppView(getActivity(),"Ayuda/Herramientas visor 2");
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        Analytics.sendAppView(getActivity(),"Ayuda/Gestos de navegación");
                        break;
                    case 1:
                        Analytics.sendAppView(getActivity(),"Ayuda/Recursos digitales 1");
                        break;
                    case 2:
                        Analytics.sendAppView(getActivity(),"Ayuda/Recursos digitales 2");
                        break;
                    case 3:
                        Analytics.sendAppView(getActivity(),"Ayuda/Herramientas visor 1");
                        break;
                    case 4:
                        Analytics.sendAppView(getActivity(),"Ayuda/Herramientas visor 2");
                        break;
                }

            }

        }

        @Override
        public void onPageScrollStateChanged(int state) {
            mScrollState = state;
        }

        @Override
        public void onChanged() {
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
