/*
 * Keeps one Matrix for the overlay's image. Pinches post a scale about the fingers' focus point,
 * and drags post a translation onto the same matrix. Opening a new image resets the matrix to
 * identity.
 */
package com.rallanor.android.ihubmobile.controls;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * A full-size overlay of a tapped thumbnail's image, zoomed by pinching and moved by dragging.
 * It stays hidden until onOpenFullMedia and hides again on onClose; children from the layout
 * (such as a close button) stay above the image.
 */
public class ZoomImageFrameLayout extends FrameLayout {

	private final ImageView imageView;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float lastX, lastY;

	public ZoomImageFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
		setVisibility(GONE);
		imageView = new ImageView(context);
		// MATRIX scale type is what makes setImageMatrix take effect; with any other type the zoom
		// and pan would be ignored.
		imageView.setScaleType(ImageView.ScaleType.MATRIX);
		// Index 0 places the image beneath the children inflated from the layout.
		addView(imageView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				imageView.setImageMatrix(matrix);
				return true;
			}
		});
	}

	public void onOpenFullMedia(ImageView source) {
		imageView.setImageDrawable(source.getDrawable());
		// Reset so a zoom or pan left over from the previous image does not carry over.
		matrix.reset();
		imageView.setImageMatrix(matrix);
		setVisibility(VISIBLE);
		bringToFront();
	}

	public void onClose() {
		setVisibility(GONE);
		imageView.setImageDrawable(null);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detector is fed before the switch, so isInProgress is current for this same event.
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				// Panning pauses during a pinch, but the last point still updates, so the next
				// drag starts where the fingers are without a jump. For example, a drag from (100,
				// 200) to (130, 190) posts a translation of (30, -10).
				if (!scaleDetector.isInProgress()) {
					matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
					imageView.setImageMatrix(matrix);
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
		}
		// Consuming every event, ACTION_DOWN included, keeps the later MOVE events coming to this
		// view.
		return true;
	}
}
