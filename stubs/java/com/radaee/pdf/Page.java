/*
 * Stand-in for the PDF engine's page: renders with PDFBox into an Android Bitmap.
 */
package com.radaee.pdf;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;

public class Page {
	private final Document m_doc;
	private final int m_pageno;
	private volatile boolean m_cancel = false;

	Page(Document doc, int pageno) {
		m_doc = doc;
		m_pageno = pageno;
	}

	/** Draws the page into bmp where mat places it; false when cancelled or on a render error. */
	public boolean RenderToBmp(Bitmap bmp, Matrix mat) {
		float scale = Math.abs(mat.sx);
		BufferedImage img = m_doc.render(m_pageno, scale);
		if (img == null || m_cancel) return false;
		int left = Math.round(mat.x0);
		int top = Math.round(mat.sy < 0 ? mat.y0 - img.getHeight() : mat.y0);
		int w = Math.min(img.getWidth(), bmp.getWidth() - left);
		int h = Math.min(img.getHeight(), bmp.getHeight() - top);
		if (w <= 0 || h <= 0 || left < 0 || top < 0) return false;
		int[] pixels = img.getRGB(0, 0, w, h, null, 0, w);
		bmp.setPixels(pixels, 0, w, left, top, w, h);
		return true;
	}

	public void RenderCancel() {
		m_cancel = true;
	}

	public void Close() {
	}
}
