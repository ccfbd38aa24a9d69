/*
 * A radio button that hides its standard indicator and instead draws a drawable read from its
 * layout attributes, centred and shrunk to fit. Each onDraw pushes the button's state into that
 * drawable, sizes it, then paints it over the normal drawing.
 */
package com.rallanor.android.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

import com.rallanor.android.R;

public class CenteredRadioImageButton extends RadioButton {

    Drawable image;

    public CenteredRadioImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0, 0);
        image = a.getDrawable(1);
        setButtonDrawable(android.R.color.transparent);// Remove the radio button's drawable semantics
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(image!=null) {
            image.setState(getDrawableState());
            // Scale the image down to fit the view if needed and center it
            int iH = image.getIntrinsicHeight();
            int iW = image.getIntrinsicWidth();
            int vW = getWidth();
            int vH = getHeight();
            float scale = 1f;
            // Only shrinks, never enlarges, keeping aspect ratio: a 200x100 image in a 100x100
            // view gets scale min(0.5, 1.0) = 0.5, giving 100x50.
            if (iW>vW || iH>vH)
                scale = Math.min((float)vW/iW, (float)vH/iH);
            float sW = iW * scale;
            float sH = iH * scale;
            // Adding 0.5 before truncating rounds the offset; for that 100x50 image, y = (int)(0.5
            // + 25) = 25.
            int x = (int) (0.5f + (vW - sW) * 0.5f);
            int y = (int) (0.5f + (vH - sH) * 0.5f);
            image.setBounds(x, y, (int)(x+sW), (int)(y+sH));
            image.draw(canvas);
        }
    }
}
