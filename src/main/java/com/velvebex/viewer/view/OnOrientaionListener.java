/*
 * Callback that reports whether the view is now vertical.
 */
package com.velvebex.viewer.view;

public interface OnOrientaionListener
{
    public void OnOrientation(boolean isVertical);
}
