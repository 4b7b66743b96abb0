/*
 * Sorts markups ascending by page, and markups on one page ascending by date.
 */
package com.velvebex.viewer.util;

import com.velvebex.viewer.model.MarkupData;

import java.util.Comparator;

/**
 * Orders markups by page, then by date.
 */
public class MarkupDataPageComparator implements Comparator<MarkupData> {

	@Override
	public int compare(MarkupData a, MarkupData b) {
		// A null page counts as -1, so markups without a page sort before page 0.
		int byPage = Integer.compare(a.page == null ? -1 : a.page, b.page == null ? -1 : b.page);
		if (byPage != 0) return byPage;
		// A null date counts as 0, earlier than any set date.
		return Long.compare(a.date == null ? 0 : a.date, b.date == null ? 0 : b.date);
	}
}
