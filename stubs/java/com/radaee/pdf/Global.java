/*
 * Stand-in for the PDF engine's global settings (the engine itself is a native renderer that
 * can't be had here). Rendering goes through PDFBox; see Document and Page.
 */
package com.radaee.pdf;

import android.app.Activity;

public class Global {
	/** Scale the reader's double tap zooms to, 1 being a page that fits the view. */
	public static float zoomLevel = 2;
	/** When true the views draw pages inverted (night mode). */
	public static boolean dark_mode = false;

	public static void Init(Activity act) {
		System.setProperty("java.awt.headless", "true");
	}

	/** The stand-in keeps no temporary files. */
	public static void RemoveTmp() {
	}
}
