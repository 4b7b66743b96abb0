package com.velvebex.viewer.util;

import android.content.Context;

import com.evvoza.qbooks.reader.LibraryAct;

import java.util.Map;

/**
 * Interface texts. The catalog's "interface" object, kept in LibraryAct.interfaceText and keyed by
 * the string resource's name, replaces the app's own text; the arguments are then formatted in.
 */
public class Language {

	/**
	 * Id 0, as getIdentifier gives for an unknown name, yields null.
	 */
	public static String getString(Context context, int resId, Object... fmtArgs) {
		if (resId == 0) return null;
		String text = null;
		Map<String, String> texts = LibraryAct.interfaceText;
		if (texts != null) text = texts.get(context.getResources().getResourceEntryName(resId));
		if (text == null) text = context.getString(resId);
		return fmtArgs.length == 0 ? text : String.format(text, fmtArgs);
	}
}
