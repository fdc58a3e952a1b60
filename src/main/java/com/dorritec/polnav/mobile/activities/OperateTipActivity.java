/*
 * Shows a three-page swipeable tip pager of fixed drawables, with a snapping circle indicator
 * bound to it. The screen is built only on a fresh start while the application reports ready. Back
 * never returns to the previous screen.
 */
package com.dorritec.polnav.mobile.activities;

import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.pager.TipPagerAdapter;
import com.viewpagerindicator.CirclePageIndicator;

public class OperateTipActivity extends BasicActivity {
    /**
     * Drawables in page order; the adapter gets this array directly, so its length sets the page
     * count, here three.
     */
    private int[] pageImages = {
            R.drawable.about_logo,
            R.drawable.gps_information_bg,
            R.drawable.highway_information_bg
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && application.isReady()) {
            // Cleared before setContentView so the inherited basic layout is not applied to this
            // screen.
            basicLayoutEnabled = false;
            setContentView(R.layout.operate_tip_activity);
            TipPagerAdapter pagerAdapter = new TipPagerAdapter(this, pageImages);
            ViewPager awesomePager = (ViewPager) findViewById(R.id.myfivepanelpager);
            awesomePager.setAdapter(pagerAdapter);
            awesomePager.setCurrentItem(0);
            CirclePageIndicator circlePageIndicator = (CirclePageIndicator) findViewById(R.id.titles);
            // The indicator is bound after the pager has its adapter, so it can read the page
            // count.
            circlePageIndicator.setViewPager(awesomePager);
            circlePageIndicator.setSnap(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not return to the previous screen. It opens map home with a fresh bundle
        // flagged "map_home_action", then finishes this one.
        navigator.startHomeActivity(OperateTipActivity.this);
        finish();
    }
}
