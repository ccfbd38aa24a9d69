/*
 * Draws a horizontal bar that splits buy, sell and unknown volume around the view's centre:
 * unknown in the middle, buy extending left and sell extending right. setVolumes stores the three
 * amounts and invalidates the view, and onDraw turns them into rectangles.
 */
package com.rallanor.android.ihubmobile.activities.streamer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class TradesIndicatorView extends View {
  
  private double buyVolume;
  private double sellVolume;
  private double unknownVolume;
  /**
   * Static paints shared by every instance and built once by the first constructor to run.
   */
  private static Paint buyPaint;
  private static Paint sellPaint;
  private static Paint unknownPaint;
  private Rect measureRect = new Rect();
  
  public TradesIndicatorView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    initPaints(context);
  }

  public TradesIndicatorView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initPaints(context);
  }

  public TradesIndicatorView(Context context) {
    super(context);
    initPaints(context);
  }
  
  private static void initPaints(Context context) {
    // Already built by an earlier instance.
    if (buyPaint != null) return;
    buyPaint = new Paint();
    buyPaint.setColor(Color.parseColor("#028331"));
    sellPaint = new Paint();
    sellPaint.setColor(Color.parseColor("#FFD50000"));
    unknownPaint = new Paint();
    unknownPaint.setColor(Color.parseColor("#FF555555"));
  }


  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    double totalBaseSpan = buyVolume + sellVolume + unknownVolume;
    // When all volumes are zero, or the total is not positive, nothing is drawn.
    if (totalBaseSpan > 0) {
      //NOTE: unknown volume is centered, half of it on each side of the middle
      double bW = buyVolume / totalBaseSpan;
      double sW = sellVolume / totalBaseSpan;
      double uW = unknownVolume / totalBaseSpan;
      // Example: buy 3, sell 1, unknown 2 gives bW 0.5, sW 0.167, uW 0.333, wLeft 0.667, wRight
      // 0.333 and scale 0.75; in a 200 px view the unknown bar spans 75 to 125, buy 0 to 75 and
      // sell 125 to 150.
      double wLeft = bW + uW * 0.5;
      double wRight = sW + uW * 0.5;
      double scale;
      // Because wLeft plus wRight is 1, the larger side is at least 0.5; scaling it to exactly 0.5
      // makes it reach the edge, and scale stays 1 only when the sides are equal.
      if (wLeft > wRight) {
        scale = wLeft > 0.5 ? 0.5 / wLeft : 1.0; 
      } else {
        scale = wRight > 0.5 ? 0.5 / wRight : 1.0;
      }
      
      // The clip bounds give the width, height and centre, while every rectangle is drawn from y =
      // 0.
      canvas.getClipBounds(measureRect);
      float maxWidth = measureRect.width();
      float height = measureRect.height();
      float centX = measureRect.centerX();
      float maxHalfWidthScaled = (float) (maxWidth * uW * scale * 0.5);
      float midLeft = centX - maxHalfWidthScaled;
      float midRight = centX + maxHalfWidthScaled;
      canvas.drawRect(midLeft, 0f, midRight, height, unknownPaint);
      float buyWidth = (float) (maxWidth * bW * scale);
      canvas.drawRect(midLeft - buyWidth, 0f, midLeft, height, buyPaint);
      float sellWidth = (float) (maxWidth * sW * scale);
      canvas.drawRect(midRight, 0f, midRight + sellWidth, height, sellPaint);
    }
  }

  /**
   * Set volumes to indicate
   */
  public void setVolumes(double buyVolume, double sellVolume, double unknownVolume) {
    this.buyVolume = buyVolume;
    this.sellVolume = sellVolume;
    this.unknownVolume = unknownVolume;
    invalidate();
  }

}
