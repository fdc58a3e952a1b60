package listeners;

import android.view.View;

import java.util.ArrayList;

/**
 * A result list that offers a strip of POI brand icons to filter by.
 */
public interface RouteIconAdapter {
    /** The POI icon (brand) code now filtered by. */
    int getPoiIconCode();

    /** The icon views of the strip, or null when there are none. */
    ArrayList<View> getIconViews();

    /** Index in getIconViews of the icon shown selected at first. */
    int getSelectedPosition();

    void onIconClick(View view, int position);
}
