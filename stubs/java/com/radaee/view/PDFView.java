/*
 * Stand-in for the PDF engine's page view (the engine is a native renderer that can't be had
 * here). It lays the pages out, keeps the current page, the scale and the scroll position, draws
 * each visible page as PDFBox renders it (inverted in night mode) and tells its listener. Gestures:
 * a tap, a double tap and a swipe to the next or previous page.
 */
package com.radaee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Matrix;
import com.radaee.pdf.Page;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class PDFView {
	public static class PDFPos {
		public int pageno;
		public float x;
		public float y;
	}

	public interface PDFViewListener {
		void OnPDFInvalidate(boolean post);
		void OnPDFFound(boolean found);
		void OnPDFShowPressed(float x, float y);
		boolean OnPDFSingleTapped(float x, float y);
		boolean OnPDFDoubleTapped(float x, float y);
		void OnPDFSelecting(Canvas canvas, int[] rect1, int[] rect2);
		void OnPDFSelectEnd();
		void OnPDFLongPressed(float x, float y);
		void OnPDFPageDisplayed(Canvas canvas, PDFVPage vpage);
		void OnPDFPageChanged(int pageno);
	}

	private static final Paint NIGHT_PAINT = new Paint();
	static {
		NIGHT_PAINT.setColorFilter(new ColorMatrixColorFilter(new ColorMatrix(new float[] {
				-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0 })));
	}

	protected Document m_doc;
	protected PDFViewListener m_listener;
	protected PDFVPage[] m_pages = new PDFVPage[0];
	protected int m_gap = 10;
	protected int m_back = 0;
	protected int m_w, m_h;
	protected int m_docw, m_doch;
	protected int m_x, m_y;
	/** Pixels per PDF point that fit the window; the scale the reader sees is relative to it. */
	protected float m_fit = 1;
	protected float m_scale = 1;
	protected int m_cur = -1;
	private int m_notified = -1;
	private final Handler m_handler = new Handler(Looper.getMainLooper());
	/** Left edge of the window-wide slot that shows each page, in side-by-side layouts. */
	protected int[] m_slot = new int[0];
	private final Map<Integer, Bitmap> m_cache = new HashMap<Integer, Bitmap>();
	private final GestureDetector m_gesture;
	private String m_find;
	private boolean m_find_case;

	protected PDFView(Context context) {
		m_gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return m_listener != null && m_listener.OnPDFSingleTapped(e.getX(), e.getY());
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return m_listener != null && m_listener.OnPDFDoubleTapped(e.getX(), e.getY());
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
				float v = isVertical() ? vy : vx;
				vGotoPage(m_cur + (v < 0 ? 1 : -1));
				return true;
			}
		});
	}

	/** Places every page of m_pages at m_scale * m_fit, and sets m_docw, m_doch. */
	protected abstract void layout();

	/** The fit scale for a window of m_w by m_h. */
	protected abstract float fitScale();

	protected boolean isVertical() {
		return false;
	}

	protected float pageW(int pageno) {
		return m_doc.GetPageWidth(pageno);
	}

	protected float pageH(int pageno) {
		return m_doc.GetPageHeight(pageno);
	}

	public void vOpen(Document doc, int page_gap, int back_color, PDFViewListener listener) {
		m_doc = doc;
		m_gap = page_gap;
		m_back = back_color;
		m_listener = listener;
		m_cur = -1;
		m_notified = -1;
		m_pages = new PDFVPage[doc.GetPageCount()];
		for (int i = 0; i < m_pages.length; i++) m_pages[i] = new PDFVPage(i);
		m_slot = new int[m_pages.length];
		relayout();
	}

	public void vClose() {
		m_cache.clear();
		m_doc = null;
		m_pages = new PDFVPage[0];
		m_listener = null;
	}

	public void vResize(int w, int h) {
		if (w == m_w && h == m_h) return;
		m_w = w;
		m_h = h;
		relayout();
		if (m_cur >= 0) vGotoPage(m_cur);
	}

	private void relayout() {
		m_cache.clear();
		if (m_doc == null || m_w <= 0 || m_h <= 0 || m_pages.length == 0) return;
		m_fit = fitScale();
		layout();
	}

	public int vGetWinW() {
		return m_w;
	}

	public int vGetWinH() {
		return m_h;
	}

	public int vGetDocW() {
		return m_docw;
	}

	public int vGetDocH() {
		return m_doch;
	}

	public int vGetX() {
		return m_x;
	}

	public int vGetY() {
		return m_y;
	}

	public float vGetScale() {
		return m_scale;
	}

	/** Scale relative to the fit; 0 (or anything below 1) fits. Keeps (fx, fy) over the same spot. */
	public void vSetScale(float scale, float fx, float fy) {
		if (scale < 1) scale = 1;
		float ratio = scale / m_scale;
		m_scale = scale;
		relayout();
		scrollTo((int) ((m_x + fx) * ratio - fx), (int) ((m_y + fy) * ratio - fy));
	}

	protected void scrollTo(int x, int y) {
		m_x = Math.max(Math.min(x, m_docw - m_w), Math.min(0, (m_docw - m_w) / 2));
		m_y = Math.max(Math.min(y, m_doch - m_h), Math.min(0, (m_doch - m_h) / 2));
		if (m_listener != null) m_listener.OnPDFInvalidate(false);
	}

	public PDFVPage vGetPage(int pageno) {
		if (pageno < 0 || pageno >= m_pages.length) return null;
		return m_pages[pageno];
	}

	/** The page under the window point (vx, vy), or null. */
	public PDFPos vGetPos(int vx, int vy) {
		int x = vx + m_x;
		int y = vy + m_y;
		for (PDFVPage page : m_pages) {
			if (x >= page.m_x && x <= page.m_x + page.m_w && y >= page.m_y && y <= page.m_y + page.m_h) {
				PDFPos pos = new PDFPos();
				pos.pageno = page.m_pageno;
				pos.x = (x - page.m_x) / (m_fit * m_scale);
				pos.y = (y - page.m_y) / (m_fit * m_scale);
				return pos;
			}
		}
		return null;
	}

	/** Scrolls so that pos lands on the window point (vx, vy). */
	public void vSetPos(PDFPos pos, int vx, int vy) {
		if (pos == null || pos.pageno < 0 || pos.pageno >= m_pages.length) return;
		PDFVPage page = m_pages[pos.pageno];
		scrollTo(page.m_x + (int) (pos.x * m_fit * m_scale) - vx, page.m_y + (int) (pos.y * m_fit * m_scale) - vy);
		setCurrent(pos.pageno);
	}

	public void vGotoPage(int pageno) {
		if (m_pages.length == 0) return;
		pageno = Math.max(0, Math.min(pageno, m_pages.length - 1));
		PDFVPage page = m_pages[pageno];
		scrollTo(isVertical() ? m_x : m_slot[pageno], isVertical() ? page.m_y : m_y);
		setCurrent(pageno);
	}

	public void vCenterPageDirect(int pageno) {
		if (pageno < 0 || pageno >= m_pages.length) return;
		PDFVPage page = m_pages[pageno];
		scrollTo(page.m_x + (page.m_w - m_w) / 2, page.m_y + (page.m_h - m_h) / 2);
		setCurrent(pageno);
	}

	/** The listener hears of the new page once the current call is over, as from a redraw. */
	protected void setCurrent(int pageno) {
		m_cur = pageno;
		m_handler.post(new Runnable() {
			public void run() {
				if (m_listener != null && m_cur != m_notified) {
					m_notified = m_cur;
					m_listener.OnPDFPageChanged(m_cur);
				}
			}
		});
	}

	public void vComputeScroll() {
	}

	public void vDraw(Canvas canvas) {
		canvas.drawColor(m_back == 0 ? 0xFFCCCCCC : m_back);
		if (m_doc == null) return;
		for (PDFVPage page : m_pages) {
			int vx = page.GetVX(m_x);
			int vy = page.GetVY(m_y);
			if (vx + page.m_w < 0 || vy + page.m_h < 0 || vx > m_w || vy > m_h || page.m_w <= 0 || page.m_h <= 0) continue;
			canvas.drawBitmap(render(page), vx, vy, Global.dark_mode ? NIGHT_PAINT : null);
			if (m_listener != null) m_listener.OnPDFPageDisplayed(canvas, page);
		}
	}

	private Bitmap render(PDFVPage page) {
		Bitmap bmp = m_cache.get(page.m_pageno);
		if (bmp == null) {
			bmp = Bitmap.createBitmap(page.m_w, page.m_h, Bitmap.Config.ARGB_8888);
			bmp.eraseColor(0xFFFFFFFF);
			Page p = m_doc.GetPage(page.m_pageno);
			float scale = m_fit * m_scale;
			p.RenderToBmp(bmp, new Matrix(scale, -scale, 0, pageH(page.m_pageno) * scale));
			p.Close();
			m_cache.put(page.m_pageno, bmp);
		}
		return bmp;
	}

	public boolean vTouchEvent(MotionEvent event) {
		return m_gesture.onTouchEvent(event);
	}

	public void vFindStart(String text, boolean match_case, boolean whole_word) {
		m_find = text;
		m_find_case = match_case;
	}

	/** Goes to the next (dir 1) or previous (dir -1) page whose text holds the string; 0 when found. */
	public int vFind(int dir) {
		if (m_doc == null || m_find == null || m_find.length() == 0) return -1;
		String find = m_find_case ? m_find : m_find.toLowerCase(Locale.ROOT);
		for (int pageno = m_cur + dir; pageno >= 0 && pageno < m_pages.length; pageno += dir) {
			String text = m_doc.GetPageText(pageno);
			if ((m_find_case ? text : text.toLowerCase(Locale.ROOT)).contains(find)) {
				vGotoPage(pageno);
				if (m_listener != null) m_listener.OnPDFFound(true);
				return 0;
			}
		}
		if (m_listener != null) m_listener.OnPDFFound(false);
		return -1;
	}

	public void vFindEnd() {
		m_find = null;
	}
}
