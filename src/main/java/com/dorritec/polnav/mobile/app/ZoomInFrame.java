/*
 * Applies one interpolated zoom-in scale on the UI thread with fast drawing enabled, unless the
 * frame is behind schedule.
 */
package com.dorritec.polnav.mobile.app;

 class ZoomInFrame implements Runnable
 {
  final float progress;
  final float step;
  final ZoomInAnimation animation;

  ZoomInFrame(ZoomInAnimation animation, float progress, float step)
  {
   this.animation = animation;
   this.progress = progress;
   this.step = step;
  }

  @Override
  public void run()
  {
   // Due time for this frame is 30 ms per 5% of progress, so progress 50 is due 300 ms after
   // startTime.
   long dt = 30 * (int)(progress / 5);

   // Drop frames that arrive too late, but always apply the last one
   if ((System.currentTimeMillis() - this.animation.startTime) > dt && progress < 100)
    return;

   this.animation.app.setZoomScale(step);
   this.animation.app.setFastDraw(true);
   this.animation.app.redraw();
   this.animation.activity.getMapView().updateLayerState();
  }
 }
