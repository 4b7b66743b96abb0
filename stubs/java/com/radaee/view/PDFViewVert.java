/*
 * Stand-in for the PDF engine's vertical view: pages stacked top to bottom, fitted to the width.
 */
package com.radaee.view;

import android.content.Context;

/**
 * Stacks pages downward, scaling the widest page to the window width less two gaps.
 */
public class PDFViewVert extends PDFView {
	public PDFViewVert(Context context) {
		super(context);
	}

	@Override
	protected boolean isVertical() {
		return true;
	}

	@Override
	protected float fitScale() {
		float maxw = 0;
		for (int i = 0; i < m_pages.length; i++) maxw = Math.max(maxw, pageW(i));
		return (m_w - 2 * m_gap) / maxw;
	}

	@Override
	protected void layout() {
		float scale = m_fit * m_scale;
		int y = m_gap;
		m_docw = 0;
		for (PDFVPage page : m_pages) {
			page.m_w = (int) (pageW(page.m_pageno) * scale);
			page.m_h = (int) (pageH(page.m_pageno) * scale);
			m_docw = Math.max(m_docw, page.m_w + 2 * m_gap);
			page.m_y = y;
			y += page.m_h + m_gap;
		}
		for (PDFVPage page : m_pages) page.m_x = (m_docw - page.m_w) / 2;
		m_doch = y;
	}
}
