/*
 * Describes one freehand drawing on a page: its shape, color and brush as plain strings, plus a
 * flat array of point coordinates. The string constants give the shape, brush and color names
 * those fields can hold. PublicationUserData writes these fields to JSON and reads them back,
 * rounding every coordinate to four decimal places.
 */
package com.velvebex.viewer.model;

public class MarkupDrawData {
    public static final String ShapeArea = "Area";
    public static final String ShapeArrow = "Arrow";
    public static final String ShapeCircle = "Circle";
    public static final String ShapeErase = "Erase";
    public static final String ShapeHand = "Hand";
    public static final String ShapeLine = "Line";
    public static final String ShapeSquare = "Square";
    public static final String BrushPencil1 = "Pencil1";
    public static final String BrushPencil2 = "Pencil2";
    public static final String BrushPencil3 = "Pencil3";
    public static final String BrushHighlight1 = "Highlight1";
    public static final String BrushHighlight2 = "Highlight2";
    public static final String BrushHighlight3 = "Highlight3";
    public static final String Color1 = "Color1";
    public static final String Color2 = "Color2";
    public static final String Color3 = "Color3";
    public static final String Color4 = "Color4";
    public static final String Color5 = "Color5";
    public static final String Color6 = "Color6";
    public static final String Color7 = "Color7";
    public Integer page;
    /**
     * Flat coordinate list; PublicationUserData iterates it directly when serializing, so it must
     * be non-null before a drawing is saved.
     */
    public float[] points;
    public String shape;
    public String color;
    public String brush;

    public MarkupDrawData()
    {
        page = null;
        points = null;
        shape = null;
        color = null;
        brush = null;
    }
}
