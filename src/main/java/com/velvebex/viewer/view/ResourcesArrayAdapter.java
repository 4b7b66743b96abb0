/*
 * Builds the rows of a menu list from markup entries. A row shows its resource's title, or the
 * markup id when it has no resource. It is indented 20dp per level. Top-level rows get the
 * resource line colour, and deeper rows show a one-based page number.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.ResourceMarkup;
import com.velvebex.viewer.model.ResourceMarkup.Markup;

public class ResourcesArrayAdapter extends ArrayAdapter<Markup>
{
	private final Context		context;
	private final Markup[]		values;
	private final int			marginLevel;
	
	public ResourcesArrayAdapter( Context pContext, Markup[] pValues)
	{
		super( pContext, R.layout.viewer_menu_row, pValues);
		
		context = pContext;
		values	= pValues;

	    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
	    // Density-independent step converted once to pixels, e.g. 40 px per level at density 2.0.
	    marginLevel = (int) TypedValue.applyDimension( TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
	}
	
	@Override
	public View getView( int position, View convertView, ViewGroup parent)
	{
		LayoutInflater	inflater;
		View			rowView;
		TextView		label;
		TextView		page;
		ResourceMarkup.Resource	resource;
		Integer			pageNumber;
		String			title;
		int				level;
		RelativeLayout.LayoutParams	params;
		
		inflater	= (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is ignored, so the margin added
		// below always starts from the layout's own value instead of growing on reuse.
		rowView		= inflater.inflate( R.layout.viewer_menu_row, parent, false);
		label		= (TextView)rowView.findViewById( R.id.label);
		page		= (TextView)rowView.findViewById( R.id.page);

		if( values[position].resourceId != null)
		{
			resource = ResourceMarkup.get( values[position].resourceId);
			
			title = resource.title;
			
			// A null title always falls back to the resource value. An empty title does so only
			// for "url" resources, so other empty titles show blank.
			if( title == null || (title.equals( "") && resource.type.equals( "url")))
				title = resource.value;

			label.setText(title);
		}
		else
		{
			label.setText( values[position].id);
		}

		level = values[position].level;
		
		params = (RelativeLayout.LayoutParams)label.getLayoutParams();
		// Indentation grows with depth: level 2 adds 2 × marginLevel to the left margin.
		params.leftMargin += marginLevel * level;

		pageNumber = values[position].page;
		
		// Level 0 rows keep the page text from the layout. Deeper rows show the stored page plus
		// one, e.g. stored 4 shows "5".
		if( level == 0)
		{
			rowView.setBackgroundColor( context.getResources().getColor( R.color.resource_line_color));
		}
		else
		{
			rowView.setBackgroundColor( Color.TRANSPARENT);
			page.setText( String.valueOf( pageNumber + 1));
		}
		
		return rowView;
	}
}
