/*
 * Supplies a ViewPager with one ImageView per drawable id in the array. Each view is created when
 * the pager asks for it and removed when the pager discards that page.
 */
package com.dorritec.polnav.mobile.adapters.pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

/**
 * One page per drawable, each a full-size image, in the order given.
 */
public class TipPagerAdapter extends PagerAdapter {

    private final Context context;
    private final int[] images;

    public TipPagerAdapter(Context context, int[] images) {
        this.context = context;
        this.images = images;
    }

    @Override
    public int getCount() {
        return images.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView image = new ImageView(context);
        image.setImageResource(images[position]);
        // The pager needs the page attached here; destroyItem removes the same object.
        container.addView(image);
        return image;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
