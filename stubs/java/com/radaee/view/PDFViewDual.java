/*
 * Stand-in for the PDF engine's dual view: in a landscape window, each page flagged in horzs is
 * paired with the next flagged page into a spread; other pages stand alone. In portrait every page
 * stands alone. Spreads go side by side, each fitted to the window.
 */
package com.radaee.view;

import android.content.Context;

public class PDFViewDual extends PDFView {
	private boolean[] m_horzs;
	private boolean m_rtol;
	private boolean m_align_top;

	public PDFViewDual(Context context) {
		super(context);
	}

	public void vSetLayoutPara(boolean[] verts, boolean[] horzs, boolean rtol, boolean align_top) {
		m_horzs = horzs;
		m_rtol = rtol;
		m_align_top = align_top;
	}

	private boolean pairs(int pageno) {
		return m_w > m_h && m_horzs != null && pageno + 1 < m_pages.length && pageno + 1 < m_horzs.length
				&& m_horzs[pageno] && m_horzs[pageno + 1];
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
		int x = 0;
		m_doch = 0;
		for (PDFVPage page : m_pages) {
			page.m_w = (int) (pageW(page.m_pageno) * scale);
			page.m_h = (int) (pageH(page.m_pageno) * scale);
			m_doch = Math.max(m_doch, page.m_h + 2 * m_gap);
		}
		for (int i = 0; i < m_pages.length; i++) {
			boolean pair = pairs(i);
			PDFVPage first = m_pages[i];
			PDFVPage second = pair ? m_pages[i + 1] : null;
			int spread = first.m_w + (pair ? second.m_w : 0);
			int slot = Math.max(spread + 2 * m_gap, m_w);
			int left = x + (slot - spread) / 2;
			m_slot[i] = x;
			if (pair) m_slot[i + 1] = x;
			if (pair && m_rtol) {
				second.m_x = left;
				first.m_x = left + second.m_w;
			} else {
				first.m_x = left;
				if (pair) second.m_x = left + first.m_w;
			}
			x += slot;
			if (pair) i++;
		}
		for (PDFVPage page : m_pages) page.m_y = m_align_top ? m_gap : (m_doch - page.m_h) / 2;
		m_docw = x;
	}
}
