package com.velvebex.viewer.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.syrilin.qbooks.R;

public class LibraryViewFragment extends Fragment {
	public static final String ARG_OBJECT = "object";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LibraryPager vRes = (LibraryPager) inflater.inflate(
				R.layout.library_pager, container, false);

		LibraryGridView gridView = ((LibraryGridView) vRes
				.findViewById(R.id.gridViewlibrary));
		// The grid shows this view when it has no books.
		gridView.setEmptyView(vRes.findViewById(R.id.empty_list));
		// Type 0 is TYPE_CATALOG, so the banner pager and its rotation are enabled.
		vRes.init(this, 0);
		vRes.setBooks(null);

		return vRes;
	}
}
