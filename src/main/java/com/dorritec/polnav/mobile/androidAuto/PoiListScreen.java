/*
 * Lists up to 100 POIs of one category near the car's current position on the car screen and, when
 * one is picked, opens a route preview for it. Each template request rebuilds the rows from native
 * queries, using a car position stored in shared IntPointer buffers. Picking a row reads the POI's
 * point and route point into the same buffers, finds or creates a stored marker for it, fills and
 * saves it when needed, and replaces this screen with a RoutePreviewScreen.
 */
package com.dorritec.polnav.mobile.androidAuto;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.ItemList;
import androidx.car.app.model.ListTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.jni.Polnav6;

import java.util.ArrayList;
import java.util.List;

public class PoiListScreen extends Screen {

    /**
     * Out-parameter buffers filled by native calls; poiPoint and carPoint first receive the car
     * position in loadPoiRows and are later overwritten with the chosen POI's point in
     * openPoiRoute.
     */
    private final IntPointer poiPoint = new IntPointer();
    private final IntPointer carPoint = new IntPointer();
    /**
     * Receive the POI's route point and route destination from GetPoiRoutePt; their values are
     * stored in the marker's level and score.
     */
    protected final IntPointer poiRouteDest = new IntPointer();
    protected final IntPointer poiRoutePoint = new IntPointer();

    private int category = 0;
    private int categoryCode = 0;
    private int rowCount = 0;
    private List<Row> rows = null;
    @NonNull
    private final Action action;
    @NonNull
    private final SurfaceRenderer surfaceRenderer;
    private String emptyA = "";
    private String emptyB = "";
    private String emptyC = "";
    private String emptyD = "";

    public PoiListScreen(@NonNull CarContext carContext,
                         @NonNull Action backAction,
                         @NonNull SurfaceRenderer navSurfaceRenderer,
                         @NonNull int poiCategory,
                         @NonNull int poiCategoryCode) {
        super(carContext);
        this.action = backAction;
        this.surfaceRenderer = navSurfaceRenderer;
        this.category = poiCategory;
        this.categoryCode = poiCategoryCode;
        rows = new ArrayList<Row>();
    }

    /**
     * Maps the category code to a localized list title, e.g. 25 gives the gas station string and
     * 96 the food and drink one; any code not listed gives an empty title.
     */
    private String getCategoryTitle() {
        switch (categoryCode) {
            case 24:
                return getCarContext().getResources().getString(R.string.automobil_dealer);

            case 25:
                return getCarContext().getResources().getString(R.string.gas_station);

            case 32:
                return getCarContext().getResources().getString(R.string.all_shopping);

            case 21:
                return getCarContext().getResources().getString(R.string.parking_rest_area);

            case 96:
                return getCarContext().getResources().getString(R.string.all_food_drink);

            case 128:
                return getCarContext().getResources().getString(R.string.all_emergency);

            default:
                return "";
        }
    }

