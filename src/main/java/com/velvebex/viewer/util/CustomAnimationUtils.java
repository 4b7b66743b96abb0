/*
 * Helpers that animate views by changing a layout parameter on each frame. They move the top or
 * bottom margin to slide a bar in or out, the height to expand or collapse, and the LinearLayout
 * weight for a menu list. Each builds an anonymous Animation whose applyTransformation sets the
 * parameter from interpolatedTime (0 to 1) and requests a new layout, and views that slide or
 * shrink away are set to GONE on the last frame. The last helper sizes a ListView to show all rows
 * without scrolling.
 */
package com.velvebex.viewer.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class CustomAnimationUtils 
{
	public static void startAnimation(View view, int idAnimation, Context context, Animation.AnimationListener listener)
	{
    	Animation animation = AnimationUtils.loadAnimation(context, idAnimation);
    	if (animation == null) return;
    	
    	if (listener != null)
    		animation.setAnimationListener(listener);
      
		// Clears any running animation first so the new one starts from its beginning.
		view.clearAnimation();
		view.setAnimation(animation);
		view.startAnimation(animation);
	}
	
	public static void pushUp(final View view, final boolean in)
    {
        // Uses the last measured height, so the view must already have been measured, and a height
        // of 0 gives no movement.
        final int height = view.getMeasuredHeight();
         
        view.setVisibility(View.VISIBLE);
         
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) 
            {
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
                
                // Sliding in, the margin goes from -height to 0: for height 200 at time 0.5 it is
                // 100 - 200 = -100. Sliding out, it goes from 0 to -height and the view is hidden
                // at the end.
                if(in)
                	lp.topMargin = (interpolatedTime == 1 ? 0 : (int)(height * interpolatedTime) - height);
                else
                {
                	lp.topMargin = -(interpolatedTime == 1 ? height : (int)(height * interpolatedTime));
                	
                	if(interpolatedTime == 1)
                		view.setVisibility(View.GONE);
                }
                    
                view.requestLayout();
            }
             
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
         
        a.setDuration(400);
        view.startAnimation(a);
    }
	
	public static void pushDown(final View view, final boolean in)
    {
        final int height = view.getMeasuredHeight();
         
        view.setVisibility(View.VISIBLE);
         
        Animation a = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) 
            {
                // Same scheme as pushUp but on the bottom margin, and the layout params must be
                // MarginLayoutParams or the cast fails.
                ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
                
                if(in)
                	lp.bottomMargin = (interpolatedTime == 1 ? 0 : (int)(height * interpolatedTime) - height);
                else
                {
                	lp.bottomMargin = -(interpolatedTime == 1 ? height : (int)(height * interpolatedTime));
                	
                	if(interpolatedTime == 1)
                		view.setVisibility(View.GONE);
                }
                    
                view.requestLayout();
            }
             
            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
         
        a.setDuration(400);
        view.startAnimation(a);
    }
	
	public static void expand(final View v) 
	{		
		// Measures at the parent's exact width with unbounded height to find the full content
		// height before shrinking the view to 0, so the parent must already be laid out.
		v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	    final int targetHeight = v.getMeasuredHeight();
	    v.getLayoutParams().height = 0;
	    v.setVisibility(View.VISIBLE);
	    
	    Animation a = new Animation()
	    {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) 
	        {
	            // The last frame switches to WRAP_CONTENT so the view keeps following its content
	            // after the animation.
	            v.getLayoutParams().height = interpolatedTime == 1
	                    ? android.view.ViewGroup.LayoutParams.WRAP_CONTENT
	                    : (int)(targetHeight * interpolatedTime);
	            v.requestLayout();
	        }
	
	        @Override
	        public boolean willChangeBounds() {
	            return true;
	        }
	    };
	    
	    // Duration in milliseconds equals the height in dp, so taller views take longer: 300 px at
	    // density 2 gives 150 ms.
	    int velocity = (int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density);
	    a.setDuration(velocity);
	    v.startAnimation(a);
	}

	public static void collapse(final View v) 
	{
		final int initialHeight = v.getMeasuredHeight();
	
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) 
			{
				// The last frame only hides the view, and its height parameter stays at the last
				// shrunk value.
				if(interpolatedTime == 1)
					v.setVisibility(View.GONE);
				else
				{
					v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}
	
			@Override
			public boolean willChangeBounds() {
			    return true;
			}
		};
	
		int velocity = (int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density);
		a.setDuration(velocity);
		v.startAnimation(a);
	}
	
	public static void expandMenuList(final View view, final boolean reverse) 
	{
		view.setVisibility(View.VISIBLE);
	             
	    Animation a = new Animation()
	    {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) 
	        {
	            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
	            // Weight runs from 0 to 1, or from 1 to 0 when reverse, growing or shrinking the
	            // view's share of the LinearLayout.
	            params.weight = (reverse ? 1 - interpolatedTime : interpolatedTime);
	                
	            if(reverse && interpolatedTime == 1)
	                    view.setVisibility(View.GONE);
	                    
	            view.requestLayout();
	         }
	             
	         @Override
	         public boolean willChangeBounds() {
	             return true;
	        }
	    };
	    
        a.setDuration(400);
        view.startAnimation(a);
	}
	
	public static void setListViewHeightBasedOnChildren(ListView listView) 
	{
	    ListAdapter listAdapter = listView.getAdapter(); 
	    
	    if (listAdapter == null) 
	    	return;
	    
	    int totalHeight = 0;
	    View view = null;
	
	    for (int i = 0; i < listAdapter.getCount(); i++) 
	    {
	        view = listAdapter.getView(i, null, listView);
	
	        // Measuring with 0, 0 means UNSPECIFIED on both sides, so each row reports its natural
	        // height.
	        view.measure(0, 0);
	        totalHeight += view.getMeasuredHeight();
	    }
	    
	    ViewGroup.LayoutParams params = listView.getLayoutParams();
	    // Adds one divider between each pair of rows: 3 rows of 50 px with 2 px dividers give 150
	    // + 4 = 154, and an empty adapter gives 0.
	    params.height = totalHeight + (listView.getDividerHeight() * Math.max(0, listAdapter.getCount() - 1));
	    listView.setLayoutParams(params);
	    listView.requestLayout();
	}
}
