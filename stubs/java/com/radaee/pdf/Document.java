/*
 * Stand-in for the PDF engine's document (a native renderer that can't be had here). OpenStream
 * reads the whole stream it is given and hands the bytes to PDFBox, which gives the page count,
 * sizes, outline, metadata, page text and the renderings.
 */
package com.radaee.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

public class Document {
	public interface PDFStream {
		boolean writeable();
		int get_size();
		int read(byte[] data);
		int write(byte[] data);
		void seek(int pos);
		int tell();
	}

	public class Outline {
		private final PDOutlineItem m_item;

		Outline(PDOutlineItem item) {
			m_item = item;
		}

		public String GetTitle() {
			return m_item.getTitle();
		}

		/** The 0-based page the entry points to, or -1. */
		public int GetDest() {
			try {
				PDPage page = m_item.findDestinationPage(m_pdf);
				return page == null ? -1 : m_pdf.getPages().indexOf(page);
			} catch (Exception e) {
				return -1;
			}
		}

		public Outline GetChild() {
			PDOutlineItem child = m_item.getFirstChild();
			return child == null ? null : new Outline(child);
		}

		public Outline GetNext() {
			PDOutlineItem next = m_item.getNextSibling();
			return next == null ? null : new Outline(next);
		}
	}

	private PDDocument m_pdf = null;
	private PDFRenderer m_renderer = null;
	private String[] m_texts = null;

	/** 0 when opened; -1 for an empty stream, -10 when the bytes are no PDF. */
	public int OpenStream(PDFStream stream, String password) {
		Close();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buf = new byte[64 * 1024];
		stream.seek(0);
		int read;
		while ((read = stream.read(buf)) > 0) bytes.write(buf, 0, read);
		if (bytes.size() == 0) return -1;
		try {
			m_pdf = password == null ? PDDocument.load(bytes.toByteArray()) : PDDocument.load(bytes.toByteArray(), password);
			m_renderer = new PDFRenderer(m_pdf);
			m_texts = new String[m_pdf.getNumberOfPages()];
			return 0;
		} catch (Exception e) {
			m_pdf = null;
			return -10;
		}
	}

	public boolean IsOpened() {
		return m_pdf != null;
	}

	/**
	 * Always false in this stub; the engine's Document reports whether the opened document can be
	 * saved.
	 */
	public boolean CanSave() {
		return false;
	}

	public void Close() {
		if (m_pdf != null) {
			try {
				m_pdf.close();
			} catch (Exception e) {
			}
		}
		m_pdf = null;
		m_renderer = null;
		m_texts = null;
	}

	public int GetPageCount() {
		return m_pdf == null ? 0 : m_pdf.getNumberOfPages();
	}

	private PDRectangle box(int pageno) {
		PDPage page = m_pdf.getPage(pageno);
		PDRectangle box = page.getCropBox();
		int rotation = page.getRotation();
		return (rotation == 90 || rotation == 270) ? new PDRectangle(box.getHeight(), box.getWidth()) : box;
	}

	public float GetPageWidth(int pageno) {
		return box(pageno).getWidth();
	}

	public float GetPageHeight(int pageno) {
		return box(pageno).getHeight();
	}

	public Outline GetOutlines() {
		if (m_pdf == null || m_pdf.getDocumentCatalog().getDocumentOutline() == null) return null;
		PDOutlineItem first = m_pdf.getDocumentCatalog().getDocumentOutline().getFirstChild();
		return first == null ? null : new Outline(first);
	}

	public String GetMeta(String tag) {
		if (m_pdf == null) return null;
		return m_pdf.getDocumentInformation().getCustomMetadataValue(tag);
	}

	public Page GetPage(int pageno) {
		if (m_pdf == null || pageno < 0 || pageno >= GetPageCount()) return null;
		return new Page(this, pageno);
	}

	/** The page's text, for the views' find. */
	public synchronized String GetPageText(int pageno) {
		if (m_texts[pageno] == null) {
			try {
				PDFTextStripper stripper = new PDFTextStripper();
				stripper.setStartPage(pageno + 1);
				stripper.setEndPage(pageno + 1);
				m_texts[pageno] = stripper.getText(m_pdf);
			} catch (Exception e) {
				m_texts[pageno] = "";
			}
		}
		return m_texts[pageno];
	}

	synchronized BufferedImage render(int pageno, float scale) {
		if (m_renderer == null) return null;
		try {
			return m_renderer.renderImage(pageno, scale);
		} catch (Exception e) {
			return null;
		}
	}
}
