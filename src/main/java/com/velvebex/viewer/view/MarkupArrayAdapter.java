/*
 * Builds the rows of a markup list from a MarkupData array, one fresh row per position. The type
 * character picks the label: '0' shows the not-found text, 'N' shows the note title in bold
 * followed by the note text, and any other type shows only the bold markup title. When a page is
 * set, the row also shows it counted from one.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.MarkupData;
import com.velvebex.viewer.util.Language;
import com.velvebex.viewer.util.TypefaceResourceSpan;

public class MarkupArrayAdapter extends ArrayAdapter<MarkupData> {
    private final Context context;
    private final MarkupData[] values;

    public MarkupArrayAdapter(Context context, MarkupData[] values) {
        super(context, R.layout.viewer_menu_row, values);
        this.context = context;
        this.values = values;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call; convertView is not reused.
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.viewer_menu_row, parent,
                false);

        FontTextView labelView = (FontTextView) rowView.findViewById(R.id.label);

        TextView pageView = (TextView) rowView.findViewById(R.id.page);

        if (values[position].type == '0')
            labelView.setText(Language.getString(parent.getContext(), R.string.markups_not_found));
        else if (values[position].type == 'N') {
            // The bold span runs from indexOf(toSpan), which is 0 because the string starts with
            // toSpan, to toSpan.length(); for example a four-letter title followed by a space and
            // the note text bolds only characters 0 to 3.
            String toSpan = Language.getString(context, R.string.NOTE);
            String array_spn = toSpan + " " + values[position].text;
            Spannable spannable = new SpannableString(
                    array_spn);
            spannable.setSpan(
                    new TypefaceResourceSpan(labelView.getFontNameBold()),
                    array_spn.indexOf(toSpan),
                    toSpan.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            labelView.setText(spannable);
        } else {
            String toSpan = Language.getString(context, R.string.MARKUP);
            Spannable spannable = new SpannableString(
                    toSpan);
            spannable.setSpan(new TypefaceResourceSpan(labelView.getFontNameBold()), toSpan.indexOf(toSpan), toSpan.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            labelView.setText(spannable);
        }

        if (values[position].page != null) {
            // Pages are stored zero-based, so a stored page 4 is shown as "5".
            pageView.setText(String.valueOf((values[position].page + 1)));
        }

        return rowView;
    }
}
