/*
 * Animates one zoom-in step from a background thread in 20 frames. It asks the map panel for the
 * next zoom scale with the flag set to true. Each interpolated scale is posted to the UI thread as
 * a ZoomInFrame about every 30 ms, and a ZoomInFinish follows the last one. The frames read
 * startTime from this runnable to judge whether they are running late.
 */
package com.dorritec.polnav.mobile.app;

import android.annotation.SuppressLint;

import com.dorritec.polnav.mobile.activities.PolnavMapActivity;

 class ZoomInAnimation implements Runnable
 {
  final PolnavAndroidApplication app;
  final PolnavMapActivity activity;
  final long startTime;
  final MobileApplication application;

  ZoomInAnimation(PolnavAndroidApplication app, PolnavMapActivity activity, long startTime, MobileApplication application)
  {
   this.app = app;
   this.activity = activity;
   this.startTime = startTime;
   this.application = application;
  }

  @Override
  @SuppressLint("SuspiciousIndentation")
  public void run()
  {
   float currentScale = this.app.getMapViewPanel().GetZoomScale();
   float targetScale = this.app.getMapViewPanel().GetNextZoomScale(currentScale, true);

   // Equal scales mean there is no step to take, so no frame is posted and the finish callback
   // never runs.
   if (currentScale == targetScale) {
    return;
   }

   float progress = 0.0F;
   do
   {
    progress += 5.0F;

    if (progress >= 100.0F) {
     progress = 100.0F;
    }

    // Ease-out interpolation between the current and the target scale
    float remaining = 1.0F - progress / 100.0F;
    // At progress 50, remaining is 0.5 and the factor is 1 - 0.25 = 0.75, so the scale is three
    // quarters of the way to the target.
    float scale = currentScale + (1.0F - remaining * remaining) * (targetScale - currentScale);
    this.activity.runOnUiThread(new ZoomInFrame(this, progress, scale));

    // runOnUiThread queues runnables in order, so the finish runs after the final frame.
    if (progress >= 100.0F) {

     this.activity.runOnUiThread(new ZoomInFinish(this));
    }
    else
     try
     {
      // The 30 ms pause matches the 30 ms per 5% schedule that ZoomInFrame checks against.
      Thread.sleep(30L);
     }
    catch (InterruptedException e)
    {
     e.printStackTrace();
    }
   } while (progress < 100.0F);
  }
 }
