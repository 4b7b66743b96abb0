/*
 * Maps markup ids to their MarkupData entries for one type on one page.
 */
package com.velvebex.viewer.model;

import java.util.Hashtable;
import java.util.Map;

public class MarkupType {
    public Map<String, MarkupData> markupData;

    public MarkupType()
    {
        markupData = new Hashtable<>();
    }
}
