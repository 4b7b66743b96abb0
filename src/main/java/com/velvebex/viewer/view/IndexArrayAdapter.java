/*
 * Shows an array of Index entries as menu rows, each row holding a label and an optional page
 * number. Each label is indented 16dp for every level of nesting, and page numbers are shown
 * one-based.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.Index;

/**
 * Class that manages a view to adapt the items of a menu
 */
public class IndexArrayAdapter extends ArrayAdapter<Index> {
    private final Context context;
    private final Index[] values;
    private final int marginLevel;

    /**
     * Constructor
     * @param context App Context
     * @param values array of values (Index[] m_index)
     */
    public IndexArrayAdapter(Context context, Index[] values) {
        super(context, R.layout.viewer_menu_row, values);
        this.context = context;
        this.values = values;
        // 16dp is converted to pixels once using the screen density, e.g. a density of 2.0 gives
        // 32 px per level.
        marginLevel = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16.0f, context.getResources().getDisplayMetrics());
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call and convertView is ignored, so the margin added
        // below always starts from the layout's own value and never builds up across reuse.
        View rowView = inflater.inflate(R.layout.viewer_menu_row, parent, false);
        TextView labelView = (TextView) rowView.findViewById(R.id.label);
        TextView pageView = (TextView) rowView.findViewById(R.id.page);

        labelView.setText(values[position].label);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) labelView.getLayoutParams();
        int level = values[position].level;
        // Adds indentation on top of the layout margin, e.g. level 2 with 32 px per level adds 64
        // px; level 0 leaves the margin as the layout set it.
        lp.leftMargin += marginLevel * level;
        // A null page leaves the page text as the layout defines it.
        if (values[position].page != null) {
            // Pages are stored zero-based and shown one-based, so a stored 0 displays as "1".
            pageView.setText(String.valueOf(values[position].page + 1));
        }

        return rowView;
    }
}
