/*
 * Stand-in for the PDF engine's dual view: in a landscape window, each page flagged in horzs is
 * paired with the next flagged page into a spread; other pages stand alone. In portrait every page
 * stands alone. Spreads are laid out as in the horizontal view.
 */
package com.radaee.view;

import android.content.Context;

public class PDFViewDual extends PDFViewHorz {
	private boolean[] m_horzs;

	public PDFViewDual(Context context) {
		super(context);
	}

	public void vSetLayoutPara(boolean[] verts, boolean[] horzs, boolean rtol, boolean align_top) {
		m_horzs = horzs;
		vSetDirection(rtol);
		m_align_top = align_top;
	}

	@Override
	protected boolean pairs(int pageno) {
		return m_w > m_h && m_horzs != null && pageno + 1 < m_pages.length && pageno + 1 < m_horzs.length
				&& m_horzs[pageno] && m_horzs[pageno + 1];
	}
}
