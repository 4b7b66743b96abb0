package com.velvebex.viewer.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.syrilin.qbooks.R;

public class LibraryViewFragment extends Fragment {
	public static final String ARG_OBJECT = "object";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final LibraryPager vRes = (LibraryPager) inflater.inflate(
				R.layout.library_pager, container, false);

		LibraryGridView gridView = ((LibraryGridView) vRes
				.findViewById(R.id.gridViewlibrary));
		// The grid shows this view when it has no books.
		gridView.setEmptyView(vRes.findViewById(R.id.empty_list));
		// The catalog type enables the banner pager and its rotation.
		vRes.init(this, LibraryPager.TYPE_CATALOG);
		vRes.setBooks(null);
		// The search box filters the grid by its text; an empty box shows every book again.
		((EditText) vRes.findViewById(R.id.search_input)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				vRes.setBooks(s.length() > 0 ? s.toString() : null);
			}
		});

		return vRes;
	}
}
