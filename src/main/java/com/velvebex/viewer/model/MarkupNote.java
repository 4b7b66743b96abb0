/*
 * Holds a note's identifier string, an integer rectangle and its text.
 */
package com.velvebex.viewer.model;

import android.graphics.Rect;

public class MarkupNote {
    public String uuid;
    public Rect rect;
    public String text;
}
