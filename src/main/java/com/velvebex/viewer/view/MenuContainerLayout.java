/*
 * Watches touches bound for its children and turns a quick horizontal swipe into a call to the
 * registered OnSwipeListener. The down event stores the position and the time. The up or cancel
 * event measures horizontal distance and speed, and rejects any gesture that drifted vertically
 * past the touch slop. The listener's return value decides whether the gesture is taken away from
 * the children.
 */
package com.velvebex.viewer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

public class MenuContainerLayout extends RelativeLayout {

    private float downX, downY;
    private long timeDown;
    private OnSwipeListener _onSwipeListener;

    public MenuContainerLayout(Context context) {
        super(context);
    }

    public MenuContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuContainerLayout(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        final ViewConfiguration configuration = ViewConfiguration
                .get(getContext());
        final int touchSlop = configuration.getScaledPagingTouchSlop();

        final int minVelocity = configuration.getScaledMinimumFlingVelocity();
        final int onTouchSlop = configuration.getScaledTouchSlop();

        // Only down, up and cancel are handled; moves and other actions return false, so children
        // keep receiving them.
        int actionEv = ev.getAction();
        switch (actionEv) {

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                long swipeTime = System.currentTimeMillis();

                try {
                    // Absolute horizontal distance; for example, down at x=500 and up at x=300
                    // after 200 ms gives 200 px over 0.2 s, a velocity of 1000 px/s, which must
                    // exceed the minimum fling velocity.
                    float distance = Math.max(downX, ev.getX())
                            - Math.min(downX, ev.getX());
                    // Seconds, with their fraction, so a short swipe gets its real velocity
                    float time = (swipeTime - timeDown) / 1000f;
                    // If up arrives in the same millisecond as down, time is 0 and any non-zero
                    // distance gives an infinite velocity, which passes the speed check.
                    float velocity = (distance / time);

                    if (Math.abs(downY - ev.getY()) > onTouchSlop) {
                        return false;

                    }
                    // Moving left by more than the paging slop reports true and moving right
                    // reports false; without a listener nothing is intercepted.
                    if ((downX - ev.getX() > touchSlop)
                            && Math.abs(velocity) > minVelocity) {
                        if (_onSwipeListener != null)
                            return _onSwipeListener.OnSwipe(true);

                    } else if ((ev.getX() - downX > touchSlop)
                            && Math.abs(velocity) > minVelocity) {
                        if (_onSwipeListener != null)
                            return _onSwipeListener.OnSwipe(false);

                    }
                } catch (Exception e) {
                }
                return false;
            case MotionEvent.ACTION_DOWN: {

                timeDown = System.currentTimeMillis();
                downX = ev.getX();
                downY = ev.getY();
                return false;
            }

        }
        return false;
    }

    public void setOnSwipe(OnSwipeListener onSwipeListener) {
        this._onSwipeListener = onSwipeListener;
    }

}
