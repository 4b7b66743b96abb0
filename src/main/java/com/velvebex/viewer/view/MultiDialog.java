/*
 * Dialog listing the items of one resource, titled with the resource title, where each row opens
 * the resource its item points to. The items are copied from resource.resourceItems into an array
 * in the map's value order. The list adapter is given an Integer array of nulls of the same
 * length, which only sets the row count. Each row reads resourceItem by position and looks up the
 * referenced resource to build its label and icon, and a tap opens that same reference. Single
 * choice mode and a selector resolved from the theme mark the chosen row.
 */
package com.velvebex.viewer.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.ResourceMarkup;
import com.velvebex.viewer.util.Language;

public class MultiDialog extends Dialog implements View.OnClickListener {
    private ImageButton btn_close;
    private Resources.Theme theme;
    private TypedValue typedValue = new TypedValue();
    private ResourceMarkup.ResourceItem[] resourceItem;
    private String publicationId;
    private ListView multiListView;

    public MultiDialog(final Context context, int themeResId, ResourceMarkup.Resource resource, String publicationId) {
        super(context, themeResId);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        setContentView(R.layout.dlg_multi);

        // ui
        TextView textView = (TextView) findViewById(R.id.dlg_multi_title);
        textView.setText(resource.title);

        btn_close = (ImageButton) findViewById(R.id.dlg_multi_close);
        btn_close.setOnClickListener(this);

        this.publicationId = publicationId;

        // The array order fixes the row order, and both clicks and getView index into it by
        // position, so it must stay unchanged while the dialog is shown.
        resourceItem = resource.resourceItems.values().toArray(
                new ResourceMarkup.ResourceItem[resource.resourceItems.values().size()]
        );

        // Resources Listview
        multiListView = (ListView) findViewById(R.id.dlg_multi_list);
        // Every element is null; only the length matters, since getView never reads the adapter's
        // items.
        multiListView.setAdapter(new MultiArrayAdapter(context, R.layout.multi_list_item, new Integer[resourceItem.length]));
        multiListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                ResourceMarkup.openResource(context, resourceItem[position].value);

            }

        });
        multiListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        theme = context.getTheme();
        theme.resolveAttribute(R.attr.item_list_selected, typedValue, true);
        multiListView.setSelector(typedValue.resourceId);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dlg_multi_close:
                dismiss();
                break;
            default:
                break;
        }
    }

    private class MultiArrayAdapter extends ArrayAdapter<Integer> {

        @Override
        public View getView(final int position, View view, ViewGroup parent) {

            if (view == null) {
                // The list may pass an existing row to reuse; a new one is inflated only when view
                // is null.
                view = LayoutInflater.from(getContext()).inflate(R.layout.multi_list_item, null);
            }

            TextView lbLabel = (TextView) view.findViewById(R.id.text);

            // A resource of type "page" shows the go-to-page text with its value, and any other
            // type shows its title.
            ResourceMarkup.Resource item = ResourceMarkup.getByMarkupId(resourceItem[position].value);
            if (item.type.equals("page")) {
                lbLabel.setText(Language.getString(MultiDialog.this.getContext(), R.string.goto_page, item.value));
            } else {
                lbLabel.setText(item.title);
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.icon);

            imageView.setImageResource(ResourceMarkup.getDrawableIdByMarkupId(resourceItem[position].value));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // While nothing is selected yet, the first row is drawn as selected, so one entry
            // starts highlighted.
            if (position == 0 && multiListView.getSelectedItemPosition() == ListView.INVALID_POSITION) {
                view.setSelected(true);
            }

            return view;
        }

        public MultiArrayAdapter(final Context context, int textViewResourceId,
                                 final Integer[] objects) {

            super(context, textViewResourceId, objects);


        }

    }


}
