/*
 * Lists nearby POIs of one category and sub-category, narrowed by typed search text and by a fixed
 * icon code taken from the fragment arguments. onCreateView reads the arguments, registers with
 * the parking-lot manager and makes a first count while searchText is still null.
 * onSearchTextChanged stores the text, then on the UI thread requests lots, recounts and redraws.
 * Rows are read by position from the database finder. Tapping a row saves a new marker to history
 * and fills the bundle for the map screen.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.ParkingLotManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import java.util.Locale;

import listeners.LayerListener;
import app.parking.ParkingPoiInfo;

public class PeripheryResultSearchListItemAdapterContext extends SearchListItemAdapterContext
        implements LayerListener
{
    private ParkingLotManager.ParkingLotMap parkingInfo = null;
    private ParkingLotManager manager = null;

    private int longitude = 0;
    private int latitude = 0;
    private int category = 0;
    private int subCategory = 0;
    /**
     * Fixed for the life of the list; it is 0 when the argument is absent.
     */
    private int poiIconCode = 0;
    private int resultCount = 0;

    /**
     * Stays null until the first onSearchTextChanged, so onCreateView and any earlier refresh
     * count with a null name.
     */
    private String searchText = null;

    /**
     * bindItemView passes both buffers to GetPoiPt and uses them as the POI's two coordinates for
     * the direction arrow.
     */
    private final IntPointer poiPoint = new IntPointer();
    private final IntPointer routePoint = new IntPointer();

    @Override
    public void onCreateView()
    {
        super.onCreateView();
        manager = ParkingLotManager.getInstance();
        manager.addListener(this);

        parkingInfo = manager.getLots();

        longitude = getArguments().getInt("PeripheryLongitude");
        latitude = getArguments().getInt("PeripheryLatitude");

        poiIconCode = getArguments().getInt("PeripheryPOIIconCode");
        category = getArguments().getInt("PeripheryCategory");
        subCategory = getArguments().getInt("PeripherySubCategory");

        resultCount = appContext
                .countPoiByCatAndName(category, subCategory, poiIconCode, longitude, latitude,
                        searchText);
    }

    @Override
    public void setSearchEditText(WhereToGoCleanEditText searchEditText)
    {
        // do nothing
    }

    @Override
    public void onParkingLotsUpdated()
    {
        // Unlike the plain result list, this always redraws, with no busy check.
        adapter.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void setScrollView(HorizontalScrollView mHorizontalBrandScrollView)
    {
        // do nothing
    }

    @Override
    public void setImageView(ImageView mBrandArrowImageView)
    {
        // do nothing
    }

    @Override
    public int getCount2()
    {
        return resultCount;
    }

    @Override
    public void setBottomBar(LinearLayout mBottomBar)
    {
        // do nothing
    }

    @Override
    public void setListLayout(LinearLayout listLayout)
    {
        // do nothing
    }

    @Override
    public void setFooter(LinearLayout footer)
    {
        // do nothing
    }

    @Override
    public void onParkingLotDetailsUpdated()
    {
        // do nothing
    }

    @Override
    public void refresh()
    {
        super.refresh();
        // Passes true as the final argument, where onSearchTextChanged passes false.
        ParkingLotManager.getInstance().requestPois(adapter.getActivity(), category,
                subCategory, longitude, latitude, searchText, true);
        // The count uses the same category, icon code, position and text as the request, so the
        // row total matches the current filter.
        resultCount = appContext
                .countPoiByCatAndName(category, subCategory, poiIconCode, longitude, latitude,
                        searchText);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void clearState()
    {
        if (manager != null)
            manager.removeListener(this);
        super.clearState();
    }

    @Override
    public void bindItemView(View view, int position)
    {
        ListItemView itemView = (ListItemView) view;

        Polnav6.sdkPOIId id = appContext.getDbFinder().GetPoiIdAt(position);

        // GetPoiPt writes the first coordinate into poiPoint and the second into routePoint.
        appContext.getDbFinder().GetPoiPt(id, poiPoint, routePoint);

        String title = appContext.getPoiDisplayName(id);
        String description = appContext.getPoiHiCityName(id);

        String distance = appContext.formatDistance(appContext.getDbFinder().GetPoiDistance(
                position));

        int carDir = appContext.getConfigManager().GetCarOrientation();

        // The direction runs from the search centre to the POI, offset by the car heading. It
        // becomes part of a drawable name such as "list_vehicle_n_selector".
        String carOrientation = appContext.getAzimuthWithOffset(carDir, longitude, latitude,
                poiPoint.get(), routePoint.get());

        itemView.setTextLogoImage(appContext.getPoiIconById(id));
        itemView.setTextLabelString(title);
        itemView.setDetailTextLabelString(description);
        itemView.setDetailTextLabelVisiable_0Visiable(View.GONE);

        // parking information
        if (parkingInfo != null && parkingInfo.size() != 0)
        {
            // Rows whose POI id has no matching lot show only the distance.
            ParkingPoiInfo poiInfo = parkingInfo.findLot(id);
            if (poiInfo != null)
            {
                int availablePlaces = poiInfo.getAvailable();
                itemView.setAccessoryDetailTextLabel_0String(adapter.getActivity().getResources()
                        .getString(R.string.parking_space)
                        + String.valueOf(availablePlaces));

                int color_id = R.color.water_blue;
                itemView.setAccessoryDetailTextLabel_0Color(ContextCompat.getColor(adapter.getActivity(), color_id));
            }
        }

        itemView.setAccessoryDetailTextLabelString(distance);
        itemView.setAccessoryDetailTextLabelImageName("list_vehicle_"
                + carOrientation.toLowerCase(Locale.US) + "_selector");
        itemView.setEllipsize(TextUtils.TruncateAt.START);
    }

    @Override
    public void onSearchTextChanged(String s)
    {
        // The field is written right away, while the posted Runnable reads it later. So the
        // Runnable uses whatever text is current when it runs.
        searchText = s;
        adapter.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                ParkingLotManager.getInstance().requestPois(adapter.getActivity(),
                        category, subCategory, longitude, latitude, searchText, false);
                resultCount = appContext.countPoiByCatAndName(category, subCategory, poiIconCode,
                        longitude, latitude, searchText);

                adapter.notifyDataSetChanged();

            }
        });
    }

    @Override
    public void setTitleView(TextView titleTextView)
    {
        // do nothing
    }

    @Override
    public String getRecordType()
    {
        return ActivityLauncher.POLNAV_MAP_CLASS_NAME;
    }

    @Override
    public int handleItemClick(View parent, View view, int position,
                               Bundle bundle)
    {
        // Fresh buffers on each click, so a click does not share point storage with bindItemView.
        final IntPointer x = new IntPointer();
        final IntPointer y = new IntPointer();
        final IntPointer routeY = new IntPointer();
        final IntPointer routeX = new IntPointer();

        Polnav6.sdkPOIId id = appContext.getDbFinder().GetPoiIdAt(position);

        String title = appContext.getPoiDisplayName(id);

        appContext
                .getDbFinder()
                .GetPoiPt(id, x, y);

        appContext
                .getDbFinder()
                .GetPoiRoutePt(id, routeX, routeY);

        String actionBarTitle = arguments.getString("map_action_bar_title");
        int markerDataId = 0;

        // Looks up or creates a record by title and display point, with 0 as its data id.
        PoiMarker marker = appContext.findOrCreateNamedRecord(title, markerDataId, x.get(),
                y.get());

        // Only markers of status 2 or 3 (new records) are filled in and saved. Other markers just pass on their
        // key.
        if (marker.getStatus() == 2
                || marker.getStatus() == 3)
        {
            // Save to history
            marker.setDescription(title);
            marker.setLabel(appContext.getPoiHiCityName(id));
            marker.setPhone(appContext.getPoiPhoneNumber(id));
            marker.setAlias(appContext.getPoiCategoryNameById(id));
            marker.setTag(appContext.getPoiSubCategoryName(id));
            marker.setRating(appContext.GetPoiIconCode(id));
            marker.setWeight(appContext.GetPoiSubCategory(id));
            // The route point is kept in level and score; icon code, sub-category and address also
            // go into renamed fields.
            marker.setLevel(routeX.get());
            marker.setScore(routeY.get());
            marker.setOpeningHours(appContext.getFullAddress(id));
            marker.setGroupId((long) appContext.getLocalId(id));
            appContext.saveHistory(marker);
        }

        // Unlike the plain result list, this click does not mark the history backup complete.
        bundle.putLong("primary_key", marker.getId());
        // pass the action bar title to the new fragment.
        if (actionBarTitle == null)
        {
            bundle.putString("map_action_bar_title", ResourceHelper
                    .getInstance().getString(R.string.periphery));
        }
        else
        {
            bundle.putString("map_action_bar_title", actionBarTitle);
        }

        return 1;

    }

}
