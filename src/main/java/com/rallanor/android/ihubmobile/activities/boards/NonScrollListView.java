/*
 * Makes a ListView measure to the combined height of all its rows, so the list never scrolls
 * itself and an enclosing container does the scrolling.
 */
package com.rallanor.android.ihubmobile.activities.boards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
* List that measures to the full height of its items so it does not scroll itself
*
*/
public class NonScrollListView extends ListView 
{
   public NonScrollListView (Context context)
   {
      super(context);
   }

   public NonScrollListView (Context context, AttributeSet attrs)
   {
      super(context, attrs);
   }

   public NonScrollListView (Context context, AttributeSet attrs, int defStyle)
   {
      super(context, attrs, defStyle);
   }

   @Override
   public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
   {
    // MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the largest
    // size it can carry; with AT_MOST, the list measures every row instead of stopping at the
    // parent's height.
    int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
    super.onMeasure(widthMeasureSpec, expandSpec);
    ViewGroup.LayoutParams params = getLayoutParams();
    // Stores the full measured height in the layout params so the parent lays the list out at that
    // height.
    params.height = getMeasuredHeight();
   }
}
