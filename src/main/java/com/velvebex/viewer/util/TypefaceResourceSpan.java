package com.velvebex.viewer.util;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import com.velvebex.viewer.FontManager;

/**
 * Sets one of FontManager's typefaces, by its FONT_FACE name, on a span of text. An unknown name
 * or an unregistered face leaves the text as it is.
 */
public class TypefaceResourceSpan extends MetricAffectingSpan {
	private Typeface typeface;

	public TypefaceResourceSpan(String fontFaceName) {
		try {
			typeface = FontManager.getInstance(null).getFontStyle(FontManager.FONT_FACE.valueOf(fontFaceName));
		} catch (Exception e) {
			typeface = null;
		}
	}

	@Override
	public void updateDrawState(TextPaint paint) {
		apply(paint);
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		apply(paint);
	}

	private void apply(Paint paint) {
		if (typeface != null) paint.setTypeface(typeface);
	}
}
