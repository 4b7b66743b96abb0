/*
 * Lists the audio items of a resource in a dialog. When one is tapped, it dismisses itself and
 * asks the hosting BookAct to open an audio window for that item's value and the publication id.
 * The items are copied from the resource's map into an array in the map's iteration order. The
 * list adapter only gets a placeholder Integer array of the same length, and each row reads its
 * title from the item array by position.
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
import android.widget.ListView;
import android.widget.TextView;

import com.syrilin.qbooks.R;
import com.velvebex.viewer.model.ResourceMarkup;
import com.velvebex.viewer.util.NanoHTTPDDecrypt;
import com.evvoza.qbooks.reader.BookAct;

import java.net.URLEncoder;
import java.util.Collection;

public class AudioDialog extends Dialog implements View.OnClickListener {
	private TypedValue typedValue = new TypedValue();
	
	private String publicationId;
	private ListView audioListView;
	private ResourceMarkup.ResourceItem[] resourceItem;
	private ImageButton btn_close;
	private Resources.Theme theme;

	/**
	 * context must be a BookAct because it is cast to one for the item click. theme is the style
	 * resource id passed to Dialog.
	 */
	public AudioDialog(final Context context, final int theme, ResourceMarkup.Resource resource, final String publicationId) {
		super(context, theme);
		
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		this.setContentView(R.layout.dlg_audio);

		TextView title = (TextView) this.findViewById(R.id.dlg_audio_title);
		title.setText(resource.title);
		btn_close = (ImageButton) this.findViewById(R.id.dlg_audio_close);
		btn_close.setOnClickListener(this);
		this.publicationId = publicationId;
		Collection<ResourceMarkup.ResourceItem> coll = resource.resourceItems.values();
		// Row order follows the iteration order of resourceItems.values(), and list positions
		// index straight into this array.
		resourceItem = coll.toArray(new ResourceMarkup.ResourceItem[0]);
		audioListView = (ListView) this.findViewById(R.id.dlg_audio_list);
		// The Integer array holds only nulls; it exists to give the adapter the right count, and
		// getView never reads its elements.
		audioListView.setAdapter(new AudioArrayAdapter(context, R.layout.audio_list_item, new Integer[resourceItem.length]));
		final BookAct bookAct = (BookAct) context;
		audioListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@SuppressWarnings("rawtypes")
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				try {
					String rawUri = resourceItem[position].value;
					String[] nameArray = rawUri.split("/");
					NanoHTTPDDecrypt.getInstance(getContext(), AudioDialog.this.publicationId).getPort();
					String folder = nameArray[0];
					URLEncoder.encode(nameArray[1], "UTF-8");
				} catch (Exception e) {
				}
				
				// The dialog closes before the audio window opens, whatever happened in the try
				// block, because its exceptions are caught and ignored.
				AudioDialog.this.dismiss();
				bookAct.openAudioWindow(resourceItem[position].value, publicationId);
			}
		});
		audioListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		this.theme = context.getTheme();
		// With resolveRefs true, resolveAttribute follows the theme attribute item_list_selected
		// to a resource id in typedValue.resourceId, which becomes the row selector.
		this.theme.resolveAttribute(R.attr.item_list_selected, typedValue, true);
		audioListView.setSelector(typedValue.resourceId);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.dlg_audio_close) {
			this.dismiss();
		}
	}
	
	private class AudioArrayAdapter extends ArrayAdapter<Integer> {
		
		public AudioArrayAdapter(Context context, int resource, Integer[] objects) {
			super(context, resource, objects);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = convertView;
			// A recycled row is reused as is, and a new one is inflated only when none is given.
			// Inflating with a null parent means the layout root's own layout params are not
			// applied.
			if (rowView == null) {
				LayoutInflater inflater = LayoutInflater.from(getContext());
				rowView = inflater.inflate(R.layout.audio_list_item, null);
			}
			TextView text = (TextView) rowView.findViewById(R.id.text);
			// position matches the index in resourceItem because the adapter's count equals that
			// array's length.
			text.setText(resourceItem[position].title);
			return rowView;
		}
	}

}
