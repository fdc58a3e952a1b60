/*
 * Runs a list of points of interest near a coordinate for one category and sub-category, with an
 * optional brand filter. onCreateView reads the coordinate and categories from the fragment
 * arguments and registers with the parking-lot manager. It then counts matching POIs through
 * appContext; that count is what getCount2 reports. bindItemView and handleItemClick later read
 * each row by its position from the database finder. A brand strip built by getIconViews feeds
 * onIconClick, which stores the chosen brand and recounts. Parking updates redraw the list on the
 * UI thread, and clearState unregisters the listener.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.AwsBackupManager;
import com.dorritec.polnav.mobile.manager.LoggerManager;
import com.dorritec.polnav.mobile.manager.MapVersionConfig;
import com.dorritec.polnav.mobile.manager.ParkingLotManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.util.LogTagStack;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import java.util.ArrayList;
import java.util.Locale;

import listeners.LayerListener;
import listeners.RouteIconAdapter;
import app.parking.ParkingPoiInfo;

public class PeripheryResultListItemAdapterContext extends BaseListItemAdapterContext implements LayerListener,
        RouteIconAdapter
{
    /**
     * Shared output buffers filled by GetPoiPt in both bindItemView and handleItemClick. Their
     * values are only meaningful right after that call, since every row bind overwrites them.
     */
    protected final IntPointer poiX = new IntPointer();
    protected final IntPointer poiY = new IntPointer();
    /**
     * Filled only by GetPoiRoutePt in handleItemClick and stored on the saved marker.
     */
    protected final IntPointer routeY = new IntPointer();
    protected final IntPointer routeX = new IntPointer();

    /**
     * Set only in onCreateView; while it is null or empty, bindItemView shows no parking text at
     * all.
     */
    private ParkingLotManager.ParkingLotMap parkingInfo = null;
    private ParkingLotManager manager = null;

    private int category = 0;
    private int subCategory = 0;
    protected int longitude = 0;
    protected int latitude = 0;
    /**
     * Zero means no brand filter, matching the tag of the "all" entry in the brand strip. It is
     * passed to every count and also returned by getPoiIconCode.
     */
    private int selectedBrand = 0;

    /**
     * Recomputed by onCreateView, refresh and onIconClick; every row position handed to
     * bindItemView lies below it.
     */
    private int resultCount = 0;

    @Override
    public int getSelectedPosition()
    {
        return 0;
    }

    @Override
    public void onCreateView()
    {
        super.onCreateView();
        manager = ParkingLotManager.getInstance();
        // Registration here is paired with removeListener in clearState; onParkingLotsUpdated is
        // the callback received.
        manager.addListener(this);

        parkingInfo = manager.getLots();
        // Bundle.getInt yields 0 for a missing key, so absent arguments silently mean position 0
        // and category 0.
        longitude = getArguments().getInt("PeripheryLongitude");
        latitude = getArguments().getInt("PeripheryLatitude");
        category = arguments.getInt("PeripheryCategory");
        subCategory = arguments.getInt("PeripherySubCategory");

        // selectedBrand is still 0 here, so the first count covers all brands.
        resultCount = appContext
                .countNearbyPoisByIcon(category, subCategory, selectedBrand, longitude, latitude);
        // An empty result only shows a short toast; the list still opens, with zero rows.
        if (resultCount == 0)
        {
            ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.category_search_empty,
                    Toast.LENGTH_SHORT);
        }
        // these sub-categories need a recent map at the car position
        if (subCategory == appContext.getLastHexDigit(25)
                || subCategory == appContext.getLastHexDigit(28)
                || subCategory == appContext.getLastHexDigit(29))
        {
            // Each buffer holds 256 wide characters. The put(0) calls write a terminator at index
            // 0, so each reads as an empty string until the native call fills it.
            WCharPointer mapname = new WCharPointer(256);
            WCharPointer region = new WCharPointer(256);
            WCharPointer version = new WCharPointer(256);
            mapname.put(0);
            region.put(0);
            version.put(0);
            // The version check runs only when map information is found at the car position;
            // otherwise no dialog appears.
            if (appContext.getDbFinder().GetMapInfoAtCarPos(mapname, region, version))
            {
                // Slashes are stripped and the rest is parsed as one integer, so "1/2/3" becomes
                // 123. Any other non-digit character makes parseInt throw.
                int ver = Integer.parseInt(version.getString().replaceAll("/", ""));
                // An older map only triggers an informational dialog; the list is built either
                // way.
                if (ver < 20250301)
                {
                    DialogHelper.showOneButtonDialog(adapter.getActivity(),
                            R.string.message_title, R.string.please_update_latest_map_for_new_subcategory);
                }
            }
        }
    }

    @Override
    public int getCount2()
    {
        return resultCount;
    }

    @Override
    public void setSearchEditText(WhereToGoCleanEditText searchEditText)
    {
        // do nothing
    }

    @Override
    public void onParkingLotsUpdated()
    {
        // The callback may arrive off the main thread, and adapter changes must be announced on
        // the UI thread, so the work is posted there.
        adapter.getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // While the manager reports busy, this update shows a toast and clears the busy
                // flag instead of redrawing. The next update then redraws normally.
                if (manager != null && manager.isBusy())
                {
                    ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(),
                            R.string.toast_update_apk, Toast.LENGTH_SHORT);
                    manager.setBusy(false);
                    return;
                }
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
    public void setActionButton(Button startButton)
    {
        // do nothing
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
    public ArrayList<View> getIconViews()
    {
        ArrayList<Integer> brandIcons = loadBrandIds();
        // Returns null when the map config lists no brand icons for this country and category.
        return buildBrandViews(brandIcons);
    }

    @Override
    public boolean hasMore()
    {
        // Every call pops two entries from LogTagStack and reports that no further page exists.
        LogTagStack.popTag();
        LogTagStack.popTag();
        return false;
    }

    @Override
    public void refresh()
    {
        super.refresh();
        // Asks for fresh parking lots around the same point. It then recounts with the current
        // brand filter, so a chosen brand survives a refresh.
        ParkingLotManager.getInstance().requestPoisNearby(adapter.getActivity(), category, subCategory, longitude, latitude);
        resultCount = appContext.countNearbyPoisByIcon(category, subCategory, selectedBrand, longitude,
                latitude);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void bindItemView(View view, int position)
    {
        // The row view must be a ListItemView; any other view type fails this cast.
        ListItemView itemView = (ListItemView) view;

        // Maps the list position to a POI id in the finder's current result set, then loads that
        // POI's point into poiX and poiY.
        Polnav6.sdkPOIId id = appContext.getDbFinder().GetPoiIdAt(position);
        appContext
                .getDbFinder()
                .GetPoiPt(id, poiX, poiY);

        String title = appContext.getPoiDisplayName(id);
        String description = appContext.getPoiHiCityName(id);

        String distance = appContext.formatDistance(appContext.getDbFinder().GetPoiDistance(
                position));

        int carDir = appContext.getConfigManager().GetCarOrientation();

        // The direction is measured from the search centre to the POI, offset by the car heading.
        // It is lower-cased into a drawable name; a result of "N" gives "list_vehicle_n_selector".
        String carOrientation = appContext.getAzimuthWithOffset(carDir, longitude, latitude,
                poiX.get(), poiY.get());

        itemView.setTextLogoImage(appContext.getPoiIconById(id));
        itemView.setTextLabelString(title);
        itemView.setDetailTextLabelString(description);
        // The description is set but kept hidden in these rows.
        itemView.setDetailTextLabelVisiable_0Visiable(View.GONE);

        // parking information
        if (parkingInfo != null && parkingInfo.size() != 0)
        {
            // Lots are matched by POI id; a POI without a lot entry gets no parking text.
            ParkingPoiInfo poiInfo = parkingInfo.findLot(id);
            if (poiInfo != null)
            {
                int availablePlaces = poiInfo.getAvailable();
                // The label resource is followed directly by the count; for example, 12 free
                // places appends "12".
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
    public void onIconClick(View v, int postion)
    {
        // The tag is the Integer set in buildBrandViews: 0 for the "all" entry, otherwise a brand
        // id. A tag that is not an Integer would fail this cast.
        this.selectedBrand = (Integer) v.getTag();
        resultCount = appContext.countNearbyPoisByIcon(category, subCategory, selectedBrand, longitude,
                latitude);
        adapter.notifyDataSetChanged();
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
        // Resolves the tapped row and logs its title. It then reads the display point and the
        // route point, which feed the marker lookup and the saved fields.
        Polnav6.sdkPOIId id = appContext.getDbFinder().GetPoiIdAt(position);

        String title = appContext.getPoiDisplayName(id);

        LoggerManager.getInstance().logSelect(title, null);

        appContext
                .getDbFinder()
                .GetPoiPt(id, poiX, poiY);

        appContext
                .getDbFinder()
                .GetPoiRoutePt(id, routeX, routeY);

        String actionBarTitle = arguments.getString("map_action_bar_title");
        int markerDataId = 0;

        // The record is looked up, or created, by title and display point, with 0 as its data id.
        PoiMarker marker = appContext.findOrCreateNamedRecord(title, markerDataId, poiX.get(),
                poiY.get());

        // Only markers of status 2 or 3 (new records) are filled in and saved. Other markers just pass on their
        // key.
        if (marker.getStatus() == 2
                || marker.getStatus() == 3)
        {
            // Save to history
            marker.setDescription(title);
            // The POI data is stored in marker fields under other names. The route point goes into
            // level and score, the icon code into rating and the sub-category into weight. The
            // full address goes into opening hours.
            marker.setLabel(appContext.getPoiHiCityName(id));
            marker.setPhone(appContext.getPoiPhoneNumber(id));
            marker.setAlias(appContext.getPoiCategoryNameById(id));
            marker.setTag(appContext.getPoiSubCategoryName(id));
            marker.setRating(appContext.GetPoiIconCode(id));
            marker.setWeight(appContext.GetPoiSubCategory(id));
            marker.setLevel(routeX.get());
            marker.setScore(routeY.get());
            marker.setOpeningHours(appContext.getFullAddress(id));
            marker.setGroupId((long) appContext.getLocalId(id));
            appContext.saveHistory(marker);
        }

        // The history backup is marked complete on every click, whether or not a marker was saved.
        AwsBackupManager.getInstance().markBackupComplete("History");

        // The marker key is always passed on, so the next screen can open the existing record as
        // well as a new one.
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

    @Override
    public void selectItem(int position)
    {
        // do nothing
    }

    @Override
    public void clearState()
    {
        // The manager is still null if onCreateView never ran, so there is nothing to unregister.
        if (manager != null)
            manager.removeListener(this);
        super.clearState();
    }

    // //////////////////////////////////////////////////////////////////////////////////////
    //
    // private
    //
    // //////////////////////////////////////////////////////////////////////////////////////
    private ArrayList<Integer> loadBrandIds()
    {
        ArrayList<Integer> tmpArrayList = new ArrayList<Integer>();

        // The country at the search point selects which brand icon set MapVersionConfig puts into
        // the list.
        String mapName = appContext.getLocCountry(new Point(
                longitude, latitude));

        MapVersionConfig.getInstance().getBrandIcons(
                mapName, category, subCategory, tmpArrayList);

        return tmpArrayList;
    }

    private ArrayList<View> buildBrandViews(ArrayList<Integer> brandIcons)
    {
        if (brandIcons == null || brandIcons.size() == 0)
            return null;

        ArrayList<View> brandViews = new ArrayList<View>();

        int brandIconSize = brandIcons.size();

        Activity act = adapter.getActivity();

        TextView tv = (TextView) LayoutInflater.from(act).inflate(
                R.layout.brand_text_view, null);
        // the first entry selects all brands
        tv.setText(R.string.all);
        // Tag 0 is the unfiltered choice read back by onIconClick.
        tv.setTag(0);
        brandViews.add(tv);
        int brandIId = 0;
        // Adds one icon per brand id, in list order, after the "all" text view; for example, three
        // brands give four views.
        for (int i = 0; i < brandIconSize; i++)
        {
            ImageView iv = (ImageView) LayoutInflater.from(act).inflate(
                    R.layout.brand_icon_view, null);

            brandIId = brandIcons.get(i);

            // Each brand's icon is looked up by brand id and the current sub-category. The brand
            // id becomes the view tag that onIconClick reads.
            Bitmap bitmap = appContext.getPoiIcon(
                    brandIId, subCategory);
            iv.setImageBitmap(bitmap);
            iv.setTag(brandIId);

            brandViews.add(iv);
        }

        return brandViews;
    }

    @Override
    public int getPoiIconCode()
    {
        // Returns the brand chosen in the strip, or 0 before any brand is tapped.
        return selectedBrand;
    }
}
