/*
 * Inflates the nearby-parking POI info layout into itself and exposes setters for its title,
 * scrollable description and favourite state, for enabling the navigation button, and for wiring
 * click handlers. Every setter checks its subview for null, so a layout without one of those IDs
 * makes that call do nothing.
 */
package com.dorritec.polnav.mobile.views;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.method.ScrollingMovementMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.dorritec.polnav.mobile.R;

public class NearbyParkingPoiView extends ConstraintLayout {

  /* subcomponents */
  private TextView titleView;
  private Button favoriteButton;
  private TextView descriptionView;
  private Button naviButton;
  private View touchOutsideView;

  public NearbyParkingPoiView(Context context) {
    super(context);

    initViews();
  }

  public NearbyParkingPoiView(Context context, AttributeSet attrs) {
    super(context, attrs);

    initViews();
  }

  private void initViews() {
    View root = LayoutInflater.from(getContext()).inflate(
            R.layout.nearby_parking_poi_info, this, true);

    this.titleView = root.findViewById(R.id.nearby_parking_poi_info_title_name);
    this.favoriteButton = root.findViewById(R.id.nearby_parking_poi_info_favorite_button);
    this.descriptionView = root.findViewById(R.id.nearby_parking_poi_info_description);
    // Lets the description scroll inside the text view's own bounds when the text is too long.
    this.descriptionView.setMovementMethod(ScrollingMovementMethod.getInstance());
    this.naviButton = root.findViewById(R.id.nearby_parking_poi_info_navi_button);
    this.touchOutsideView = root.findViewById(R.id.touch_outside);
  }

  public void setNaviButtonEnabled(boolean naviButtonEnabled) {
    if (this.naviButton != null)
      this.naviButton.setEnabled(naviButtonEnabled);
  }

  public void setDescription(SpannableStringBuilder sp) {
    if (this.descriptionView != null) {
      this.descriptionView.setText(sp);
      // The scroll offset persists across setText, so it is reset to show a new description from
      // the top.
      this.descriptionView.scrollTo(0, 0);
    }
  }

  public void setFavoriteSelected(boolean favoriteButtonSelected) {
    if (this.favoriteButton != null)
      this.favoriteButton.setSelected(favoriteButtonSelected);
  }

  public void setTitle(String navigationLabel) {
    if (this.titleView != null)
      this.titleView.setText(navigationLabel);
  }

  /**
   * Listeners go in a fixed order: favourite button, navigation button, then the touch-outside
   * area.
   */
  public void setClickListeners(OnClickListener listener1, OnClickListener listener2, OnClickListener listener3) {
    if (this.favoriteButton != null)
      this.favoriteButton.setOnClickListener(listener1);

    if (this.naviButton != null)
      this.naviButton.setOnClickListener(listener2);

    if (this.touchOutsideView != null)
      this.touchOutsideView.setOnClickListener(listener3);
  }
}
