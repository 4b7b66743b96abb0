/*
 * Menu dialog pinned to the top right of the reader, with six buttons and three folding lists for
 * the book index, its resources and the user's markups. Each list gets its adapter and is sized
 * once in init, and taps on list rows jump to a page or open a resource through PDFReader and
 * ResourceMarkup. The three list buttons act as an accordion: at most one container is opened at a
 * time, tracked by the three flags. The other buttons open the config or help fragment or the book
 * info dialog and then close the menu, and a rightward swipe on the menu background also closes
 * it. updateMarkups refills the markups list from PDFReader.
 */
package com.velvebex.viewer.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.Index;
import com.velvebex.viewer.model.MarkupData;
import com.velvebex.viewer.model.ResourceMarkup;
import com.velvebex.viewer.util.Analytics;
import com.velvebex.viewer.util.CustomAnimationUtils;
import com.evvoza.qbooks.reader.BookAct;
import com.evvoza.qbooks.reader.PDFReader;

/**
 * The context passed to the constructor must be a BookAct, because onClick casts it to reach the
 * support fragment manager.
 */
public class MenuDialog extends Dialog implements View.OnClickListener, OnSwipeListener {

    private ImageButton btn_index, btn_resources, btn_markups, btn_info, btn_config, btn_help;
    private MenuContainerLayout menu;
    private ListView index_list, resources_list, markup_list;
    private RelativeLayout index_container, resources_container, markup_container;
    /**
     * These flags must mirror the containers' visibility, because a container is only hidden again
     * when its flag is true.
     */
    private boolean openIndex = false, openResources = false, openMarkups = false;

    private Resources.Theme theme;
    private final Context context;
    private TypedValue typedValue = new TypedValue();

