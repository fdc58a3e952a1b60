/*
 * Runs on the UI thread after the last zoom-in frame: it redraws, refreshes the map's layer state
 * and tells the application the zoom animation ended.
 */
package com.dorritec.polnav.mobile.app;

 class ZoomInFinish implements Runnable
 {
  final ZoomInAnimation animation;

  ZoomInFinish(ZoomInAnimation animation)
  {
   this.animation = animation;
  }

  @Override
  public void run()
  {
   this.animation.app.redraw();
   this.animation.activity.getMapView().updateLayerState();
   this.animation.application.onZoomAnimationFinished();
  }
 }
