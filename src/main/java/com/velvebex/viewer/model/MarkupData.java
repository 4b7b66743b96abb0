/*
 * Holds one bookmark or note entry; the constructor sets every object field to null and type to 0,
 * and PublicationUserData fills them from stored JSON.
 */
package com.velvebex.viewer.model;

import android.graphics.RectF;

public class MarkupData {
    public Long date;
    public String chapter;
    public Integer page;
    public String text;
    public String start;
    public String end;
    public Boolean note;
    public char type;
    public RectF rect;

    public MarkupData()
    {
        date = null;
        chapter = null;
        page = null;
        text = null;
        start = null;
        end = null;
        note = null;
        type = 0;
        rect = null;
    }
}
