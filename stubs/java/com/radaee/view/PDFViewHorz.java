/*
 * Stand-in for the PDF engine's horizontal view: pages side by side, each in a slot the width of
 * the window and fitted to it; right to left when so directed. A subclass may pair pages into
 * spreads.
 */
package com.radaee.view;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PDFViewHorz extends PDFView {
	private boolean m_rtol = false;
	protected boolean m_align_top = false;

	public PDFViewHorz(Context context) {
		super(context);
	}

	public void vSetDirection(boolean rtol) {
		m_rtol = rtol;
	}

	/** Whether the page shares its slot with the next page. */
	protected boolean pairs(int pageno) {
		return false;
	}

	@Override
	protected float fitScale() {
		float fit = Float.MAX_VALUE;
		for (int i = 0; i < m_pages.length; i++) {
			boolean pair = pairs(i);
			float w = pageW(i) + (pair ? pageW(i + 1) : 0);
			float h = Math.max(pageH(i), pair ? pageH(i + 1) : 0);
			fit = Math.min(fit, Math.min((m_w - 2 * m_gap) / w, (m_h - 2 * m_gap) / h));
			if (pair) i++;
		}
		return fit;
	}

	@Override
	protected void layout() {
		float scale = m_fit * m_scale;
		m_doch = 0;
		for (PDFVPage page : m_pages) {
			page.m_w = (int) (pageW(page.m_pageno) * scale);
			page.m_h = (int) (pageH(page.m_pageno) * scale);
			m_doch = Math.max(m_doch, page.m_h + 2 * m_gap);
		}
		List<int[]> spreads = new ArrayList<int[]>();
		for (int i = 0; i < m_pages.length; i++) spreads.add(pairs(i) ? new int[] { i, ++i } : new int[] { i });
		if (m_rtol) Collections.reverse(spreads);
		int x = 0;
		for (int[] spread : spreads) {
			int width = 0;
			for (int pageno : spread) width += m_pages[pageno].m_w;
			int slot = Math.max(width + 2 * m_gap, m_w);
			int left = x + (slot - width) / 2;
			for (int k = 0; k < spread.length; k++) {
				PDFVPage page = m_pages[spread[m_rtol ? spread.length - 1 - k : k]];
				m_slot[page.m_pageno] = x;
				page.m_x = left;
				left += page.m_w;
			}
			x += slot;
		}
		for (PDFVPage page : m_pages) page.m_y = m_align_top ? m_gap : (m_doch - page.m_h) / 2;
		m_docw = x;
	}
}
