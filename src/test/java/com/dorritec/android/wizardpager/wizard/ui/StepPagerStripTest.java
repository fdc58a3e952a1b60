package com.dorritec.android.wizardpager.wizard.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * WizardActivity doesn't compile yet, so this drives the step strip the way it does: page count
 * and current page set from the pager, a tapped step reported back to move the pager.
 */
@RunWith(RobolectricTestRunner.class)
public class StepPagerStripTest {

    private static void tap(StepPagerStrip strip, float x) {
        long now = SystemClock.uptimeMillis();
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        strip.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 5, 0));
    }

    @Test
    public void tappedStepsMoveForwardAndBack() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StepPagerStrip strip = new StepPagerStrip(activity);
        List<Integer> steps = new ArrayList<>();
        strip.setOnPageSelectedListener(position -> {
            steps.add(position);
            strip.setCurrentPage(position);
        });
        strip.setPageCount(4);
        strip.setCurrentPage(0);
        strip.layout(0, 0, 400, 10);

        tap(strip, 150);
        tap(strip, 399);
        tap(strip, 10);
        assertEquals(List.of(1, 3, 0), steps);
    }
}
