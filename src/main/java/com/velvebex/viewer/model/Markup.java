/*
 * Groups one page's markups by type key, such as BOOK_MARK or NOTE, into MarkupType maps.
 */
package com.velvebex.viewer.model;

import java.util.Hashtable;
import java.util.Map;

public class Markup {
    public static String BOOK_MARK = "book_mark";
    public static String NOTE = "note";

    public Map<String, MarkupType> markupType;
    public Markup()
    {
        markupType = new Hashtable<>();
    }
}