    public MenuDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        // All views, adapters and listeners are set up in the constructor, so the dialog is ready
        // once created and updateMarkups finds markup_list already set.
        init();
    }

    private void init() {

        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dlg_viewer_menu);

        // Gravity is set on the window attributes so the dialog sits in the top right corner
        // rather than centred.
        getWindow().getAttributes().gravity = Gravity.RIGHT | Gravity.TOP;

        // ui
        btn_index = (ImageButton) findViewById(R.id.btn_menu_index);
        btn_resources = (ImageButton) findViewById(R.id.btn_menu_resources);
        btn_markups = (ImageButton) findViewById(R.id.btn_menu_markups);
        btn_info = (ImageButton) findViewById(R.id.btn_menu_info);
        btn_config = (ImageButton) findViewById(R.id.btn_menu_config);
        btn_help = (ImageButton) findViewById(R.id.btn_menu_help);
        menu = (MenuContainerLayout) findViewById(R.id.menu_viewer_bg);
        // Swipes on the menu background reach this dialog through OnSwipe.
        menu.setOnSwipe(this);

        theme = getContext().getTheme();
        theme.resolveAttribute(R.attr.menu_arrow_r_icon, typedValue, true);

        index_list = (ListView) findViewById(R.id.menu_list_index);
        resources_list = (ListView) findViewById(R.id.menu_list_resources);
        markup_list = (ListView) findViewById(R.id.menu_list_markups);
        index_container = (RelativeLayout) findViewById(R.id.menu_container_index);
        resources_container = (RelativeLayout) findViewById(R.id.menu_container_resources);
        markup_container = (RelativeLayout) findViewById(R.id.menu_container_markups);

        // Index
        index_list.setAdapter(new IndexArrayAdapter(context, PDFReader.INDEX));
        // Resources
        resources_list.setAdapter(new ResourcesArrayAdapter(context, ResourceMarkup.getOrderedResources(context)));

        // Each list is sized only after its adapter is set, and updateMarkups repeats this
        // whenever it replaces the markups adapter.
        CustomAnimationUtils.setListViewHeightBasedOnChildren(index_list);
        CustomAnimationUtils.setListViewHeightBasedOnChildren(resources_list);

        // Markups
        MarkupData[] array_markups = PDFReader.getArrayMarkups();
        // A null or empty markup array becomes a single placeholder of type '0', which
        // MarkupArrayAdapter shows as the not-found message, so the list always has one row.
        if (array_markups == null || array_markups.length == 0) {
            array_markups = new MarkupData[1];
            array_markups[0] = new MarkupData();
            array_markups[0].type = '0';
        }
        markup_list.setAdapter(new MarkupArrayAdapter(context, array_markups));
        CustomAnimationUtils.setListViewHeightBasedOnChildren(markup_list);

        AdapterView.OnItemClickListener index_itemlistener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                Index itemValue = (Index) parent
                        .getItemAtPosition(position);
                // Jumping to an index entry closes the menu so the page is visible.
                PDFReader.goToPage(itemValue.page);
                dismiss();
            }

        };

        AdapterView.OnItemClickListener resources_itemlistener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                ResourceMarkup.Markup itemValue = (ResourceMarkup.Markup) parent.getItemAtPosition(position);
                // Only rows with level above 0 open a resource; tapping a level 0 row does nothing
                // and the menu stays open.
                if (itemValue.level > 0)
                    ResourceMarkup.openResource(context, itemValue.id);

            }

        };

        AdapterView.OnItemClickListener markup_itemlistener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
                MarkupData markup = (MarkupData) parent.getItemAtPosition(position);

                // Markups without a page do nothing and leave the menu open; ones with a page jump
                // there and close it.
                if (markup.page != null) {
                    PDFReader.goToPage(markup.page);
                    dismiss();
                }
            }

        };

        index_list.setOnItemClickListener(index_itemlistener);
        resources_list.setOnItemClickListener(resources_itemlistener);
        markup_list.setOnItemClickListener(markup_itemlistener);

        btn_index.setOnClickListener(this);
        btn_resources.setOnClickListener(this);
        btn_markups.setOnClickListener(this);
        btn_config.setOnClickListener(this);
        btn_info.setOnClickListener(this);
        btn_help.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        BookAct act = (BookAct) context;

        switch (v.getId()) {

            case R.id.btn_menu_index:

                // Tapping the open section closes it, and tapping a closed one opens it and hides
                // the others; for example, with the index open, a tap on markups leaves only
                // markups visible, with openMarkups true.
                if (openIndex) {
                    index_container.setVisibility(View.GONE);
                    if (openResources)
                        resources_container.setVisibility(View.GONE);
                    if (openMarkups)
                        markup_container.setVisibility(View.GONE);

                    openIndex = false;
                    openResources = false;
                    openMarkups = false;

                } else {
                    index_container.setVisibility(View.VISIBLE);
                    if (openResources)
                        resources_container.setVisibility(View.GONE);
                    if (openMarkups)
                        markup_container.setVisibility(View.GONE);

                    openIndex = true;
                    openResources = false;
                    openMarkups = false;
                }

                // Each list button sends its analytics event after the toggle, whether it opened
                // or closed the section; building the label needs PDFReader.BOOK_INFO to be set.
                Analytics.sendEvent(getContext(),
                        "Libro/" + PDFReader.BOOK_INFO.title,
                        Analytics.DIMENSION_EXTRAS,
                        null,
                        "Libros",
                        "Click índice",
                        null,
                        false
                );

                break;
            case R.id.btn_menu_resources:

                if (openResources) {
                    resources_container.setVisibility(View.GONE);
                    if (openIndex)
                        index_container.setVisibility(View.GONE);
                    if (openMarkups)
                        markup_container.setVisibility(View.GONE);

                    openIndex = false;
                    openResources = false;
                    openMarkups = false;

                } else {
                    resources_container.setVisibility(View.VISIBLE);
                    if (openIndex)
                        index_container.setVisibility(View.GONE);
                    if (openMarkups)
                        markup_container.setVisibility(View.GONE);

                    openIndex = false;
                    openResources = true;
                    openMarkups = false;
                }

                Analytics.sendEvent(getContext(),
                        "Libro/" + PDFReader.BOOK_INFO.title,
                        Analytics.DIMENSION_EXTRAS,
                        null,
                        "Libros",
                        "Click recursos",
                        null,
                        false
                );

                break;
            case R.id.btn_menu_markups:

                if (openMarkups) {
                    markup_container.setVisibility(View.GONE);
                    if (openIndex)
                        index_container.setVisibility(View.GONE);
                    if (openResources)
                        resources_container.setVisibility(View.GONE);

                    openIndex = false;
                    openResources = false;
                    openMarkups = false;

                } else {
                    markup_container.setVisibility(View.VISIBLE);
                    if (openIndex)
                        index_container.setVisibility(View.GONE);
                    if (openResources)
                        resources_container.setVisibility(View.GONE);

                    openIndex = false;
                    openResources = false;
                    openMarkups = true;
                }

                Analytics.sendEvent(getContext(),
                        "Libro/" + PDFReader.BOOK_INFO.title,
                        Analytics.DIMENSION_EXTRAS,
                        null,
                        "Libros",
                        "Click anotaciones",
                        null,
                        false
                );

                break;
            case R.id.btn_menu_config:
                // Config and help are shown through the BookAct's fragment manager before this
                // menu dismisses, and they send no analytics event.
                ConfigDialogFragment configDialog = new ConfigDialogFragment();
                configDialog.show(act.getSupportFragmentManager(), "dialogConfig");

                dismiss();
                break;
            case R.id.btn_menu_help:
                HelpDialogFragment helpDialog = new HelpDialogFragment();
                helpDialog.show(act.getSupportFragmentManager(), "dialogHelp");

                dismiss();
                break;
            case R.id.btn_menu_info:

                // The event is sent before the info dialog opens, and the menu dismisses itself
                // afterwards.
                Analytics.sendEvent(getContext(),
                        "Libro/" + PDFReader.BOOK_INFO.title,
                        Analytics.DIMENSION_EXTRAS,
                        null,
                        "Libros",
                        "Click ficha",
                        null,
                        false
                );

                BookInfoDialog infoDialog = new BookInfoDialog(getContext(), R.style.dialog_bookinfo_theme,
                        PDFReader.BOOK_INFO);
                infoDialog.show();
                dismiss();
                break;

        }

    }

    /**
     * Rebuilds the markups adapter from the current PDFReader markups with the same placeholder
     * rule as init, then re-sizes the list; it does nothing if the list view was not found.
     */
    public void updateMarkups() {
        if (markup_list != null) {
            MarkupData[] array_markups = PDFReader.getArrayMarkups();
            if (array_markups == null || array_markups.length == 0) {
                array_markups = new MarkupData[1];
                array_markups[0] = new MarkupData();
                array_markups[0].type = '0';
            }
            markup_list.setAdapter(new MarkupArrayAdapter(context, array_markups));
            CustomAnimationUtils.setListViewHeightBasedOnChildren(markup_list);
        }
    }

    @Override
    public boolean OnSwipe(boolean isLeft) {

        // MenuContainerLayout passes false for a rightward swipe, which closes the menu and
        // returns true so the layout intercepts the gesture; a leftward swipe returns false and
        // the touch goes on to the children.
        if (!isLeft) {
            dismiss();
            return true;
        } else {
            return false;
        }
    }

}
