/*
 * Callback for a swipe, given its direction, that returns a boolean result.
 */
package com.velvebex.viewer.view;

public interface OnSwipeListener
{
	public boolean OnSwipe(boolean isLeft);
}
