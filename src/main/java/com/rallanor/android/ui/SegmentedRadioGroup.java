/*
 * After inflation, rebuilds each RadioButton child into a segment whose background and text
 * colours swap with the checked state. Each segment's corner radii are chosen from the child's
 * position in the row.
 */
package com.rallanor.android.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

/**
 * A horizontal RadioGroup drawn as a row of joined segments: the checked segment is filled, the
 * others are outlined, and the first and last segments have the rounded ends.
 */
public class SegmentedRadioGroup extends android.widget.RadioGroup {

    private static final int COLOR = Color.rgb(21, 101, 192);

    public SegmentedRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int count = getChildCount();
        // 8 dp in pixels, e.g. 16 px at density 2.
        float radius = 8 * getResources().getDisplayMetrics().density;
        for (int i = 0; i < count; i++) {
            // Position still counts skipped children, so a non-RadioButton child in the first or
            // last slot leaves that end of the row square.
            if (!(getChildAt(i) instanceof RadioButton)) continue;
            RadioButton segment = (RadioButton) getChildAt(i);
            float left = i == 0 ? radius : 0;
            float right = i == count - 1 ? radius : 0;
            // Radii run as x,y pairs for top-left, top-right, bottom-right and bottom-left; a
            // single child gets both ends rounded.
            float[] corners = {left, left, right, right, right, right, left, left};
            StateListDrawable background = new StateListDrawable();
            // The checked state goes first because a StateListDrawable uses the first state set
            // that matches, and the empty set matches any state.
            background.addState(new int[]{android.R.attr.state_checked}, segmentShape(corners, COLOR));
            background.addState(new int[]{}, segmentShape(corners, Color.WHITE));
            segment.setBackground(background);
            // Removing the radio circle leaves just the text on its shape.
            segment.setButtonDrawable(null);
            segment.setGravity(Gravity.CENTER);
            segment.setTextColor(new android.content.res.ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}}, new int[]{Color.WHITE, COLOR}));
        }
    }

    private GradientDrawable segmentShape(float[] corners, int fill) {
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadii(corners);
        shape.setColor(fill);
        shape.setStroke(2, COLOR);
        return shape;
    }
}
