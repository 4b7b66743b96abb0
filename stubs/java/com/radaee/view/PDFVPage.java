/*
 * Stand-in for the PDF engine's laid-out page: its number, its place in the document and its size,
 * in pixels at the view's current scale.
 */
package com.radaee.view;

public class PDFVPage {
	int m_pageno;
	int m_x, m_y, m_w, m_h;

	PDFVPage(int pageno) {
		m_pageno = pageno;
	}

	public int GetPageNo() {
		return m_pageno;
	}

	/** Left edge on screen for the view scrolled to scrollX. */
	public int GetVX(int scrollX) {
		return m_x - scrollX;
	}

	public int GetVY(int scrollY) {
		return m_y - scrollY;
	}

	public int GetX() {
		return m_x;
	}

	public int GetY() {
		return m_y;
	}

	public int GetWidth() {
		return m_w;
	}

	public int GetHeight() {
		return m_h;
	}
}