    /**
     * Turns a selected POI into a route preview, reusing the back action and surface renderer this
     * screen was given.
     */
    private void openPoiRoute(Polnav6.sdkPOIId poiId)
    {
        String poiName = PolnavAndroidApplication.getInstance().getPoiDisplayName(poiId);

        PolnavAndroidApplication.getInstance().getDbFinder().GetPoiPt(poiId, poiPoint, carPoint);
        PolnavAndroidApplication.getInstance().getDbFinder().GetPoiRoutePt(poiId, poiRoutePoint, poiRouteDest);

        // The record is looked up by display name and the point GetPoiPt just wrote into poiPoint
        // and carPoint, so that call must come first.
        PoiMarker poiEntry = PolnavAndroidApplication.getInstance().findOrCreateNamedRecord(poiName, 0, poiPoint.get(), carPoint.get());

        // Only records of status 2 or 3 (new or reused) get their details filled in and saved. Records of other
        // types go to the preview as returned.
        if(2 == poiEntry.getStatus() || 3 == poiEntry.getStatus())
        {
            poiEntry.setName(poiName);
            poiEntry.setLabel(PolnavAndroidApplication.getInstance().getPoiCityName(poiId));
            poiEntry.setPhone(PolnavAndroidApplication.getInstance().getPoiPhoneNumber(poiId));

            poiEntry.setAlias(PolnavAndroidApplication.getInstance().getPoiCategoryNameById(poiId));
            poiEntry.setTag(PolnavAndroidApplication.getInstance().getPoiSubCategoryName(poiId));
            poiEntry.setRating(PolnavAndroidApplication.getInstance().GetPoiIconCode(poiId));
            poiEntry.setWeight(PolnavAndroidApplication.getInstance().GetPoiSubCategory(poiId));
            poiEntry.setLevel(poiRoutePoint.get());
            poiEntry.setScore(poiRouteDest.get());
            poiEntry.setAddress(PolnavAndroidApplication.getInstance().getFullAddress(poiId));
            poiEntry.setGroupId((long)PolnavAndroidApplication.getInstance().getLocalId(poiId));

            PolnavAndroidApplication.getInstance().saveHistory(poiEntry);
        }

        // Popping before pushing swaps this list for the preview, so backing out of the preview
        // skips the list and returns to the screen beneath it.
        getScreenManager().pop();
        getScreenManager().push(new RoutePreviewScreen(getCarContext(),
                action, surfaceRenderer, 0, poiEntry));
    }

    private void onPoiSelected(Polnav6.sdkPOIId poiId) {
        openPoiRoute(poiId);
    }

    private void loadPoiRows()
    {
        // Fills poiPoint and carPoint with the car position, whose values the count call then
        // receives as its position arguments.
        PolnavAndroidApplication.getInstance().getNaviEngine().GetCurrentCarPos(poiPoint, carPoint);
        int c = PolnavAndroidApplication.getInstance().getLastHexDigit(categoryCode);
        rowCount = PolnavAndroidApplication.getInstance().countNearbyPoisByIcon(category,
                c,
                0, poiPoint.get(), carPoint.get()
        );

        // Rows from an earlier build are cleared first, so a count of zero or less leaves an empty list.
        rows.clear();
        if(rowCount <= 0)
            return;

        // Rows cover indices 0 to rowCount-1, capped at 100. For example, rowCount 5 gives rows 0
        // to 4, and rowCount 1 gives one row.
        int limitCount = rowCount;
        for (int i = 0; i < 100 && i < limitCount; ++i) {
            // Id and distance are both read at index i, so each row shows the distance of its own
            // POI; with city X and distance text Y the second line reads "X - Y".
            Polnav6.sdkPOIId poiId = PolnavAndroidApplication.getInstance().getDbFinder().GetPoiIdAt(i);
            String title = PolnavAndroidApplication.getInstance().getPoiDisplayName(poiId);
            String cityName = PolnavAndroidApplication.getInstance().getPoiCityName(poiId);
            String distance = PolnavAndroidApplication.getInstance().formatDistance(PolnavAndroidApplication.getInstance().getDbFinder().GetPoiDistance(i));
            String description = cityName
                    + " - "
                    + distance;
            // The click listener captures this iteration's poiId, so each row opens its own POI.
            rows.add(new Row.Builder()
                    .setTitle(title)
                    .addText(description)
                    .setImage(new CarIcon.Builder(
                            IconCompat.createWithBitmap(PolnavAndroidApplication.getInstance().getPoiIconById(poiId))
                    ).build())
                    .setOnClickListener(() -> onPoiSelected(poiId))
                    .build());
        }
    }

    @Override
    @NonNull
    public Template onGetTemplate() {
        // Rows are rebuilt on every template request, so each refresh reflects the current car
        // position and count.
        loadPoiRows();

        ItemList.Builder builder = new ItemList.Builder();
        // With no rows the list is still set, just empty, under the category title.
        if(rows.size() > 0) {
            for (Row row: rows) {
                builder.addItem(row);
            }
        }

        return new ListTemplate.Builder()
                .setSingleList(builder.build())
                .setTitle(getCategoryTitle())
                .setHeaderAction(Action.BACK)
                .build();
    }
}
