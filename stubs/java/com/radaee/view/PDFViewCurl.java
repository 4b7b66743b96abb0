/*
 * Stand-in for the PDF engine's page-curl view: laid out as the horizontal view, without the curl.
 */
package com.radaee.view;

import android.content.Context;

public class PDFViewCurl extends PDFViewHorz {
	public PDFViewCurl(Context context) {
		super(context);
	}
}
