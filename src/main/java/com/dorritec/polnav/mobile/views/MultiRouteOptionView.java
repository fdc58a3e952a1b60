/*
 * Shows one route alternative as an inflated row of texts and up to three route-kind icons, with a
 * highlight and a divider whose visibility depends on screen orientation. initViews inflates the
 * layout into this view and looks up each child once. setRouteInfo then fills the time, distance
 * and traffic texts and calls updateRouteIcons. The orientation is read only at construction, so
 * the orientation-specific parts of setHighlighted and setTrafficVisible keep following it after
 * later configuration changes and do nothing for orientations other than portrait and landscape.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;

import java.util.ArrayList;

public class MultiRouteOptionView extends LinearLayout
{

	/**
	 * Position of this alternative, stored by setRouteInfo and read back through getIndex.
	 */
	private int index;
	private View dividerView;
	private View highlightView;
	private TextView timeView;
	private TextView distance1View;
	private TextView distance2View;
	private TextView trafficView;
	private ImageView image1;
	private ImageView image2;
	private ImageView image3;
	private View internalDividerView;
	/**
	 * Orientation at construction time; never refreshed.
	 */
	private int orientation;

	public MultiRouteOptionView(Context context)
	{
		super(context);
		this.initViews();
	}

	public MultiRouteOptionView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.initViews();
	}

	private void initViews()
	{
		// Attaching to this view makes the layout's children direct children of this LinearLayout.
		View v = LayoutInflater.from(getContext()).inflate(R.layout.multi_route_option, this, true);
		dividerView = (View) v.findViewById(R.id.multi_route_option_divider);
		highlightView = (View) v.findViewById(R.id.multi_route_option_highlight);
		image1 = (ImageView) v.findViewById(R.id.multi_route_option_image_1);
		image2 = (ImageView) v.findViewById(R.id.multi_route_option_image_2);
		image3 = (ImageView) v.findViewById(R.id.multi_route_option_image_3);
		timeView = (TextView) v.findViewById(R.id.multi_route_option_time);
		distance1View = (TextView) v.findViewById(R.id.multi_route_option_distance_1);
		distance2View = (TextView) v.findViewById(R.id.multi_route_option_distance_2);
		trafficView = (TextView) v.findViewById(R.id.multi_route_option_traffic);
		internalDividerView = (View) v.findViewById(R.id.multi_route_option_internal_divider);

		orientation = getResources().getConfiguration().orientation;

	}

	// fills the icon slots from the left with the icons of the enabled route kinds
	private void updateRouteIcons(boolean wlRoute, boolean tmRoute, boolean onlineRoute)
	{
		// Slots are taken from the front in the fixed order wl, tm, online, and whatever remains
		// is hidden. Example: with only tm and online set, image1 gets the tm icon, image2 the
		// online icon, and image3 is hidden.
		ArrayList<ImageView> slots = new ArrayList<ImageView>();
		slots.add(image1);
		slots.add(image2);
		slots.add(image3);

		if (wlRoute)
		{
			ImageView iv = slots.remove(0);
			iv.setImageResource(2131231542);
			iv.setVisibility(View.VISIBLE);
		}

		if (tmRoute)
		{
			ImageView iv = slots.remove(0);
			iv.setImageResource(2131231543);
			iv.setVisibility(View.VISIBLE);
		}

		if (onlineRoute)
		{
			ImageView iv = slots.remove(0);
			iv.setImageResource(2131231544);
			iv.setVisibility(View.VISIBLE);
		}

		for (ImageView iv : slots)
		{
			iv.setVisibility(View.GONE);
		}
	}

	public int getIndex()
	{
		return index;
	}

	public void setRouteInfo(int index, String time, String distance, String traffic, boolean wl, boolean tm,
			boolean online)
	{
		this.index = index;
		if (timeView != null)
		{
			timeView.setText(time);
		}
		if (this.distance1View != null)
		{
			this.distance1View.setText(distance);
		}
		// Both distance views get the same text; setTrafficVisible decides which one shows.
		if (this.distance2View != null)
		{
			this.distance2View.setText(distance);
		}
		if (this.trafficView != null)
		{
			this.trafficView.setText(traffic);
		}
		updateRouteIcons(wl, tm, online);

	}

	public void setHighlighted(boolean isHighlighted)
	{
		// In portrait the highlight and the divider are never shown together.
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
		{
			if (highlightView != null)
			{
				if (isHighlighted)
				{
					highlightView.setVisibility(View.VISIBLE);
				}
				else
				{
					highlightView.setVisibility(View.GONE);
				}
			}
			if (dividerView != null)
			{
				if (isHighlighted)
				{
					dividerView.setVisibility(View.GONE);
				}
				else
				{
					dividerView.setVisibility(View.VISIBLE);
				}
			}
		}
		else
			if (orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				// In landscape the highlight state is ignored.
				if (highlightView != null)
				{
					highlightView.setVisibility(View.GONE);
				}
				if (dividerView != null)
				{
					dividerView.setVisibility(View.VISIBLE); // always visible
																// in landscape
																// mode
				}
			}

	}

	public void setTrafficText(String text)
	{
		if (trafficView != null)
			trafficView.setText(text);

	}

	public void setTrafficVisible(boolean visible)
	{
		if (trafficView != null)
		{
			if (visible)
			{
				trafficView.setVisibility(View.VISIBLE);
			}
			else
			{
				trafficView.setVisibility(View.GONE);
			}
		}

		// In landscape distance1View shows only alongside the traffic text and distance2View
		// otherwise; in portrait distance1View is hidden and distance2View is left as it is.
		if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			if (visible)
			{
				distance1View.setVisibility(View.VISIBLE);
				distance2View.setVisibility(View.GONE);
			}
			else
			{
				distance1View.setVisibility(View.GONE);
				distance2View.setVisibility(View.VISIBLE);
			}

		}
		else
			if (orientation == Configuration.ORIENTATION_PORTRAIT)
			{
				distance1View.setVisibility(View.GONE); 
			}
	}

	public void setInternalDividerVisible(boolean visible)
	{
		if (internalDividerView != null)
		{
			if (visible)
			{
				internalDividerView.setVisibility(View.VISIBLE);
			}
			else
			{
				internalDividerView.setVisibility(View.GONE);
			}
		}

	}

	public void setTrafficFrame()
	{
		if (trafficView != null)
			trafficView.setBackgroundResource(R.drawable.ford_multi_route_option_traffic_frame);

	}
}
