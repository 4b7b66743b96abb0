/*
 * Draws one PDF page as a thumbnail. The page is rendered into an offscreen bitmap the size of the
 * view and scaled to fit while keeping its aspect ratio. onDraw copies the rendered area to the
 * top of the view, centred horizontally. setDocument clears the remembered page number.
 * render_page renders only when the number changes and both a document and a size exist.
 * onSizeChanged rebuilds the bitmap and renders the remembered page again. Close recycles the
 * bitmap, and a later render or size change creates a new one.
 */
package com.radaee.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

public class PDFThumbImageView extends View {
	private Document m_doc = null;
	private int m_pageno = 0;
	private int win_cx = 0;
	private int win_cy = 0;
	private int page_w = 10;
	private int page_h = 10;
	private Bitmap bitmap = null;

	public PDFThumbImageView(Context context) {
		super(context);
	}

	public PDFThumbImageView(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public void Close() {
		if(bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
	public void render_page(int pageno) {
		// A repeated page number does nothing. The number is stored even when no document is set
		// or the view has no size yet; setDocument and onSizeChanged render it again.
		if(m_pageno == pageno) return;
		m_pageno = pageno;
		if(m_doc == null || win_cx <= 0 || win_cy <= 0) return;
		if(bitmap == null)
			bitmap = Bitmap.createBitmap(win_cx, win_cy, Bitmap.Config.ARGB_8888);
		// Cleared to opaque white before each render so that a smaller page does not leave parts
		// of the previous one.
		bitmap.eraseColor(0xffffffff);
		Page page = m_doc.GetPage(pageno);
		if(page == null) return;
		Matrix mat;
		float pdf_cx = m_doc.GetPageWidth(pageno);
		float pdf_cy = m_doc.GetPageHeight(pageno);
		float scalex = this.getMeasuredWidth() / pdf_cx;
		float scaley = this.getMeasuredHeight() / pdf_cy;
		// The smaller ratio wins: a 612x792 page in a 200x300 view gives scalex 0.327 and scaley
		// 0.379, so the page fills 200x258 pixels.
		float scale = scalex <= scaley?scalex:scaley;
		page_w = (int)(pdf_cx * scale);
		page_h = (int)(pdf_cy * scale);
		// The negative y scale plus a shift by the scaled height turns PDF coordinates, where y
		// grows upward, into bitmap rows that grow downward.
		mat = new Matrix(scale, -scale, 0, pdf_cy * scale);
		
		page.RenderToBmp(bitmap, mat);
		mat.Destroy();
		page.Close();
		postInvalidate();
	}
	/**
	 * Sets the page number to -1 so that the next render_page call renders even for the previous
	 * number; this method itself draws nothing.
	 */
	public void setDocument(Document doc) {
		m_doc = doc;
		m_pageno = -1;
	}
	@Override protected void onSizeChanged (int w, int h, int oldw, int oldh)
	{
		// A zero or negative size is ignored, and the old bitmap and dimensions are kept.
		if(w <= 0 || h <= 0) return;
		win_cx = w;
		win_cy = h;
		if(bitmap != null)
			bitmap.recycle();
		bitmap = Bitmap.createBitmap(win_cx, win_cy, Bitmap.Config.ARGB_8888);
		// reset the current page so render_page does not skip it
		int pageno = m_pageno;
		m_pageno = -1;
		render_page(pageno);
	}
	@Override protected void onDraw(Canvas canvas)
	{
		// The source is the top-left page_w by page_h area, and the destination is moved right by
		// half of the spare width.
		if(bitmap != null)
			canvas.drawBitmap(bitmap, new Rect(0, 0, page_w, page_h), 
					new RectF((this.getMeasuredWidth() - page_w) / 2.0f, 0, page_w + (this.getMeasuredWidth() - page_w) / 2.0f, page_h), null);
	}
}
