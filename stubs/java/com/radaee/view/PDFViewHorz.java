/*
 * Stand-in for the PDF engine's horizontal view: pages side by side, each fitted to the window.
 */
package com.radaee.view;

import android.content.Context;

public class PDFViewHorz extends PDFView {
	private boolean m_rtol = false;

	public PDFViewHorz(Context context) {
		super(context);
	}

	public void vSetDirection(boolean rtol) {
		m_rtol = rtol;
	}

	@Override
	protected float fitScale() {
		float fit = Float.MAX_VALUE;
		for (int i = 0; i < m_pages.length; i++)
			fit = Math.min(fit, Math.min((m_w - 2 * m_gap) / pageW(i), (m_h - 2 * m_gap) / pageH(i)));
		return fit;
	}

	@Override
	protected void layout() {
		float scale = m_fit * m_scale;
		int x = 0;
		m_doch = 0;
		for (int i = 0; i < m_pages.length; i++) {
			PDFVPage page = m_pages[m_rtol ? m_pages.length - 1 - i : i];
			page.m_w = (int) (pageW(page.m_pageno) * scale);
			page.m_h = (int) (pageH(page.m_pageno) * scale);
			m_doch = Math.max(m_doch, page.m_h + 2 * m_gap);
			int slot = Math.max(page.m_w + 2 * m_gap, m_w);
			m_slot[page.m_pageno] = x;
			page.m_x = x + (slot - page.m_w) / 2;
			x += slot;
		}
		for (PDFVPage page : m_pages) page.m_y = (m_doch - page.m_h) / 2;
		m_docw = x;
	}
}
