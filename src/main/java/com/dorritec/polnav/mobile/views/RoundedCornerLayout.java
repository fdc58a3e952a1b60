/*
 * A RelativeLayout that clips its children to a rounded rectangle rebuilt on every size change,
 * and that gives itself a white background and a 4dp elevation.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.RelativeLayout;

public class RoundedCornerLayout extends RelativeLayout {

  private float radius;
  private Path path;

  public RoundedCornerLayout(Context context, float radius) {
    super(context);
    this.radius = radius;
    path = new Path();
    // Keeps the view's drawing enabled so this layout is drawn even though it is a ViewGroup.
    setWillNotDraw(false);
    setElevation(dp(4));
    setBackgroundColor(Color.WHITE);
  }

  /**
   * Only the children are clipped; the white background is drawn before this method and keeps
   * square corners. save/restore keeps the clip from affecting later drawing.
   */
  @Override
  protected void dispatchDraw(Canvas canvas) {
    canvas.save();
    canvas.clipPath(path);
    super.dispatchDraw(canvas);
    canvas.restore();
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    path.reset();
    // radius is in pixels as passed to the constructor, unlike the elevation, which goes through
    // dp.
    path.addRoundRect(new RectF(0, 0, w, h), radius, radius, Path.Direction.CW);
  }

  private int dp(int val) {
    return Math.round(val * getResources().getDisplayMetrics().density);
  }
}
